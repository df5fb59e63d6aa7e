/*
 * Before each test, opens the settings screen from the last navigation entry. The tests check the
 * read-only summaries for database update time, card count and app version. They also check that
 * the feedback action offers a mail chooser and shows a toast when no app can take it. Finally,
 * they check that the currency list stores its choice in shared preferences and changes how
 * another screen formats prices.
 */
package com.quanotro.yugiohprices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        main = AppHarness.launch();
        ListView navigation = (ListView) main.findViewById(R.id.navigation_list);
        // The settings entry is the last one in the navigation list.
        AppHarness.click(navigation, navigation.getCount() - 1);
        settings = (SettingsFragment) AppHarness.screen(main);
    }

    private Preference preference(int key) {
        return settings.findPreference(main.getString(key));
    }

    @Test
    public void settingsShowTheDatabaseAndAppAndSendFeedback() {
        // The pattern accepts either of two days and any hour and minute in 12-hour form with AM
        // or PM.
        assertTrue(preference(R.string.last_updated).getSummary().toString().matches("Sep 0[23], 2015, \\d\\d:\\d\\d [AP]M"));
        assertEquals("17", preference(R.string.number_of_cards).getSummary());
        assertEquals("1.0", preference(R.string.app_version).getSummary());

        Preference feedback = preference(R.string.send_us_feedback);
        // Calls the click listener directly instead of tapping the preference.
        feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent sits inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Without any app to send it
        shadowOf(main.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent, and the app is expected to answer with this toast.
        feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preferredCurrencyLocalizesThePrices() {
        ListPreference currency = (ListPreference) preference(R.string.preferences_preferred_currency);
        assertEquals("USD", currency.getValue());
        // Setting the value persists it under the preference's key, which the next check reads
        // back.
        currency.setValue("GBP");
        assertEquals("GBP", AppHarness.preferences().getString(main.getString(R.string.preferences_preferred_currency), null));

        ListView navigation = (ListView) main.findViewById(R.id.navigation_list);
        // Navigation entry 2 opens a screen whose fourth text is a price.
        AppHarness.click(navigation, 2);
        AppHarness.waitForLoaded(main);
        // 62.30 times 0.79 is 49.217, which rounds to two places for £49.22.
        List<String> texts = AppHarness.texts(AppHarness.screen(main).getView());
        // 62.30 USD at 0.79
        assertEquals("£49.22", texts.get(3));
    }
}
