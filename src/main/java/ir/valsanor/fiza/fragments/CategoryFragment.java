package ir.valsanor.fiza.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.b.l;
import android.support.v4.b.w;
import android.support.v4.h.a_2;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ai;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.d.a.t;

import ir.valsanor.fiza.Activities.ProductDetails;
import ir.valsanor.fiza.Activities.ProductsListActivity;
import ir.valsanor.fiza.Models.Product;
import ir.valsanor.fiza.Models.Slide;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.adapters.ProductAdapter;
import ir.valsanor.fiza.api.ApiClient;
import ir.valsanor.fiza.api.ApiService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one category's "new" and featured product rows plus six banners, driven by the "cat" and
 * "TabName" arguments.
 */
public class CategoryFragment extends l {

    private ProductAdapter productAdapter;

    /**
     * The keys "cat" and "TabName" must match the getString calls in the view code, or those
     * lookups find nothing.
     */
    public static CategoryFragment newInstance(String cat, String title) {
        CategoryFragment categoryFragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString("cat", cat);
        args.putString("TabName", title);
        categoryFragment.g(args);

        return categoryFragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is not attached here; it is returned and the host adds it to the container.
        View view = inflater.inflate(R.layout.fragment_men, container, false);

        final ImageView banner1 = (ImageView) view.findViewById(R.id.banner1);
        final ImageView banner2 = (ImageView) view.findViewById(R.id.banner2);
        final ImageView banner3 = (ImageView) view.findViewById(R.id.banner3);
        final ImageView banner4 = (ImageView) view.findViewById(R.id.banner4);
        final ImageView banner5 = (ImageView) view.findViewById(R.id.banner5);
        final ImageView banner6 = (ImageView) view.findViewById(R.id.banner6);


        final RecyclerView newItems = (RecyclerView) view.findViewById(R.id.newItems);

        final RecyclerView favItems = (RecyclerView) view.findViewById(R.id.favItems);

        ApiService service = ApiClient.getService();
        a_2<String, String> queries = new a_2<>();
        // The new-items row filters by category only, and only page 1 is requested, so the row
        // never grows past the first page.
        queries.put("category", g().getString("cat"));


        final b.b_2<ArrayList<Product>> newItemsCall = service.getProducts(queries, 1);

        newItemsCall.a(new b.d<ArrayList<Product>>() {
            @Override
            public void a(b.b_2<ArrayList<Product>> call, b.l<ArrayList<Product>> response) {
                // Unsuccessful responses are only logged, with no retry prompt; only a thrown
                // failure offers retry.
                if (response.b()) {

                    ArrayList<Product> products = response.c();

                    productAdapter = new ProductAdapter(i(), products, 0);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(i(), LinearLayoutManager.HORIZONTAL, false);

                    newItems.setLayoutManager(linearLayoutManager);
                    newItems.setItemAnimator(new ai());
                    newItems.setAdapter(productAdapter);


                } else {
                    Log.e("Net", response.a());
                }
            }

            @Override
            public void a(b.b_2<ArrayList<Product>> call, Throwable t) {
                showError();
                t.printStackTrace();
            }

            private void showError() {
                Snackbar.a(newItems, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                        .a("دوباره", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retry();
                            }
                        })
                        .a();
            }

            private void retry() {
                // Retry enqueues newItemsCall.c() with this same callback, so a repeated failure
                // shows the prompt again.
                newItemsCall.c().a(this);
            }
        });

        a_2<String, String> favCatQueries = new a_2<>();
        favCatQueries.put("category", g().getString("cat"));
        // Same category as the new-items row, narrowed to featured products.
        favCatQueries.put("featured", "true");

        final b.b_2<ArrayList<Product>> favItemsCall = service.getProducts(favCatQueries, 1);

