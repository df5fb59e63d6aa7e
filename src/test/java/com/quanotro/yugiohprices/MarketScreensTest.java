/*
 * Each test launches MainActivity through AppHarness and opens a screen, either by a
 * CardsProcessor display call or by its navigation title. It waits for the data, then compares the
 * texts of the screen's ListView rows with the server's answers. Row clicks are checked for what
 * they start: header and summary rows start nothing, and card rows start CardProfileActivity.
 * Failures come from whileServerDown, from cached answers lacking their card list, or from a
 * socket that takes requests without answering. That last case runs under a default
 * uncaught-exception handler that collects crashes from background threads.
 */
package com.quanotro.yugiohprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Set profile, trending, top 100 and purchase statistics: screens listing cards from the price API. */
@RunWith(RobolectricTestRunner.class)
public class MarketScreensTest {
    /**
     * Launched fresh before every test; set profiles, card profiles and statistic screens are
     * opened from it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppHarness.launch();
    }

    /**
     * Takes the activity started from main, checks that it is a card profile and returns its
     * title, which is the card's name.
     */
    private String openedProfile() {
        Activity profile = AppHarness.next(main);
        assertEquals(CardProfileActivity.class, profile.getClass());
        return profile.getTitle().toString();
    }

    @Test
    public void setProfileShowsItsValuesAndCards() {
        new CardsProcessor(main).displaySetProfile("Starter Deck: Storm");
        Activity set = AppHarness.next(main);
        AppHarness.waitForLoaded(set);
        List<String> texts = AppHarness.texts(set);
        // The first eighteen texts are the set name and its six price figures with labels, then
        // the first card row: name, print with rarity, a further label and its low price.
        assertEquals(Arrays.asList("Starter Deck: Storm", "Low", "$0.25", "High", "$38.00", "Average", "$7.26",
                "Lowest Booster", "$6.00", "Highest Booster", "$11.00", "Estimated Average", "$8.20",
                "Arcane Refill", "SDS-EN020 (Common)", "Normal", "Low", "$0.30"), texts.subList(0, 18));
        ListView rows = (ListView) set.findViewById(R.id.cards_list);
        // Two header rows come before the four card rows, so card rows occupy positions 2 to 5.
        assertEquals(2 + 4, rows.getCount());

        // Position 1 is a header row and must start nothing; position 5, the last card, opens that
        // card's profile.
        AppHarness.click(rows, 1);
        assertNull(Shadows.shadowOf(set).getNextStartedActivity());
        AppHarness.click(rows, 5);
        Activity profile = AppHarness.next(set);
        assertEquals("Stormfeather Roc", profile.getTitle());
    }

    @Test
    public void namesWithASlashLoadTheirSetAndCard() {
        // A slash in a set name and in a card name must not break loading: the set shows, its card
        // at position 2 keeps the slash in its name, and that card's profile loads with its print
        // from this set.
        new CardsProcessor(main).displaySetProfile("Wind/Wave Chronicle");
        Activity set = AppHarness.next(main);
        AppHarness.waitForLoaded(set);
        ListView rows = (ListView) set.findViewById(R.id.cards_list);
        assertEquals(Arrays.asList("Ebb/Flow Exchange", "WWC-EN001 (Common)"), AppHarness.texts(AppHarness.rows(rows).get(2)).subList(0, 2));
        AppHarness.click(rows, 2);
        Activity card = AppHarness.next(set);
        AppHarness.waitForLoaded(card);
        assertTrue(AppHarness.texts(card).containsAll(Arrays.asList("Wind/Wave Chronicle", "WWC-EN001 (Common)", "$0.20")));
    }

    @Test
    public void failedFetchesShowTheErrorRow() throws Exception {
        // Three kinds of screen fail with the server down: a purchase statistics screen from the
        // navigation, a set profile and a card profile. Each must show the retrieve error message
        // among its texts instead of staying empty.
        String error = main.getString(R.string.retrieve_error_message);
        AppHarness.whileServerDown(() -> {
            assertTrue(AppHarness.texts(AppHarness.openScreen(main, "Purchases: Week")).contains(error));
            new CardsProcessor(main).displaySetProfile("Iron Canopy");
            Activity set = AppHarness.next(main);
            AppHarness.waitForLoaded(set);
            assertTrue(AppHarness.texts(set).contains(error));
            new CardsProcessor(main).displayCardProfile("Pebble Sprite");
            Activity card = AppHarness.next(main);
            AppHarness.waitForLoaded(card);
            assertTrue(AppHarness.texts(card).contains(error));
        });
    }

    @Test
    public void answersWithoutTheirCardListShowTheErrorMessage() throws Exception {
        CardsProcessor processor = new CardsProcessor(main);
        // A success status with no data, and data with no card lists, must both count as failures.
        // For Trending, the error is checked in each of its tabs.
        AppHarness.cache(processor.top100CardsPath("Ultra Rare"), "{\"status\": \"success\"}");
        AppHarness.cache(processor.trendingCardsPath(), "{\"status\": \"success\", \"data\": {}}");
        String error = main.getString(R.string.retrieve_error_message);
        assertTrue(AppHarness.texts(AppHarness.openScreen(main, "Top 100: Ultra Rare")).contains(error));
        AppHarness.openScreen(main, "Trending");
        for (Fragment tab : AppHarness.screen(main).getChildFragmentManager().getFragments()) {
            assertTrue(AppHarness.texts(tab.getView()).contains(error));
        }
    }

