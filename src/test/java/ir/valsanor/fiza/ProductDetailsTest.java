/*
 * Robolectric tests of the product page cover adding to cart and favorites, the price and discount
 * texts, an expired countdown, the size requirement, opening by slug link, and the image gallery
 * with sharing. A last test checks the app discount in the Product model. Pages are opened with an
 * ItemID extra or a view intent and count as loaded once the price text is non-empty. Database
 * effects are checked by reading the first row of a query, with null meaning no row.
 */
package ir.valsanor.fiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.gson.Gson;

import ir.valsanor.fiza.Activities.Cart;
import ir.valsanor.fiza.Activities.Home;
import ir.valsanor.fiza.Activities.ImageSlider;
import ir.valsanor.fiza.Activities.ProductDetails;
import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Models.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

public class ProductDetailsTest extends Harness {

    private static ProductDetails open(Intent intent) {
        ProductDetails page = Robolectric.buildActivity(ProductDetails.class, intent).setup().get();
        TextView price = page.findViewById(R.id.price);
        // A non-empty price is the sign that the product has loaded; for a slug that matches
        // nothing the price stays empty, so that case builds its page without this helper.
        waitFor(() -> price.getText().length() > 0);
        return page;
    }

    private static ProductDetails open(long id) {
        return open(new Intent(RuntimeEnvironment.getApplication(), ProductDetails.class).putExtra("ItemID", id));
    }

    private static String text(ProductDetails page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String row(String sql) {
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).queryFirstRow(sql);
        // Only the first column of the first row is read; a null cursor means no row matched,
        // which the tests check with assertNull.
        return c == null ? null : c.getString(0);
    }

    private static int slides(SliderLayout slider) {
        ViewPagerEx pager = slider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        // getRealCount gives the number of distinct slides, not the wrapped count of the infinite
        // pager.
        return ((InfinitePagerAdapter) pager.getAdapter()).getRealCount();
    }

    @Test
    public void addSizedProductToCartAndFavorite() {
        // bottomNavigation is static and may still hold the bar of a Home built by an earlier
        // test; this test runs the page with it null.
        Home.bottomNavigation = null;
        ProductDetails page = open(1001);
        // A related product's page opened on top leaves this page's buttons on this page's product.
        open(1003);
        RecyclerView sizes = page.findViewById(R.id.sizeOptionsRV);
        assertEquals(2, sizes.getAdapter().getItemCount());
        // Position 1 is the second size, which the cart row below shows as variation 2003 with
        // attribute L.
        sizes.findViewHolderForAdapterPosition(1).itemView.performClick();
        page.findViewById(R.id.addToCart).performClick();
        assertEquals(Cart.class.getName(), Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The row joins item id, variation id, attribute and count: product 1001, variation 2003,
        // size L, one unit.
        assertEquals("1001|2003|L|1", row("SELECT item_id||'|'||varid||'|'||att||'|'||count FROM Cart"));
        page.findViewById(R.id.addToCart).performClick();
        // A second add of the same variation raises the first row's count to 2; a separate new row
        // would leave that first row at 1.
        assertEquals("2", row("SELECT count FROM Cart"));
        page.findViewById(R.id.btn_addToFav).performClick();
        assertEquals("1001", row("SELECT id FROM Favorites"));
        page.findViewById(R.id.btn_removeFromFav).performClick();
        assertNull(row("SELECT id FROM Favorites"));
    }

    @Test
    public void priceAndDiscountTexts() {
        ProductDetails meta = open(1001);
        // Worked example: old price 150000 and price 120000 differ by 30000, which is 20 percent
        // of the old price; amounts show in Persian digits followed by a unit word and a space.
        assertEquals("۱۲۰۰۰۰ تومان ", text(meta, R.id.price));
        assertEquals("۱۵۰۰۰۰ تومان ", text(meta, R.id.oldPrice));
        assertEquals("۲۰ % تخفیف ", text(meta, R.id.offPercent));
        assertEquals(View.VISIBLE, meta.findViewById(R.id.free_shipping).getVisibility());
        ProductDetails regular = open(1019);
        assertEquals("۲۰۰۰۰۰ تومان ", text(regular, R.id.oldPrice));
        assertEquals("۲۵ % تخفیف ", text(regular, R.id.offPercent));
        ProductDetails app = open(1003);
        // Product 1003 has an app discount of 10 percent, so the shown price is already reduced,
        // the old-price field stays empty and free shipping is hidden.
        assertEquals("۹۰۰۰۰ تومان ", text(app, R.id.price));
        assertEquals("", text(app, R.id.oldPrice));
        assertTrue(text(app, R.id.offPercent).startsWith("۱۰ % "));
        assertEquals(View.GONE, app.findViewById(R.id.free_shipping).getVisibility());
    }

    @Test
    public void expiredCountdownDisablesAddToCart() {
        ProductDetails page = open(1004);
        assertEquals(View.VISIBLE, page.findViewById(R.id.timer).getVisibility());
        // The countdown shows the closed-state text that formatDuration returns for an end already
        // passed, and the add button is disabled; product 1001 keeps it enabled.
        assertEquals("بسته شده", text(page, R.id.validUntil));
        assertFalse(page.findViewById(R.id.addToCart).isEnabled());
        assertTrue(open(1001).findViewById(R.id.addToCart).isEnabled());
    }

    @Test
    public void addToCartNeedsASize() {
        ProductDetails page = open(1005);
        // Product 1005 has sizes but none is chosen, so the click must neither open the cart nor
        // insert a row.
        page.findViewById(R.id.addToCart).performClick();
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());
        assertNull(row("SELECT id FROM Cart"));
    }

