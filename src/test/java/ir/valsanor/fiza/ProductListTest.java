/*
 * Robolectric tests of the paged product list in ProductsListActivity for category 12059 cover
 * appending pages on scroll, refresh and the end of paging. They also cover a retry after a failed
 * page and restoring from the on-disk cache after detach, saved state or rotation. Each test opens
 * the activity with a "map" query extra and a title, then waits for the adapter to reach an
 * expected count. Rows are read after a forced measure and layout at a fixed size, and refresh is
 * driven by calling the fragment's onRefresh directly.
 */
package ir.valsanor.fiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ir.valsanor.fiza.Activities.ProductsListActivity;
import ir.valsanor.fiza.fragments.ProductListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The product list (category 12059 holds 14 products: pages of 10 and 4). */
public class ProductListTest extends Harness {

    private static ActivityController<ProductsListActivity> open(String title) {
        HashMap<String, String> map = new HashMap<>();
        // Category 12059 is the query every test here uses; it travels as a serializable HashMap
        // under "map".
        map.put("category", "12059");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsListActivity.class)
                .putExtra("map", map).putExtra("Title", title);
        return Robolectric.buildActivity(ProductsListActivity.class, intent).setup();
    }

    private static RecyclerView list(ProductsListActivity activity, int count) {
        RecyclerView rv = activity.findViewById(R.id.ProductRV);
        // Waiting for an exact count also lets a test wait for a later page, such as 14 once page
        // two arrives.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        return rv;
    }

    private static String nameAt(RecyclerView rv, int position) {
        // The measure and layout at 320 by 470 pixels run the layout pass that the scroll
        // requests, so a holder exists at this position before it is looked up.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 470);
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.PersianName)).getText().toString();
    }

    private static void pullToRefresh(ProductsListActivity activity) {
        ProductListFragment fragment = (ProductListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ProductList");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swiperefresh);
        // Setting refreshing first mimics the pull gesture, so the wait below ends only when the
        // fragment clears it after reloading.
        refresh.setRefreshing(true);
        fragment.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
    }

    /** Counts the rows the adapter announces as inserted. */
    private static int[] insertedRows(RecyclerView.Adapter<?> adapter) {
        // A one-element array lets the anonymous observer add to the count; only insertions are
        // counted, not changes or removals.
        int[] inserted = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] += count;
            }
        });
        return inserted;
    }

    @Test
    public void scrollingAppendsTheNextPage() {
        ProductsListActivity activity = open("Men").get();
        // The Title extra becomes the activity title.
        assertEquals("Men", activity.getTitle());
        list(activity, 10);
        // Back to a list restored from its cache ("isResuming"): it pages with its own query.
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("ProductList");
        // Detaching and attaching rebuilds the fragment's view, taking the resume path that fills
        // the list from its cache.
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        RecyclerView rv = list(activity, 10);
        assertEquals("501 Jeans", nameAt(rv, 9));
        assertEquals("Track Jacket", nameAt(rv, 0));
        // Scrolling 300 pixels through the ten rows reaches the end and asks for page two, which
        // holds the other four products.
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
        // With a null title the activity falls back to the app name.
        assertEquals(activity.getString(R.string.app_name), activity.getTitle());
        RecyclerView rv = list(activity, 10);
        View progress = activity.findViewById(R.id.progressBar);
        rv.scrollBy(0, 300);
        list(activity, 14);
        // A long scroll past the last row asks for page three; the spinner shows while it loads
        // and hides when the empty page arrives, and the count stays 14.
        rv.scrollBy(0, 3000);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(14, rv.getAdapter().getItemCount());

        pullToRefresh(activity);
        // A refresh against an unchanged store adds nothing.
        assertEquals(14, rv.getAdapter().getItemCount());
        // The newest product is replaced: only the first position differs.
        JsonObject newest = store.products.get(13).getAsJsonObject();
        newest.addProperty("id", 1030);
        newest.addProperty("name", "Rain Coat");
        pullToRefresh(activity);
        // The new product goes in at the top while the old Track Jacket entry stays, so 14 becomes
        // 15.
        assertEquals(15, rv.getAdapter().getItemCount());
        assertEquals("Rain Coat", nameAt(rv, 0));
        assertEquals("Track Jacket", nameAt(rv, 1));

        // The list grew, but paging has ended: scrolling asks for no page.
        rv.scrollBy(0, 300);
        // The earlier empty page ended paging, so even with the extra row a scroll starts no
        // request and the spinner stays hidden.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void restoresFromTheCacheWithoutARequest() {
        ActivityController<ProductsListActivity> controller = open("Men");
        ProductsListActivity activity = controller.get();
        list(activity, 10);
        File cache = new File(activity.getCacheDir(), "Products");
        // The first page is written as one file under the cache's Products folder.
        assertEquals(1, cache.list().length);
        // With the store stopped, requests fail, so the counts that follow can only come from the
        // cache.
        store.stop();

        // Coming back (isResuming): the view is rebuilt from the cached products.
        FragmentManager fm = activity.getSupportFragmentManager();
        ProductListFragment fragment = (ProductListFragment) fm.findFragmentByTag("ProductList");
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        assertEquals(10, fragment.adapter.getItemCount());

        // Saved state: a new activity restores the fragment from the same cache.
        Bundle state = new Bundle();
        // pause, saveInstanceState and stop fill the bundle, and setup(state) then recreates the
        // activity from it with the same intent.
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

    @Test
    public void aFailedPageIsAskedForAgainOnTheNextScroll() throws Exception {
        ProductsListActivity activity = open("Men").get();
        RecyclerView rv = list(activity, 10);
        int[] inserted = insertedRows(rv.getAdapter());
        View progress = activity.findViewById(R.id.progressBar);
        // The next request, page two, fails; the spinner still appears and then hides.
        failNextRequest();
        rv.scrollBy(0, 100);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        // The failed page is not marked as loaded, so the next scroll asks for it again.
        rv.scrollBy(0, 100);
        list(activity, 14);
        assertEquals("Oxford Shirt", nameAt(rv, 13));
        // Only the retry inserted rows: four, the size of page two, and none from the failed
        // attempt.
        assertEquals(4, inserted[0]);
    }

    @Test
    public void refreshAddsOnlyTheNewProductsAtTheTop() {
        ProductsListActivity activity = open("Men").get();
        RecyclerView rv = list(activity, 10);
        int[] inserted = insertedRows(rv.getAdapter());
        for (int id : new int[]{1030, 1031}) {
            // deepCopy leaves Track Jacket itself unchanged; each copy gets its own id, slug and
            // name and is appended, which makes it newest.
            JsonObject product = store.products.get(13).getAsJsonObject().deepCopy();
            product.addProperty("id", id);
            product.addProperty("slug", "coat-" + id);
            product.addProperty("name", "Coat " + id);
            store.products.add(product);
        }
        pullToRefresh(activity);
        // Refresh inserts only the two unseen products, newest first, ahead of the ten shown: 10
        // plus 2 gives 12, with 501 Jeans moved to position 11.
        assertEquals(12, rv.getAdapter().getItemCount());
        assertEquals(2, inserted[0]);
        assertEquals("Coat 1031", nameAt(rv, 0));
        assertEquals("Coat 1030", nameAt(rv, 1));
        assertEquals("Track Jacket", nameAt(rv, 2));
        assertEquals("501 Jeans", nameAt(rv, 11));
    }

    @Test
    public void rotationRestoresTheListFromTheCache() {
        ActivityController<ProductsListActivity> controller = open("Men");
        RecyclerView before = list(controller.get(), 10);
        List<String> names = new ArrayList<>();
        // Names are recorded before rotation so their order can be compared afterwards.
        for (int i = 0; i < 10; i++)
            names.add(nameAt(before, i));
        store.stop();
        // recreate saves state and builds a new activity; with the store stopped, only the cache
        // can refill the restored fragment.
        ProductsListActivity rotated = controller.recreate().get();
        // The restored fragment comes first (the activity adds a fresh one after it); only the cache can fill it.
        ProductListFragment restored = (ProductListFragment) rotated.getSupportFragmentManager().getFragments().get(0);
        assertNotNull(restored.adapter);
        assertEquals(10, restored.adapter.getItemCount());
        // In the order it had.
        RecyclerView after = restored.getView().findViewById(R.id.ProductRV);
        for (int i = 0; i < 10; i++)
            assertEquals(names.get(i), nameAt(after, i));
    }

    @Test
    public void aReusedRowDropsThePictureOfItsEarlierProduct() {
        store.products.get(12).getAsJsonObject().add("images", new JsonArray()); // Polo Shirt, second in the list
        RecyclerView rv = list(open("Men").get(), 10);
        assertNull(pictureOfReusedRow(rv, 0, 1));
    }
}
