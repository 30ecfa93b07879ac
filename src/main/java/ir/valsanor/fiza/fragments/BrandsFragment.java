/*
 * Lists every row of the Brands table in a vertical list with dividers. The rows are read
 * synchronously when the view is created. Each row becomes a Brand built from column 0 (id), 1
 * (name) and 2 (slug). The finished list goes to BrandListAdapter, and the progress bar is hidden
 * right after the adapter is set.
 */
package ir.valsanor.fiza.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Models.Brand;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.adapters.BrandListAdapter;

import java.util.ArrayList;

public class BrandsFragment extends Fragment{

    public BrandsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brands, container, false);


        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);



        ArrayList<Brand> brands = new ArrayList<>();

        DatabaseHelper dh = new DatabaseHelper(getContext());
        // A null cursor leaves the list empty, so an empty list is shown rather than an error.
        Cursor c = dh.queryFirstRow("SELECT * FROM Brands");
        if(c != null) {
            // The first row is read here and the loop goes on from the second, so each row is read
            // once and an empty table adds nothing.
            if (c.moveToFirst()) {
                Brand b = new Brand();
                b.setId(c.getLong(0));
                b.setName(c.getString(1));
                b.setSlug(c.getString(2));
                brands.add(b);
            }
            while (c.moveToNext()) {
                Brand b = new Brand();
                b.setId(c.getLong(0));
                b.setName(c.getString(1));
                b.setSlug(c.getString(2));
                brands.add(b);
            }
            c.close();
        }
        // Closed only after the cursor, once every row has been copied into Brand objects.
        dh.close();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.BrandsRV);
        RecyclerView.Adapter adapter = new BrandListAdapter(getContext(), brands);

        rv.addItemDecoration(dividerItemDecoration);
        rv.setLayoutManager(layoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adapter);
        // Loading ran synchronously above, so the bar is already hidden before the view is first
        // shown.
        pb.setVisibility(View.GONE);

        return view;
    }


}
