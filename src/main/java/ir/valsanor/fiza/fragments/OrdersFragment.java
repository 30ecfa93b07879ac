/*
 * Shows the logged-in customer's orders in an endlessly scrolling list. onCreateView requests the
 * first page; on success it sets up the RecyclerView around the returned list and attaches a
 * scroll listener that requests the next page when scrolling down brings the end of the list
 * within visibleThreshold items of the screen. The paging state (page, loading, previousTotal)
 * lives in fields shared by the listener and the nested callbacks, while orders and allLoaded are
 * static and reset each time the view is created. Later pages pass the "_query" argument as a
 * filter when it is set, and failures offer a retry through a Snackbar.
 */
package ir.valsanor.fiza.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ir.valsanor.fiza.Models.Customer;
import ir.valsanor.fiza.Models.Order;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.adapters.OrderAdapter;
import ir.valsanor.fiza.api.ApiClient;
import ir.valsanor.fiza.api.ApiService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrdersFragment extends Fragment {

    /**
     * Static, so it outlives the fragment; the first response replaces it and later pages are
     * appended to it.
     */
    static ArrayList<Order> orders;

    /**
     * Scroll metrics recomputed on each downward scroll and compared against visibleThreshold.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Matches the first request's page; each next-page request pre-increments it, and a failure
     * steps it back.
     */
    int page = 1;
    /**
     * Set once a page adds no items; after that the scroll listener does nothing.
     */
    static boolean allLoaded = false;
    /**
     * previousTotal is the item count when the last page arrived. loading stays true until the
     * count grows past it or the request fails, so only one page request is in flight at a time.
     */
    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * With 20 items, 6 on screen and the first visible at position 10, 20 - 6 = 14 is at most 10 +
     * 5 = 15, so the next page loads; at position 8, 14 exceeds 13 and nothing happens.
     */
    private int visibleThreshold = 5;

    public OrdersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_orders_list, container, false);

        // Both statics are reset here, since a previous instance may have set allLoaded or filled
        // the list.
        allLoaded = false;
        orders = new ArrayList<>();

        final ApiService service = ApiClient.getService();

        final RecyclerView ordersRecyclerView = (RecyclerView) view.findViewById(R.id.OrdersRV);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);


        // The first page is requested for the logged-in customer's id with a null filter.
        final Call<ArrayList<Order>> ordersCall = service.getOrders(Customer.getLoggedInCustomer(getActivity()).getId(), null, page);
        ordersCall.enqueue(new Callback<ArrayList<Order>>() {
            @Override
            public void onResponse(Call<ArrayList<Order>> call, Response<ArrayList<Order>> response) {
                // An unsuccessful first response is neither shown nor retried; only onFailure
                // shows the Snackbar.
                if (response.isSuccessful()) {

                    final LinearLayoutManager manager = new LinearLayoutManager(getContext());
                    ordersRecyclerView.setLayoutManager(manager);
                    // Keeps up to 30 off-screen item views so that scrolling back does not rebind
                    // them.
                    ordersRecyclerView.setItemViewCacheSize(30);
                    ordersRecyclerView.setItemAnimator(new DefaultItemAnimator());

                    orders = response.body();

                    // Final so the next-page callbacks can notify it of inserted items.
                    final OrderAdapter orderAdapter = new OrderAdapter(getContext(), orders);
                    ordersRecyclerView.setAdapter(orderAdapter);

                    // Loads the next page when the list is scrolled near its end
                    ordersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {

                            if (!allLoaded) {

                                // Only a downward scroll can trigger a load; upward and horizontal
                                // scrolls leave the state unchanged.
                                if (dy > 0) //check for scroll down
                                {
                                    visibleItemCount = recyclerView.getChildCount();
                                    totalItemCount = manager.getItemCount();
                                    firstVisibleItem = manager.findFirstVisibleItemPosition();

                                    // Because loading starts true and previousTotal starts at 0,
                                    // the first downward scroll after a 10-item first page clears
                                    // loading and records 10.
                                    if (loading) {
                                        if (totalItemCount > previousTotal) {
                                            loading = false;
                                            previousTotal = totalItemCount;
                                        }
                                    }
                                    if (!loading && (totalItemCount - visibleItemCount)
                                            <= (firstVisibleItem + visibleThreshold)) {

                                        Call<ArrayList<Order>> newCall;
                                        // The page counter is incremented before the request is
                                        // built, so the shared field already names the page in
                                        // flight.
                                        if (getArguments().getString("_query") == null) {
                                            newCall = service.getOrders(Customer.getLoggedInCustomer(getActivity()).getId(), null, ++page);
                                        } else {
                                            newCall = service.getOrders(Customer.getLoggedInCustomer(getActivity()).getId(), getArguments().getString("_query"), ++page);

                                        }
                                        // Shown for every next-page request and hidden by its
                                        // callback on success or failure.
                                        progressBar.setVisibility(View.VISIBLE);
                                        newCall.enqueue(new Callback<ArrayList<Order>>() {
                                            @Override
                                            public void onResponse(Call<ArrayList<Order>> call, Response<ArrayList<Order>> response) {
                                                if (response.isSuccessful()) {
                                                    // With 20 orders and a 10-item page, the adapter is
                                                    // told of 10 items inserted at position 20; an empty
                                                    // page leaves the size unchanged and sets allLoaded
                                                    // instead.
                                                    int previousSize = orders.size();
                                                    orders.addAll(response.body());
                                                    if (previousSize < orders.size())
                                                        orderAdapter.notifyItemRangeInserted(previousSize, orders.size() - previousSize);
                                                    else
                                                        allLoaded = true;
                                                    // The progress bar is hidden here, and on a failed
                                                    // response.
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                                // An error status is handled as a failed connection.
                                                else
                                                    onFailure(call, new Exception(response.code() + " " + response.message()));

                                            }

                                            @Override
                                            public void onFailure(Call<ArrayList<Order>> call, Throwable t) {
                                                // The page goes back, so the next scroll asks for it
                                                // again, as the retry action does.
                                                page--;
                                                loading = false;
                                                progressBar.setVisibility(View.GONE);
                                                showError();
                                                t.printStackTrace();
                                            }

                                            private void showError() {
                                                Snackbar.make(recyclerView, "خطای اتصال به سرور", Snackbar.LENGTH_LONG).setAction(
                                                        "دوباره", new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                retry();
                                                            }
                                                        }
                                                ).show();
                                            }

                                            // page++ restores the page number that onFailure
                                            // stepped back, and loading is set to true so
                                            // scrolling starts no other request while this one
                                            // runs.
                                            private void retry() {
                                                page++;
                                                loading = true;
                                                progressBar.setVisibility(View.VISIBLE);
                                                newCall.clone().enqueue(this);
                                            }
                                        });

                                        // Set straight after enqueueing, so no further request
                                        // starts until the item count grows or this one fails.
                                        loading = true;

                                    }
                                }
                            }
                        }
                    });

                }

            }

            @Override
            public void onFailure(Call<ArrayList<Order>> call, Throwable t) {
                // A failed first page leaves the list without an adapter until the retry succeeds.
                showError();
                t.printStackTrace();
            }

            private void showError() {
                Snackbar.make(ordersRecyclerView, "خطای اتصال به سرور", Snackbar.LENGTH_LONG).setAction(
                        "دوباره", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retry();
                            }
                        }
                ).show();
            }

            private void retry() {
                // Retry enqueues ordersCall.clone() with this same callback, so success goes through
                // the same setup code.
                ordersCall.clone().enqueue(this);
            }
        });

        return view;
    }

}
