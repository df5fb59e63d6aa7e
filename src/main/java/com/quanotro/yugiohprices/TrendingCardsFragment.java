/*
 * Shows two swipeable tabs of trending cards in one view pager. The pager adapter builds one
 * TrendingCardsListFragment per page, rising first and falling second, and gives the tab titles
 * the tab layout shows once it is linked to the pager.
 */
package com.quanotro.yugiohprices;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TrendingCardsFragment extends Fragment {

    public static TrendingCardsFragment newInstance() {
        return new TrendingCardsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_trending_cards, container, false);

        final ViewPager viewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
        // The child fragment manager makes each page a child of this fragment, so the pages are
        // handled along with it.
        viewPager.setAdapter(new TrendingCardsPagerAdapter(getChildFragmentManager()));

        final TabLayout tabLayout = (TabLayout)rootView.findViewById(R.id.sliding_tabs);
        // The link to the pager runs from the tab layout's message queue, after onCreateView has
        // returned the view.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Setup tab layout once the view has been posted to the UI queue
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        return rootView;

    }

    public class TrendingCardsPagerAdapter extends FragmentPagerAdapter {

        final int PAGE_COUNT = 2;
        /**
         * Built with the adapter and read by page position, so index 0 titles the rising page.
         */
        String tabTitles[] = new String[] { getString(R.string.rising), getString(R.string.falling) };

        public TrendingCardsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the rising list; position 1, the only other page, gives falling.
            return TrendingCardsListFragment.newInstance(position == 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

}
