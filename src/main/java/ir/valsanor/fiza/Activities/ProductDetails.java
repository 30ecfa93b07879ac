/*
 * Shows one product's details, fetched from the server either by the slug in a deep-link URI or by
 * an "ItemID" extra. When the Retrofit callback stores the product in currentProduct, populateUi
 * fills the views. It caches the gallery images as JPEG files that feed both the slider and the
 * share button, builds the size list, links the brand, fetches related products one by one and
 * shows the favorite state. Click handlers are registered in onCreate before any data arrives, so
 * each checks currentProduct first. They write favorites and cart rows to the local database
 * through DatabaseHelper. An app-indexing view action starts in populateUi and ends in onStop.
 */
package ir.valsanor.fiza.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;

import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Helpers.PersianUtils;
import ir.valsanor.fiza.Models.Brand;
import ir.valsanor.fiza.Models.Product;
import ir.valsanor.fiza.Models.ProductAttribute;
import ir.valsanor.fiza.Models.ProductImage;
import ir.valsanor.fiza.Models.Size;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.adapters.ProductAdapter;
import ir.valsanor.fiza.adapters.SizeAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ProductDetails extends AppCompatActivity {
    TextView descriptionView, priceView, oldPriceView, offPercentView;
    SliderLayout gallerySlider;
    android.support.design.widget.CollapsingToolbarLayout collapsingToolbar;
    ir.valsanor.fiza.api.ApiService productService;
    ImageButton addToFavButton, removeFromFavButton;
    Button addToCartButton;
    RecyclerView relatedItemsList;
    Toolbar toolbar;
    /**
     * Holds the description's fixed height while the read-more button has switched it to
     * WRAP_CONTENT, so the next click can restore it; it stays zero until the first expansion.
     */
    private int savedDescriptionHeight;
    /**
     * Each page holds its own product. It is null until a network callback has filled it in, and
     * every click handler returns early until then.
     */
    private Product currentProduct;
    /**
     * Filled by populateUi from the "size" attribute and scanned by the add-to-cart handler for
     * the selected entry; when it is empty, the product goes into the cart without a variation.
     */
    ArrayList<Size> sizes;
    /**
     * Picasso holds only weak references to Target objects, so keeping each target in this list
     * stops it from being collected before its bitmap arrives.
     */
    List<Target> imageTargets;
    /**
     * Maps slider order (0, 1, 2, ...) to the cached JPEG path of each loaded image; the slider
     * click passes all values to ImageSlider and the share button looks up the slider's current
     * position.
     */
    HashMap<Integer, String> imagePaths;

    // Doubles single quotes so the value can be embedded in a SQL string literal.
    private static String escapeSql(String value) {
        // For example, Men's becomes Men''s; a null value passes through as null rather than
        // throwing.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Requires currentProduct to be set, and runs only from a Retrofit success callback on the
     * main thread. The steps run in this order: index action and row, title, countdown, images,
     * description, prices, attributes, related products, then favorite state.
     */
    private void populateUi() {
        // Paired with the end call in onStop, which rebuilds the same action from the same name
        // and permalink.
        FirebaseUserActions.getInstance().start(buildAppIndexAction());
        DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
        // Adds an Indexes row each time this runs; the three text values go through escapeSql so
        // an apostrophe in a name or description cannot close the quoted literal early.
        dh.executeSafely(String.format("INSERT INTO Indexes (type,name,description,link) VALUES('%s','%s','%s','%s')", "product", escapeSql(currentProduct.getName()), escapeSql(currentProduct.getDescription()), escapeSql(currentProduct.getPermalink())));

        collapsingToolbar.setTitle(currentProduct.getName());
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.CollapsedAppBar);
        // A one-element array, because the anonymous Target classes can only capture effectively
        // final locals but still need to increment a shared counter; each stored bitmap takes the
        // next key, in arrival order.
        final int[] counter = {0};
        // The countdown is shown only when the validUntil meta is present and non-empty; otherwise
        // the timer view keeps its layout visibility.
        if (currentProduct.getMetaByKey("validUntil") != null && currentProduct.getMetaByKey("validUntil").length() > 0) {
            findViewById(R.id.timer).setVisibility(View.VISIBLE);
            String val = currentProduct.getMetaByKey("validUntil");
            // Expects month/day/year with 24-hour time; a value in any other shape throws
            // ParseException, and the catch below hides the timer again.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            try {
                Date date = simpleDateFormat.parse(val);
                // Formats the span from the online clock's time to the parsed end; when the result
                // equals the fixed label tested next, adding to the cart is disabled.
                String text = PersianUtils.formatDuration(ir.valsanor.fiza.Helpers.OnlineClock.getOnlineDate(ProductDetails.this, ""), date);
                ((TextView) findViewById(R.id.validUntil)).setText(text);
                if (text.equals("بسته شده"))
                    addToCartButton.setEnabled(false);

            } catch (ParseException e) {
                findViewById(R.id.timer).setVisibility(View.GONE);
            }
        }
        // Creates one Target per image. Picasso downloads getRawSrc, while the cache file name is
        // taken from getSrc.
        for (ProductImage productImage : currentProduct.getImages()) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    FileOutputStream out;
                    try {
                        //create a folder to write bitmap data
                        File dir = new File(getCacheDir(), "images");
                        if (!dir.exists()) {
                            if (dir.mkdir()) {
                                Log.d("Pdetails", "Successfully created folders!");
                            } else {
                                Log.d("Pdetails", "error creating folders!");
                            }
                        }


                        // The file name is the last path segment of the image URL, so a path
                        // ending in /shoe.png is stored as shoe.png.jpg.
                        URI uri = new URI(productImage.getSrc());
                        String filename = uri.getPath();
                        filename = filename.substring(filename.lastIndexOf('/') + 1);
                        out = new FileOutputStream(dir + "/" + filename + ".jpg");
                        // Re-encodes every image as a quality-100 JPEG whatever its source format;
                        // the stream is closed before the slider reads the file.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();

                        final com.daimajia.slider.library.SliderTypes.TextSliderView textSliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(ProductDetails.this);
                        // Tapping any slide opens ImageSlider with every path cached so far, not
                        // only the tapped one.
                        textSliderView
                                .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                    @Override
                                    public void onSliderClick(BaseSliderView slider) {
                                        Intent i = new Intent(ProductDetails.this, ImageSlider.class);
                                        ArrayList<String> images = new ArrayList<String>();
                                        images.addAll(imagePaths.values());
                                        i.putStringArrayListExtra("images", images);
                                        startActivity(i);

                                    }
                                });
                        File img = new File(dir + "/" + filename + ".jpg");
                        // The slide loads from the file on disk rather than the in-memory bitmap,
                        // which is why the write and close above must finish first.
                        textSliderView.image(img).setScaleType(BaseSliderView.ScaleType.CenterInside);
                        // The key matches the slider position because the counter increments and
                        // the slide is added in the same callback, in the same order; the share
                        // button relies on this.
                        imagePaths.put(counter[0]++, dir + "/" + filename + ".jpg");
                        gallerySlider.addSlider(textSliderView);

                    } catch (FileNotFoundException e) {

                        Log.e("PD", e.getMessage());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.d("Counter","Failed");
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            imageTargets.add(target);
            // Loads asynchronously; onBitmapLoaded later runs on the main thread once per
            // successful image.
            Picasso.with(ProductDetails.this).load(productImage.getRawSrc()).into(target);

        }
        // From API 24 the flagged overload is used; older devices use the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionView.setText(Html.fromHtml(currentProduct.getDescription(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            descriptionView.setText(Html.fromHtml(currentProduct.getDescription()));
        }
        // Makes links inside the HTML description clickable.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        toolbar.setTitle(currentProduct.getName());
        // Shows the free-shipping view only when the price is non-empty and parses above 100000.
        if (currentProduct.getPrice().length() > 0)
            if (Float.valueOf(currentProduct.getPrice()) > 100000)
                findViewById(R.id.free_shipping).setVisibility(View.VISIBLE);
        // Prefers the _regular_price_tmp meta as the old price. The comparison uses getPrice, but
        // the percentage is computed from getPriceWithoutAppCostOff, and the app discount is
        // appended separately below. Example: 80000 against 100000 gives 80000/100000*100 = 80,
        // then 100-80 = 20. The int cast truncates, so 66666 gives 33.
        if (currentProduct.getMetaByKey("_regular_price_tmp").length() > 0) {
            if (Float.valueOf(currentProduct.getPrice()) < Float.valueOf(currentProduct.getMetaByKey("_regular_price_tmp"))) {
                oldPriceView.setText(PersianUtils.toPersianDigits(currentProduct.getMetaByKey("_regular_price_tmp")) + " تومان ");
                offPercentView.setText(PersianUtils.toPersianDigits(String.valueOf((int) (100 - (Float.valueOf(currentProduct.getPriceWithoutAppCostOff()) / Float.valueOf(currentProduct.getMetaByKey("_regular_price_tmp")) * 100))))
                        +
                        " % تخفیف ");
                oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {
            // if not available, get from regular_price
            try {
                if (Float.valueOf(currentProduct.getPrice()) < Float.valueOf(currentProduct.getRegular_price())) {
                    oldPriceView.setText(PersianUtils.toPersianDigits(currentProduct.getRegular_price()) + " تومان ");
                    offPercentView.setText(PersianUtils.toPersianDigits(String.valueOf((int) (100 - (Float.valueOf(currentProduct.getPriceWithoutAppCostOff()) / Float.valueOf(currentProduct.getRegular_price()) * 100))))
                            +
                            " % تخفیف ");                    oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        // A positive app discount is appended after any earlier discount text with a joining word,
        // or stands alone when there is none, followed by its title; for example, 20 then joiner
        // then 5 and the title.
        if (currentProduct.getApp_cost_off() > 0) {
            if (offPercentView.getText().length() > 0) {
                offPercentView.setText(offPercentView.getText() + " بعلاوه " + PersianUtils.toPersianDigits(String.valueOf(currentProduct.getApp_cost_off())).concat(" % " + currentProduct.getApp_cost_off_title()));
            } else {
                offPercentView.setText(PersianUtils.toPersianDigits(String.valueOf(currentProduct.getApp_cost_off())).concat(" % " + currentProduct.getApp_cost_off_title()));
            }

            priceView.setText(PersianUtils.toPersianDigits(String.valueOf(currentProduct.getPrice())) + " تومان ");

        } else {
            priceView.setText(PersianUtils.toPersianDigits(currentProduct.getPrice()) + " تومان ");
        }
        // Attribute names are matched in lower case; only "size" and "brand" are acted on, and any
        // other attribute is skipped.
        for (final ProductAttribute attribute : currentProduct.getAttributes()) {
            switch (attribute.getName().toLowerCase()) {
                case "size":
                    RecyclerView sizeOptionsList = (RecyclerView) findViewById(R.id.sizeOptionsRV);
                    // With several options, option j pairs with quantities j and variations j by
                    // index. Zero-stock options are dropped, but j still advances so later pairs
                    // stay aligned. For example, S,M,L with quantities 2,0,1 adds S and L with
                    // variations 0 and 2. A null quantities list adds every option.
                    if (attribute.getOptions().size() > 1) {
                        int j = 0;
                        for (String s : attribute.getOptions()) {
                            if (currentProduct.getQuantities() == null || currentProduct.getQuantities().get(j) > 0) {
                                Size size = new Size();
                                size.setValue(s);
                                size.setSelectable(true);
                                size.setVarID(currentProduct.getVariations().get(j));
                                sizes.add(size);
                            }
                            j++;
                        }
                    } else {

                        // A single option gets a fixed prefix and uses the product's own id as its
                        // variation id; setSelectable is not called on this path.
                        Size size = new Size();
                        size.setValue("تک سایز ".concat(attribute.getOptions().get(0)));
                        size.setVarID(currentProduct.getId());
                        sizes.add(size);
                    }
                    // An empty list means no option is in stock, so adding to the cart is disabled
                    // and the button shows a fixed label.
                    if (sizes.size() > 0) {

                        SizeAdapter sizeAdapter = new SizeAdapter(ProductDetails.this, sizes);
                        LinearLayoutManager mLayoutManager = new LinearLayoutManager(ProductDetails.this, LinearLayoutManager.HORIZONTAL, false);
                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(sizeOptionsList.getContext(), LinearLayoutManager.HORIZONTAL);
                        sizeOptionsList.addItemDecoration(dividerItemDecoration);
                        sizeOptionsList.setLayoutManager(mLayoutManager);
                        sizeOptionsList.setItemAnimator(new DefaultItemAnimator());
                        sizeOptionsList.setAdapter(sizeAdapter);
                    } else {
                        addToCartButton.setEnabled(false);
                        addToCartButton.setText("موجود نیست");
                    }
                    break;
                case "brand":
                    final TextView brandView = (TextView) findViewById(R.id.brandTV);
                    brandView.setVisibility(View.VISIBLE);
                    // The brand name is colored blue over its whole length and appended after the
                    // view's existing text.
                    final Spannable brandName = new SpannableString(attribute.getOptions().get(0));
                    brandName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ProductDetails.this, R.color.blue)), 0, brandName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    brandView.append(brandName);
                    // String.valueOf on the Spannable yields its plain text, which is sent as the
                    // brand search term.
                    final Call brandsCall = ir.valsanor.fiza.api.ApiClient.getService().searchBrands(String.valueOf(brandName));
                    brandsCall.enqueue(new Callback<ArrayList<Brand>>() {
                        // A Retrofit Call can be executed only once, so a retry enqueues a clone
                        // with this same callback.
                        private void retry() {
                            brandsCall.clone().enqueue(this);
                        }

                        @Override
                        public void onResponse(Call<ArrayList<Brand>> call, Response<ArrayList<Brand>> response) {
                            if (response.isSuccessful()) {
                                final ArrayList<Brand> result = response.body();
                                // The first matching brand's id becomes the pa_brand filter for
                                // the product list, titled with the brand name. An empty result
                                // makes the tap show a snackbar instead. An unsuccessful response
                                // leaves the view with no click listener.
                                if (result.size() > 0) {
                                    brandView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            HashMap<String, String> params = new HashMap<>();
                                            params.put("attribute", "pa_brand");
                                            params.put("attribute_term", String.valueOf(result.get(0).getId()));
                                            Intent intent = new Intent(ProductDetails.this, ProductsListActivity.class);
                                            intent.putExtra("Title", String.valueOf(brandName));
                                            intent.putExtra("map", params);
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    brandView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Snackbar.make(brandView, "برند در سرور موجود نیست.", Snackbar.LENGTH_LONG).show();

                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ArrayList<Brand>> call, Throwable t) {
                            // Any exception from building or showing the snackbar is discarded,
                            // and the error is still printed below; the action button calls retry.
                            try {
                                Snackbar.make(gallerySlider, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                                        .setAction("دوباره", new OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                retry();
                                            }
                                        })
                                        .show();
                            } catch (Exception e) {
                            }
                            t.printStackTrace();
                        }
                    });
                    break;
            }
        }

        // Starts empty; each related id is fetched by its own request and appended when its
        // response arrives, so the list order follows response order, not related_ids order.
        final ArrayList<Product> relatedProducts = new ArrayList<>();
        final ProductAdapter productAdapter = new ProductAdapter(ProductDetails.this, relatedProducts, 0);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(ProductDetails.this, LinearLayoutManager.HORIZONTAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(relatedItemsList.getContext(), LinearLayoutManager.HORIZONTAL);
        relatedItemsList.addItemDecoration(dividerItemDecoration);
        relatedItemsList.setLayoutManager(mLayoutManager);
        relatedItemsList.setItemAnimator(new DefaultItemAnimator());
        relatedItemsList.setAdapter(productAdapter);
        final View titleRel = findViewById(R.id.relatedItemsTV);
        for (long id : currentProduct.getRelated_ids()) {
            Call relatedCall = productService.getProduct(id);
            relatedCall.enqueue(new Callback<Product>() {
                private void retry() {

                }

                @Override
                public void onResponse(Call<Product> call, Response<Product> response) {
                    if (response.isSuccessful()) {
                        Product product = response.body();
                        relatedProducts.add(product);
                        productAdapter.notifyItemInserted(productAdapter.getItemCount());
                        // The related-items heading appears with the first successful response and
                        // stays hidden if none succeed.
                        titleRel.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<Product> call, Throwable t) {
                    try {
                        Snackbar.make(gallerySlider, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                                .setAction("دوباره", new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        retry();
                                    }
                                })
                                .show();
                    } catch (Exception ignored) {
                    }
                    t.printStackTrace();
                }
            });
        }
        // A non-null cursor means a Favorites row exists for this id, so the remove button is
        // shown in place of the add button.
        Cursor cursor = dh.queryFirstRow("SELECT * FROM Favorites WHERE id=" + currentProduct.getId());
        dh.close();
        if (cursor != null) {
            addToFavButton.setVisibility(View.INVISIBLE);
            removeFromFavButton.setVisibility(View.VISIBLE);
            cursor.close();
        }

    }

    /**
     * Built from the product's name and permalink each time; onStop rebuilds the same values so
     * the end call matches the start in populateUi.
     */
    public Action buildAppIndexAction() {
        return Actions.newView(
                currentProduct.getName(),
                currentProduct.getPermalink()
        );
    }

    /**
     * When the parent activity belongs in a new task, as with a deep link opened from elsewhere, a
     * synthetic back stack ending at the parent is started; otherwise back behaves normally.
     */
    @Override
    public void onBackPressed() {
        // Up navigation to the parent activity
        Intent upIntent = NavUtils.getParentActivityIntent(ProductDetails.this);
        if (NavUtils.shouldUpRecreateTask(ProductDetails.this, upIntent)) {
            TaskStackBuilder.create(ProductDetails.this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the views, chooses the product source from the launching intent, then registers click
     * handlers that wait for currentProduct.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_product_details);
        currentProduct = null;
        descriptionView = (TextView) findViewById(R.id.TV_Description);
        priceView = (TextView) findViewById(R.id.price);
        oldPriceView = (TextView) findViewById(R.id.oldPrice);
        offPercentView = (TextView) findViewById(R.id.offPercent);
        addToFavButton = (ImageButton) findViewById(R.id.btn_addToFav);
        removeFromFavButton = (ImageButton) findViewById(R.id.btn_removeFromFav);
        addToCartButton = (Button) findViewById(R.id.addToCart);
        relatedItemsList = (RecyclerView) findViewById(R.id.relatedItems);
        imageTargets = new ArrayList<>();
        imagePaths = new HashMap<>();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        gallerySlider = (SliderLayout) findViewById(R.id.item_gallery_slider);
        // Keeps the gallery from advancing on its own; slides change only by user swipes.
        gallerySlider.stopAutoCycle();
        productService = ir.valsanor.fiza.api.ApiClient.getService();

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        collapsingToolbar.setTitle("");
        sizes = new ArrayList<>();

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Fades the toolbar in as the app bar collapses. alpha = -offset / totalScrollRange * 255,
        // so offset 0 gives 0 (transparent), offset -150 with range 300 gives 127, and full
        // collapse gives 255.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int alpha = (int) ((float) -(verticalOffset) / appBarLayout.getTotalScrollRange() * 255);
                android.graphics.drawable.ColorDrawable colorDrawable = new android.graphics.drawable.ColorDrawable(getResources().getColor(R.color.colorPrimary));
                colorDrawable.setAlpha(alpha);
                toolbar.setBackgroundDrawable(colorDrawable);
            }
        });
        // A data URI is read as a deep link only when its encoded path contains "product"; its
        // last segment is the slug. A URI without it loads nothing and currentProduct stays null.
        if (getIntent().getData() != null) {
            Uri data = getIntent().getData();
            if (data.getEncodedPath().contains("product")) {
                final Call slugCall = productService.getProductBySlug(data.getLastPathSegment());
                slugCall.enqueue(new Callback<ArrayList<Product>>() {
                    private void retry() {
                        slugCall.clone().enqueue(this);
                    }

                    @Override
                    public void onResponse(Call<ArrayList<Product>> call, Response<ArrayList<Product>> response) {
                        if (response.isSuccessful()) {
                            // A slug that matches no product gives an empty list and shows nothing.
                            if (!response.body().isEmpty()) {
                                // Takes the first matching product only.
                                currentProduct = response.body().get(0);
                                populateUi();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Product>> call, Throwable t) {
                        try {
                            Snackbar.make(gallerySlider, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                                    .setAction("دوباره", new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            retry();
                                        }
                                    })
                                    .show();
                        } catch (Exception ignored) {
                        }
                        t.printStackTrace();
                    }
                });
            }

        } else {
            // Reads the id from the "ItemID" extra, falling back to 100; this branch expects the
            // launching intent to carry extras.
            final Call productCall = productService.getProduct(getIntent().getExtras().getLong("ItemID", 100));
            productCall.enqueue(new Callback<Product>() {
                private void retry() {
                    productCall.clone().enqueue(this);
                }

                @Override
                public void onResponse(Call<Product> call, Response<Product> response) {
                    // An unsuccessful response leaves currentProduct null, and no message is
                    // shown.
                    if (response.isSuccessful()) {
                        currentProduct = response.body();
                        populateUi();
                    }
                }

                @Override
                public void onFailure(Call<Product> call, Throwable t) {
                    try {
                        Snackbar.make(gallerySlider, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                                .setAction("دوباره", new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        retry();
                                    }
                                })
                                .show();
                    } catch (Exception ignored) {
                    }
                    t.printStackTrace();
                }
            });

        }
        findViewById(R.id.btn_readMore).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentProduct != null) {
                    ViewGroup.LayoutParams layoutParams = descriptionView.getLayoutParams();
                    // Toggles the description. If it is expanded, the saved height is restored;
                    // otherwise the current fixed height is saved and the view grows to
                    // WRAP_CONTENT. The first tap therefore expands it.
                    if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        layoutParams.height = savedDescriptionHeight;
                        descriptionView.setLayoutParams(layoutParams);
                    } else {
                        savedDescriptionHeight = layoutParams.height;
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        descriptionView.setLayoutParams(layoutParams);
                    }
                }
            }
        });
        addToFavButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentProduct != null) {
                    DatabaseHelper dh = new DatabaseHelper(ProductDetails.this);
                    // Stores only the product id; the button swap mirrors what populateUi shows
                    // for an existing row.
                    dh.executeSafely("Insert into Favorites (id) VALUES (" + currentProduct.getId() + ")");
                    dh.close();
                    addToFavButton.setVisibility(View.INVISIBLE);
                    removeFromFavButton.setVisibility(View.VISIBLE);
                }
            }
        });
        removeFromFavButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentProduct != null) {
                    DatabaseHelper dh = new DatabaseHelper(ProductDetails.this);

                    dh.executeSafely("DELETE FROM Favorites WHERE id=" + currentProduct.getId());
                    dh.close();
                    removeFromFavButton.setVisibility(View.INVISIBLE);
                    addToFavButton.setVisibility(View.VISIBLE);
                }
            }
        });
        addToCartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentProduct != null) {
                    DatabaseHelper dh = new DatabaseHelper(ProductDetails.this);
                    Size selectedSize = null;

                    // If more than one size reports selected, the last one in the list wins.
                    for (Size size : sizes) {
                        if (size.isSelected())
                            selectedSize = size;
                    }
                    if (sizes.size() > 0) {
                        if (selectedSize != null) {
                            // An existing cart row is matched by product id and the escaped size
                            // value, so the same product in two sizes keeps two rows.
                            Cursor cursor = dh.queryFirstRow("SELECT * FROM Cart WHERE item_id=" + currentProduct.getId() + " AND att LIKE '" + escapeSql(selectedSize.getValue()) + "'");
                            if (cursor == null) {
                                dh.executeSafely("Insert into Cart (item_id,varid,att) VALUES (" + currentProduct.getId() + "," + selectedSize.getVarID() + ",'" + escapeSql(selectedSize.getValue()) + "')");
                            } else {
                                // Reads id from column 0 and count from column 2 of SELECT *, so
                                // this depends on the Cart table's column order; a count of 1
                                // becomes 2.
                                dh.executeSafely("UPDATE Cart SET count=" + (cursor.getInt(2) + 1) + " WHERE id=" + cursor.getInt(0));
                                cursor.close();
                            }
                        } else {
                            // Returns without opening the cart, because sizes exist but none is
                            // chosen.
                            Snackbar.make(gallerySlider, "لطفا سایز مورد نظر را انتخاب کنید.", Snackbar.LENGTH_LONG).show();
                            return;
                        }

                    } else {
                        // Products without sizes are matched by item id alone, so repeated taps
                        // raise one row's count.
                        Cursor cursor = dh.queryFirstRow("SELECT * FROM Cart WHERE item_id=" + currentProduct.getId());
                        if (cursor == null) {
                            dh.executeSafely("Insert into Cart (item_id) VALUES (" + currentProduct.getId() + ")");
                        } else {
                            dh.executeSafely("UPDATE Cart SET count=" + (cursor.getInt(2) + 1) + " WHERE id=" + cursor.getInt(0));
                            cursor.close();
                        }
                    }
                    dh.close();
                    Intent cart = new Intent(ProductDetails.this, Cart.class);
                    // The badge is refreshed after the database write so it reflects the new row
                    // before the cart opens.
                    Home.updateCartBadge(ProductDetails.this);
                    startActivity(cart);
                }
            }
        });
        findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentProduct != null) {
                    try {
                        // The slider's current position is used as the imagePaths key, following
                        // the key order set in onBitmapLoaded; any exception from the file or
                        // FileProvider lookup is caught and printed below.
                        File imagePath = new File(String.valueOf(imagePaths.get(gallerySlider.getCurrentPosition())));
                        Uri contentUri = FileProvider.getUriForFile(ProductDetails.this, "ir.valsanor.fiza.fileprovider", imagePath);

                        if (contentUri != null) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temporary permission for receiving app to read this file
                            // The MIME type is resolved by the FileProvider for the content URI.
                            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            startActivityForResult(Intent.createChooser(shareIntent, "اشتراک در..."), 1);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up button applies the same task-recreation check as onBackPressed.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation to the parent activity
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    // Calls the superclass back handling directly, so the overridden onBackPressed
                    // above is not re-entered.
                    super.onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        // The action is ended only when a product loaded, because the matching start happens in
        // populateUi only after currentProduct is set.
        if (currentProduct != null)
            FirebaseUserActions.getInstance().end(buildAppIndexAction());
        super.onStop();
    }


}
