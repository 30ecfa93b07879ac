/*
 * Runs the app's real start path under Robolectric and prints what a user would see, with no
 * assertions. It builds Splash, waits until Splash starts an activity or finishes, then builds
 * Home from the intent Splash left. It waits for Home's new-items list to fill, then prints the
 * window title, each bottom-bar item, each showcase tab and each laid-out new-item row. Home's
 * bottom bar is read through a static field, so it must already be set up by the time Home is
 * built.
 */
package ir.valsanor.fiza;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.valsanor.fiza.Activities.Home;
import ir.valsanor.fiza.Activities.Splash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: launches the app as its users do (Splash) against the store stand-in,
 * follows it to Home and prints what Home shows.
 */
public class StartApp extends Harness {

    @Test
    public void start() {
        // StoreServer.start sets this property to the server's base URL, so this prints null if no
        // server set it in this process.
        System.out.println("Store stand-in at " + System.getProperty("store.url"));
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Either outcome ends the wait: Splash has started its next activity, or it is finishing
        // without one.
        waitFor(() -> Shadows.shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        Intent next = Shadows.shadowOf(splash).peekNextStartedActivity();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, next).setup();
        Home home = controller.get();
        RecyclerView newItems = home.findViewById(R.id.newItems);
        // The list is filled later, not during setup, so the test waits until the adapter holds at
        // least one item; printing earlier would show an empty list.
        waitFor(() -> newItems.getAdapter() != null && newItems.getAdapter().getItemCount() > 0);
        System.out.println("Home: " + home.getTitle());
        StringBuilder bar = new StringBuilder();
        // The bottom bar is read through Home's static field rather than the instance, and each
        // title is resolved with home as the context.
        for (int i = 0; i < Home.bottomNavigation.getItemsCount(); i++) {
            bar.append(" | ").append(Home.bottomNavigation.getItem(i).getTitle(home));
        }
        System.out.println("Bottom bar:" + bar);
        TabLayout tabs = home.findViewById(R.id.tabs);
        StringBuilder tabTitles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabTitles.append(" | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Showcase tabs:" + tabTitles);
        System.out.println("New items (" + newItems.getAdapter().getItemCount() + "):");
        // Iterates laid-out child views, not adapter items, so fewer rows can be printed than the
        // count shown above.
        for (int i = 0; i < newItems.getChildCount(); i++) {
            View row = newItems.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.PersianName)).getText()
                    + " — " + ((TextView) row.findViewById(R.id.price)).getText());
        }
    }
}
