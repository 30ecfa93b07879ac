/*
 * Robolectric tests of the search page reached from Home's bottom bar cover text search, the
 * expandable category list with its all entry, and the brand list. Each test starts at Splash,
 * builds Home from the intent Splash starts and selects item 1. Taps on leaves, the all entry and
 * brands start ProductsListActivity with a "map" query extra, which the tests inspect and then
 * load. Category and brand taps also record app-indexing data, checked through the Indexes table
 * and the recorded updates list.
 */
package ir.valsanor.fiza;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;

import ir.valsanor.fiza.Activities.Home;
import ir.valsanor.fiza.Activities.ProductsListActivity;
import ir.valsanor.fiza.Activities.Splash;
import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Models.Settings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Search, categories and brands, from Home's search item. */
public class SearchTest extends Harness {

    private static Home openSearch() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The started intent is awaited with peek, which leaves it queued so the next line can
        // take it and build Home from it.
        waitFor(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Home home = Robolectric.buildActivity(Home.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
        Home.bottomNavigation.setCurrentItem(1, true);
        // Idling the main looper runs the work posted by selecting item 1, so the search page is
        // in place before its views are looked up.
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Taps the men tile (its id is the saved men category) and waits out its slide. */
    private static RecyclerView openMen(Home home) {
        home.findViewById(Settings.loadSettings(home).getMenCatID()).performClick();
        // 600 ms of clock are advanced for the tile's slide before the list is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return home.findViewById(R.id.catsRV);
    }

    private static String name(RecyclerView rv, int index) {
        // getChildAt follows on-screen child order, which matches adapter positions only while the
        // list is unscrolled and every row fits.
        return ((TextView) rv.getChildAt(index).findViewById(R.id.cat_name)).getText().toString();
    }

    private static RecyclerView products(Intent intent, int count) {
        ProductsListActivity list = Robolectric.buildActivity(ProductsListActivity.class, intent).setup().get();
        RecyclerView rv = list.findViewById(R.id.ProductRV);
        waitFor(() -> rv.getAdapter() != null);
        assertEquals(count, rv.getAdapter().getItemCount());
        return rv;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> query(Intent intent) {
        return (Map<String, String>) intent.getSerializableExtra("map");
    }

    private static int indexRows(Home home, String type) {
        DatabaseHelper helper = new DatabaseHelper(home);
        // The type is joined into the SQL text; the only caller passes the constant "category".
        Cursor c = helper.queryFirstRow("SELECT COUNT(*) FROM Indexes WHERE type='" + type + "'");
        int rows = c.getInt(0);
        c.close();
        return rows;
    }

    @Test
    public void searchesAndExpandsAMenCategory() {
        Home home = openSearch();
        ((SearchView) home.findViewById(R.id.search)).setQuery("shirt", true);
        // Submitting the query starts a product list titled with the query text, which finds four
        // products.
        Intent search = Shadows.shadowOf(home).getNextStartedActivity();
        RecyclerView found = products(search, 4);
        assertEquals("shirt", ((ProductsListActivity) found.getContext()).getTitle());

        RecyclerView cats = openMen(home);
        assertEquals(4, cats.getAdapter().getItemCount());
        assertEquals("Men's Clothing", name(cats, 1));
        // Tapping the parent entry expands it in place, inserting its two children right after it,
        // so four rows become six.
        cats.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(6, cats.getAdapter().getItemCount());
        assertEquals("Shirts", name(cats, 2));
        assertEquals("Trousers", name(cats, 3));
    }

    @Test
    public void leafAllEntryAndBrandOpenTheirProducts() {
        Home home = openSearch();
        RecyclerView cats = openMen(home);
        int before = indexRows(home, "category");
        cats.getChildAt(3).performClick();
        Intent leaf = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("Men's Accessories", leaf.getStringExtra("Title"));
        assertEquals("12064", query(leaf).get("category"));
        // Opening a leaf queues one more category row in Indexes for later indexing.
        assertEquals(before + 1, indexRows(home, "category"));
        cats.getChildAt(3).performClick();
        assertEquals("Men's Accessories", Shadows.shadowOf(home).getNextStartedActivity().getStringExtra("Title"));
        products(leaf, 3);

        // Row 0 is the all entry, which opens the whole men category 12059 instead of one child.
        assertEquals("همه", name(cats, 0));
        cats.getChildAt(0).performClick();
        assertEquals("12059", query(Shadows.shadowOf(home).getNextStartedActivity()).get("category"));

        // Back leaves the category list so the brands button can be reached.
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.btn_brands).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView brands = home.findViewById(R.id.BrandsRV);
        assertEquals("Nike", name(brands, 0));
        brands.getChildAt(0).performClick();
        Intent brand = Shadows.shadowOf(home).getNextStartedActivity();
        // A brand opens a list filtered by the pa_brand attribute with the brand's term id.
        assertEquals("pa_brand", query(brand).get("attribute"));
        assertEquals("301", query(brand).get("attribute_term"));
        List<Indexable[]> indexed = FirebaseAppIndex.getInstance().updates;
        // The brand tap also sends an app-indexing update whose first item carries the brand page
        // link.
        assertEquals("https://shop.example/brand/nike", indexed.get(indexed.size() - 1)[0].url);
        products(brand, 3);
    }
}
