/*
 * Checks that the price history button on a card profile's print row opens a history screen. That
 * screen should be titled with the print's tag and rarity and show current prices and dated
 * entries in the preferred currency. A history screen started while offline should show the
 * unavailable notice near its end.
 */
package com.quanotro.yugiohprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceHistoryTest {
    @Test
    public void priceRowOpensTheHistoryInThePreferredCurrency() throws Exception {
        MainActivity main = AppHarness.launch();
        // Stored before the profile is opened, so the profile and the history screen it leads to
        // are expected to read EUR.
        AppHarness.preferences().edit().putString(main.getString(R.string.preferences_preferred_currency), "EUR").commit();
        new CardsProcessor(main).displayCardProfile("Nebula Chain Dragon");
        Activity profile = AppHarness.next(main);
        AppHarness.waitForLoaded(profile);
        // Row 2 of the profile list is the TOG-EN040 Secret Rare print, and its price history
        // button opens the next activity.
        AppHarness.rows((ListView) profile.findViewById(R.id.cards_list)).get(2).findViewById(R.id.price_history).performClick();

        Activity history = AppHarness.next(profile);
        AppHarness.waitForLoaded(history);
        assertEquals("TOG-EN040 (Secret Rare)", history.getTitle());
        // The other figures follow the same 0.92 rate. A high of 95.00 gives €87.40, and an
        // average of 62.30 gives 57.316, which is shown rounded as €57.32.
        List<String> texts = AppHarness.texts(history);
        // Current prices (45.00 USD at 0.92), then today's entry and one a day for 21 days
        assertEquals(Arrays.asList("Current Prices", "TOG-EN040 (Secret Rare)", "Low", "€41.40", "High", "€87.40",
                "Average", "€57.32", "Shift (21 days)", "-9.00%", LocalDate.now().toString(), "Low", "€41.40"), texts.subList(0, 13));
        assertTrue(texts.contains(LocalDate.now().minusDays(21).toString()));
        // One row for the current prices plus one per day from today back to 21 days ago, with
        // both ends included.
        assertEquals(1 + 22, ((ListView) history.findViewById(R.id.cards_list)).getCount());

        AppHarness.goOffline();
        // Started directly, with the print tag, rarity and current prices passed as extras instead
        // of coming from a profile row.
        Activity offline = AppHarness.start(PriceHistoryActivity.class, "print_tag", "ICN-EN020", "rarity", "Common",
                "prices", "{\"low\": 0.05, \"high\": 0.4, \"average\": 0.15, \"shift_21\": 0}");
        List<String> offline_texts = AppHarness.texts(offline);
        // Offline, the notice is expected as the next-to-last text of the screen.
        assertEquals(main.getString(R.string.data_unavailable_while_offline), offline_texts.get(offline_texts.size() - 2));
    }
}
