/*
 * Builds the search screen: a search box, two category tiles and a brands button. A submitted
 * query opens ProductsListActivity with the query as the title and as the "search" entry of a
 * parameter map, and is logged to analytics. Each category tile gets its category id from the
 * loaded settings as its view id. Tapping a tile slides it off screen, and when the slide ends the
 * content container is replaced with a CategoryPageFragment for that id. The brands button swaps
 * in a BrandsFragment. Every swap goes on the back stack, so Back returns to this screen.
 */
package ir.valsanor.fiza.categories;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.google.firebase.analytics.FirebaseAnalytics;

import ir.valsanor.fiza.Activities.ProductsListActivity;
import ir.valsanor.fiza.Models.Settings;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.fragments.BrandsFragment;

import java.util.HashMap;
import java.util.Map;

public class SearchCategoriesFragment extends Fragment {
    /**
     * Assigned in onCreateView before any listener that logs events is set up.
     */
    private FirebaseAnalytics analytics;

    public SearchCategoriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        analytics = FirebaseAnalytics.getInstance(getContext());

        final View view = inflater.inflate(R.layout.fragment_modern_categories, container, false);
        SearchView mSearchView = view.findViewById(R.id.search);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Map<String, String> params = new HashMap<>();
                params.put("search", query);
                Intent i = new Intent(getContext(), ProductsListActivity.class);
                i.putExtra("Title", query);
                // params is declared as a Map, so it is cast to HashMap to pick the Serializable
                // overload of putExtra; the activity receives it under the key "map".
                i.putExtra("map", (HashMap<String, String>) params);
                SearchCategoriesFragment.this.startActivity(i);
                Bundle bundle = new Bundle();
                bundle.putString("search", query);
                analytics.logEvent("search", bundle);
                // Returning false lets the SearchView carry out its default submit action after
                // the activity has been started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true marks each text change as handled, so typing alone starts no
                // search.
                return true;
            }
        });


        // The two category ids written onto the tile views below come from these settings.
        Settings settings = Settings.loadSettings(getActivity());

        // The layout's id carries the category id passed on to the category page.
        View womenLayout = view.findViewById(R.id.womenLayout);
        womenLayout.setId(settings.getWomenCatID());
        womenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Animation.AnimationListener listener = new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Runs only after the 500 ms slide has finished, so the tile is seen
                        // leaving before the page changes.
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        int[] location = new int[2];
                        // view is the tapped tile, so its window position and its id, the category
                        // id from settings, go to the new page; the int id widens to the long that
                        // newInstance takes.
                        view.getLocationInWindow(location);
                        CategoryPageFragment categoryPageFragment = CategoryPageFragment.newInstance(location[0], location[1], view.getId(), R.mipmap.ic_women);
                        // Both tiles use the same back stack name and tag, so Back pops the
                        // category page and shows this screen again.
                        transaction.addToBackStack("CatManagerPage");
                        transaction.replace(R.id.content, categoryPageFragment, "CatManagerPage");
                        transaction.commit();

                    }
                };
                analytics.logEvent("CategoryWomen", null);
                // Slides the tile 1000 pixels to the left over 500 ms; the men tile below mirrors
                // this to the right.
                TranslateAnimation animation = new TranslateAnimation(0.0f, -1000f, 0.0f, 0.0f);
                animation.setDuration(500);  // animation duration
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setFillAfter(false);
                animation.setAnimationListener(listener);
                view.startAnimation(animation);
            }
        });

        // Same flow as the women tile, with its own category id from settings, its own analytics
        // event, a rightward slide and the men icon.
        View menLayout = view.findViewById(R.id.menLayout);
        menLayout.setId(settings.getMenCatID());
        menLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Animation.AnimationListener listener = new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        int[] location = new int[2];
                        view.getLocationInWindow(location);
                        CategoryPageFragment categoryPageFragment = CategoryPageFragment.newInstance(location[0], location[1], view.getId(), R.mipmap.ic_men);
                        transaction.addToBackStack("CatManagerPage");
                        transaction.replace(R.id.content, categoryPageFragment, "CatManagerPage");
                        transaction.commit();

                    }
                };
                analytics.logEvent("CategoryMen", null);

                TranslateAnimation animation = new TranslateAnimation(0.0f, 1000f, 0.0f, 0.0f);
                animation.setDuration(500);  // animation duration
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setFillAfter(false);
                animation.setAnimationListener(listener);
                view.startAnimation(animation);

            }
        });

        view.findViewById(R.id.btn_brands).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager manager = getFragmentManager();
                // A BrandsFragment found under this tag is reused; only when none is found is a
                // new one made.
                Fragment fragment = manager.findFragmentByTag("BrandsFragment");


                FragmentTransaction transaction = manager.beginTransaction();

                if (fragment == null) {
                    fragment = new BrandsFragment();
                }

                transaction.addToBackStack("BrandsFragment");

                transaction.replace(R.id.content, fragment, "BrandsFragment");

                transaction.commit();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume so the title is restored when this screen comes back from the back
        // stack.
        getActivity().setTitle("جستجو");

    }
}