    @Test
    public void slugLinkOpensTheProduct() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/product/denim-shirt/"));
        // Package-manager resolution shows the manifest routes the product URL to ProductDetails
        // before the page is opened.
        assertEquals(ProductDetails.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        ProductDetails page = open(link);
        // The product is found by the slug in the URL path, and its name becomes the toolbar
        // title.
        assertEquals("Denim Shirt", ((CollapsingToolbarLayout) page.findViewById(R.id.toolbar_layout)).getTitle());
        // A slug that matches no product shows nothing.
        ProductDetails none = Robolectric.buildActivity(ProductDetails.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/product/no-such-shirt/"))).setup().get();
        // This page is built directly and left to settle, since open would wait for a price that
        // never appears.
        settle();
        assertEquals("", text(none, R.id.price));
    }

    @Test
    public void imageSliderShowsTheCachedImages() {
        ProductDetails page = open(1001);
        // Gallery images are saved in the images folder of the cache directory, under the image
        // file name with ".jpg" appended.
        File dir = new File(page.getCacheDir(), "images");
        SliderLayout gallery = page.findViewById(R.id.item_gallery_slider);
        // Picasso's dispatcher thread batches results with a 200 ms delay on Robolectric's paused clock: advance it.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return new File(dir, "p1001.png.jpg").length() > 0 && new File(dir, "p1001b.png.jpg").length() > 0
                    && slides(gallery) == 2;
        });
        // Tapping the current slide starts ImageSlider with an "images" extra listing the two
        // cached file paths.
        gallery.getCurrentSlider().getView().performClick();
        Intent next = Shadows.shadowOf(page).getNextStartedActivity();
        ArrayList<String> images = next.getStringArrayListExtra("images");
        assertEquals(2, images.size());
        assertTrue(images.contains(new File(dir, "p1001b.png.jpg").getPath()));
        ImageSlider slider = Robolectric.buildActivity(ImageSlider.class, next).setup().get();
        assertEquals(2, slides(slider.findViewById(R.id.slider)));
        page.findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser, so the share intent itself is read from its
        // EXTRA_INTENT.
        Intent share = Shadows.shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI comes from the app's file provider, and its path maps the images folder
        // of the cache.
        assertEquals("ir.valsanor.fiza.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().startsWith("/images/p1001"));
    }

    @Test
    public void priceLessAppDiscount() {
        Product off = new Gson().fromJson("{\"price\":\"100000\",\"app_cost_off\":10}", Product.class);
        // Worked example: price 100000 with app_cost_off 10 loses 10 percent and gives 90000,
        // while getPriceWithoutAppCostOff keeps 100000; without app_cost_off the price is
        // unchanged.
        assertEquals("90000", off.getPrice());
        assertEquals("100000", off.getPriceWithoutAppCostOff());
        assertEquals("100000", new Gson().fromJson("{\"price\":\"100000\"}", Product.class).getPrice());
    }
}
