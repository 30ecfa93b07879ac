/*
 * Checks two of Home's bottom-bar tabs, chosen by index: 2 lists favorites and 3 lists the
 * customer's orders. The favorites tab reads product ids from the Favorites table and fetches them
 * from the store. The orders tab loads the logged-in customer's orders ten at a time as the list
 * scrolls to its end. Tests watch each RecyclerView's adapter and the shared progress bar.
 * failNextRequest makes exactly one request get a 503, so the failure paths are checked too.
 */
package ir.valsanor.fiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;

import ir.valsanor.fiza.Activities.Home;
import ir.valsanor.fiza.Helpers.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The favorites list and the paged orders list, opened from Home's bottom bar. */
public class FavoritesOrdersTest extends Harness {

    private Home openHome(int item) {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Switching tabs replaces the shown fragment; settle lets that and its first requests run.
        Home.bottomNavigation.setCurrentItem(item);
        settle();
        return home;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String names(RecyclerView favs) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < favs.getChildCount(); i++)
            names.add(text(favs.getChildAt(i), R.id.PersianName));
        // Sorting makes the comparison independent of the order in which the fetched rows arrive;
        // only attached rows are read.
        Collections.sort(names);
        return names.toString();
    }

    private static void addFavorites() {
        DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Ids 1002 and 1005 show as "Linen Shirt" and "501 Jeans".
        dh.executeSafely("INSERT INTO Favorites (id) VALUES (1002)");
        dh.executeSafely("INSERT INTO Favorites (id) VALUES (1005)");
        dh.close();
    }

    @Test
    public void favoritedProductsAppear() {
        addFavorites();
        Home home = openHome(2);
        RecyclerView favs = home.findViewById(R.id.favsRV);
        // The adapter stays null until the favorites load, so both checks are needed.
        waitFor(() -> favs.getAdapter() != null && favs.getAdapter().getItemCount() == 2);
        settle();
        assertEquals("[501 Jeans, Linen Shirt]", names(favs));
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void favoritesReturningFromTheBackStackAreListedOnce() {
        addFavorites();
        Home home = openHome(2);
        waitFor(() -> ((RecyclerView) home.findViewById(R.id.favsRV)).getAdapter() != null
                && ((RecyclerView) home.findViewById(R.id.favsRV)).getAdapter().getItemCount() == 2);
        FragmentManager fm = home.getSupportFragmentManager();
        // Covering the favorites with an empty fragment and popping back rebuilds its view as a
        // back-stack return does.
        fm.beginTransaction().replace(R.id.content, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        RecyclerView favs = home.findViewById(R.id.favsRV);
        // Waiting for at least 2 lets a doubled list (4) end the wait, so the exact check below
        // fails instead of timing out.
        waitFor(() -> favs.getAdapter() != null && favs.getAdapter().getItemCount() >= 2);
        settle();
        assertEquals(2, favs.getAdapter().getItemCount());
        assertEquals("[501 Jeans, Linen Shirt]", names(favs));
    }

    @Test
    public void emptyFavoritesTableListsNothing() {
        Home home = openHome(2);
        RecyclerView favs = home.findViewById(R.id.favsRV);
        // An empty table sets no adapter at all, yet the progress bar is still hidden.
        assertNull(favs.getAdapter());
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void refusedFavoriteHidesTheProgressBar() throws Exception {
        DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
        dh.executeSafely("INSERT INTO Favorites (id) VALUES (1002)");
        dh.close();
        // Home opens on tab 0 so the request that fails is the one made on switching to the
        // favorites tab.
        Home home = openHome(0);
        failNextRequest();
        Home.bottomNavigation.setCurrentItem(2);
        waitFor(() -> home.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // The refused fetch leaves no adapter and hides the progress bar.
        assertNull(((RecyclerView) home.findViewById(R.id.favsRV)).getAdapter());
    }

    private void logInAli() {
        // Stores customer 7 in the "Credentials" preferences, where Home's orders tab finds the
        // login.
        for (JsonElement c : store.customers)
            if (c.getAsJsonObject().get("id").getAsLong() == 7)
                RuntimeEnvironment.getApplication().getSharedPreferences("Credentials", Context.MODE_PRIVATE)
                        .edit().putString("customer", c.toString()).commit();
    }

    @Test
    public void ordersListPages() {
        logInAli();
        Home home = openHome(3);
        RecyclerView rv = home.findViewById(R.id.OrdersRV);
        // The first page holds ten orders.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        settle();
        List<String> inserted = new ArrayList<>();
        // Registered after the first page, so only later pages are recorded, as "start+count".
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        View first = rv.getChildAt(0);
        // The newest order, 9013, heads the list.
        assertEquals("id : 9013", text(first, R.id.order_id));
        assertEquals("name : Ali Rezaei", text(first, R.id.name));
        assertEquals("status : on-hold", text(first, R.id.status));
        // Scrolled to the end: page 2 adds ali's last two orders, then page 3 adds nothing.
        rv.scrollBy(0, 5000);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        rv.scrollBy(0, 5000);
        settle();
        assertEquals(12, rv.getAdapter().getItemCount());
        // A single entry shows that page 2 inserted two rows at position 10 and the empty page 3
        // reported no insertion.
        assertEquals("[10+2]", inserted.toString());
        // The oldest order, 9001, ends the list.
        assertEquals("id : 9001", text(rv.getChildAt(rv.getChildCount() - 1), R.id.order_id));
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void ordersPageFailingWithAnErrorStatusComesOnTheNextScroll() throws Exception {
        logInAli();
        Home home = openHome(3);
        RecyclerView rv = home.findViewById(R.id.OrdersRV);
        View progress = home.findViewById(R.id.progressBar);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        settle();
        failNextRequest();
        rv.scrollBy(0, 5000);
        // The progress bar shows as soon as the next page is requested, before any answer.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The 503 answer hides the progress bar and adds no rows.
        waitFor(() -> progress.getVisibility() == View.GONE);
        rv.scrollBy(0, -5000);
        // Leaving the end and scrolling back asks for page 2 again, now from the store.
        rv.scrollBy(0, 5000);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
    }
}
