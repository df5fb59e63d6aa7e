/*
 * Robolectric tests of ad display and the rating prompt, each starting from the launched
 * MainActivity. The ad tests open CardProfileActivity repeatedly and read the interstitial counter
 * that AdsManager keeps in the app preferences. The rating tests either open profiles, which drive
 * RateMeMaybe, or call RateMeMaybe directly with chosen minimums and press dialog buttons.
 */
package com.quanotro.yugiohprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** AdsManager with the ads SDK stand-in, and the RateMeMaybe prompt. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndRatingTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppHarness.launch();
    }

    /**
     * setup runs the create, start and resume steps; idle then lets the work posted to the main
     * looper run.
     */
    private ActivityController<CardProfileActivity> openProfile() {
        Intent intent = new Intent(main, CardProfileActivity.class).putExtra("card_name", "Pebble Sprite");
        ActivityController<CardProfileActivity> profile = Robolectric.buildActivity(CardProfileActivity.class, intent).setup();
        AppHarness.idle();
        return profile;
    }

    private int interstitialCounter() {
        return AppHarness.preferences().getInt(main.getString(R.string.interstitial_counter), 0);
    }

    @Test
    public void profilesShowTheBannerAndEveryFifthOpeningAnInterstitial() {
        for (int i = 1; i <= 4; i++) {
            ActivityController<CardProfileActivity> profile = openProfile();
            assertEquals(View.VISIBLE, profile.get().findViewById(R.id.adView).getVisibility());
            profile.destroy();
            // Each opening adds exactly one to the counter, so after opening i it reads i.
            assertEquals(i, interstitialCounter());
        }
        // The fifth profile loads an interstitial and shows it on leaving; opening it resets the count.
        openProfile().destroy();
        assertEquals(0, interstitialCounter());
    }

    @Test
    public void hiddenSearchPhraseDisablesAds() {
        GlobalSearchActivity search = AppHarness.start(GlobalSearchActivity.class);
        // Typing the query without submitting it is enough to disable ads.
        AppHarness.find(search, SearchView.class).setQuery("Rei Ayanami is my waifu.", false);
        AppHarness.idle();
        assertFalse(new AdsManager(main).showAds());

        ActivityController<CardProfileActivity> profile = openProfile();
        assertEquals(View.GONE, profile.get().findViewById(R.id.adView).getVisibility());
        profile.destroy();
        // With ads disabled, opening a profile leaves the counter untouched.
        assertEquals(0, interstitialCounter());
    }

    @Test
    public void tenthProfileOpeningTenDaysOnAsksForARating() {
        for (int i = 1; i <= 9; i++) {
            openProfile();
            assertNull(AppHarness.shownDialog());
        }
        SharedPreferences rating = main.getSharedPreferences("rate_me_maybe", Context.MODE_PRIVATE);
        // Back-dates the first counted launch by ten days and one second so the day minimum is
        // met; commit writes it synchronously before the next run reads it.
        rating.edit().putLong("first_launch", System.currentTimeMillis() - 10 * 86400000L - 1000).commit();
        openProfile();
        assertEquals(main.getString(R.string.rate_message), AppHarness.message(AppHarness.shownDialog()));
    }

    @Test
    public void rateLaterWaitsForTheNextMinimumsAndNeverStopsAsking() {
        RateMeMaybe rate = new RateMeMaybe(main);
        // Trace: run 1 has 1 launch, under 2; run 2 prompts. "Later" resets the count, so runs 3
        // and 4 reach 1 and 2, under 3, and run 5 prompts. "Never" then sets the don't-ask flag.
        rate.setPromptMinimums(2, 0, 3, 0);
        rate.run();
        assertNull(AppHarness.shownDialog());
        rate.run();
        AppHarness.press(AppHarness.shownDialog(), DialogInterface.BUTTON_NEUTRAL);

        rate.run();
        rate.run();
        assertNull(AppHarness.shownDialog());
        rate.run();
        AppHarness.press(AppHarness.shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        for (int i = 0; i < 5; i++) {
            rate.run();
            assertNull(AppHarness.shownDialog());
        }
        // Neither "later" nor "never" starts any activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rateNowOpensTheStorePageAndAsksNoMore() {
        RateMeMaybe rate = new RateMeMaybe(main);
        // One launch and zero days, so the first run prompts.
        rate.setPromptMinimums(1, 0, 1, 0);
        rate.run();
        AppHarness.press(AppHarness.shownDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's package name.
        assertEquals("market://details?id=com.quanotro.yugiohprices", store.getDataString());
        rate.run();
        assertNull(AppHarness.shownDialog());
    }
}
