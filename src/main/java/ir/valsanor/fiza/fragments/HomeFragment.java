package ir.valsanor.fiza.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.u;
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
import java.util.Map;

public class HomeFragment extends l {

    FirebaseAnalytics analytics;

    private void setupPager(ViewPager vp) {

        HomeFragment.HomePagerAdapter adapter = new HomeFragment.HomePagerAdapter(l());
        // A limit of 5 covers all four pages, so none of them is torn down while swiping.
        vp.setOffscreenPageLimit(5);
        // Page order must match the positions in the analytics switch below: 0 men, 1 women, 2
        // Harraji, 3 JadidTarin.
        adapter.addFragment(CategoryFragment.newInstance("12059", "men"), "مردانه");
        adapter.addFragment(CategoryFragment.newInstance("2226", "women"), "زنانه");

        Map<String, String> s = new HashMap<>();
        s.put("tag", "19710");
        adapter.addFragment(ProductListFragment.newInstance((HashMap<String, String>) s, null), "حراج");

        Map<String, String> s1 = new HashMap<>();
        s.put("tag", "19710");
        adapter.addFragment(ProductListFragment.newInstance((HashMap<String, String>) null, (String) null), "جدیدترین");


        vp.a(new ViewPager.f() {

            @Override
            public void a(int position) {

            }

            @Override
            public void a(int position, float positionOffset,
                          int positionOffsetPixels) {
            }

            @Override
            public void b(int position) {
                // Positions outside 0 to 3 log nothing.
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
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Must be set before setupPager, whose page listener logs through this field.
        analytics = FirebaseAnalytics.getInstance(h());
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupPager(viewPager);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        this.d(true);
    }

    @Override
    public void q() {
        super.q();
        // Refreshes the title and the cart badge each time this runs.
        i().setTitle("ویترین");
        Home.updateCartBadge(h());
        Home.bottomNavigation.a(0, false);

    }

    /**
     * Pages and titles are kept in two parallel lists. addFragment is the only writer, so both
     * lists always have the same length and one position indexes both.
     */
    static class HomePagerAdapter extends u {
        private final List<l> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public HomePagerAdapter(q fm) {
            super(fm);
        }

        @Override
        public l a(int position) {
            return fragments.get(position);
        }

        public void addFragment(l fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int b() {
            // The page count follows the fragment list; a position past it throws from List.get.
            return fragments.size();
        }

        @Override
        public CharSequence c(int position) {
            return titles.get(position);
        }
    }
}
