/*
 * Builds the home screen: a ViewPager with four pages tied to a TabLayout. Two pages are category
 * pages and two are product lists. The pages and their tab titles are added in order to a
 * HomePagerAdapter, and selecting a page logs an analytics event chosen by its position. On each
 * resume the activity title, the cart badge and the bottom navigation selection are set for the
 * home screen.
 */
package ir.valsanor.fiza.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

import ir.valsanor.fiza.Activities.Home;
import ir.valsanor.fiza.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends Fragment {

    /**
     * Assigned in onCreateView before setupPager runs, because the page listener uses it to log
     * events.
     */
    FirebaseAnalytics analytics;

    private void setupPager(ViewPager vp) {

        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        HomeFragment.HomePagerAdapter adapter = new HomeFragment.HomePagerAdapter(getChildFragmentManager());
        // With only four pages, a limit of 5 covers every other page from any position, so all
        // four stay created once loaded.
        vp.setOffscreenPageLimit(5);
        adapter.addFragment(CategoryFragment.newInstance("12059", "men"), "مردانه");
        adapter.addFragment(CategoryFragment.newInstance("2226", "women"), "زنانه");

        HashMap<String, String> saleQuery = new HashMap<>();
        saleQuery.put("tag", "19710");
        // Sale page: a product list built with a tag query; the next page passes null instead of a
        // query.
        adapter.addFragment(ProductListFragment.newInstance(saleQuery, null), "حراج");

        adapter.addFragment(ProductListFragment.newInstance(null, null), "جدیدترین");


        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions follow the order the pages were added above; any position outside 0 to
                // 3 logs nothing.
                switch (position) {
                    case 0:
                        analytics.logEvent("MainPageFragmentMen", null);
                        break;
                    case 1:
                        analytics.logEvent("MainPageFragmentWomen", null);
                        break;
                    case 2:
                        analytics.logEvent("MainPageFragmentHarraji", null);
                        break;
                    case 3:
                        analytics.logEvent("MainPageFragmentJadidTarin", null);
                        break;
                }


            }
        });
        vp.setAdapter(adapter);
    }

    public HomeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        analytics = FirebaseAnalytics.getInstance(getContext());
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupPager(viewPager);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle, so they follow the titles given to
        // addFragment.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the options menu.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("ویترین");
        Home.updateCartBadge(getContext());
        // Marks the first bottom navigation item as current whenever this screen resumes.
        Home.bottomNavigation.setCurrentItem(0, false);

    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment always grows together, so
     * one position indexes both. getItem returns the prebuilt instance rather than creating a new
     * one.
     */
    static class HomePagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance added at this position; a position beyond the added pages
            // throws.
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
