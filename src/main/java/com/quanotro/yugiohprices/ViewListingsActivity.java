/*
 * Lists the sale listings passed in as a JSON string extra for one print of a card, titled with
 * its print tag and rarity. Tapping a row opens that listing's link. onCreate parses the
 * "listings" extra into the listings field before it builds ContentArrayAdapter, whose row count
 * and row contents both come from that array. A banner ad is requested only when AdsManager allows
 * it.
 */
package com.quanotro.yugiohprices;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewListingsActivity extends AppCompatActivity {

    /**
     * This activity itself, set in onCreate before the adapter constructor reads it.
     */
    private Activity mContext;
    /**
     * Parsed once in onCreate; rows and clicks index into it by position.
     */
    private JSONArray listings;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Create activity
        super.onCreate(savedInstanceState);

        // Inflate layout
        setContentView(R.layout.activity_card_profile);

        mContext = this;

        // Set activity title
        setTitle(getString(R.string.view_listings));

        // Load banner ad
        mAdView = (AdView) findViewById(R.id.adView);
        // The ad view is made visible only from onAdLoaded, so a request that never loads leaves
        // it as the layout set it.
        if (new AdsManager(this).showAds()) {
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        // Get intent bundle
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        try {
            // The "listings" extra holds a JSON array as a string. A parse error is printed and
            // listings is left unset.
            listings = new JSONArray(bundle.getString("listings"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String print_tag = bundle.getString("print_tag");
        String rarity = bundle.getString("rarity");

        // This replaces the plain title set above. For example, print tag P and rarity R give
        // "<view_listings text> -- P (R)".
        setTitle(String.format("%s -- %s (%s)", getString(R.string.view_listings), print_tag, rarity));

        // This reuses the card profile layout and its cards_list view.
        ListView contentList = (ListView)findViewById(R.id.cards_list);

        // Load custom list adapter for listings
        ContentArrayAdapter adapter = new ContentArrayAdapter();
        // The adapter constructor reads listings.length(), so it must come after the parse.
        contentList.setAdapter(adapter);

        // Set item click handler (load content in browser)
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                JSONObject listing = null;
                try {
                    listing = listings.getJSONObject(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String listing_url = null;
                try {
                    assert listing != null;
                    // If "link" is missing, listing_url stays null.
                    listing_url = listing.getString("link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // ACTION_VIEW on the link's URI lets the system choose an app to open it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(listing_url));
                startActivity(browserIntent);

            }
        });

    }

    // Custom ArrayAdapter for constructing the listings list
    public class ContentArrayAdapter extends ArrayAdapter<String> {
        public ContentArrayAdapter() {
            // Null items only size the list to listings.length(); getView reads each row from
            // listings by position.
            super(mContext, R.layout.listings_cell, new String[listings.length()]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get custom cell layout
            LayoutInflater inflater = getLayoutInflater();
            View rowView = inflater.inflate(R.layout.listings_cell, null, true);

            // Apply alternating color scheme
            if (position % 2 == 0) {
                rowView.setBackgroundResource(R.color.cell_background_1);
            } else {
                rowView.setBackgroundResource(R.color.cell_background_2);
            }

            // The whole row is filled in one try, so the first missing key stops it. Labels after
            // that point keep the layout's text.
            try {

                JSONObject listing = listings.getJSONObject(position);

                TextView titleLabel = (TextView)rowView.findViewById(R.id.listing_title);
                titleLabel.setText(listing.getString("name"));

                TextView merchantLabel = (TextView)rowView.findViewById(R.id.merchant);
                merchantLabel.setText(listing.getString("merchant"));

                String edition = getString(R.string.unlimited_edition);
                // is_first is checked before is_limited. If both are true the row shows first
                // edition; if both are false it shows unlimited.
                if (listing.getJSONObject("details").getBoolean("is_first")) {
                    edition = getString(R.string.first_edition);
                } else if (listing.getJSONObject("details").getBoolean("is_limited")) {
                    edition = getString(R.string.limited_edition);
                }

                TextView editionLabel = (TextView)rowView.findViewById(R.id.edition);
                editionLabel.setText(edition);

                TextView rarityLabel = (TextView)rowView.findViewById(R.id.rarity);
                rarityLabel.setText(listing.getJSONObject("details").getString("rarity"));

                int condition = listing.getJSONObject("details").getInt("condition");
                String condition_str = null;

                // Condition codes run from -1 (not applicable) through 0 (mint) to 5 (damaged).
                // Any other value matches no case and leaves condition_str null.
                switch (condition) {
                    case -1:
                        condition_str = getString(R.string.n_a);
                        break;
                    case 0:
                        condition_str = getString(R.string.mint_condition);
                        break;
                    case 1:
                        condition_str = getString(R.string.near_mint);
                        break;
                    case 2:
                        condition_str = getString(R.string.lightly_played);
                        break;
                    case 3:
                        condition_str = getString(R.string.moderately_played);
                        break;
                    case 4:
                        condition_str = getString(R.string.heavily_played);
                        break;
                    case 5:
                        condition_str = getString(R.string.damaged);
                        break;
                }

                TextView conditionLabel = (TextView)rowView.findViewById(R.id.condition);
                conditionLabel.setText(condition_str);

                // Set price label
                double price = listing.getDouble("price");
                TextView priceLabel = (TextView)rowView.findViewById(R.id.listing_price);
                // CurrencyManager turns the raw "price" number into the display string.
                priceLabel.setText(new CurrencyManager(mContext).localizePrice(price));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;

        }
    }

}
