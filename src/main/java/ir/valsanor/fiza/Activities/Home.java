/*
 * Hosts the app's main tabs. onCreate builds a five-item bottom bar, and each tap goes through
 * selectItem. selectItem either swaps a new fragment into R.id.content through showFragment or
 * starts another activity. The bar is kept in a static field so that updateCartBadge, which any
 * screen holding a Context can call, can write the cart count onto item 4; onResume calls it as
 * well. updateCartBadge does its work only after onCreate has set that field. The orders item
 * checks for a signed-in customer first and sends guests to LoginActivity instead.
 */
package ir.valsanor.fiza.Activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Models.Customer;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.Services.FCM.AppIndexingUpdateService;
import ir.valsanor.fiza.categories.SearchCategoriesFragment;
import ir.valsanor.fiza.fragments.FavoritesFragment;
import ir.valsanor.fiza.fragments.HomeFragment;
import ir.valsanor.fiza.fragments.OrdersFragment;

/**
 * Main screen: a bottom bar over R.id.content. Items: 0 showcase, 1 search, 2 favorites,
 * 3 orders, 4 cart.
 */
public class Home extends AppCompatActivity {

    /**
     * Static so updateCartBadge can reach the bar without a reference to the activity; it stays
     * null until the first onCreate, and each later onCreate replaces it.
     */
    public static AHBottomNavigation bottomNavigation;

    /**
     * Shows the number of rows in the Cart table on the cart item; an empty cart hides the badge.
     * Does nothing before Home has built its bar.
     */
    public static void updateCartBadge(Context context) {
        if (bottomNavigation == null)
            return;

        // A new helper is opened and closed on each call, so any screen holding a Context can
        // refresh the badge.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // count(*) always yields one row.
        Cursor cursor = dbHelper.queryFirstRow("SELECT count(*) FROM Cart");
        // Column 0 holds the count; for example, three cart rows give 3 and a badge reading "3".
        int count = cursor.getInt(0);
        cursor.close();
        dbHelper.close();
        // Index 4 is the cart item, and the empty string stands in for zero so no number is drawn.
        bottomNavigation.setNotification(count > 0 ? String.valueOf(count) : "", 4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The field is set here, before onResume's updateCartBadge call, which would otherwise
        // return early.
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
        bottomNavigation.addItem(new AHBottomNavigationItem("ویترین", R.drawable.ic_nav_home));
        bottomNavigation.addItem(new AHBottomNavigationItem("جستجو", R.drawable.ic_nav_search));
        bottomNavigation.addItem(new AHBottomNavigationItem("علاقه‌مندی‌ها", R.drawable.ic_nav_favorites));
        bottomNavigation.addItem(new AHBottomNavigationItem("سفارش‌ها", R.drawable.ic_nav_orders));
        bottomNavigation.addItem(new AHBottomNavigationItem("سبد خرید", R.drawable.ic_nav_cart));
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                return selectItem(position);
            }
        });

        AppIndexingUpdateService.enqueueIndexing(this);

        // The showcase fragment fills the content area on start, before any tap.
        showFragment(new HomeFragment());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cart may have changed in another screen.
        updateCartBadge(this);
    }

    /**
     * Returns false for the items that open another screen, so the bar keeps its current item.
     */
    private boolean selectItem(int position) {
        switch (position) {
            case 0:
                showFragment(new HomeFragment());
                return true;
            case 1:
                showFragment(new SearchCategoriesFragment());
                return true;
            case 2:
                showFragment(new FavoritesFragment());
                return true;
            case 3:
                // Orders need a signed-in customer; a guest is sent to sign in, and the bar stays
                // on its current item.
                if (Customer.getLoggedInCustomer(this) == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                    return false;
                }
                OrdersFragment ordersFragment = new OrdersFragment();
                // OrdersFragment is given an empty but non-null arguments bundle.
                ordersFragment.setArguments(new Bundle());
                showFragment(ordersFragment);
                return true;
            case 4:
                startActivity(new Intent(this, Cart.class));
                return false;
        }
        // A position outside 0 to 4 changes nothing and is refused.
        return false;
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment the content area held, so one tab's fragment lives
        // there at a time, and each tap builds a fresh instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
}
