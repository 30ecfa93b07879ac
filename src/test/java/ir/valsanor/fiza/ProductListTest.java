package ir.valsanor.fiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import ir.valsanor.fiza.Activities.ProductsListActivity;
import ir.valsanor.fiza.fragments.ProductListFragment;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Issue 10: the product list (category 12059 holds 14 products: pages of 10 and 4). */
public class ProductListTest extends Harness {

    private static ActivityController<ProductsListActivity> open(String title) {
        HashMap<String, String> map = new HashMap<>();
        map.put("category", "12059");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsListActivity.class)
                .putExtra("map", map).putExtra("Title", title);
        return Robolectric.buildActivity(ProductsListActivity.class, intent).setup();
    }

    private static RecyclerView list(ProductsListActivity activity, int count) {
        RecyclerView rv = activity.findViewById(R.id.ProductRV);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        return rv;
    }

    private static String nameAt(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 470);
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.PersianName)).getText().toString();
    }

    @Test
    public void scrollingAppendsTheNextPage() {
        ProductsListActivity activity = open("Men").get();
        assertEquals("Men", activity.getTitle());
        list(activity, 10);
        // Back to a list restored from its cache ("isResuming"): it pages with its own query.
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("ProductList");
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        RecyclerView rv = list(activity, 10);
        rv.scrollBy(0, 300);
        list(activity, 14);
        assertEquals("Oxford Shirt", nameAt(rv, 13));
        // A reused row shows the old price of its own product only.
        assertEquals("۱۵۰۰۰۰ تومان", oldPriceOfReusedRow(rv, 0, 13));
        assertEquals("", oldPriceOfReusedRow(rv, 13, 0));
    }

    @Test
    public void refreshAddsDifferingProductsAndPagingEndsOnAnEmptyPage() {
        ProductsListActivity activity = open(null).get();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle());
        RecyclerView rv = list(activity, 10);
        View progress = activity.findViewById(R.id.progressBar);
        rv.scrollBy(0, 300);
        list(activity, 14);
        rv.scrollBy(0, 3000);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(14, rv.getAdapter().getItemCount());

        ProductListFragment fragment = (ProductListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ProductList");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swiperefresh);
        refresh.setRefreshing(true);
        fragment.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(14, rv.getAdapter().getItemCount());
        // The newest product is replaced: only the first position differs.
        JsonObject newest = store.products.get(13).getAsJsonObject();
        newest.addProperty("id", 1030);
        newest.addProperty("name", "Rain Coat");
        refresh.setRefreshing(true);
        fragment.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(15, rv.getAdapter().getItemCount());
        assertEquals("Rain Coat", nameAt(rv, 0));
        assertEquals("Track Jacket", nameAt(rv, 1));

        // The list grew, but paging has ended: scrolling asks for no page.
        rv.scrollBy(0, 300);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void restoresFromTheCacheWithoutARequest() {
        ActivityController<ProductsListActivity> controller = open("Men");
        ProductsListActivity activity = controller.get();
        list(activity, 10);
        File cache = new File(activity.getCacheDir(), "Products");
        assertEquals(1, cache.list().length);
        store.stop();

        // Coming back (isResuming): the view is rebuilt from the cached products.
        FragmentManager fm = activity.getSupportFragmentManager();
        ProductListFragment fragment = (ProductListFragment) fm.findFragmentByTag("ProductList");
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        assertEquals(10, fragment.adapter.getItemCount());

        // Saved state: a new activity restores the fragment from the same cache.
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        ProductsListActivity restored = Robolectric.buildActivity(ProductsListActivity.class,
                activity.getIntent()).setup(state).get();
        ProductListFragment again = (ProductListFragment) restored.getSupportFragmentManager().getFragments().get(0);
        assertNotNull(again.adapter);
        assertEquals(10, again.adapter.getItemCount());

        // Destroying the list deletes its cache.
        controller.destroy();
        assertEquals(0, cache.list().length);
    }
}
