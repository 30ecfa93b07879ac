/*
 * Builds one category tab from three independent asynchronous requests: the category's products,
 * its featured products, and the slides for the tab title. As each answer arrives it fills one of
 * two horizontal lists or up to six banner images. Each request's callback handles a connection
 * failure with a Snackbar whose action re-enqueues a clone of the same call with the same
 * callback. bindSlide wires each banner's click by slide type, opening a product list fragment, a
 * product detail screen or an external link. onCreateView reads the "cat" and "TabName" arguments,
 * so the fragment must be built through newInstance.
 */
package ir.valsanor.fiza.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryFragment extends Fragment {

    /**
     * Both list callbacks assign this field, so it holds whichever adapter was created by the
     * response that arrived last.
     */
    private ProductAdapter productAdapter;

    /**
     * Stores the category value under "cat" and the tab title under "TabName"; onCreateView uses
     * the first to filter products and the second to fetch slides.
     */
    public static CategoryFragment newInstance(String cat, String title) {
        CategoryFragment categoryFragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString("cat", cat);
        args.putString("TabName", title);
        categoryFragment.setArguments(args);

        return categoryFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_men, container, false);

        // The banners and lists are final so the anonymous callbacks below, which run after this
        // method returns, can capture them.
        final ImageView banner1 = (ImageView) view.findViewById(R.id.banner1);
        final ImageView banner2 = (ImageView) view.findViewById(R.id.banner2);
        final ImageView banner3 = (ImageView) view.findViewById(R.id.banner3);
        final ImageView banner4 = (ImageView) view.findViewById(R.id.banner4);
        final ImageView banner5 = (ImageView) view.findViewById(R.id.banner5);
        final ImageView banner6 = (ImageView) view.findViewById(R.id.banner6);


        final RecyclerView newItems = (RecyclerView) view.findViewById(R.id.newItems);

        final RecyclerView favItems = (RecyclerView) view.findViewById(R.id.favItems);

        ApiService service = ApiClient.getService();
        ArrayMap<String, String> queries = new ArrayMap<>();
        // Only the category filter is set here; the featured request below adds a second key to
        // its own map.
        queries.put("category", getArguments().getString("cat"));


        // Kept in a final local so retry can clone it, because a Retrofit Call can be executed
        // only once.
        final Call<ArrayList<Product>> newItemsCall = service.getProducts(queries, 1);

        newItemsCall.enqueue(new Callback<ArrayList<Product>>() {
            @Override
            public void onResponse(Call<ArrayList<Product>> call, Response<ArrayList<Product>> response) {
                // A non-2xx status is only logged, so the row stays empty and no retry prompt
                // appears; only onFailure offers a retry.
                if (response.isSuccessful()) {

                    ArrayList<Product> products = response.body();

                    productAdapter = new ProductAdapter(getActivity(), products, 0);
                    // A horizontal, non-reversed layout makes the products a side-scrolling row.
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

                    newItems.setLayoutManager(linearLayoutManager);
                    newItems.setItemAnimator(new DefaultItemAnimator());
                    newItems.setAdapter(productAdapter);


                } else {
                    Log.e("Net", response.message());
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Product>> call, Throwable t) {
                // Retrofit calls onFailure for network or conversion errors, not for HTTP error
                // codes, which go to the else branch above.
                showError();
                t.printStackTrace();
            }

            private void showError() {
                Snackbar.make(newItems, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                        .setAction("دوباره", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retry();
                            }
                        })
                        .show();
            }

            private void retry() {
                // Retry enqueues newItemsCall.clone() with this same callback, so a repeated failure
                // shows the prompt again.
                newItemsCall.clone().enqueue(this);
            }
        });

        // Same category filter with "featured" set to "true", so this row shows a subset of the
        // category's products.
        ArrayMap<String, String> favCatQueries = new ArrayMap<>();
        favCatQueries.put("category", getArguments().getString("cat"));
        favCatQueries.put("featured", "true");

        final Call<ArrayList<Product>> favItemsCall = service.getProducts(favCatQueries, 1);

        favItemsCall.enqueue(new Callback<ArrayList<Product>>() {
            @Override
            public void onResponse(Call<ArrayList<Product>> call, Response<ArrayList<Product>> response) {
                if (response.isSuccessful()) {

                    ArrayList<Product> products = response.body();

                    // Reassigns the shared field, replacing the adapter set by the other row's
                    // callback if that one ran first.
                    productAdapter = new ProductAdapter(getActivity(), products, 0);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

                    favItems.setLayoutManager(linearLayoutManager);
                    favItems.setItemAnimator(new DefaultItemAnimator());
                    favItems.setAdapter(productAdapter);


                } else {
                    Log.e("Net", response.message());
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Product>> call, Throwable t) {
                showError();
                t.printStackTrace();
            }

            private void showError() {
                Snackbar.make(newItems, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                        .setAction("دوباره", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retry();
                            }
                        })
                        .show();
            }

            private void retry() {
                // Same retry pattern as the first row: a clone of favItemsCall with this callback,
                // so repeated failures prompt again.
                favItemsCall.clone().enqueue(this);
            }
        });

        // Slides are looked up by the tab title passed to newInstance, not by the category value
        // used for products.
        final Call<ArrayList<Slide>> slidesCall = ApiClient.getService().getSlides(getArguments().getString("TabName"));

        slidesCall.enqueue(new Callback<ArrayList<Slide>>() {
            @Override
            public void onResponse(Call<ArrayList<Slide>> call, Response<ArrayList<Slide>> response) {
                // An unsuccessful slide response is dropped silently, leaving the banners without
                // images or click handlers.
                if (response.isSuccessful()) {

                    ArrayList<Slide> slides = response.body();

                    try {
                        // The first six slides fill the six banners in order
                        int i = 1;
                        // i counts from 1 alongside the loop; with eight slides, i reaches 7 and 8
                        // for the last two, which match no case, so they are skipped.
                        for (Slide slide : slides) {
                            switch (i) {
                                case 1:
                                    // Picasso loads the image asynchronously; bindSlide sets the
                                    // click handler right away, so the banner is clickable before
                                    // its image appears.
                                    Picasso.with(getActivity()).load(slide.getImage_url()).into(banner1);
                                    bindSlide(banner1, slide);
                                    break;
                                case 2:
                                    Picasso.with(getActivity()).load(slide.getImage_url()).into(banner2);
                                    bindSlide(banner2, slide);

                                    break;
                                case 3:
                                    Picasso.with(getActivity()).load(slide.getImage_url()).into(banner3);
                                    bindSlide(banner3, slide);

                                    break;
                                case 4:
                                    Picasso.with(getActivity()).load(slide.getImage_url()).into(banner4);
                                    bindSlide(banner4, slide);

                                    break;
                                case 5:
                                    Picasso.with(getActivity()).load(slide.getImage_url()).into(banner5);
                                    bindSlide(banner5, slide);

                                    break;

                                case 6:
                                    Picasso.with(getActivity()).load(slide.getImage_url()).into(banner6);
                                    bindSlide(banner6, slide);

                                    break;
                            }
                            i++;
                        }

                    } catch (Exception e) {
                        // Any exception in the loop stops binding the remaining banners and is
                        // only printed; banners already bound keep their image and handler.
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<ArrayList<Slide>> call, Throwable t) {
                showError();
                t.printStackTrace();
            }

            private void showError() {
                Snackbar.make(newItems, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                        .setAction("دوباره", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retry();
                            }
                        })
                        .show();
            }

            private void retry() {
                slidesCall.clone().enqueue(this);
            }
        });


        view.findViewById(R.id.viewAllNewItems).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A HashMap is used because it is Serializable, which lets putExtra carry it to
                // ProductsListActivity under "map".
                HashMap<String, String> queries = new HashMap<>();
                queries.put("category", getArguments().getString("cat"));
                final Intent intent = new Intent(getActivity(), ProductsListActivity.class);
                intent.putExtra("Title", "همه");
                intent.putExtra("map", queries);
                getActivity().startActivity(intent);

            }
        });

        return view;
    }


    /**
     * Sets a click handler that acts on slide.getType(); a type other than the four cases below
     * makes the click do nothing.
     */
    private void bindSlide(View imageView, final Slide slide) {

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (slide.getType()) {

                    // "category" and "tag" differ only in the query key; both replace the content
                    // container with a ProductListFragment titled by the slide name.
                    case "category": {
                        HashMap<String, String> queries = new HashMap<>();
                        queries.put("category", String.valueOf(slide.getValue()));
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ProductListFragment productListFragment =
                                ProductListFragment.newInstance(queries, slide.getName());

                        // Added to the back stack so Back returns to this tab instead of leaving
                        // the activity.
                        ft.addToBackStack("ProductList");
                        ft.replace(R.id.content, productListFragment, "ProductList");
                        ft.commit();
                        break;
                    }

                    case "tag": {
                        HashMap<String, String> queries = new HashMap<>();
                        queries.put("tag", String.valueOf(slide.getValue()));
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ProductListFragment productListFragment =
                                ProductListFragment.newInstance(queries, slide.getName());

                        ft.addToBackStack("ProductList");
                        ft.replace(R.id.content, productListFragment, "ProductList");
                        ft.commit();
                        break;
                    }

                    case "product": {
                        Intent intent = new Intent(getActivity(), ProductDetails.class);
                        // The slide value is parsed as a long product id; a non-numeric value
                        // throws NumberFormatException when the banner is clicked.
                        intent.putExtra("ItemID", Long.parseLong(slide.getValue()));
                        startActivity(intent);

                        break;
                    }

                    case "link": {
                        // ACTION_VIEW lets the system pick an app for the URI; if none can handle
                        // it, startActivity throws ActivityNotFoundException.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(slide.getValue()));
                        startActivity(intent);
                        break;
                    }
                }


            }
        });

    }


}
