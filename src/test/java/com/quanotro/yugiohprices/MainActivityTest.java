/*
 * Tests MainActivity at start-up: the first launch loading the bundled card data into the
 * database, the navigation list reaching each screen plus the search action, and the update
 * reminder on later launches. setUp calls AppHarness.server() before each test but leaves
 * launching to the tests themselves, since the reminder test launches several times. For those
 * later launches it builds new MainActivity instances with Robolectric. Between launches it edits
 * the shared preferences that decide whether the reminder shows.
 */
package com.quanotro.yugiohprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.server();
    }

    @Test
    public void firstLaunchFillsTheCardTablesFromTheBundledData() throws Exception {
        MainActivity activity = AppHarness.launch();
        DBDataSource database = AppHarness.openDatabase();
        // The bundled data holds 17 cards in 5 sets and lacks Sunforged Phoenix, the server-only
        // card the update tests look for.
        assertEquals(17, database.numberOfCardsInDatabase());
        assertEquals(5, database.getCardSetsCursor(null, null).getCount());
        assertTrue(database.hasCardInDatabase("Nebula Chain Dragon"));
        assertFalse(database.hasCardInDatabase("Sunforged Phoenix"));
        database.close();
        // The bundled load ends with the success toast, and afterwards databaseNeedsInitializing
        // reports false.
        assertEquals("Database Updated Successfully!", ShadowToast.getTextOfLatestToast());
        assertFalse(new DBDataSource(activity).databaseNeedsInitializing());
    }

    @Test
    public void navigationOpensEveryScreenAndSearch() throws Exception {
        MainActivity activity = AppHarness.launch();
        ListView navigation = (ListView) activity.findViewById(R.id.navigation_list);
        // One entry per navigation row, in order: two fixed screens, one Top 100 screen per
        // rarity, one purchase statistics screen per time frame, then Settings, twelve in all.
        String[] expected = {"WatchlistFragment", "TrendingCardsFragment",
                "Top100CardsListFragment Secret Rare", "Top100CardsListFragment Ultra Rare", "Top100CardsListFragment Super Rare",
                "Top100CardsListFragment Rare", "Top100CardsListFragment Common",
                "PurchaseStatisticsListFragment Day", "PurchaseStatisticsListFragment Week",
                "PurchaseStatisticsListFragment Month", "PurchaseStatisticsListFragment Year", "SettingsFragment"};
        assertEquals(expected.length, navigation.getCount());
        for (int i = 0; i < expected.length; i++) {
            AppHarness.click(navigation, i);
            AppHarness.waitForLoaded(activity);
            Fragment screen = AppHarness.screen(activity);
            // A screen's label is its class name plus its argument: the rarity if present,
            // otherwise the time frame. Screens with no arguments get no suffix.
            String argument = screen.getArguments() == null ? ""
                    : " " + screen.getArguments().getString("rarity", screen.getArguments().getString("time_frame"));
            assertEquals(expected[i], screen.getClass().getSimpleName() + argument);
            // The activity title must equal the clicked navigation row's item.
            assertEquals(navigation.getItemAtPosition(i), activity.getTitle());
        }

        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertTrue(AppHarness.next(activity) instanceof GlobalSearchActivity);
    }

    @Test
    public void laterLaunchesPromptForAnUpdateAfterFifteenDays() throws Exception {
        // The bundled data counts as updated in 2015, so the second launch prompts.
        AppHarness.launch();
        // Taken after the first launch; the same preferences object is read and edited for the
        // rest of the test.
        SharedPreferences prefs = AppHarness.preferences();
        // Each buildActivity(...).setup() creates, starts and resumes a new MainActivity, which
        // decides again whether to prompt.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(AppHarness.message(AppHarness.shownDialog()), getString(R.string.promopt_update_database_message));
        // The neutral button means remind later, and it stores the time the wait started.
        AppHarness.press(AppHarness.shownDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.contains(getString(R.string.preferences_wait_to_remind_start_time)));

        // Reminded later: quiet for 3 days.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(AppHarness.shownDialog());
        // Times are seconds since the epoch, so 4 days back is 4 * 86400 = 345600 seconds, past
        // the 3-day wait. The next launch therefore prompts again, and its negative button sets
        // the don't-remind flag.
        float four_days_ago = System.currentTimeMillis() / 1000f - 4 * 86400;
        prefs.edit().putFloat(getString(R.string.preferences_wait_to_remind_start_time), four_days_ago).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHarness.press(AppHarness.shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean(getString(R.string.preferences_dont_remind_database_update), false));

        // Never: no more prompts, however old the data.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(AppHarness.shownDialog());

        // Data updated within 15 days: no prompt either.
        prefs.edit().remove(getString(R.string.preferences_dont_remind_database_update))
                .remove(getString(R.string.preferences_wait_to_remind_start_time))
                .putFloat(getString(R.string.preferences_last_updated), System.currentTimeMillis() / 1000f - 14 * 86400).commit();
        // Both reminder keys are removed first, so this quiet launch is due only to the data being
        // 14 days old, one day under the limit.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(AppHarness.shownDialog());
    }

    /**
     * Reads strings from the Robolectric application rather than an activity, so it works in this
     * static context and for keys used between launches.
     */
    private static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
