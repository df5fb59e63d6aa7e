/*
 * Shows one card set's price page as a single list whose rows are picked by marker strings.
 * buildContentList fills content_items with markers: an offline row, a loading row, an error row,
 * or a header, a set-values row and one row per card. ContentArrayAdapter turns each marker into
 * an inflated row, reading figures from the shared api_data object. When the set data is not yet
 * held, RetrievePricesTask fetches it off the main thread and then rebuilds the list. Banner and
 * interstitial ads load when the ads manager allows them, and a loaded interstitial is shown on
 * destroy.
 */
package com.quanotro.yugiohprices;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class SetProfileActivity extends AppCompatActivity {
    /**
     * Marker strings stored in content_items; each tells the adapter which row layout to inflate
     * and fill. They are compared with equals, so the values only need to differ from one another.
     */
    private static String SET_DATA = "SET_DATA";
    private static String SET_VALUES = "SET_VALUES";
    private static String LOADING_DATA = "LOADING_DATA";
    private static String NETWORK_UNAVAILABLE = "NETWORK_UNAVAILABLE";
    private static String RETRIEVE_ERROR = "RETRIEVE_ERROR";
    private static String PRICE_DATA_ITEM = "PRICE_DATA_ITEM";

    /**
     * Taken from the launching intent's "set_name" extra; it titles the screen, keys the data
     * lookup and is passed on to the watchlist screen.
     */
    private String set_name;
    private Activity mContext;
    private ListView contentList;
    /**
     * Row markers in display order; when data has loaded, index 0 is the header and index 1 the
     * set values, so card i sits at position i + 2.
     */
    private ArrayList<String> content_items;
    /**
     * Written both by buildContentList and by the background task; after a successful build it
     * holds the response's inner "data" object, which is what the adapter, click handler and menu
     * read.
     */
    private JSONObject api_data;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * True only when ads and interstitials are both enabled; mInterstitialAd is created only in
     * that case, so checks on it go through this flag first.
     */
    private boolean displayInterstitial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_profile);

        // Store the context
        mContext = this;

        // Initialize the ad view
        mAdView = (AdView) findViewById(R.id.adView);
        if (new AdsManager(this).showAds()) {
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The banner is made visible only once an ad has actually loaded.
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            // Initialize the interstitial ad
            displayInterstitial = new AdsManager(this).showInterstitial();
            if (displayInterstitial) {
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
                requestNewInterstitial();
            }
        }

        // Store the set name
        Intent intent = getIntent();
        // getExtras() is used directly, so the launching intent must carry a "set_name" extra.
        set_name = intent.getExtras().getString("set_name");
        setTitle(set_name);

        // Retrieve the content list view
        contentList = (ListView) findViewById(R.id.cards_list);

        // Prompt the user to rate the app
        RateMeMaybe rmm = new RateMeMaybe(this);
        rmm.setPromptMinimums(10, 10, 10, 30);
        rmm.run();
    }

    @Override
    public void onStart() {
        // Building here rather than in onCreate rebuilds the list each time the screen becomes
        // visible again, such as on return from a card profile or the watchlist.
        super.onStart();

        // Build the content list for the set
        buildContentList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // displayInterstitial is checked before mInterstitialAd, so the short-circuit never
        // reaches the interstitial when it was not created; it is shown only if it has finished
        // loading.
        if (new AdsManager(this).showAds() && displayInterstitial && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Rebuilds the marker list from scratch and installs a fresh adapter and click listener.
     * Offline gives one status row; data not yet held gives one loading row plus a background
     * fetch; held data gives header, values and card rows, or an error row. Example: a set with 3
     * cards yields SET_DATA, SET_VALUES and three PRICE_DATA_ITEM markers, 5 rows in all.
     */
    public void buildContentList() {
        content_items = new ArrayList<>();

        CardsProcessor processor = new CardsProcessor(this);
        // Check if the network is available
        if (!processor.networkAvailable()) {
            // The network is not available
            content_items.add(NETWORK_UNAVAILABLE);
        } else if (!processor.hasSetData(set_name)) {
            // The set data is not yet available
            content_items.add(LOADING_DATA);

            // Retrieve the set data
            RetrievePricesTask retrieve_data = new RetrievePricesTask();
            // The fetch runs off the main thread. Its onPostExecute calls this method again to
            // replace the loading row, or shows the error row when the fetch failed.
            retrieve_data.execute();
        } else {
            // Retrieve the set data from the JSONObject
            try {
                // If this throws, api_data is null and the error row shows.
                api_data = processor.retrieveSetData(set_name);
            } catch (JSONException | IOException e1) {
                e1.printStackTrace();
                api_data = null;
            }

            try {
                // Only a "status" of "success" builds the full list; any other status adds the
                // error row, while a missing "status" key throws to the catch below before any row
                // is added.
                if (api_data != null && api_data.getString("status").equals("success")) {
                    // Add the set header cell
                    content_items.add(SET_DATA);

                    // Add the set values cell
                    content_items.add(SET_VALUES);

                    // Add the price cells
                    api_data = api_data.getJSONObject("data");
                    // api_data now points at the inner "data" object, so every later read of
                    // "cards", "lowest", "prices" and the rest is relative to it.
                    JSONArray price_items = api_data.getJSONArray("cards");
                    assert price_items != null;
                    for (int i = 0; i < price_items.length(); i++) {
                        // Every card adds the same marker; the adapter finds the card's data by
                        // its position minus 2.
                        content_items.add(PRICE_DATA_ITEM);
                    }
                } else {
                    // Add an item to display the error
                    content_items.add(RETRIEVE_ERROR);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // Rebuilds the options menu so onCreateOptionsMenu rechecks the row count for the
        // watchlist item.
        invalidateOptionsMenu();

        // Build the array adapter and add it to the list view
        ContentArrayAdapter adapter = new ContentArrayAdapter();
        contentList.setAdapter(adapter);
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Display the card profile when a card row is clicked
                if (position >= 2) {
                    // Positions 0 and 1 are the header and values rows, so row p maps to card p -
                    // 2; tapping position 4 opens the third card.
                    try {
                        String card_name = api_data.getJSONArray("cards").getJSONObject(position - 2).getString("name");
                        new CardsProcessor(mContext).displayCardProfile(card_name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_card_profile, menu);
        MenuItem watchlist = menu.findItem(R.id.manage_watchlist);
        // More than two rows means at least one card row after header and values; a status-only
        // list has one row. The null check covers a menu built before the first list build.
        watchlist.setVisible(content_items != null && content_items.size() > 2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.manage_watchlist) {
            Intent intent = new Intent(this, ManageWatchlistActivity.class);
            intent.putExtra("set_name", set_name);
            try {
                // Reads "prices" from the inner data object; if that key is absent, the exception
                // is printed and the watchlist screen starts without the price_items extra.
                intent.putExtra("price_items", api_data.getJSONArray("prices").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(intent);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds a default ad request and loads it into the interstitial, which must already exist
     * with its unit id set.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    // Subclasses

    public class RetrievePricesTask extends AsyncTask<String, String[], String> {
        /**
         * Stores its result in api_data directly; the returned value is always null and
         * onPostExecute ignores it.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                api_data = new CardsProcessor(mContext).retrieveSetData(set_name);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                api_data = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A failed fetch caches nothing, so a rebuild would only start it again: the loading
            // row becomes the error row instead.
            if (api_data == null) {
                // The loading row is the only entry, so replacing the last index swaps it for the
                // error row. A new adapter is needed because the adapter copied the marker array
                // when it was built.
                content_items.set(content_items.size() - 1, RETRIEVE_ERROR);
                contentList.setAdapter(new ContentArrayAdapter());
                return;
            }
            // On success, rebuilds the whole list from the start, replacing the loading row.
            buildContentList();
        }
    }

    /**
     * Its array only fixes the row count; getView reads content_items by position to pick and fill
     * each row.
     */
    public class ContentArrayAdapter extends ArrayAdapter<String> {
        public ContentArrayAdapter() {
            // Takes a copy of the markers, so later changes to content_items show only after a new
            // adapter is set.
            super(mContext, R.layout.card_price_list_cell, content_items.toArray(new String[content_items.size()]));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            String content_str = content_items.get(position);
            // Default layout for a marker that matches none of the checks below.
            int row_id = R.layout.card_price_list_cell;
            if (content_str.equals(SET_DATA)) {
                row_id = R.layout.card_sets_cell;
            } else if (content_str.equals(LOADING_DATA) ||
                       content_str.equals(RETRIEVE_ERROR) ||
                       content_str.equals(NETWORK_UNAVAILABLE)) {
                row_id = R.layout.loading_data_cell;
            } else if (content_str.equals(PRICE_DATA_ITEM)) {
                row_id = R.layout.set_list_card_cell;
            } else if (content_str.equals(SET_VALUES)) {
                row_id = R.layout.set_values_cell;
            }

            LayoutInflater inflater = getLayoutInflater();
            // Inflated with no parent on every call, so the recycled view passed in is never
            // reused.
            View rowView = inflater.inflate(row_id, null, true);

            // Alternates background colors by position: even rows use the first color, odd rows
            // the second.
            if (position%2 == 0) {
                rowView.setBackgroundResource(R.color.cell_background_1);
            } else {
                rowView.setBackgroundResource(R.color.cell_background_2);
            }

            if (content_str.equals(SET_DATA)) {
                ImageView set_image = (ImageView) rowView.findViewById(R.id.set_image);
                Picasso.with(mContext).load(new CardsProcessor(mContext).setImageURLForSetName(set_name)).placeholder(R.drawable.card_back).error(R.drawable.card_missing).into(set_image);

                TextView nameLabel = (TextView) rowView.findViewById(R.id.set_name);
                nameLabel.setText(set_name);
            } else if (content_str.equals(NETWORK_UNAVAILABLE)) {
                // Error and offline rows hide the spinner and set a message; a loading row keeps
                // the layout's spinner and default text.
                rowView.findViewById(R.id.spinner).setVisibility(View.GONE);

                TextView statusLabel = (TextView) rowView.findViewById(R.id.status_label);
                statusLabel.setText(getString(R.string.data_unavailable_while_offline));
            } else if (content_str.equals(RETRIEVE_ERROR)) {
                rowView.findViewById(R.id.spinner).setVisibility(View.GONE);

                TextView statusLabel = (TextView) rowView.findViewById(R.id.status_label);
                statusLabel.setText(getString(R.string.retrieve_error_message));
            } else if (content_str.equals(SET_VALUES)) {
                try {
                    // Set-wide figures sit directly in the data object and booster figures in the
                    // nested "tcg_booster_values"; a missing key stops filling at that point and
                    // leaves the remaining labels as inflated.
                    double price_low = api_data.getDouble("lowest");
                    double price_high = api_data.getDouble("highest");
                    double price_average = api_data.getDouble("average");

                    String low_string = new CurrencyManager(mContext).localizePrice(price_low);
                    String high_string = new CurrencyManager(mContext).localizePrice(price_high);
                    String average_string = new CurrencyManager(mContext).localizePrice(price_average);

                    TextView lowLabel = (TextView) rowView.findViewById(R.id.lowest_price);
                    lowLabel.setText(low_string);

                    TextView highLabel = (TextView) rowView.findViewById(R.id.highest_price);
                    highLabel.setText(high_string);

                    TextView averageLabel = (TextView) rowView.findViewById(R.id.average_price);
                    averageLabel.setText(average_string);

                    JSONObject tcg_values = api_data.getJSONObject("tcg_booster_values");
                    double b_price_low = tcg_values.getDouble("low");
                    double b_price_high = tcg_values.getDouble("high");
                    double b_price_average = tcg_values.getDouble("average");

                    String b_low_string = new CurrencyManager(mContext).localizePrice(b_price_low);
                    String b_high_string = new CurrencyManager(mContext).localizePrice(b_price_high);
                    String b_average_string = new CurrencyManager(mContext).localizePrice(b_price_average);

                    TextView b_lowLabel = (TextView) rowView.findViewById(R.id.lowest_booster);
                    b_lowLabel.setText(b_low_string);

                    TextView b_highLabel = (TextView) rowView.findViewById(R.id.highest_booster);
                    b_highLabel.setText(b_high_string);

                    TextView b_averageLabel = (TextView) rowView.findViewById(R.id.estimated_average);
                    b_averageLabel.setText(b_average_string);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (content_str.equals(PRICE_DATA_ITEM)) {
                try {
                    // Card for this row at position - 2; only the first entry of its "numbers"
                    // array supplies the print tag, rarity and prices.
                    JSONObject card_data = api_data.getJSONArray("cards").getJSONObject(position - 2);
                    JSONObject price_data = card_data.getJSONArray("numbers").getJSONObject(0);

                    String card_name = card_data.getString("name");
                    String card_type = card_data.getString("card_type");

                    String print_tag = price_data.getString("print_tag");
                    String rarity = price_data.getString("rarity");

                    ImageView card_image = (ImageView) rowView.findViewById(R.id.card_image);
                    Picasso.with(mContext).load(new CardsProcessor(mContext).cardImageURLForCardName(card_name, false)).placeholder(R.drawable.card_back).error(R.drawable.card_missing).into(card_image);

                    TextView nameLabel = (TextView) rowView.findViewById(R.id.card_name);
                    nameLabel.setText(card_name);

                    TextView rarityLabel = (TextView) rowView.findViewById(R.id.rarity_line);
                    rarityLabel.setText(String.format("%s (%s)", print_tag, rarity));

                    // Monsters show their type with a "<family>_small" drawable; other cards show
                    // their property with a "<property>_big" drawable.
                    if (card_type.equals("monster")) {
                        String monster_type = card_data.getString("type");
                        String family = card_data.getString("family");

                        TextView typeLabel = (TextView) rowView.findViewById(R.id.property_text);
                        typeLabel.setText(monster_type);

                        ImageView familyImage = (ImageView) rowView.findViewById(R.id.property_image);
                        // The family name is lowercased with hyphens and spaces turned to
                        // underscores to form a drawable name, e.g. "Quick-Play Spell" becomes
                        // "quick_play_spell_small". getIdentifier returns 0 when no such drawable
                        // exists.
                        familyImage.setImageResource(mContext.getResources().getIdentifier(String.format("%s_small", family.toLowerCase().replace("-", "_").replace(" ", "_")), "drawable", mContext.getPackageName()));
                    } else {
                        String property = card_data.getString("property");

                        TextView propertyLabel = (TextView) rowView.findViewById(R.id.property_text);
                        propertyLabel.setText(property);

                        ImageView propertyImage = (ImageView) rowView.findViewById(R.id.property_image);
                        propertyImage.setImageResource(mContext.getResources().getIdentifier(String.format("%s_big", property.toLowerCase().replace("-", "_").replace(" ", "_")), "drawable", mContext.getPackageName()));
                    }

                    JSONObject price_results = price_data.getJSONObject("price_data");
                    // Price labels are filled only when the card's own price lookup reports
                    // "success"; otherwise they keep their layout defaults.
                    boolean has_prices = price_results.getString("status").equals("success");
                    if (has_prices) {
                        JSONObject prices = price_results.getJSONObject("data").getJSONObject("prices");

                        double price_low = prices.getDouble("low");
                        double price_high = prices.getDouble("high");
                        double price_average = prices.getDouble("average");
                        double price_shift = prices.getDouble("shift_21");

                        String low_string = new CurrencyManager(mContext).localizePrice(price_low);
                        String high_string = new CurrencyManager(mContext).localizePrice(price_high);
                        String average_string = new CurrencyManager(mContext).localizePrice(price_average);
                        // shift_21 is a fraction shown as a percent: 0.125 gives "12.50%", then
                        // "+12.50%"; -0.03 already formats as "-3.00%", and zero stays "0.00%".
                        String price_shift_str = String.format("%.2f%%", price_shift * 100);
                        if (price_shift > 0) {
                            price_shift_str = "+" + price_shift_str;
                        }

                        TextView lowLabel = (TextView) rowView.findViewById(R.id.lowest_price);
                        lowLabel.setText(low_string);

                        TextView highLabel = (TextView) rowView.findViewById(R.id.highest_price);
                        highLabel.setText(high_string);

                        TextView averageLabel = (TextView) rowView.findViewById(R.id.average_price);
                        averageLabel.setText(average_string);

                        TextView priceShiftLabel = (TextView) rowView.findViewById(R.id.price_shift);
                        priceShiftLabel.setText(price_shift_str);
                        if (price_shift > 0) {
                            // Rises are green and falls red; a zero shift keeps the layout's text
                            // color.
                            priceShiftLabel.setTextColor(getResources().getColor(R.color.green_color));
                        } else if (price_shift < 0) {
                            priceShiftLabel.setTextColor(getResources().getColor(R.color.red_color));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return rowView;
        }
    }
}
