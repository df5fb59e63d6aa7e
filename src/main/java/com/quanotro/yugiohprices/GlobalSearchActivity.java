/*
 * Shows a two-tab search screen, cards first and sets second, driven by the SearchView in the
 * action bar. Each tab fragment is built with a SQL LIKE filter taken from search_text, and every
 * later change of the query text goes out as a SEARCH_TEXT_UPDATED local broadcast carrying new
 * where_args. An empty query sends a fixed literal with no wildcards instead of a match-all
 * pattern, so only a name equal to that literal would match. The title switches between the prompt
 * and the results label as text is typed or cleared.
 */
package com.quanotro.yugiohprices;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;

public class GlobalSearchActivity extends AppCompatActivity {
    /**
     * Action of the local broadcast sent on each query change; its where_args extra is a
     * one-element array for the single LIKE placeholder.
     */
    public final static String SEARCH_TEXT_UPDATED = "SEARCH_TEXT_UPDATED";
    private Activity mContext;

    private ViewPager viewPager;

    private String search_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search);

        mContext = this;

        // Typing while no view takes the key events starts a local search.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

        setTitle(getString(R.string.search_cards_and_sets));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new GlobalSearchPagerAdapter(getSupportFragmentManager()));

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // Runs after the current UI pass; the adapter is set first so the tabs take their titles
        // from getPageTitle.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cards_list, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The search menu item must have a SearchView as its action view, or this cast fails.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Closing resets the title and clears search_text, and puts the cleared value on the
        // launching intent.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setTitle(getString(R.string.search_cards_and_sets));
                search_text = null;
                Intent intent = getIntent();
                intent.putExtra("search_text", search_text);

                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returning false from both callbacks leaves SearchView's default handling in place.
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() == 0) {
                    setTitle(getString(R.string.search_cards_and_sets));
                } else {
                    setTitle(getString(R.string.search_results));
                }

                // A fixed phrase turns ads off through AdsManager instead of updating the search;
                // search_text and the tabs keep their previous filter.
                if (newText.equals("Rei Ayanami is my waifu.")) {
                    AdsManager ads_manager = new AdsManager(mContext);
                    ads_manager.disableAds();
                } else {
                    search_text = newText;

                    Intent intent = new Intent(SEARCH_TEXT_UPDATED);
                    // The term is wrapped in % wildcards so it matches anywhere in a name: typing
                    // dragon sends %dragon%, and SQLite's LIKE ignores ASCII case.
                    intent.putExtra("where_args", new String[]{
                            search_text == null || search_text.length() == 0
                                    ? "ASDFADFASDFASFLASDKFJKLASDFJSD"
                                    : ("%" + search_text + "%")
                    });
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }

                return false;
            }
        });
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();

        // Puts back a query held in search_text when the menu is rebuilt, and submits it.
        if (search_text != null) {
            searchView.setQuery(search_text, true);
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when a page's fragment has not been created yet, so
     * the filter built here is the one current at creation; later changes go out through the
     * broadcast.
     */
    public class GlobalSearchPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = 2;
        /**
         * getPageTitle indexes this by position, so the order must match getItem: cards at 0, sets
         * at 1.
         */
        String[] titles = new String[] { getString(R.string.cards), getString(R.string.sets) };

        public GlobalSearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            // Any position other than 0 yields the sets fragment; with PAGE_COUNT at 2 that is
            // only position 1.
            if (position == 0) {
                Log.d("logboys", "Card search -- " + search_text);
                f = CardsListFragment.newInstance(
                        DatabaseHandler.KEY_NAME + " LIKE ?",
                        new String[]{
                                search_text == null || search_text.length() == 0
                                        ? "ASDFADFASDFASFLASDKFJKLASDFJSD"
                                        : ("%" + search_text + "%")
                        }
                );
            } else {
                f = CardSetsFragment.newInstance(
                        DatabaseHandler.S_KEY_NAME + " LIKE ?",
                        new String[]{
                                search_text == null || search_text.length() == 0
                                        ? "ASDFADFASDFASFLASDKFJKLASDFJSD"
                                        : ("%" + search_text + "%")
                        }
                );
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