    @Test
    public void leavingScreensBeforeTheirDataArrives() throws Exception {
        // The AppHarness server's port is reused below, so the silent socket answers in its place
        // while whileServerDown holds the server off.
        int port = AppHarness.server().port();
        // A watchlist entry gives the Watchlist one row, which the test waits for before leaving
        // that screen.
        new CardsProcessor(main).toggleWatchlistEntry("Pebble Sprite", "Iron Canopy", "ICN-EN020", "Common");
        int rarities = main.getResources().getStringArray(R.array.top_100_rarities).length;
        // Uncaught exceptions of the background threads
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // The previous default handler is kept and restored in finally, so later tests run with
        // it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            AppHarness.whileServerDown(() -> {
                // A server that takes the requests and never answers, until it closes
                try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
                    // Trending, the Watchlist, the first Top 100, the first purchase statistics,
                    // then Settings; each fetch waits for the one before it.
                    main.showScreen(1);
                    // Each showScreen replaces the current screen before its fetch can finish; the
                    // waits and idles only let each fetch begin. When the socket closes at the end
                    // of the try block, the pending requests end after their screens are already
                    // gone.
                    AppHarness.waitFor("the trending tabs", () -> AppHarness.screen(main).getChildFragmentManager().getFragments().size() == 2);
                    main.showScreen(0);
                    AppHarness.waitFor("the watchlist row", () -> ((ListView) AppHarness.screen(main).getView().findViewById(R.id.cards_list)).getChildCount() == 1);
                    main.showScreen(2);
                    AppHarness.idle();
                    main.showScreen(2 + rarities);
                    AppHarness.idle();
                    main.showScreen(2 + rarities + main.getResources().getStringArray(R.array.purchase_time_frames).length);
                    AppHarness.idle();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // Gives the failing fetches one second of wall-clock time to finish, polled
                // through waitFor; any exception they throw is collected in crashes.
                long end = System.currentTimeMillis() + 1000;
                AppHarness.waitFor("the fetches to fail", () -> System.currentTimeMillis() > end);
            });
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Any throwable from a fetch that ended after its screen was left fails the test, listed
        // in the message.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void trendingListsRisingAndFallingCards() {
        // Trending holds two child fragments, Rising then Falling, each with its own list. A row's
        // texts run name, set, print with rarity, price, then percentage shift.
        AppHarness.openScreen(main, "Trending");
        Fragment[] tabs = AppHarness.screen(main).getChildFragmentManager().getFragments().toArray(new Fragment[0]);
        assertEquals(2, tabs.length);
        List<String> rising = AppHarness.texts(tabs[0].getView());
        List<String> falling = AppHarness.texts(tabs[1].getView());
        assertEquals(Arrays.asList("Sunforged Phoenix", "Dawn of Embers", "DOE-EN001 (Secret Rare)", "$48.90", "+34.00%",
                "Halo Sentinel Angel"), rising.subList(0, 6));
        assertEquals(Arrays.asList("Silence the Verse", "Starter Deck: Storm", "SDS-EN030 (Secret Rare)", "$24.10", "-18.00%",
                "Gloom Lantern Wraith"), falling.subList(0, 6));
        assertEquals(Arrays.asList("Rising", "Falling"), AppHarness.texts(AppHarness.find(main, android.support.design.widget.TabLayout.class)));

        // Position 1 in the Falling tab is its second card, Gloom Lantern Wraith.
        AppHarness.click((ListView) tabs[1].getView().findViewById(R.id.cards_list), 1);
        assertEquals("Gloom Lantern Wraith", openedProfile());
    }

    @Test
    public void top100ListsTheRarityMostExpensiveFirst() {
        // Texts come four per row: name, set, print with rarity, price. Prices fall down the list,
        // 18.40, 14.60, 11.20, so position 2 is the third card.
        ListView cards = (ListView) AppHarness.openScreen(main, "Top 100: Ultra Rare").findViewById(R.id.cards_list);
        assertEquals(Arrays.asList("Azure Tidal Serpent", "Tides of Gloom", "TOG-EN001 (Ultra Rare)", "$18.40",
                "Nebula Chain Dragon", "Iron Canopy", "ICN-EN041 (Ultra Rare)", "$14.60",
                "Mirror of Recoil", "Tides of Gloom", "TOG-EN070 (Ultra Rare)", "$11.20"), AppHarness.texts(cards));
        AppHarness.click(cards, 2);
        assertEquals("Mirror of Recoil", openedProfile());
    }

    @Test
    public void purchaseStatisticsSumTheTimeFrame() {
        ListView day = (ListView) AppHarness.openScreen(main, "Purchases: Day").findViewById(R.id.cards_list);
        // The first row totals the day: 4 purchases and $117.00, which are the two card rows' 1 +
        // 3 purchases and $63.00 + $54.00.
        assertEquals(Arrays.asList("Total Purchased", "4", "Money Spent", "$117.00",
                "Nebula Chain Dragon", "Total Purchased", "1", "Money Spent", "$63.00",
                "Azure Tidal Serpent", "Total Purchased", "3", "Money Spent", "$54.00"), AppHarness.texts(day));
        // The summary row at position 0 starts nothing, while position 2, the second card, opens
        // Azure Tidal Serpent's profile.
        AppHarness.click(day, 0);
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        AppHarness.click(day, 2);
        assertEquals("Azure Tidal Serpent", openedProfile());

        // Only the Year summary is checked: 53 purchases for $254.50.
        List<String> year = AppHarness.texts(AppHarness.openScreen(main, "Purchases: Year"));
        assertEquals(Arrays.asList("Total Purchased", "53", "Money Spent", "$254.50"), year.subList(0, 4));
    }
}