        favItemsCall.a(new b.d<ArrayList<Product>>() {
            @Override
            public void a(b.b_2<ArrayList<Product>> call, b.l<ArrayList<Product>> response) {
                if (response.b()) {

                    ArrayList<Product> products = response.c();

                    productAdapter = new ProductAdapter(i(), products, 0);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(i(), LinearLayoutManager.HORIZONTAL, false);

                    favItems.setLayoutManager(linearLayoutManager);
                    favItems.setItemAnimator(new ai());
                    favItems.setAdapter(productAdapter);


                } else {
                    Log.e("Net", response.a());
                }
            }

            @Override
            public void a(b.b_2<ArrayList<Product>> call, Throwable t) {
                showError();
                t.printStackTrace();
            }

            private void showError() {
                Snackbar.a(newItems, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                        .a("دوباره", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retry();
                            }
                        })
                        .a();
            }

            private void retry() {
                favItemsCall.c().a(this);
            }
        });

        // Slides are requested by the tab title, not by the category value.
        final b.b_2<ArrayList<Slide>> slidesCall = ApiClient.getService().getSlides(g().getString("TabName"));

        slidesCall.a(new b.d<ArrayList<Slide>>() {
            @Override
            public void a(b.b_2<ArrayList<Slide>> call, b.l<ArrayList<Slide>> response) {
                if (response.b()) {

                    ArrayList<Slide> slides = response.c();

                    // Any exception while binding stops the remaining banners; it is only printed.
                    try {
                        // The first six slides fill the six banners in order
                        int i = 1;
                        for (Slide slide : slides) {
                            switch (i) {
                                case 1:
                                    t.a(i()).a(slide.getImage_url()).a(banner1);
                                    bindSlide(banner1, slide);
                                    break;
                                case 2:
                                    t.a(i()).a(slide.getImage_url()).a(banner2);
                                    bindSlide(banner2, slide);

                                    break;
                                case 3:
                                    t.a(i()).a(slide.getImage_url()).a(banner3);
                                    bindSlide(banner3, slide);

                                    break;
                                case 4:
                                    t.a(i()).a(slide.getImage_url()).a(banner4);
                                    bindSlide(banner4, slide);

                                    break;
                                case 5:
                                    t.a(i()).a(slide.getImage_url()).a(banner5);
                                    bindSlide(banner5, slide);

                                    break;

                                case 6:
                                    t.a(i()).a(slide.getImage_url()).a(banner6);
                                    bindSlide(banner6, slide);

                                    break;
                            }
                            i++;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void a(b.b_2<ArrayList<Slide>> call, Throwable t) {
                showError();
                t.printStackTrace();
            }

            private void showError() {
                Snackbar.a(newItems, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                        .a("دوباره", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retry();
                            }
                        })
                        .a();
            }

            private void retry() {
                slidesCall.c().a(this);
            }
        });


        view.findViewById(R.id.viewAllNewItems).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A HashMap is used because the intent extra has to be Serializable. Only the
                // category is passed, under a fixed title.
                HashMap<String, String> queries = new HashMap<>();
                queries.put("category", g().getString("cat"));
                final Intent intent = new Intent(i(), ProductsListActivity.class);
                intent.putExtra("Title", "همه");
                intent.putExtra("map", queries);
                i().startActivity(intent);

            }
        });

        return view;
    }


    /**
     * The click action depends on the slide type. Unknown types do nothing, and a null type throws
     * NullPointerException when the banner is tapped.
     */
    private void bindSlide(View imageView, final Slide slide) {

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (slide.getType()) {

                    // Category and tag slides both open a product list filtered by the slide value
                    // and titled with the slide name; only the query key differs.
                    case "category": {
                        HashMap<String, String> queries = new HashMap<>();
                        queries.put("category", String.valueOf(slide.getValue()));
                        w ft = i().e().a();
                        ProductListFragment productListFragment =
                                ProductListFragment.newInstance(queries, slide.getName());

                        ft.a("ProductList");
                        ft.b(R.id.content, productListFragment, "ProductList");
                        ft.b();
                        break;
                    }

                    case "tag": {
                        HashMap<String, String> queries = new HashMap<>();
                        queries.put("tag", String.valueOf(slide.getValue()));
                        w ft = i().e().a();
                        ProductListFragment productListFragment =
                                ProductListFragment.newInstance(queries, slide.getName());

                        ft.a("ProductList");
                        ft.b(R.id.content, productListFragment, "ProductList");
                        ft.b();
                        break;
                    }

                    case "product": {
                        Intent intent = new Intent(i(), ProductDetails.class);
                        // The value must be a decimal long. Otherwise parseLong throws
                        // NumberFormatException inside the click handler.
                        intent.putExtra("ItemID", Long.parseLong(slide.getValue()));
                        a(intent);

                        break;
                    }

                    case "link": {
                        // The slide value is opened as a URI with ACTION_VIEW.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(slide.getValue()));
                        a(intent);
                        break;
                    }
                }


            }
        });

    }


}
