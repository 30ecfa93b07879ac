/*
 * Shows the subcategories of one parent category. The parent's id and an icon resource arrive in
 * the arguments set by newInstance. The icon slides in from above. Rows of the Categories table
 * whose parent column matches the id become Category objects, with an "all" entry for the parent
 * put first. The list goes to CategoryListAdapter in a vertical list with dividers. All loading
 * runs synchronously while the view is created.
 */
package ir.valsanor.fiza.categories;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;

import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Helpers.RoundImageView;
import ir.valsanor.fiza.Models.Category;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.adapters.CategoryListAdapter;

import java.util.ArrayList;

public class CategoryPageFragment extends Fragment {

    /**
     * Packs the tapped view's window position, the parent category id and the icon resource into
     * the argument bundle; the icon's int resource id is stored as a long.
     */
    public static CategoryPageFragment newInstance(float x, float y, long id, int bgRes) {

        CategoryPageFragment categoryPageFragment = new CategoryPageFragment();
        Bundle args = new Bundle();
        args.putFloat("X", x);
        args.putFloat("Y", y);
        args.putLong("id", id);
        args.putLong("imageRes", bgRes);
        categoryPageFragment.setArguments(args);
        return categoryPageFragment;
    }

    public CategoryPageFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_modern_categories_page, container, false);
        RoundImageView photo = view.findViewById(R.id.image);
        // Read back with getLong and cast to int, because newInstance stored the resource id as a
        // long.
        photo.setImageResource((int) getArguments().getLong("imageRes"));
        int[] location = new int[2];

        photo.getLocationInWindow(location);

        // Moves the photo from 1000 pixels above its place down to it over 500 ms, slowing near
        // the end; with fill-after off it rests at its laid-out position once the animation ends.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -1000f, 0.0f);
        animation.setDuration(500);  // animation duration
        Log.d("Got Pos", getArguments().getFloat("X") + "  " + getArguments().getFloat("Y"));
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(false);
        photo.startAnimation(animation);

        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
        ArrayList<Category> categories = new ArrayList<>();

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.catsRV);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv.getContext(),
                DividerItemDecoration.VERTICAL);
        rv.setLayoutManager(layoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.addItemDecoration(dividerItemDecoration);


        DatabaseHelper dh = new DatabaseHelper(getContext());
        // Columns are read by position: 0 is the id, 1 the name and 2 the parent id. If the helper
        // returns null, the list stays empty and no "all" entry is added either.
        Cursor c = dh.queryFirstRow("SELECT * FROM Categories WHERE parent=" + getArguments().getLong("id"));
        if (c != null) {
            // moveToFirst reads the first row and the loop below goes on from the second, so each
            // row is read once; with no rows neither adds anything and only the "all" entry ends
            // up in the list.
            if (c.moveToFirst()) {
                Category category = new Category();
                category.setId(c.getLong(0));
                category.setName(c.getString(1));
                category.setParent(c.getLong(2));
                categories.add(category);
            }
            while (c.moveToNext()) {
                Category category = new Category();
                category.setId(c.getLong(0));
                category.setName(c.getString(1));
                category.setParent(c.getLong(2));
                categories.add(category);
            }
            // Leading "all" entry that stands for the parent category itself.
            Category category = new Category();
            category.setId(getArguments().getLong("id"));
            category.setName("همه");
            // Unlike the subcategory rows read above, this entry is marked not to drop down.
            category.setShallDropDown(false);
            categories.add(0, category);
            c.close();
        }
        dh.close();


        RecyclerView.Adapter adapter = new CategoryListAdapter(getContext(), categories);
        rv.setAdapter(adapter);
        // The list was filled synchronously above, so the bar is hidden as soon as the adapter is
        // set.
        pb.setVisibility(View.GONE);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is set again when this page returns from the back
        // stack.
        getActivity().setTitle("جستجو");
    }


}
