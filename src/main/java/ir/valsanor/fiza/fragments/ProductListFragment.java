/*
 * Shows a two-column grid of products fetched page by page from ApiService, with pull-to-refresh
 * and endless scrolling. Every product received is written as JSON to a cache directory keyed by
 * instanceId. The page number, finished flag and id order are kept in the saved state or, on
 * pause, in the fragment's own arguments. onCreateView picks one of three starts: rebuild from the
 * cache after a saved state, rebuild from the cache when the arguments carry isResuming, or fetch
 * the first page. The scroll listener then appends further pages, onRefresh prepends new products
 * from page 1, and onDestroy deletes the cache unless the activity is being recreated.
 */
package ir.valsanor.fiza.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import ir.valsanor.fiza.Helpers.FileHelper;
import ir.valsanor.fiza.Models.Product;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.adapters.ProductAdapter;
import ir.valsanor.fiza.api.ApiClient;
import ir.valsanor.fiza.api.ApiService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The list handed to the adapter; the first page's body replaces it, and later pages and
     * refreshes grow it in place.
     */
    private ArrayList<Product> products;
    RecyclerView recyclerView;
    /**
     * Request filters copied from the Query argument in onCreateView and again in onRefresh; keys
     * are only added or overwritten, never removed.
     */
    android.support.v4.util.ArrayMap<String, String> queryParams;
    /**
     * Scroll figures, recomputed on each downward scroll and read only inside the listener.
     */
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 10; // The minimum amount of items to have below your current scroll position before loading more.
    /**
     * Names this fragment's cache subdirectory under cacheDir/Products. It starts as hashCode at
     * construction and is replaced by the kept value on restore, so a recreated fragment reads the
     * previous instance's files.
     */
    int instanceId = -1;
    SwipeRefreshLayout swipeRefresh;

    public ProductAdapter adapter;

    /**
     * The highest page requested so far; a failed page request steps it back by one.
     */
    int pageNumber = 1;

    /**
     * Set once a page adds no products; from then on the scroll listener requests nothing.
     */
    boolean finishedLoading = false;

    /**
     * Builds the fragment with its title, query map and start values. Without isResuming in these
     * arguments, onCreateView fetches page 1 from the network.
     */
    public static ProductListFragment newInstance(HashMap<String, String> query, String title) {
        ProductListFragment productList = new ProductListFragment();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putSerializable("Query", query);
        args.putInt("YScroll", 0);
        args.putInt("PLPage", 1);
        args.putBoolean("finishedLoading", false);
        productList.setArguments(args);

        return productList;
    }

    public ProductListFragment() {
        super();
        instanceId = this.hashCode();
    }

    /**
     * Writes one product as JSON to cacheDir/Products/<instanceId>/<abs of the JSON hash>.cch. The
     * name comes from the JSON text, so saving an identical product again overwrites the same
     * file, while a product whose fields changed gets another file. Write errors are printed and
     * skipped, so a product can be shown yet be absent from the cache.
     */
    private void saveProduct(Gson gson, Product product) {
        String json = gson.toJson(product);

        try {
            File cacheDir = new File(getActivity().getCacheDir(), "/Products/" + instanceId + "/");
            // mkdirs creates the instance directory on the first save and does nothing on later
            // ones.
            cacheDir.mkdirs();
            File d = new File(getContext().getCacheDir(), "/Products/" + instanceId + "/" + String.valueOf(Math.abs(json.hashCode())).concat(".cch"));
            d.createNewFile();
            FileOutputStream stream = new FileOutputStream(d);
            stream.write(json.getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_product_list, container, false);

        queryParams = new android.support.v4.util.ArrayMap<String, String>();
        // Shared by every start path and by the scroll listener, which reads its item count and
        // first visible position.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        final Gson gson = new Gson();


        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Each new view starts at false; both restore branches below replace it with the kept
        // value.
        finishedLoading = false;

        // A fresh list for this view; the restore branches fill it from the cache, while the
        // network branch replaces it with the response.
        products = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.ProductRV);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(getResources().getColor(android.R.color.holo_green_dark),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));
        final ApiService service = ApiClient.getService();
        if (getArguments().getString("Title") != null) {
            getActivity().setTitle(getArguments().getString("Title"));
        }
        // Every start path pages with the query of the arguments.
        final HashMap<String, String> Query = (HashMap<String, String>) getArguments().getSerializable("Query");
        if (Query != null) {

            for (String key : Query.keySet()) {
                queryParams.put(key, Query.get(key));
            }
        }
        // A saved state takes priority over the values onPause wrote into the arguments.
        if (savedInstanceState != null) {
            // Reusing the kept id points this fragment at the directory the previous instance
            // filled.
            instanceId = savedInstanceState.getInt("instanceCode");
            pageNumber = savedInstanceState.getInt("PLPage");
            finishedLoading = savedInstanceState.getBoolean("finishedLoading");

            File filesDir = new File(getActivity().getCacheDir(), "/Products/" + instanceId);

            // If the directory is missing, no layout manager or adapter is set and the grid stays
            // empty; only the scroll listener is attached.
            if (filesDir.exists()) {

                // Files come back in the file system's listing order, which is why sortByOrder
                // follows. A file that fails to read or parse is printed and skipped, so the
                // restored list can be shorter than the saved order.
                for (File file : filesDir.listFiles()) {
                    try {
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                        StringBuilder responseStrBuilder = new StringBuilder();

                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null)
                            responseStrBuilder.append(inputStr);
                        streamReader.close();

                        products.add(gson.fromJson(responseStrBuilder.toString(), Product.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A missing order key gives null, which sortByOrder treats as naming no product.
                sortByOrder(savedInstanceState.getLongArray("order"));
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setItemViewCacheSize(30);
                recyclerView.setItemAnimator(new DefaultItemAnimator());


                adapter = new ProductAdapter(getContext(), products, 1);
                recyclerView.setAdapter(adapter);
            }
        } else if (getArguments().containsKey("isResuming")) {
            instanceId = getArguments().getInt("instanceCode");
            pageNumber = getArguments().getInt("PLPage");
            finishedLoading = getArguments().getBoolean("finishedLoading");

            File filesDir = new File(getActivity().getCacheDir(), "/Products/" + instanceId);

            if (filesDir.exists()) {

                for (File file : filesDir.listFiles()) {
                    try {
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                        StringBuilder responseStrBuilder = new StringBuilder();

                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null)
                            responseStrBuilder.append(inputStr);
                        streamReader.close();

                        products.add(gson.fromJson(responseStrBuilder.toString(), Product.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                sortByOrder(getArguments().getLongArray("order"));

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setItemViewCacheSize(30);
                recyclerView.setItemAnimator(new DefaultItemAnimator());


                adapter = new ProductAdapter(getContext(), products, 1);
                recyclerView.setAdapter(adapter);
            }
        } else {

            // Only this path contacts the server at start, asking for page 1 with the copied
            // query.
            final Call<ArrayList<Product>> call = service.getProducts(queryParams, pageNumber);
            call.enqueue(new Callback<ArrayList<Product>>() {
                @Override
                public void onResponse(Call<ArrayList<Product>> call, Response<ArrayList<Product>> response) {
                    // An unsuccessful status leaves the grid without a layout manager or adapter
                    // and shows no Snackbar.
                    if (response.isSuccessful()) {
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setItemViewCacheSize(30);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());

                        // The response list replaces products, and each item is cached so a later
                        // restore can rebuild the grid.
                        products = response.body();
                        for (Product product : products) {
                            saveProduct(gson, product);
                        }
                        adapter = new ProductAdapter(getContext(), products, 1);
                        recyclerView.setAdapter(adapter);
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Product>> call, Throwable t) {
                    showError();
                    t.printStackTrace();
                }

                // A Retrofit call runs only once, so a retry enqueues a clone with the same page
                // and query and reuses this callback.
                private void retry() {
                    call.clone().enqueue(this);
                }

                private void showError() {
                    try {
                        // Snackbar.make throws when recyclerView has no suitable parent, for
                        // example after the view is gone. The catch drops that, so a late callback
                        // does not crash.
                        Snackbar.make(recyclerView, "خطای اتصال به سرور", Snackbar.LENGTH_LONG).setAction("دوباره", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retry();
                            }
                        }).show();
                    } catch (Exception e) {
                    }
                }
            });
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (finishedLoading == false) {
                    // Upward scrolls and layout passes report dy <= 0 and never trigger a load.
                    if (dy > 0) {
                        //check for scroll down
                        visibleItemCount = recyclerView.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();


                        // loading clears after a failure, or once the adapter holds more items than after the
                        // previous load. This allows at most one page request per growth of the
                        // list.
                        if (loading) {
                            if (totalItemCount > previousTotal) {
                                loading = false;
                                previousTotal = totalItemCount;
                            }
                        }
                        // Example: 20 items, 6 on screen and the first visible at position 4 give
                        // 20 - 6 = 14 <= 4 + 10 = 14, so the next page is requested.
                        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                            // End has been reached
                            pageNumber++;
                            // pageNumber is raised before the request, so onFailure and retry's
                            // clone both refer to this same page.
                            final Call<ArrayList<Product>> nextCall = service.getProducts(queryParams, pageNumber);
                            progressBar.setVisibility(View.VISIBLE);

                            android.util.Log.d("ProductList", "Loading...");
                            nextCall.enqueue(new Callback<ArrayList<Product>>() {
                                @Override
                                public void onResponse(Call<ArrayList<Product>> call, Response<ArrayList<Product>> response) {
                                    if (response.isSuccessful()) {
                                        ArrayList<Product> newProducts = response.body();
                                        if (newProducts != null) {
                                            // lastIndex marks where the new page starts, so only
                                            // the appended range is announced to the adapter.
                                            int lastIndex = products.size();
                                            products.addAll(newProducts);
                                            for (Product product : newProducts) {
                                                saveProduct(gson, product);
                                            }
                                            // An empty page adds nothing. That marks the end of
                                            // the data and stops every later page request.
                                            if (lastIndex < products.size()) {
                                                adapter.notifyItemRangeInserted(lastIndex, products.size() - lastIndex);
                                            } else {
                                                finishedLoading = true;
                                            }

                                            progressBar.setVisibility(View.GONE);
                                        } else {
                                            // A null body hides the bar but leaves loading set, so
                                            // no further page is asked for until the list grows,
                                            // for instance through a refresh.
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                    // An error status is handled as a failed connection.
                                    else
                                        onFailure(call, new Exception(response.code() + " " + response.message()));
                                }

                                @Override
                                public void onFailure(Call<ArrayList<Product>> call, Throwable t) {
                                    // The page goes back, so the next scroll asks for it again, as
                                    // the retry action does.
                                    pageNumber--;
                                    loading = false;
                                    progressBar.setVisibility(View.GONE);
                                    showError();
                                    t.printStackTrace();
                                }

                                // Undoes onFailure's step back and sets loading, so scrolling does
                                // not ask for a second copy while the clone runs. The clone keeps
                                // nextCall's page number.
                                private void retry() {
                                    pageNumber++;
                                    loading = true;
                                    progressBar.setVisibility(View.VISIBLE);
                                    nextCall.clone().enqueue(this);
                                }

                                private void showError() {
                                    try {
                                        Snackbar.make(recyclerView, "خطای اتصال به سرور", Snackbar.LENGTH_LONG).setAction("دوباره", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                retry();
                                            }
                                        }).show();
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            // Set right after enqueue and before any callback runs. Further scroll
                            // events then wait until the list grows past previousTotal or the
                            // request fails.
                            loading = true;

                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onRefresh() {
        // The query is copied again; keys only overwrite, so any other key already in queryParams
        // stays.
        final HashMap<String, String> Query = (HashMap<String, String>) getArguments().getSerializable("Query");
        if (Query != null) {

            for (String key : Query.keySet()) {
                queryParams.put(key, Query.get(key));
            }
        }
        ApiService service = ApiClient.getService();
        // Always page 1, and pageNumber is left as it is, so endless scrolling continues from
        // where it stopped.
        final Call<ArrayList<Product>> call = service.getProducts(queryParams, 1);
        call.enqueue(new Callback<ArrayList<Product>>() {
            @Override
            public void onResponse(Call<ArrayList<Product>> call, Response<ArrayList<Product>> response) {
                if (response.isSuccessful()) {
                    // Example: current ids 5, 4, 3 and response 6, 5, 4. Id 6 differs from 5 and
                    // is absent, so it is kept. 5 and 4 differ from 4 and 3 but are already
                    // listed. The list becomes 6, 5, 4, 3, and one insertion at 0 is announced.
                    int lastIndex = products.size();
                    ArrayList<Product> newProducts = response.body();
                    ArrayList<Product> toBeAdded = new ArrayList<Product>();
                    int i = 0;
                    // Collect products whose id differs from the current product at the same position
                    // and from every other product in the list
                    for (Product product : newProducts) {
                        // i advances only while it lies inside the current list, so only the first
                        // products.size() response items are examined, and later ones are never
                        // added.
                        if (products.size() > i) {
                            if (product.getId() != products.get(i).getId()) {
                                if (!containsId(products, product.getId()))
                                    toBeAdded.add(product);
                            }
                            i++;
                        }
                    }
                    products.addAll(0, toBeAdded);
                    // All of page 1 is written, not only the new items; unchanged products hash to
                    // their existing file names and overwrite those files.
                    for (Product product : newProducts) {
                        Gson gson = new Gson();
                        saveProduct(gson, product);
                    }
                    if (lastIndex < products.size()) {
                        // The added items sit at positions 0 up to the count added minus one, so
                        // that range is announced.
                        adapter.notifyItemRangeInserted(0, products.size() - lastIndex);
                    }
                }
                // Runs after both success and error statuses, stopping the spinner in either case.
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ArrayList<Product>> call, Throwable t) {
                showError();
                t.printStackTrace();
                swipeRefresh.setRefreshing(false);
            }

            private void retry() {
                call.clone().enqueue(this);
            }

            private void showError() {
                try {
                    Snackbar.make(recyclerView, "خطای اتصال به سرور", Snackbar.LENGTH_LONG).setAction("دوباره", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retry();
                        }
                    }).show();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Lists the product ids in display order, the form sortByOrder takes to undo the cache's
     * unordered file listing.
     */
    private long[] productOrder() {
        long[] ids = new long[products.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = products.get(i).getId();
        return ids;
    }

    // Puts the restored products back in the saved order; any product it doesn't name goes last.
    private void sortByOrder(long[] order) {
        // Maps each saved id to its position. A null order leaves the map empty, so every product
        // compares equal and, since Collections.sort is stable, keeps its file order.
        final HashMap<Long, Integer> places = new HashMap<>();
        for (int i = 0; order != null && i < order.length; i++)
            places.put(order[i], i);
        // Example: order {7, 3} and ids 3, 9, 7 give places 7→0 and 3→1, with 9 at MAX_VALUE, so
        // the sorted ids are 7, 3, 9.
        Collections.sort(products, new Comparator<Product>() {
            @Override
            public int compare(Product a, Product b) {
                Integer first = places.get(a.getId()), second = places.get(b.getId());
                return Integer.compare(first == null ? Integer.MAX_VALUE : first, second == null ? Integer.MAX_VALUE : second);
            }
        });
    }

    /**
     * A linear scan, so the refresh loop can make up to list size squared comparisons.
     */
    private static boolean containsId(ArrayList<Product> list, long id) {
        for (Product p : list)
            if (p.getId() == id)
                return true;
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // The log call reads recyclerView first. If the view was never created, it throws
            // before any key is written, and the catch leaves the state without these keys.
            android.util.Log.d("ProductList", "Save Instance " + recyclerView.computeVerticalScrollOffset());
            outState.putInt("instanceCode", instanceId);
            outState.putInt("YScroll", recyclerView.computeVerticalScrollOffset());
            outState.putInt("PLPage", pageNumber);
            outState.putBoolean("finishedLoading", finishedLoading);
            // The files keep no order, so the products' ids go with the state in list order.
            outState.putLongArray("order", productOrder());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the title each time the fragment returns to the foreground, with the same
        // test as in onCreateView.
        if (getArguments().getString("Title") != null) {
            getActivity().setTitle(getArguments().getString("Title"));
        }
    }

    /**
     * Writes the values onSaveInstanceState stores into the arguments Bundle itself, plus
     * isResuming, so a later onCreateView without saved state takes the cache branch.
     */
    @Override
    public void onPause() {
        super.onPause();
        getArguments().putInt("instanceCode", instanceId);
        getArguments().putInt("YScroll", recyclerView.computeVerticalScrollOffset());
        getArguments().putInt("PLPage", pageNumber);
        getArguments().putBoolean("finishedLoading", finishedLoading);
        getArguments().putBoolean("isResuming", true);
        getArguments().putLongArray("order", productOrder());
        android.util.Log.d("ProductList", "Pausing " + instanceId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.util.Log.d("ProductList", "is Destroyed");
        // Removes this instance's cached products unless the activity is only being recreated, as
        // on a rotation, whose restore reads them. Any other restore after this finds no directory to
        // read.
        if (!getActivity().isChangingConfigurations())
            FileHelper.deleteDirectory(new File(getContext().getCacheDir(), "/Products/" + instanceId));
    }


}
