/*
 * Tests the card profile screen under Robolectric. Each test launches MainActivity through
 * AppHarness, asks a CardsProcessor to open a card profile, takes the activity that call started,
 * waits for it to load, then reads its cards_list rows and on-screen texts. Row 0 is the card's
 * own row and row 2 holds the listings button. The tests cover a monster's stars and family icon,
 * a spell's property, the offline path, the full-image viewer, a cached price answer with no
 * rulings or listings, and the listings screen with its outgoing link.
 */
package com.quanotro.yugiohprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardProfileTest {
    /**
     * Launched afresh before every test by setUp; profiles are started from it and each
     * CardsProcessor is built with it as context.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppHarness.launch();
    }

    /**
     * Opens a profile the way the app does, takes the activity displayCardProfile started from
     * main, and blocks until AppHarness reports it loaded, so callers can read rows and texts at
     * once. The offline test does not use it, because there displayCardProfile shows a dialog
     * instead of starting a profile.
     */
    private Activity openProfile(String card_name) {
        new CardsProcessor(main).displayCardProfile(card_name);
        Activity profile = AppHarness.next(main);
        AppHarness.waitForLoaded(profile);
        return profile;
    }

    /**
     * Returns the row view at one adapter position of the profile's cards_list, as AppHarness.rows
     * lists them.
     */
    private static View row(Activity profile, int position) {
        return AppHarness.rows((ListView) profile.findViewById(R.id.cards_list)).get(position);
    }

    /**
     * Counts the stars of one drawable in a card row by looking up the ids star_0 to star_11 by
     * name, so the row layout needs all twelve, else the cast view is null when read. A star
     * counts only if it is visible and its drawable came from the given resource. For the rank 4
     * Xyz card with star_xyz, four of the twelve match and the result is 4.
     */
    private static int shownStars(View card_row, int drawable) {
        int count = 0;
        for (int i = 0; i < 12; i++) {
            ImageView star = (ImageView) card_row.findViewById(card_row.getResources().getIdentifier("star_" + i, "id", card_row.getContext().getPackageName()));
            // Robolectric's drawable shadow records the resource a drawable was created from,
            // which tells star kinds apart without comparing pixels.
            if (star.getVisibility() == View.VISIBLE && shadowOf(star.getDrawable()).getCreatedFromResId() == drawable) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void profileShowsTheCardItsStatusAndEachPrintsPrices() {
        Activity profile = openProfile("Nebula Chain Dragon");
        List<String> texts = AppHarness.texts(profile);
        assertEquals("Nebula Chain Dragon", profile.getTitle());
        // The first fourteen texts are fixed in order: the card block, its two format statuses and
        // the first print with its price labels. containsAll then checks the other print and its
        // shift without fixing their positions.
        assertEquals(texts.subList(0, 14), Arrays.asList("Nebula Chain Dragon", "Dragon / Xyz / Effect",
                "2 Level 4 monsters. Once per turn: you can detach 1 material from this card; draw 1 card.",
                "ATK - 2500", "DEF - 2000", "TCG Advanced", "Limited", "TCG Traditional", "Unlimited",
                "Tides of Gloom", "TOG-EN040 (Secret Rare)", "Low", "$45.00", "High"));
        assertTrue(texts.containsAll(Arrays.asList("-9.00%", "ICN-EN041 (Ultra Rare)", "$9.80", "+3.00%")));
        // Rank 4 Xyz: four Xyz stars and the family icon
        assertEquals(4, shownStars(row(profile, 0), R.drawable.star_xyz));
        ImageView family = (ImageView) row(profile, 0).findViewById(R.id.family_image);
        assertEquals(R.drawable.dark_small, shadowOf(family.getDrawable()).getCreatedFromResId());
        // Row 2 must show its listings button for a card that has prices.
        assertTrue(row(profile, 2).findViewById(R.id.listings).getVisibility() == View.VISIBLE);
    }

    @Test
    public void spellProfileShowsItsPropertyInsteadOfTheMonsterBlock() {
        // A spell hides the monster and ATK/DEF blocks as GONE, so they take no space, and shows
        // its property name with the big property icon instead.
        View card_row = row(openProfile("Swift Ember Strike"), 0);
        assertEquals(View.GONE, card_row.findViewById(R.id.monster_block).getVisibility());
        assertEquals(View.GONE, card_row.findViewById(R.id.atk_def_block).getVisibility());
        assertEquals("Quick-Play", ((android.widget.TextView) card_row.findViewById(R.id.property_text)).getText().toString());
        ImageView property = (ImageView) card_row.findViewById(R.id.property_image);
        assertEquals(R.drawable.quick_play_big, shadowOf(property.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offlineTheProfileShowsTheOfflineRow() {
        // Offline, displayCardProfile shows the no-network dialog instead of starting the profile.
        // The profile is then started directly with the card_name extra to see what it shows
        // offline.
        AppHarness.goOffline();
        new CardsProcessor(main).displayCardProfile("Pebble Sprite");
        assertEquals(main.getString(R.string.feature_unavailable_without_network), AppHarness.message(AppHarness.shownDialog()));

        Activity profile = AppHarness.start(CardProfileActivity.class, "card_name", "Pebble Sprite");
        List<String> texts = AppHarness.texts(profile);
        // The offline row is expected second to last among the profile's texts.
        assertEquals(main.getString(R.string.data_unavailable_while_offline), texts.get(texts.size() - 2));
    }

    @Test
    public void loadedThumbnailOpensTheFullImage() {
        Activity profile = openProfile("Pebble Sprite");
        ImageView thumbnail = (ImageView) row(profile, 0).findViewById(R.id.card_image);
        // Clicking before the thumbnail has a click listener would start nothing, so waitFor polls
        // until one is attached.
        AppHarness.waitFor("the thumbnail", thumbnail::hasOnClickListeners);
        thumbnail.performClick();

        Activity full = AppHarness.next(profile);
        assertTrue(full instanceof ViewFullImageActivity);
        assertEquals("Pebble Sprite", full.getTitle());
        // The image URL joins STATIC_URL, the card_images folder and the card name with spaces as
        // underscores: Pebble Sprite gives /card_images/Pebble_Sprite.jpg.
        assertEquals(CardsProcessor.STATIC_URL + "/card_images/Pebble_Sprite.jpg", full.getIntent().getStringExtra("image_url"));
        // Zoom starts from the loaded image fitted to the screen, not from the smaller placeholder.
        ImageView image = (ImageView) full.findViewById(R.id.image);
        // Waits until the drawable has the loaded image's width of 236, then maps its 236 by 344
        // bounds through the view's image matrix.
        AppHarness.waitFor("the full image", () -> image.getDrawable().getIntrinsicWidth() == 236);
        RectF shown = new RectF(0, 0, 236, 344);
        image.getImageMatrix().mapRect(shown);
        // Fitted means the larger of the two scale ratios is 1, within 0.01: the image fills the
        // view in one dimension and fits inside it in the other.
        assertEquals(1, Math.max(shown.width() / image.getWidth(), shown.height() / image.getHeight()), 0.01);
    }

    @Test
    public void pricesWithoutRulingsOrListingsStillShow() throws Exception {
        // Caches a price answer for this card with a single Common print whose entry has only
        // price data, with no rulings or listings fields. The profile must still show that print
        // and its low price, and the listings screen opened from row 2 must come up with zero
        // rows.
        AppHarness.cache(new CardsProcessor(main).cardPricesDataPath("Pebble Sprite"), "{\"status\": \"success\", \"data\": {\"prices\": ["
                + "{\"name\": \"Iron Canopy\", \"print_tag\": \"ICN-EN020\", \"rarity\": \"Common\", \"price_data\": {\"status\": \"success\", "
                + "\"data\": {\"prices\": {\"low\": 0.05, \"high\": 0.4, \"average\": 0.15, \"shift_21\": 0}}}}]}}");
        Activity profile = openProfile("Pebble Sprite");
        assertTrue(AppHarness.texts(profile).containsAll(Arrays.asList("ICN-EN020 (Common)", "$0.05")));
        row(profile, 2).findViewById(R.id.listings).performClick();
        assertEquals(0, ((ListView) AppHarness.next(profile).findViewById(R.id.cards_list)).getCount());
    }

    @Test
    public void listingsButtonShowsTheListingsAndAListingOpensItsLink() {
        Activity profile = openProfile("Pebble Sprite");
        row(profile, 2).findViewById(R.id.listings).performClick();
        Activity listings = AppHarness.next(profile);
        // The listings title is a fixed prefix, then the print tag with the rarity in brackets.
        assertEquals("View Listings -- ICN-EN020 (Common)", listings.getTitle());
        List<String> texts = AppHarness.texts(listings);
        assertTrue(texts.containsAll(Arrays.asList("1st Edition", "Limited Edition", "Unlimited", "Mint", "Near Mint",
                "Lightly Played", "Moderately Played", "Heavily Played", "Damaged", "Card Cove", "$0.17")));

        // Clicking position 5 must start an ACTION_VIEW intent; the expected link ends in the
        // print tag and that same 5.
        AppHarness.click((ListView) listings.findViewById(R.id.cards_list), 5);
        Intent link = shadowOf(listings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(CardsProcessor.API_URL + "/listing/ICN-EN020/5", link.getDataString());
    }
}
