/*
 * Shows the user's favorite products in a two-column grid. The product ids stored in the Favorites
 * table are read first, then one API request per id fetches that product. Each successful response
 * is appended to the shared products list in the order responses arrive, not in table order. A
 * failed request, or one answered with an error status, hides the progress bar and offers a
 * Snackbar retry. The retry sends a fresh copy of that same request with the same callback.
 */
package ir.valsanor.fiza.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;

import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Models.Product;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.adapters.ProductAdapter;
import ir.valsanor.fiza.api.ApiClient;
import ir.valsanor.fiza.api.ApiService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesFragment extends Fragment {

    /**
     * Outlives the view, so it is cleared on each onCreateView before the requests refill it; the
     * adapter shows this same list.
     */
    ArrayList<Product>products=new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_favorites, container, false);
        super.onCreate(savedInstanceState);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.logEvent("UserProfile", null);
        ApiService api = ApiClient.getService();
        RecyclerView rv = view.findViewById(R.id.favsRV);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
        // A view made again, as on return from the back stack, fetches the list afresh.
        products.clear();


        DatabaseHelper dh = new DatabaseHelper(getActivity());
        // Only column 0, the product id, is read from each favorite row.
        Cursor c = dh.queryFirstRow("SELECT * FROM Favorites");
        final ArrayList<Integer> ids = new ArrayList<>();
        if (c != null) {
            if (c.moveToFirst()) {
                ids.add(c.getInt(0));
                while (c.moveToNext()) {
                    ids.add(c.getInt(0));
                }
            }
            c.close();
        }
        dh.close();
        // With no favorites no request is sent and no callback would hide the bar, so it is hidden
        // here; the grid then gets no adapter.
        if (ids.isEmpty())
            pb.setVisibility(View.GONE);
        // Two columns per row, and up to 30 off-screen item views are kept for reuse.
        rv.setLayoutManager(new GridLayoutManager(this.getActivity(), 2));
        rv.setItemViewCacheSize(30);
        rv.setItemAnimator(new DefaultItemAnimator());
        final ProductAdapter adapter = new ProductAdapter(getActivity(), products,1);
        // One request per favorite; the adapter is attached on the first successful response.
        for (Integer id : ids) {
            final Call<Product> call = api.getProduct(id);
            call.enqueue(new Callback<Product>() {
                @Override
                public void onResponse(Call<Product> call, Response<Product> response) {
                    if (response.isSuccessful()) {
                        products.add(response.body());
                        // The adapter is attached only on the first successful response, once
                        // products holds an item; later responses notify it of the added item
                        // instead.
                        if (rv.getAdapter() == null) {
                            rv.setAdapter(adapter);
                        } else {
                            adapter.notifyItemInserted(adapter.getItemCount());
                        }
                        // Hidden on any success, with no favorites and after a failure, so it never
                        // stays visible.
                        pb.setVisibility(View.GONE);

                    }
                    // An error status is handled as a failed connection.
                    else
                        onFailure(call, new Exception(response.code() + " " + response.message()));
                }

                @Override
                public void onFailure(Call<Product> call, Throwable t) {
                    pb.setVisibility(View.GONE);
                    showError();
                    t.printStackTrace();
                }

                private void retry() {
                    // A Retrofit Call can be executed only once, so a clone is enqueued; passing
                    // this keeps the same success and failure handling, including another retry
                    // offer.
                    call.clone().enqueue(this);
                }

                private void showError() {
                    // Each failed request shows its own Snackbar, whose action retries just that
                    // request.
                    Snackbar.make(rv, "خطای اتصال به سرور", Snackbar.LENGTH_LONG).setAction("دوباره", new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            retry();
                        }
                    }).show();
                }
            });
        }

        return view;
    }


}
