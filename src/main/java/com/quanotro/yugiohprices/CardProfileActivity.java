/*
 * Shows one card's profile as a list: a detail row read from the local database, then, when price
 * data can be had, a tournament status row and one row per printing from the price response.
 * content_items holds one marker string per row, and ContentArrayAdapter turns each marker into a
 * layout and fills it. buildContentList runs on every onStart and either uses price data the
 * CardsProcessor already has or starts RetrievePricesTask, whose result either rebuilds the list
 * or swaps the loading row for an error row. The field api_data is shared by the list builder, the
 * task, the adapter and the watchlist menu; after a successful build it holds the response's
 * "data" object with "prices" and "rulings". Banner and interstitial ads are requested in onCreate
 * only when AdsManager allows ads, and the interstitial is shown from onDestroy.
 */
package com.quanotro.yugiohprices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardProfileActivity extends AppCompatActivity {
    /**
     * These marker strings name row types; content_items holds one per row and the adapter tells
     * them apart with equals, so each value must stay distinct from the others.
     */
    private static String CARD_DATA = "CARD_DATA";
    private static String LOADING_DATA = "LOADING_DATA";
    private static String NETWORK_UNAVAILABLE = "NETWORK_UNAVAILABLE";
    private static String RETRIEVE_ERROR = "RETRIEVE_ERROR";
    private static String TOURNAMENT_STATUS = "TOURNAMENT_STATUS";
    private static String PRICE_DATA_ITEM = "PRICE_DATA_ITEM";

    // Content items
    private ArrayList<String> content_items;
    // Card name
    private String card_name;
    // Context
    private Activity mContext;
    // API data
    private JSONObject api_data;
    // UI references
    private ListView contentList;
    // Ads
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Set only inside the ads branch of onCreate; when it stays false, mInterstitialAd is never
     * created, so every use of that field first checks this flag.
     */
    private boolean displayInterstitial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_profile);
        // Get context
        mContext = this;
        // Retrieve ad view and load ads if we should show them
        mAdView = (AdView) findViewById(R.id.adView);
        AdsManager amanager = new AdsManager(this);
        // With ads off, neither the banner nor the interstitial is requested.
        if (amanager.showAds()) {
            // Load banner ad
            mAdView.setAdListener(new AdListener() {
                // The banner is made visible only once an ad has loaded.
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Display ad when ready
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Determine whether to request interstitial ad
            displayInterstitial = new AdsManager(this).showInterstitial();
            // The second AdsManager answers whether this visit gets an interstitial; only then is
            // one created and requested.
            if (displayInterstitial) {
                // Load interstitial ad
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        // The counter in the shared preferences goes back to zero only when an
                        // interstitial actually opens, not when it merely loads.
                        super.onAdOpened();
                        // Reset interstitial counter
                        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preferences_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt(mContext.getString(R.string.interstitial_counter), 0);
                        editor.apply();
                    }
                });
                // Requested now so that it has the lifetime of this activity to load before
                // onDestroy checks isLoaded.
                requestNewInterstitial();
            }
        }
        // Get card name
        Intent intent = getIntent();
        // The launching intent must carry a "card_name" extra. If getExtras() returns null, this
        // line throws. The name is used both for the title and for every database and price
        // lookup.
        this.card_name = intent.getExtras().getString("card_name");
        setTitle(this.card_name);
        // Set up UI references
        contentList = (ListView) findViewById(R.id.cards_list);
        // Rate me maybe dialog ask
        RateMeMaybe rmm = new RateMeMaybe(this);
        rmm.setPromptMinimums(10, 10, 10, 30);
        rmm.run();
    }

    @Override
    public void onStart() {
        // Runs on every start, including a return from another activity, so the list is rebuilt
        // and a price fetch may be started again each time.
        super.onStart();
        // Load list content
        buildContentList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Show interstitial if it's available
        AdsManager amanager = new AdsManager(this);
        // The order of the checks matters: displayInterstitial is tested before mInterstitialAd is
        // touched, because that field is null whenever the flag is false.
        if (amanager.showAds() && displayInterstitial && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Add content items to content list
     */
    public void buildContentList() {
        // Add cell types to list
        content_items = new ArrayList<>();
        // The card row always comes first, at position 0. Exactly one of the branches below then
        // adds the remaining rows.
        content_items.add(CARD_DATA);
        // Create request for card prices
        CardsProcessor cprocessor = new CardsProcessor(this);
        if (!cprocessor.networkAvailable()) {
            // Offline gives the two rows [CARD_DATA, NETWORK_UNAVAILABLE], and no fetch is
            // started.
            content_items.add(NETWORK_UNAVAILABLE);
        } else if (!cprocessor.hasCardPricesDataForCardNamed(card_name)) {
            // LOADING_DATA is added last so that a failed fetch can replace the list's final
            // element with the error row.
            content_items.add(LOADING_DATA);
            new RetrievePricesTask().execute();
        } else {
            try {
                // A null value, also left by a failure, falls through to the error row below.
                api_data = cprocessor.retrieveCardPricesForCardNamed(card_name);
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                api_data = null;
            }
            try {
                // The raw response carries "status" and "data". After this check, api_data is
                // replaced by the inner "data" object, which is what the adapter and the menu read
                // "prices" and "rulings" from.
                if (api_data != null && api_data.getString("status").equals("success")) {
                    // Update API data object
                    api_data = api_data.getJSONObject("data");
                    // Add tournament status
                    content_items.add(TOURNAMENT_STATUS);
                    // Parse api response
                    JSONArray price_items = api_data.getJSONArray("prices");
                    assert price_items != null;
                    // One marker per price entry. For example, three prices give [CARD_DATA,
                    // TOURNAMENT_STATUS, PRICE_DATA_ITEM ×3], five rows in all. If a key is
                    // missing, the catch below keeps only the rows already added.
                    for (int i = 0; i < price_items.length(); i++) {
                        content_items.add(PRICE_DATA_ITEM);
                    }
                } else {
                    content_items.add(RETRIEVE_ERROR);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Refresh Options Menu
        invalidateOptionsMenu();
        // Display data
        ContentArrayAdapter adapter = new ContentArrayAdapter();
        // A fresh adapter is needed on each rebuild, because the adapter's constructor takes its
        // row count from a snapshot array of content_items.
        contentList.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_card_profile, menu);
        // Display manage watchlist button if data is available
        MenuItem watchlist = menu.findItem(R.id.manage_watchlist);
        // Visible only with more than two rows. The offline, loading and error lists all have
        // exactly two rows. A successful response with zero prices also has two, [CARD_DATA,
        // TOURNAMENT_STATUS], so the item stays hidden then as well.
        watchlist.setVisible(content_items != null && content_items.size() > 2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.manage_watchlist) {
            Intent intent = new Intent(this, ManageWatchlistActivity.class);
            // Add print tags and rarities for price items
            intent.putExtra("card_name", card_name);
            try {
                // The item is shown only after a successful build, when api_data is the inner data
                // object. Its "prices" array is passed on as a JSON string.
                intent.putExtra("price_items", api_data.getJSONArray("prices").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(intent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Asynchronously retrieve card price data and reload list
     */
    public class RetrievePricesTask extends AsyncTask<String, String[], String> {
        /**
         * Runs on a worker thread and writes the shared api_data field with the raw response, or
         * null on failure. onPostExecute reads that field afterwards on the main thread.
         */
        @Override
        protected String doInBackground(String... urls) {
            try {
                api_data = new CardsProcessor(mContext).retrieveCardPricesForCardNamed(card_name);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                api_data = null;
            }
            return null;
        }
        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            // A failed fetch caches nothing, so a rebuild would only start it again: the loading
            // row becomes the error row instead.
            if (api_data == null) {
                // The fetching build left LOADING_DATA as the last element, so [CARD_DATA,
                // LOADING_DATA] becomes [CARD_DATA, RETRIEVE_ERROR].
                content_items.set(content_items.size() - 1, RETRIEVE_ERROR);
                // A new adapter is set because an existing one keeps its own copied array and
                // would not pick up the swapped marker.
                contentList.setAdapter(new ContentArrayAdapter());
                return;
            }
            // Rebuild content list
            buildContentList();
        }

    }

    public class ContentArrayAdapter extends ArrayAdapter<String> {
        public ContentArrayAdapter() {
            // The superclass gets a copy of the markers, which it uses for the row count. getView
            // reads content_items directly, so the list and this copy must match until the next
            // adapter replaces this one.
            super(mContext, R.layout.card_price_list_cell, content_items.toArray(new String[content_items.size()]));
        }
        @Override
        public View getView(final int position, View view , ViewGroup parent) {
            String content_str = content_items.get(position);
            // Any marker that matches none of the cases below falls back to the price list cell
            // layout.
            int row_id = R.layout.card_price_list_cell;

            // Based on cell type from content items, set layout to cell type
            if (content_str.equals(CARD_DATA)) {
                row_id = R.layout.cards_list_cell;
            } else if (content_str.equals(TOURNAMENT_STATUS)) {
                row_id = R.layout.tournament_status_cell;
            } else if (content_str.equals(LOADING_DATA) || content_str.equals(RETRIEVE_ERROR) || content_str.equals(NETWORK_UNAVAILABLE)) {
                row_id = R.layout.loading_data_cell;
            } else if (content_str.equals(PRICE_DATA_ITEM)) {
                row_id = R.layout.price_data_cell;
            }

            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated on every call, so each row is built from scratch for its own
            // type.
            View rowView = inflater.inflate(row_id, null,true);

            // Set cell background based on parity
            if (position % 2 == 0) {
                rowView.setBackgroundResource(R.color.cell_background_1);
            } else {
                rowView.setBackgroundResource(R.color.cell_background_2);
            }

            // Modify cell based on type
            if (content_str.equals(CARD_DATA)) {
                DBDataSource database = new DBDataSource(mContext);
                database.open();
                // The columns are read without moving the cursor first, so getCardDataCursor must
                // return a cursor already positioned on this card's row.
                Cursor cursor = database.getCardDataCursor(card_name);

                // Get card attributes
                final String card_name = cursor.getString(cursor.getColumnIndex("name"));
                final String card_type = cursor.getString(cursor.getColumnIndex("card_type")).toLowerCase();
                String card_text = cursor.getString(cursor.getColumnIndex("text"));

                // Display card image
                final ImageView card_image = (ImageView) rowView.findViewById(R.id.card_image);
                // The card back shows while the image loads, and card_missing shows if the load
                // fails.
                Picasso.with(mContext)
                        .load(new CardsProcessor(mContext).cardImageURLForCardName(card_name, true))
                        .placeholder(R.drawable.card_back)
                        .error(R.drawable.card_missing)
                        .into(card_image, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                // The tap handler is attached only after a successful load, so a
                                // failed image never opens the full-image screen.
                                card_image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(mContext, ViewFullImageActivity.class);
                                        // The full-image screen gets the URL built with the flag
                                        // false, where the thumbnail above used true.
                                        intent.putExtra("image_url", new CardsProcessor(mContext).cardImageURLForCardName(card_name, false));
                                        intent.putExtra("title", card_name);
                                        startActivity(intent);
                                    }
                                });
                            }
                            @Override
                            public void onError() {}
                        });

                // Display card name
                TextView nameLabel = (TextView) rowView.findViewById(R.id.card_name);
                nameLabel.setText(card_name);

                // Display card text
                TextView textLabel = (TextView) rowView.findViewById(R.id.card_text);
                textLabel.setText(card_text);

                // Hide blocks not relevant to card type
                rowView.findViewById(R.id.atk_def_block).setVisibility(View.GONE);
                rowView.findViewById(R.id.monster_block).setVisibility(View.GONE);
                rowView.findViewById(R.id.spell_trap_block).setVisibility(View.GONE);

                // Display card info based on card type
                if (card_type.equals("monster")) {
                    // Show monster blocks
                    rowView.findViewById(R.id.atk_def_block).setVisibility(View.VISIBLE);
                    rowView.findViewById(R.id.monster_block).setVisibility(View.VISIBLE);
                    // Get atk, def, monster type, and family data
                    String atk = cursor.getString(cursor.getColumnIndex("atk"));
                    String def = cursor.getString(cursor.getColumnIndex("def"));
                    String monster_type = cursor.getString(cursor.getColumnIndex("type"));
                    String family = cursor.getString(cursor.getColumnIndex("family"));
                    // Display name of full monster type
                    TextView typeLabel = (TextView) rowView.findViewById(R.id.monster_type);
                    typeLabel.setText(monster_type);
                    // Display family icon for the given monster family
                    ImageView familyImage = (ImageView) rowView.findViewById(R.id.family_image);
                    // The drawable name is built from the family by lowercasing it and turning
                    // hyphens and spaces into underscores, then adding a suffix. For example,
                    // "Some-Name Here" becomes "some_name_here_small". getIdentifier returns 0
                    // when no drawable has that name.
                    int familyResourceId = getResources().getIdentifier(
                            String.format("%s_small", family.toLowerCase().replace("-", "_").replace(" ", "_")),
                            "drawable", getPackageName());
                    familyImage.setImageResource(familyResourceId);
                    // Display star icons in monster block based on monster level
                    int level = cursor.getInt(cursor.getColumnIndex("level_int"));
                    // The layout holds stars with ids star_0 to star_11. For level 4, star_0 to
                    // star_3 are shown and the other eight are hidden. The star image is star_xyz
                    // when the monster type contains "xyz", and star otherwise.
                    for (int i = 0; i < 12; i++) {
                        int starId = getResources().getIdentifier("star_" + i, "id", getPackageName());
                        ImageView star = (ImageView) rowView.findViewById(starId);
                        if (i < level) {
                            star.setVisibility(View.VISIBLE);
                            star.setImageResource(monster_type.toLowerCase().contains("xyz") ? R.drawable.star_xyz : R.drawable.star);
                        } else {
                            star.setVisibility(View.GONE);
                        }
                    }
                    // Display atk and def values
                    TextView atkLabel = (TextView) rowView.findViewById(R.id.atk_line);
                    // The raw column text is shown after a fixed label, for example "ATK - 2500".
                    atkLabel.setText(String.format("ATK - %s", atk));
                    TextView defLabel = (TextView) rowView.findViewById(R.id.def_line);
                    defLabel.setText(String.format("DEF - %s", def));
                } else {
                    // Show spell/trap block
                    rowView.findViewById(R.id.spell_trap_block).setVisibility(View.VISIBLE);
                    // Get card property
                    String property = cursor.getString(cursor.getColumnIndex("property"));
                    // Display property text
                    TextView propertyLabel = (TextView) rowView.findViewById(R.id.property_text);
                    propertyLabel.setText(property);
                    // Display icon for corresponding card property
                    ImageView propertyImage = (ImageView) rowView.findViewById(R.id.property_image);
                    // The same naming rule as the family icon applies, with the "_big" suffix. For
                    // example, "Quick-Play" becomes "quick_play_big".
                    int pictureResourceId = getResources().getIdentifier(
                            String.format("%s_big", property.toLowerCase().replace("-", "_").replace(" ", "_")),
                            "drawable", getPackageName());
                    propertyImage.setImageResource(pictureResourceId);
                }
                // The cursor and the database are opened and closed within this single call, so
                // each time the card row is bound the database is opened again.
                cursor.close();
                database.close();
            } else if (content_str.equals(NETWORK_UNAVAILABLE)) {
                // The offline row and the error row reuse the loading cell with the spinner
                // hidden. Only LOADING_DATA keeps the spinner and the layout's own text.
                rowView.findViewById(R.id.spinner).setVisibility(View.GONE);
                TextView statusLabel = (TextView) rowView.findViewById(R.id.status_label);
                statusLabel.setText(getString(R.string.data_unavailable_while_offline));
            } else if (content_str.equals(RETRIEVE_ERROR)) {
                rowView.findViewById(R.id.spinner).setVisibility(View.GONE);
                TextView statusLabel = (TextView) rowView.findViewById(R.id.status_label);
                statusLabel.setText(getString(R.string.retrieve_error_message));
            } else if (content_str.equals(TOURNAMENT_STATUS)) {
                // Draw tournament status line
                JSONObject rulings = null;
                try {
                    // At this point api_data is the inner data object that buildContentList
                    // stored.
                    rulings = api_data.getJSONObject("rulings");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Without rulings both statuses stay unset.
                    rulings = new JSONObject();
                }

                // Set TCG Advanced tournament status
                TextView advancedLabel = (TextView) rowView.findViewById(R.id.tcg_advanced);
                try {
                    assert rulings != null;
                    // Each status is set in its own try block, so a missing "advanced" does not
                    // stop "traditional" from being set.
                    advancedLabel.setText(rulings.getString("advanced"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Set TCG Traditional tournament status
                TextView traditionalLabel = (TextView) rowView.findViewById(R.id.tcg_traditional);
                try {
                    traditionalLabel.setText(rulings.getString("traditional"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (content_str.equals(PRICE_DATA_ITEM)) {
                // Price items follow the non-price rows in the content list
                try {
                    JSONArray price_items = api_data.getJSONArray("prices");

                    // The price rows are the last rows in the list. Their count equals the length
                    // of this array, so subtracting it gives the position of the first price row.
                    int index_offset = content_items.size() - price_items.length();
                    // For example, with five rows and three prices the offset is 2, so position 3
                    // maps to price index 1.
                    int index = position - index_offset;

                    final JSONObject price_data = price_items.getJSONObject(index);
                    // Set name label for price item
                    TextView setNameLabel = (TextView) rowView.findViewById(R.id.set_name);
                    setNameLabel.setText(price_data.getString("name"));
                    // Rarity and print tag of price item
                    TextView rarityLineLabel = (TextView) rowView.findViewById(R.id.rarity_line);
                    rarityLineLabel.setText(String.format("%s (%s)", price_data.getString("print_tag"),
                            price_data.getString("rarity")));
                    // Get price data object
                    final JSONObject price_results = price_data.getJSONObject("price_data");
                    // The price figures and both buttons are filled in only when this entry's own
                    // status is "success". Otherwise the row shows just the set name and rarity
                    // line, and the buttons stay as the layout defines them.
                    boolean has_prices = price_results.getString("status").equals("success");
                    if (has_prices) {
                        final JSONObject prices = price_results.getJSONObject("data").getJSONObject("prices");
                        // Get price data values
                        double price_low = prices.getDouble("low");
                        double price_high = prices.getDouble("high");
                        double price_average = prices.getDouble("average");
                        double price_shift = prices.getDouble("shift_21");
                        // Format price data values
                        String low_string = new CurrencyManager(mContext).localizePrice(price_low);
                        String high_string = new CurrencyManager(mContext).localizePrice(price_high);
                        String average_string = new CurrencyManager(mContext).localizePrice(price_average);
                        // shift_21 is treated as a fraction: 0.125 becomes "12.50%" and then
                        // "+12.50%". Negative values already carry a minus sign from the format,
                        // and zero keeps the label's default colour.
                        String price_shift_str = String.format("%.2f%%", price_shift * 100);
                        if (price_shift > 0) {
                            price_shift_str = "+" + price_shift_str;
                        }
                        // Display data for current set
                        TextView lowLabel = (TextView) rowView.findViewById(R.id.lowest_price);
                        lowLabel.setText(low_string);
                        TextView highLabel = (TextView) rowView.findViewById(R.id.highest_price);
                        highLabel.setText(high_string);
                        TextView averageLabel = (TextView) rowView.findViewById(R.id.average_price);
                        averageLabel.setText(average_string);
                        // Show price shift as percent change
                        TextView priceShiftLabel = (TextView) rowView.findViewById(R.id.price_shift);
                        priceShiftLabel.setText(price_shift_str);
                        // Set color of price shift label based on value
                        if (price_shift > 0) {
                            int color = getResources().getColor(R.color.green_color);
                            priceShiftLabel.setTextColor(color);
                        } else if (price_shift < 0) {
                            int color = getResources().getColor(R.color.red_color);
                            priceShiftLabel.setTextColor(color);
                        }

                        // Display button to see price history data
                        Button priceHistory = (Button) rowView.findViewById(R.id.price_history);
                        priceHistory.setVisibility(View.VISIBLE);
                        // The history screen gets the print tag, the rarity and this entry's
                        // prices object as a JSON string. Each extra is read when the button is
                        // tapped.
                        priceHistory.setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(mContext, PriceHistoryActivity.class);
                                        try {
                                            intent.putExtra("print_tag", price_data.getString("print_tag"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            intent.putExtra("rarity", price_data.getString("rarity"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        intent.putExtra("prices", prices.toString());
                                        startActivity(intent);
                                    }
                                }
                        );
                        // Display button to see listings data
                        Button listingsButton = (Button) rowView.findViewById(R.id.listings);
                        listingsButton.setVisibility(View.VISIBLE);
                        listingsButton.setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        JSONArray listings = null;
                                        try {
                                            // The listings are read only when the button is
                                            // tapped. If the key is missing, an empty array is
                                            // sent instead, so the next screen always receives a
                                            // "listings" extra.
                                            listings = price_results.getJSONObject("data").getJSONArray("listings");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // No listings to show
                                            listings = new JSONArray();
                                        }
                                        Intent intent = new Intent(mContext, ViewListingsActivity.class);
                                        // Add listings data to intent
                                        assert listings != null;
                                        intent.putExtra("listings", listings.toString());
                                        try {
                                            intent.putExtra("print_tag", price_data.getString("print_tag"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            intent.putExtra("rarity", price_data.getString("rarity"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Open activity
                                        startActivity(intent);
                                    }
                                }
                        );
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return rowView;
        }
    }

    /**
     * Builds a default request and starts loading the interstitial. It is called once, from
     * onCreate, after the listener is set.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
