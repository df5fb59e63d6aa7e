/*
 * Renders a list from marker strings: content_items holds one marker per row, and the adapter
 * picks the layout and data for each row from its marker. onStart picks the path: offline shows
 * the offline row; history that is not yet stored shows the loading row and fetches it on a worker
 * thread; otherwise the history is read at once on the main thread. retrieveHistory writes
 * api_data, and showHistory turns it into rows. showContent always puts the current prices row
 * first, so history entry i sits at list position i + 1.
 */
package com.quanotro.yugiohprices;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price history of one print. Extras: "print_tag", "rarity" and "prices", the print's current
 * low, high, average and shift_21 as a JSON object. The first row shows those prices; the history
 * from CardsProcessor.retrievePriceHistoryData follows, one row per dated entry, or a single
 * loading, offline or error row.
 */
public class PriceHistoryActivity extends AppCompatActivity {
    /**
     * Row markers, compared with equals in getView; they only need to differ from one another.
     */
    private static String CURRENT_PRICES = "CURRENT_PRICES";
    private static String LOADING_DATA = "LOADING_DATA";
    private static String NETWORK_UNAVAILABLE = "NETWORK_UNAVAILABLE";
    private static String RETRIEVE_ERROR = "RETRIEVE_ERROR";
    private static String HISTORY_ITEM = "HISTORY_ITEM";

