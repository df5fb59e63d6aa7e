/*
 * Loads the settings screen from a preference XML kept in the app's named preferences file. On
 * each start it refreshes summaries for the last update time, the number of cards in the local
 * database and the app version. It also binds clicks that update the card database and open an
 * email chooser for feedback. Refreshing in onStart lets the summaries pick up a database update
 * made since the screen was last shown.
 */
package com.quanotro.yugiohprices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsFragment extends PreferenceFragment {
    private Activity mContext;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the context
        mContext = getActivity();

        // Must run before addPreferencesFromResource so the preferences from the XML read and
        // write this named file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.preferences_name));
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-retrieve the shared preferences object
        SharedPreferences prefs = mContext.getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE);

        // Build the numeric formatter
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        // Update the last updated label
        Preference last_updated_button = findPreference(getString(R.string.last_updated));
        // Stored as seconds since the epoch and scaled by 1000 for Date's milliseconds; with no
        // stored value the default 0 shows the epoch itself.
        double updated_at = prefs.getFloat(getString(R.string.preferences_last_updated), 0);
        Date date = new Date((long) (updated_at * 1000));
        // hh is the 12-hour clock paired with a for AM or PM; the device's default locale and time
        // zone apply.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy, hh:mm a");
        last_updated_button.setSummary(format.format(date));

        // Update the number of cards label
        Preference db_count_button = findPreference(getString(R.string.number_of_cards));
        // Opened only for the count and closed right after it.
        DBDataSource database = new DBDataSource(mContext);
        database.open();
        // The pattern groups digits in threes, so 12345 cards shows as "12,345".
        db_count_button.setSummary(formatter.format(database.numberOfCardsInDatabase()));
        database.close();

        // Bind a listener for the update cards database button
        Preference update_button = findPreference(getString(R.string.update_cards_database));
        update_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Update the cards database
                CardsProcessor processor = new CardsProcessor(mContext);
                processor.updateDatabase();
                return true;
            }
        });

        // Update the app version label
        Preference app_version_button = findPreference(getString(R.string.app_version));
        try {
            // Shows the installed package's versionName; if the package lookup fails, the trace is
            // printed and the summary keeps its XML value.
            app_version_button.setSummary(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Bind a listener for the send us feedback button
        Preference feedback_button = findPreference(getString(R.string.send_us_feedback));
        feedback_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type makes the chooser offer apps that send email; if none
                // can handle it, the catch below shows a short toast.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Yugioh Prices (Android)");
                try {
                    startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });
    }
}
