/*
 * Keeps its state in its own "rate_me_maybe" preferences: the launch count, the time of the first
 * counted launch, a remind-later flag and a don't-ask flag. setPromptMinimums must run before
 * run(); with all minimums left at 0, the first run prompts straight away. Each run counts one
 * launch and shows the dialog once both the launch and day minimums are met. The three buttons
 * either stop prompting for good or restart counting against the second pair of minimums.
 */
package com.quanotro.yugiohprices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to rate the app once it has been used enough. run() counts launches and keeps the
 * time of the first counted one; when both minimums are met it shows a dialog to rate the app now,
 * be reminded later (counting starts again against the "until next prompt" minimums) or never.
 */
public class RateMeMaybe {
    private static final String PREFERENCES_NAME = "rate_me_maybe";
    private static final String LAUNCHES = "launches";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String REMIND_LATER = "remind_later";
    private static final String DONT_ASK = "dont_ask";
    /**
     * One day is 86,400,000 ms; as a long it keeps needed_days * DAY_MILLIS from overflowing int.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private Activity context;
    private int minLaunches;
    private int minDays;
    private int minLaunchesUntilNextPrompt;
    private int minDaysUntilNextPrompt;

    public RateMeMaybe(Activity context) {
        this.context = context;
    }

    public void setPromptMinimums(int minLaunches, int minDays, int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
        this.minLaunches = minLaunches;
        this.minDays = minDays;
        this.minLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
        this.minDaysUntilNextPrompt = minDaysUntilNextPrompt;
    }

    public void run() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // After "rate now" or "never", runs stop before counting anything.
        if (prefs.getBoolean(DONT_ASK, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        int launches = prefs.getInt(LAUNCHES, 0) + 1;
        // Defaults to now and is written back, so the first counted run fixes the start of the day
        // count.
        long first_launch = prefs.getLong(FIRST_LAUNCH, now);
        prefs.edit().putInt(LAUNCHES, launches).putLong(FIRST_LAUNCH, first_launch).apply();

        boolean reminded = prefs.getBoolean(REMIND_LATER, false);
        // After "later", launches and days count from the moment it was pressed, measured against
        // the second pair of minimums.
        int needed_launches = reminded ? minLaunchesUntilNextPrompt : minLaunches;
        int needed_days = reminded ? minDaysUntilNextPrompt : minDays;
        // Both minimums must hold. Example: minLaunches 10 and minDays 10, with the tenth run nine
        // days after the first: 9 days is under 10, so no prompt.
        if (launches < needed_launches || now - first_launch < needed_days * DAY_MILLIS) {
            return;
        }

        // Dismissing the dialog without a button changes no state, so the next qualifying run asks
        // again.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.rate_title));
        builder.setMessage(context.getString(R.string.rate_message));
        builder.setPositiveButton(context.getString(R.string.rate_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before starting the store, so prompting stops even when no app can open the
                // store link.
                prefs.edit().putBoolean(DONT_ASK, true).apply();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNeutralButton(context.getString(R.string.rate_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Count and clock start again, so the next prompt needs the later minimums
                // measured from now.
                prefs.edit()
                        .putBoolean(REMIND_LATER, true)
                        .putInt(LAUNCHES, 0)
                        .putLong(FIRST_LAUNCH, System.currentTimeMillis())
                        .apply();
            }
        });
        builder.setNegativeButton(context.getString(R.string.rate_never), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(DONT_ASK, true).apply();
            }
        });
        builder.create().show();
    }
}
