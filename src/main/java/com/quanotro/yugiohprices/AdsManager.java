package com.quanotro.yugiohprices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Decides whether ads are shown. Its state lives in the app's preferences file: a flag that
 * disableAds() sets for good, and the number of profile openings since the last interstitial.
 */
public class AdsManager {
    /**
     * Profile openings that earn one interstitial. CardProfileActivity puts the counter back to 0
     * when the interstitial opens.
     */
    private static final int INTERSTITIAL_THRESHOLD = 5;

    private Activity context;
    private SharedPreferences prefs;

    public AdsManager(Activity context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }

    public boolean showAds() {
        return !prefs.getBoolean(context.getString(R.string.preferences_ads_disabled), false);
    }

    public void disableAds() {
        prefs.edit().putBoolean(context.getString(R.string.preferences_ads_disabled), true).apply();
    }

    /**
     * Counts one more profile opening and answers true once the count reaches the threshold.
     */
    public boolean showInterstitial() {
        String key = context.getString(R.string.interstitial_counter);
        int count = prefs.getInt(key, 0) + 1;
        prefs.edit().putInt(key, count).apply();
        return count >= INTERSTITIAL_THRESHOLD;
    }
}
