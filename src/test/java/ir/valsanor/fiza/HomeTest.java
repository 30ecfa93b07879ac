/*
 * Robolectric tests drive the Home activity: the men tab of its showcase fragment, the banner
 * slides, the cart badge in the bottom bar and the login gate on the orders item. The helpers
 * below reach the current content fragment, the men tab once all banners are bound, a product name
 * from a freshly bound row and the badge text of the cart item. Home.bottomNavigation is static,
 * so each test reads the bar of the Home it built last. Data comes from the shared store, whose
 * products a test may edit before building the activity.
 */
package ir.valsanor.fiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.JsonArray;

import ir.valsanor.fiza.Activities.Home;
import ir.valsanor.fiza.Activities.LoginActivity;
import ir.valsanor.fiza.Activities.ProductDetails;
import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.fragments.CategoryFragment;
import ir.valsanor.fiza.fragments.HomeFragment;
import ir.valsanor.fiza.fragments.OrdersFragment;
import ir.valsanor.fiza.fragments.ProductListFragment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Home and the showcase. */
public class HomeTest extends Harness {

    /**
     * The six banner views of a showcase tab; the showcase test checks that slide binding gave
     * each one a click listener.
     */
    private static final int[] BANNERS = {R.id.banner1, R.id.banner2, R.id.banner3, R.id.banner4, R.id.banner5, R.id.banner6};

    private static Fragment content(Home home) {
        // Queued fragment transactions run first, so a replace just triggered by a click or a nav
        // item is visible to the lookup.
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The showcase's men tab, once its slides have bound all six banners. */
    private static View menTab(Home home) {
        HomeFragment showcase = (HomeFragment) content(home);
        for (Fragment f : showcase.getChildFragmentManager().getFragments())
            if (f instanceof CategoryFragment && "men".equals(f.getArguments().getString("TabName"))) {
                View view = f.getView();
                // Banner6 is taken as the sign that slide binding has finished, so callers can
                // click any of the six banners without racing it.
                waitFor(() -> view.findViewById(R.id.banner6).hasOnClickListeners());
                return view;
            }
        throw new AssertionError("no men tab");
    }

    private static String name(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is created and bound through the adapter itself, so the name at any position
        // can be read without laying out or scrolling the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.PersianName)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static String cartBadge() throws Exception {
        // The bar keeps its item views in the private "views" field; index 4 is the fifth item,
        // the cart, and the showcase test confirms there are five items.
        Field views = AHBottomNavigation.class.getDeclaredField("views");
        views.setAccessible(true);
        View cart = ((List<View>) views.get(Home.bottomNavigation)).get(4);
        return ((TextView) cart.findViewById(R.id.bottom_navigation_notification)).getText().toString();
    }

    @Test
    public void showcaseListsMenProductsAndBannersAndTheCartBadgeFollowsTheCart() throws Exception {
        // With its images emptied, this product sits at position 1 of the new-items list with no
        // picture, which the reused-row check below relies on.
        store.products.get(12).getAsJsonObject().add("images", new JsonArray()); // Polo Shirt has no picture
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        assertEquals(5, Home.bottomNavigation.getItemsCount());
        View men = menTab(home);

        RecyclerView newItems = men.findViewById(R.id.newItems), favItems = men.findViewById(R.id.favItems);
        waitFor(() -> newItems.getAdapter() != null && favItems.getAdapter() != null);
        // Category 12059 and its subcategories hold 1001-1014, newest first, one page of ten.
        assertEquals(10, newItems.getAdapter().getItemCount());
        assertEquals("Track Jacket", name(newItems, 0));
        assertEquals("501 Jeans", name(newItems, 9));
        // A row bound to position 0 and then reused for the picture-less position 1 must leave no
        // picture behind.
        assertNull(pictureOfReusedRow(newItems, 0, 1));
        assertEquals(3, favItems.getAdapter().getItemCount());
        assertEquals("Leather Loafer", name(favItems, 0));
        // A row bound first to position 2 and then to 0 shows an empty old price, so the earlier
        // product's old price does not carry over.
        assertEquals("", oldPriceOfReusedRow(favItems, 2, 0));
        for (int id : BANNERS)
            assertTrue(men.findViewById(id).hasOnClickListeners());

        assertEquals("", cartBadge());
        DatabaseHelper db = new DatabaseHelper(home);
        db.executeSafely("INSERT INTO Cart (item_id) VALUES (1001)");
        db.executeSafely("INSERT INTO Cart (item_id) VALUES (1005)");
        // The pause and resume cycle recounts the cart: two inserted rows give "2".
        controller.pause().resume();
        assertEquals("2", cartBadge());
        db.executeSafely("DELETE FROM Cart WHERE item_id=1001");
        // Calling updateCartBadge directly also recounts, so after one delete the badge reads "1"
        // without a resume.
        Home.updateCartBadge(home);
        assertEquals("1", cartBadge());
        db.close();
    }

    @Test
    public void eachSlideTypeActs() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View men = menTab(home);

        men.findViewById(R.id.banner3).performClick();
        // Banner3 is a product slide: it starts ProductDetails with ItemID 1003.
        Intent product = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ProductDetails.class.getName(), product.getComponent().getClassName());
        assertEquals(1003, product.getLongExtra("ItemID", 0));

        men.findViewById(R.id.banner4).performClick();
        // Banner4 is a link slide: it starts an ACTION_VIEW intent for the blog address.
        Intent link = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/blog/", link.getDataString());

        men.findViewById(R.id.banner2).performClick();
        // Banner2 is a tag slide: it starts no activity but replaces the content with a list
        // titled "Sale" whose query is tag 19710.
        Fragment tagList = content(home);
        assertEquals("Sale", tagList.getArguments().getString("Title"));
        assertEquals(map("tag", "19710"), tagList.getArguments().getSerializable("Query"));

        // Popping the back stack returns to the showcase; the men view is looked up again because
        // the earlier reference can belong to the replaced view.
        home.getSupportFragmentManager().popBackStackImmediate();
        menTab(home).findViewById(R.id.banner1).performClick();
        Fragment categoryList = content(home);
        // Banner1 is a category slide, giving a ProductListFragment on category 12061.
        assertTrue(categoryList instanceof ProductListFragment);
        assertEquals("Shirts", categoryList.getArguments().getString("Title"));
        assertEquals(map("category", "12061"), categoryList.getArguments().getSerializable("Query"));
    }

    /**
     * One-entry query map, compared with HashMap equality against the fragment's "Query" argument.
     */
    private static HashMap<String, String> map(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void ordersItemAsksForLoginUntilACustomerIsLoggedIn() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        // Item 3 is the orders item; with no saved customer it starts LoginActivity, keeps the
        // showcase and moves the selection back to item 0.
        Home.bottomNavigation.setCurrentItem(3);
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content(home) instanceof HomeFragment);
        assertEquals(0, Home.bottomNavigation.getCurrentItem());

        // A customer JSON under "customer" in the "Credentials" preferences passes the gate;
        // commit writes it before the next selection.
        home.getSharedPreferences("Credentials", Context.MODE_PRIVATE).edit()
                .putString("customer", "{\"id\":7,\"username\":\"ali\"}").commit();
        Home.bottomNavigation.setCurrentItem(3);
        // Once logged in, selecting orders shows OrdersFragment and starts no activity.
        assertTrue(content(home) instanceof OrdersFragment);
        assertEquals(null, Shadows.shadowOf(home).getNextStartedActivity());
    }
}
