/*
 * Sets up the launcher screen: a drawer list of titles whose positions map one-to-one onto
 * fragments through screenAt, so the title list and screenAt must keep the same order. onCreate
 * builds the titles, wires the drawer and shows the first entry only on a fresh start. It then
 * either creates the database tables and runs DatabaseUpdateTask behind the visible overlay, or
 * hands over to CardsProcessor to offer an update. The drawer toggle is synced once the saved
 * state has been restored, and it receives configuration changes and home taps.
 */
package com.quanotro.yugiohprices;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The launcher activity. The first launch fills the card tables from the bundled data; later
 * launches may prompt for a database update. A navigation drawer opens every screen: Watchlist,
 * Trending, Top 100 of each rarity, Purchase statistics of each time frame and Settings; the
 * search action opens GlobalSearchActivity.
 */
public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView navigationList;
    /**
     * Index in this list equals the position given to showScreen and screenAt, and it gives the
     * title shown for that screen.
     */
    private ArrayList<String> titles;
    private String[] rarities;
    private String[] time_frames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Navigation entries, in the order screenAt() builds them
        rarities = getResources().getStringArray(R.array.top_100_rarities);
        time_frames = getResources().getStringArray(R.array.purchase_time_frames);
        titles = new ArrayList<>();
        titles.add(getString(R.string.watchlist));
        titles.add(getString(R.string.trending));
        for (String rarity : rarities) {
            // Each rarity gets its own entry, joined to the section name by a colon, so
            // rarities.length entries follow the first two.
            titles.add(String.format("%s: %s", getString(R.string.top_100), rarity));
        }
        for (String time_frame : time_frames) {
            titles.add(String.format("%s: %s", getString(R.string.purchase_statistics), time_frame));
        }
        titles.add(getString(R.string.settings));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationList = (ListView) findViewById(R.id.navigation_list);
        // The activated row layout shows the checked state that showScreen sets with
        // setItemChecked.
        navigationList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, titles));
        navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showScreen(position);
                // The new screen is committed first; closing the drawer afterwards reveals it.
                drawerLayout.closeDrawers();
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        // The home button becomes the drawer indicator; its taps reach drawerToggle in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the screen that was shown, and replacing it
        // here would throw that screen away.
        if (savedInstanceState == null) {
            showScreen(0);
        }

        DBDataSource database = new DBDataSource(this);
        if (database.databaseNeedsInitializing()) {
            // Creates the tables here, before the first screen and the task's worker thread both
            // open the new database.
            database.open();
            database.close();
            findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
            new DatabaseUpdateTask(this, true).execute();
        } else {
            new CardsProcessor(this).promptToUpdateDatabase();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the saved state is restored, so the indicator matches whether the drawer came
        // back open or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home tap first and opens or closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, GlobalSearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the screen of the navigation entry at the given position.
     */
    public void showScreen(int position) {
        // replace discards the current fragment, so each selection builds a fresh screen, even
        // when the same entry is picked again.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screenAt(position)).commit();
        navigationList.setItemChecked(position, true);
        setTitle(titles.get(position));
    }

    /**
     * Walks the same order as titles. Example with 3 rarities and 2 time frames: 0 is Watchlist, 1
     * Trending, 2 to 4 Top 100, 5 and 6 Purchase statistics, 7 Settings; position 6 becomes 4,
     * then 4 - 3 = 1, which gives time_frames[1].
     */
    private Fragment screenAt(int position) {
        if (position == 0) {
            return WatchlistFragment.newInstance();
        }
        if (position == 1) {
            return TrendingCardsFragment.newInstance();
        }
        position -= 2;
        if (position < rarities.length) {
            return Top100CardsListFragment.newInstance(rarities[position]);
        }
        position -= rarities.length;
        if (position < time_frames.length) {
            return PurchaseStatisticsListFragment.newInstance(time_frames[position]);
        }
        // Reached by every position past the time frames, which for the drawer is only the last
        // title.
        return SettingsFragment.newInstance();
    }
}
