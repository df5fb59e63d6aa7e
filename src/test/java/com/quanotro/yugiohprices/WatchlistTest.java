/*
 * Tests the watchlist from both ends. On the manage screen, opened from a card or set profile's
 * menu, tapping a row toggles that print on or off. The watchlist screen, screen 0 of the main
 * activity, lists each entry with its price and shift, or n/a when no price is known. On that
 * screen, tapping an entry opens its profile and a confirmed long press removes it. Entries can
 * also be toggled directly through CardsProcessor. The watchlist helper shows screen 0 again and
 * waits for loading, so its rows are expected to reflect every toggle made before.
 */
package com.quanotro.yugiohprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppHarness.launch();
    }

    /** The manage watchlist screen of the profile, after the profile has loaded. */
    private Activity manageWatchlist(Activity profile) {
        AppHarness.waitForLoaded(profile);
        shadowOf((AppCompatActivity) profile).clickMenuItem(R.id.manage_watchlist);
        return AppHarness.next(profile);
    }

    /** The watchlist's rows once their prices have loaded. */
    private List<String> watchlist() {
        // Showing screen 0 again is expected to rebuild the list. The idle call plus waitForLoaded
        // let its prices arrive before the texts are read.
        main.showScreen(0);
        AppHarness.idle();
        AppHarness.waitForLoaded(main);
        return AppHarness.texts(AppHarness.screen(main).getView());
    }

    @Test
    public void manageFromACardProfileAddsAndRemovesItsPrints() {
        new CardsProcessor(main).displayCardProfile("Nebula Chain Dragon");
        Activity manage = manageWatchlist(AppHarness.next(main));
        ListView items = (ListView) manage.findViewById(R.id.cards_list);
        // A card profile's manage screen has one row per print of the card. Each row has four
        // texts: card, set, print tag with rarity, and status.
        assertEquals(Arrays.asList("Nebula Chain Dragon", "Tides of Gloom", "TOG-EN040 (Secret Rare)", "Not on watchlist",
                "Nebula Chain Dragon", "Iron Canopy", "ICN-EN041 (Ultra Rare)", "Not on watchlist"), AppHarness.texts(items));
        // Each tap toggles the print of that row, so both prints end up on the watchlist.
        AppHarness.click(items, 0);
        AppHarness.click(items, 1);
        assertEquals("On watchlist", AppHarness.texts(AppHarness.rows(items).get(1)).get(3));
        // The Iron Canopy print, added second, is expected first. Each row ends with its price and
        // its signed 21-day shift.
        assertEquals(Arrays.asList("Nebula Chain Dragon", "Iron Canopy", "ICN-EN041 (Ultra Rare)", "$9.80", "+3.00%",
                "Nebula Chain Dragon", "Tides of Gloom", "TOG-EN040 (Secret Rare)", "$45.00", "-9.00%"), watchlist());

        // Tapping row 0 again takes the Tides of Gloom print back off, leaving only the Iron
        // Canopy print.
        AppHarness.click(items, 0);
        assertEquals("Not on watchlist", AppHarness.texts(AppHarness.rows(items).get(0)).get(3));
        assertEquals(Arrays.asList("Nebula Chain Dragon", "Iron Canopy", "ICN-EN041 (Ultra Rare)", "$9.80", "+3.00%"), watchlist());
    }

    @Test
    public void manageFromASetProfileWatchesTheTappedCardsPrint() {
        new CardsProcessor(main).displaySetProfile("Tides of Gloom");
        Activity manage = manageWatchlist(AppHarness.next(main));
        ListView items = (ListView) manage.findViewById(R.id.cards_list);
        // From a set profile, the manage screen lists the set's cards; row 3 holds Mirror of
        // Recoil with its Tides of Gloom print.
        assertEquals(Arrays.asList("Mirror of Recoil", "Tides of Gloom", "TOG-EN070 (Ultra Rare)", "Not on watchlist"),
                AppHarness.texts(AppHarness.rows(items).get(3)));
        AppHarness.click(items, 3);
        assertEquals(Arrays.asList("Mirror of Recoil", "Tides of Gloom", "TOG-EN070 (Ultra Rare)", "$7.50", "+14.00%"), watchlist());
    }

    @Test
    public void aCardWithoutPricesShowsNotAvailable() {
        // Toggled directly for a print with no price data, so its row shows n/a in place of both
        // price and shift.
        new CardsProcessor(main).toggleWatchlistEntry("Unlisted Card", "Iron Canopy", "ICN-EN099", "Common");
        assertEquals(Arrays.asList("Unlisted Card", "Iron Canopy", "ICN-EN099 (Common)", main.getString(R.string.n_a)), watchlist());
    }

    @Test
    public void watchlistRowOpensTheProfileAndLongPressRemovesIt() {
        new CardsProcessor(main).toggleWatchlistEntry("Pebble Sprite", "Iron Canopy", "ICN-EN020", "Common");
        // A zero shift is shown as 0.00% without a sign, unlike +3.00% and -9.00%.
        assertEquals(Arrays.asList("Pebble Sprite", "Iron Canopy", "ICN-EN020 (Common)", "$0.05", "0.00%"), watchlist());
        ListView rows = (ListView) AppHarness.screen(main).getView().findViewById(R.id.cards_list);
        // Tapping the row opens the card's profile, titled with its name.
        AppHarness.click(rows, 0);
        assertEquals("Pebble Sprite", AppHarness.next(main).getTitle());

        // The long press is fired through the listener with no view and position 0.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertEquals(main.getString(R.string.remove_watchlist_message), AppHarness.message(AppHarness.shownDialog()));
        // Confirming removes the entry, so the list empties and the empty-watchlist message
        // appears.
        AppHarness.press(AppHarness.shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((ListView) AppHarness.screen(main).getView().findViewById(R.id.cards_list)).getCount());
        assertTrue(AppHarness.texts(AppHarness.screen(main).getView()).contains(main.getString(R.string.no_watchlist_cards)));
    }
}