    private Activity mContext;
    private String print_tag;
    private String rarity;
    private JSONObject prices;
    private JSONObject api_data;
    /**
     * Replaced by each showContent call together with the adapter built from it.
     */
    private ArrayList<String> content_items;
    private ListView contentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_profile);
        mContext = this;

        Bundle extras = getIntent().getExtras();
        print_tag = extras.getString("print_tag");
        rarity = extras.getString("rarity");
        try {
            prices = new JSONObject(extras.getString("prices"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setTitle(String.format("%s (%s)", print_tag, rarity));
        contentList = (ListView) findViewById(R.id.cards_list);
    }

    @Override
    public void onStart() {
        // Runs each time the screen becomes visible again, so the list is rebuilt and, while no
        // history is stored, fetched again.
        super.onStart();
        CardsProcessor processor = new CardsProcessor(this);
        if (!processor.networkAvailable()) {
            showContent(NETWORK_UNAVAILABLE);
        } else if (!processor.hasPriceHistoryData(print_tag, rarity)) {
            showContent(LOADING_DATA);
            // doInBackground calls retrieveHistory off the main thread; onPostExecute then runs
            // showHistory back on the main thread.
            new RetrieveHistoryTask().execute();
        } else {
            // History is already available here, so it is read synchronously before the rows are
            // built.
            retrieveHistory();
            showHistory();
        }
    }

    private void retrieveHistory() {
        try {
            api_data = new CardsProcessor(mContext).retrievePriceHistoryData(print_tag, rarity);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // A null result sends showHistory to the error row.
            api_data = null;
        }
    }

    /**
     * One row per history entry after a successful retrieval, otherwise the error row.
     */
    private void showHistory() {
        try {
            // Status must be exactly "success"; a missing "status" or "data" key throws and also
            // leads to the error row.
            if (api_data != null && api_data.getString("status").equals("success")) {
                int count = api_data.getJSONArray("data").length();
                String[] items = new String[count];
                // Every history row carries the same marker; getView picks the entry by position.
                // Example: 3 entries give [CURRENT_PRICES, HISTORY_ITEM x3], and row 2 reads
                // data[1].
                Arrays.fill(items, HISTORY_ITEM);
                showContent(items);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showContent(RETRIEVE_ERROR);
    }

    /**
     * The current prices row, then the given rows.
     */
    private void showContent(String... items) {
        content_items = new ArrayList<>();
        content_items.add(CURRENT_PRICES);
        Collections.addAll(content_items, items);
        // A new adapter is needed because ArrayAdapter counts rows from the array it was given
        // when built.
        contentList.setAdapter(new ContentArrayAdapter());
    }

    /**
     * Neither params nor the result carry data; everything passes through api_data.
     */
    public class RetrieveHistoryTask extends AsyncTask<String, String[], String> {
        @Override
        protected String doInBackground(String... params) {
            retrieveHistory();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showHistory();
        }
    }

    public class ContentArrayAdapter extends ArrayAdapter<String> {
        public ContentArrayAdapter() {
            // The array snapshot only fixes the row count; getView reads the marker from
            // content_items.
            super(mContext, R.layout.price_data_cell, content_items.toArray(new String[content_items.size()]));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            String content_str = content_items.get(position);
            // Loading, offline and error rows use the status layout with its spinner and label.
            boolean status_row = content_str.equals(LOADING_DATA) || content_str.equals(NETWORK_UNAVAILABLE) || content_str.equals(RETRIEVE_ERROR);
            View rowView = getLayoutInflater().inflate(status_row ? R.layout.loading_data_cell : R.layout.price_data_cell, null, true);
            rowView.setBackgroundResource(position % 2 == 0 ? R.color.cell_background_1 : R.color.cell_background_2);

            if (status_row) {
                // The loading row keeps the spinner and the layout's own label text.
                if (!content_str.equals(LOADING_DATA)) {
                    rowView.findViewById(R.id.spinner).setVisibility(View.GONE);
                    ((TextView) rowView.findViewById(R.id.status_label)).setText(getString(
                            content_str.equals(NETWORK_UNAVAILABLE) ? R.string.data_unavailable_while_offline : R.string.retrieve_error_message));
                }
                return rowView;
            }

            TextView titleLabel = (TextView) rowView.findViewById(R.id.set_name);
            TextView subtitleLabel = (TextView) rowView.findViewById(R.id.rarity_line);
            TextView priceShiftLabel = (TextView) rowView.findViewById(R.id.price_shift);
            try {
                JSONObject values;
                if (content_str.equals(CURRENT_PRICES)) {
                    values = prices;
                    titleLabel.setText(getString(R.string.current_prices));
                    subtitleLabel.setText(String.format("%s (%s)", print_tag, rarity));
                    double price_shift = prices.getDouble("shift_21");
                    // shift_21 is a fraction: 0.0525 becomes "5.25%", shown as "+5.25%" in green;
                    // -0.1 becomes "-10.00%" in red; 0 stays "0.00%" in the default colour.
                    String price_shift_str = String.format("%.2f%%", price_shift * 100);
                    if (price_shift > 0) {
                        price_shift_str = "+" + price_shift_str;
                        priceShiftLabel.setTextColor(getResources().getColor(R.color.green_color));
                    } else if (price_shift < 0) {
                        priceShiftLabel.setTextColor(getResources().getColor(R.color.red_color));
                    }
                    priceShiftLabel.setText(price_shift_str);
                } else {
                    // History rows follow the current prices row.
                    values = api_data.getJSONArray("data").getJSONObject(position - 1);
                    titleLabel.setText(values.getString("date"));
                    subtitleLabel.setVisibility(View.GONE);
                    // The shift belongs to the current prices only: hide its whole table row.
                    ((View) priceShiftLabel.getParent()).setVisibility(View.GONE);
                }
                // Both row kinds read low, high and average from values, which is either the
                // current prices or one dated history entry.
                CurrencyManager currency_manager = new CurrencyManager(mContext);
                ((TextView) rowView.findViewById(R.id.lowest_price)).setText(currency_manager.localizePrice(values.getDouble("low")));
                ((TextView) rowView.findViewById(R.id.highest_price)).setText(currency_manager.localizePrice(values.getDouble("high")));
                ((TextView) rowView.findViewById(R.id.average_price)).setText(currency_manager.localizePrice(values.getDouble("average")));
            } catch (JSONException e) {
                // A missing key stops filling at that field, and the labels after it keep their
                // layout text.
                e.printStackTrace();
            }
            return rowView;
        }
    }
}
