package com.quanotro.yugiohprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Set profile, trending, top 100 and purchase statistics: screens listing cards from the price API. */
@RunWith(RobolectricTestRunner.class)
public class MarketScreensTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppHarness.launch();
    }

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
        assertEquals(Arrays.asList("Starter Deck: Storm", "Low", "$0.25", "High", "$38.00", "Average", "$7.26",
                "Lowest Booster", "$6.00", "Highest Booster", "$11.00", "Estimated Average", "$8.20",
                "Arcane Refill", "SDS-EN020 (Common)", "Normal", "Low", "$0.30"), texts.subList(0, 18));
        ListView rows = (ListView) set.findViewById(R.id.cards_list);
        assertEquals(2 + 4, rows.getCount());

        AppHarness.click(rows, 1);
        assertNull(Shadows.shadowOf(set).getNextStartedActivity());
        AppHarness.click(rows, 5);
        Activity profile = AppHarness.next(set);
        assertEquals("Stormfeather Roc", profile.getTitle());
    }

    @Test
    public void trendingListsRisingAndFallingCards() {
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

        AppHarness.click((ListView) tabs[1].getView().findViewById(R.id.cards_list), 1);
        assertEquals("Gloom Lantern Wraith", openedProfile());
    }

    @Test
    public void top100ListsTheRarityMostExpensiveFirst() {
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
        assertEquals(Arrays.asList("Total Purchased", "4", "Money Spent", "$117.00",
                "Nebula Chain Dragon", "Total Purchased", "1", "Money Spent", "$63.00",
                "Azure Tidal Serpent", "Total Purchased", "3", "Money Spent", "$54.00"), AppHarness.texts(day));
        AppHarness.click(day, 0);
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        AppHarness.click(day, 2);
        assertEquals("Azure Tidal Serpent", openedProfile());

        List<String> year = AppHarness.texts(AppHarness.openScreen(main, "Purchases: Year"));
        assertEquals(Arrays.asList("Total Purchased", "53", "Money Spent", "$254.50"), year.subList(0, 4));
    }
}
