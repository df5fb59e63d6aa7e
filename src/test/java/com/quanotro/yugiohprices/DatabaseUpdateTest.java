/*
 * Tests refreshing the card tables from the server, and what a schema upgrade keeps. The refresh
 * is reached three ways: the Settings update preference, the dialog shown for a card the database
 * lacks, and a direct updateDatabase call while the server is down. Each test launches
 * MainActivity through AppHarness and checks results through a freshly opened DBDataSource. The
 * server's data is expected to hold 18 cards including Sunforged Phoenix, one more than the 17 the
 * first launch loads.
 */
package com.quanotro.yugiohprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppHarness.launch();
    }

    /**
     * Opens and closes its own DBDataSource on each call, so waitFor can poll the count repeatedly
     * while the update runs.
     */
    private static int numberOfCards() {
        DBDataSource database = AppHarness.openDatabase();
        int count = database.numberOfCardsInDatabase();
        database.close();
        return count;
    }

    @Test
    public void settingsUpdateAddsTheServerOnlyCard() {
        // Settings is the last navigation entry. Watchlist and Trending come first, then one Top
        // 100 entry per rarity and one purchase entry per time frame, so its index is the sum of
        // both array lengths plus 2: with 5 rarities and 4 time frames that is 11.
        activity.showScreen(activity.getResources().getStringArray(R.array.top_100_rarities).length
                + activity.getResources().getStringArray(R.array.purchase_time_frames).length + 2);
        AppHarness.idle();
        SettingsFragment settings = (SettingsFragment) AppHarness.screen(activity);
        Preference update = settings.findPreference(activity.getString(R.string.update_cards_database));
        // Calls the preference's click listener directly, as a tap on it would.
        update.getOnPreferenceClickListener().onPreferenceClick(update);

        // The progress dialog shows until the update ends; the tables are dropped meanwhile.
        AppHarness.waitFor("the update", () -> AppHarness.shownDialog() == null && numberOfCards() == 18);
        DBDataSource database = AppHarness.openDatabase();
        assertTrue(database.hasCardInDatabase("Sunforged Phoenix"));
        database.close();
        // last_updated holds seconds since the epoch as a float. The check allows up to 600
        // seconds between the update's end and this assertion.
        float last_updated = AppHarness.preferences().getFloat(activity.getString(R.string.preferences_last_updated), 0);
        assertTrue(System.currentTimeMillis() / 1000f - last_updated < 600);
    }

    @Test
    public void cardMissingDialogUpdatesTheDatabase() {
        // Sunforged Phoenix exists only on the server, so the first request shows the card-missing
        // dialog instead of a profile. Its positive button starts the update, and once 18 cards
        // are in, the same request starts CardProfileActivity.
        new CardsProcessor(activity).displayCardProfile("Sunforged Phoenix");
        assertEquals(activity.getString(R.string.card_missing_message), AppHarness.message(AppHarness.shownDialog()));
        AppHarness.press(AppHarness.shownDialog(), DialogInterface.BUTTON_POSITIVE);
        AppHarness.waitFor("the update", () -> AppHarness.shownDialog() == null && numberOfCards() == 18);
        new CardsProcessor(activity).displayCardProfile("Sunforged Phoenix");
        assertTrue(AppHarness.next(activity) instanceof CardProfileActivity);
    }

    @Test
    public void schemaUpgradeKeepsTheWatchlist() {
        // A watchlist entry is added first so the upgrade has user data to keep.
        new CardsProcessor(activity).toggleWatchlistEntry("Pebble Sprite", "Iron Canopy", "ICN-EN020", "Common");
        // The file of an install one version older
        SQLiteDatabase file = SQLiteDatabase.openDatabase(activity.getDatabasePath(DatabaseHandler.DATABASE_NAME).getPath(), null, 0);
        // With the stored version one lower, the next open goes through the upgrade path. That
        // path is expected to empty the card tables (0 cards) but keep the watchlist entry.
        file.setVersion(DatabaseHandler.DATABASE_VERSION - 1);
        file.close();

        DBDataSource database = AppHarness.openDatabase();
        assertTrue(database.hasItemInWatchlist("ICN-EN020", "Common"));
        assertEquals(0, database.numberOfCardsInDatabase());
        database.close();
    }

    @Test
    public void failedFetchEndsInTheUpdateErrorDialog() throws Exception {
        // With the server down, each of the four fetches fails: the three card types and the card
        // sets. The error dialog lists one line per failure, separated by blank lines.
        AppHarness.whileServerDown(() -> {
            new CardsProcessor(activity).updateDatabase();
            AppHarness.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Update Error!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        });
        // The dialog is read again after the block returns, to check that it is still showing and
        // holds every failure message in order.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error retrieving card data for -- Monster\n\nError retrieving card data for -- Spell\n\n"
                + "Error retrieving card data for -- Trap\n\nError retrieving card data for card sets",
                shadowOf(dialog).getMessage().toString());
    }
}
