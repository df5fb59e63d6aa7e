/*
 * Shows a list of purchase statistics for one time frame: a totals row followed by one row per
 * purchased card, or a single status row while loading, offline or after an error. content_items
 * holds a marker string for each row, and the marker's value picks that row's layout and content.
 * api_data holds the parsed JSON that the rows read from. buildContentList runs on each start.
 * When the processor reports no data for the time frame, it shows a loading row and starts
 * RetrieveStatisticsTask, whose completion either rebuilds the list or swaps in the error row.
 * Tapping a card row opens that card's profile.
 */
package com.quanotro.yugiohprices;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseStatisticsListFragment extends Fragment {

    /**
     * Row markers in display order. Index 0 is the totals or status row, so card i sits at
     * position i+1; both the adapter and the click handler rely on this offset.
     */
    private ArrayList<String> content_items;
    private ListView contentList;
    /**
     * Holds the full API response until parsing succeeds, then is replaced by its "data" object,
     * so later readers take "totals" and "cards" straight from it. The background task also writes
     * this field.
     */
    private JSONObject api_data;
    private String time_frame;

    /**
     * These values only need to be distinct; rows compare them with equals to choose a layout and
     * what to fill in.
     */
    private static String LOADING_DATA = "LOADING_DATA";
    private static String NETWORK_UNAVAILABLE = "NETWORK_UNAVAILABLE";
    private static String RETRIEVE_ERROR = "RETRIEVE_ERROR";
    private static String GRAND_TOTALS = "GRAND_TOTALS";
    private static String STATISTIC_ITEM = "STATISTIC_ITEM";

    /*==================
		Factory Method
	==================*/

    public static PurchaseStatisticsListFragment newInstance(String time_frame) {
        PurchaseStatisticsListFragment f = new PurchaseStatisticsListFragment();

        // The time frame travels in the arguments bundle, which the framework keeps when it
        // re-creates the fragment; onCreateView reads it back.
        Bundle bundle = new Bundle();
        bundle.putString("time_frame", time_frame);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_cards_list, container, false);
        this.contentList = (ListView) rootView.findViewById(R.id.cards_list);

        // Read here so time_frame is set before onStart builds the list.
        this.time_frame = this.getArguments().getString("time_frame");

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to the screen repeats the network and data checks.
        this.buildContentList();
    }

    // Build up the list of purchase statistics for the time frame.
    public void buildContentList() {
        // Build content list
        this.content_items = new ArrayList<String>();

        CardsProcessor processor = new CardsProcessor(this.getActivity());

        // Being offline takes precedence over everything else: the list gets one status row and no
        // fetch is started.
        if (!processor.networkAvailable()) {
            this.content_items.add(NETWORK_UNAVAILABLE);
        }
        else if (!processor.hasPurchaseStatisticData(this.time_frame)) {
            // The loading row shows until the task finishes and either rebuilds the list or
            // replaces this row.
            this.content_items.add(LOADING_DATA);

            RetrieveStatisticsTask task = new RetrieveStatisticsTask();
            task.execute();
        }
        else {
            try {
                this.api_data = processor.retrievePurchaseStatisticData(this.time_frame);
            }
            catch (JSONException | IOException e1) {
                e1.printStackTrace();
                this.api_data = null;
            }

            try {
                // A response with no "status" key throws here and lands in the catch below with no
                // rows added, leaving the list empty; the same happens when "data" is missing.
                if (this.api_data == null || !this.api_data.getString("status").equals("success")) {
                    this.content_items.add(RETRIEVE_ERROR);
                }
                else {
                    this.api_data = this.api_data.getJSONObject("data");

                    // Add entries for totals
                    this.content_items.add(GRAND_TOTALS);

                    // Add entries for each card
                    JSONArray card_items = this.api_data.getJSONArray("cards");
                    assert card_items != null;
                    // One marker per card, so three cards give GRAND_TOTALS followed by three
                    // STATISTIC_ITEM markers, four rows in all.
                    for (int i = 0; i < card_items.length(); i++) {
                        this.content_items.add(STATISTIC_ITEM);
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // Assign array adapter to list
        ContentArrayAdapter adapter = new ContentArrayAdapter();
        // A new adapter is set on each rebuild because the adapter copies content_items when it is
        // constructed.
        this.contentList.setAdapter(adapter);

        // Add a listener to capture what card is pressed
        this.contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores lists with a single row (a status row, or totals with no cards) and the
                // totals row at position 0. Other positions are shifted down by one, so a tap on
                // position 3 reads cards index 2.
                if (PurchaseStatisticsListFragment.this.content_items.size() > 1 && position != 0) {
                    try {
                        String card_name = PurchaseStatisticsListFragment.this.api_data
                                .getJSONArray("cards")
                                .getJSONObject(position-1)
                                .getString("card_name");

                        new CardsProcessor(PurchaseStatisticsListFragment.this.getActivity()).displayCardProfile(card_name);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /*==========================
        Retrieve Statistics Task
      ========================== */

    public class RetrieveStatisticsTask extends AsyncTask<String, String[], String> {
        // Made while the fragment is attached: the task may start after the user left the screen.
        private CardsProcessor processor = new CardsProcessor(PurchaseStatisticsListFragment.this.getActivity());

        /**
         * Runs off the main thread and only stores the fetched response, or null on failure, in
         * api_data. The parameters are not read and null is returned.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                PurchaseStatisticsListFragment.this.api_data = processor.retrievePurchaseStatisticData(PurchaseStatisticsListFragment.this.time_frame);
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
                PurchaseStatisticsListFragment.this.api_data = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);

            // The user left the screen meanwhile; a new visit fetches again.
            if (!PurchaseStatisticsListFragment.this.isAdded()) {
                return;
            }
            // A failed fetch caches nothing, so a rebuild would only start it again: the loading
            // row becomes the error row instead.
            if (PurchaseStatisticsListFragment.this.api_data == null) {
                PurchaseStatisticsListFragment.this.content_items.set(0, RETRIEVE_ERROR);
                // A fresh adapter is needed because the current one holds its own copy of the
                // markers and would still show the loading row.
                PurchaseStatisticsListFragment.this.contentList.setAdapter(new ContentArrayAdapter());
                return;
            }
            // On success the list is rebuilt from the start, which repeats the network and data
            // checks before parsing.
            PurchaseStatisticsListFragment.this.buildContentList();
        }
    }

    /*========================
        Content Array Adapter
      ======================== */

    public class ContentArrayAdapter extends ArrayAdapter<String> {
        public ContentArrayAdapter() {
            // The array copy fixes the row count at this moment, while getView still reads
            // content_items directly. The layout passed here is replaced per row in getView.
            super(PurchaseStatisticsListFragment.this.getActivity(), R.layout.card_price_list_cell, PurchaseStatisticsListFragment.this.content_items.toArray(new String[PurchaseStatisticsListFragment.this.content_items.size()]));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int row_id;
            String content_str = PurchaseStatisticsListFragment.this.content_items.get(position);

            // All three status markers share one layout and differ only in the spinner and label
            // set further down.
            if (content_str.equals(LOADING_DATA) || content_str.equals(RETRIEVE_ERROR) || content_str.equals(NETWORK_UNAVAILABLE)) {
                row_id = R.layout.loading_data_cell;
            }
            else if (content_str.equals(GRAND_TOTALS)) {
                row_id = R.layout.purchase_statistics_totals_cell;
            }
            else if (content_str.equals(STATISTIC_ITEM)) {
                row_id = R.layout.purchase_statistics_card_cell;
            }
            else {
                // Fallback for a marker that none of the branches above match.
                row_id = R.layout.card_price_list_cell;
            }

            LayoutInflater inflater = PurchaseStatisticsListFragment.this.getActivity().getLayoutInflater();
            // A new row is inflated on every call and the recycled view is not reused, since rows
            // with different markers use different layouts. Even positions then get the first
            // background and odd positions the second, giving alternating stripes.
            View rowView = inflater.inflate(row_id, null, true);

            // Manage colors
            if (position % 2 == 0) {
                // Change colors of the current row
                rowView.setBackgroundResource(R.color.cell_background_1);
            }
            else {
                // Change colors of the current row
                rowView.setBackgroundResource(R.color.cell_background_2);
            }

            //
            // Fill row
            //

            if (content_str.equals(NETWORK_UNAVAILABLE)) {
                // Hide spinner
                rowView.findViewById(R.id.spinner).setVisibility(View.GONE);

                // Offline rows show no spinner, only a message.
                TextView statusLabel = (TextView) rowView.findViewById(R.id.status_label);
                statusLabel.setText(getString(R.string.data_unavailable_while_offline));
            }
            else if (content_str.equals(RETRIEVE_ERROR)) {
                // Hide spinner
                rowView.findViewById(R.id.spinner).setVisibility(View.GONE);

                TextView statusLabel = (TextView) rowView.findViewById(R.id.status_label);
                statusLabel.setText(getString(R.string.retrieve_error_message));
            }
            else if (content_str.equals(GRAND_TOTALS)) {
                try {
                    // Reads from the "data" object, because api_data was replaced by it during
                    // buildContentList.
                    JSONObject totals = PurchaseStatisticsListFragment.this.api_data.getJSONObject("totals");

                    // Show total purchased
                    int total_purchased = totals.getInt("quantity");
                    // Groups digits by thousands with no decimals, so 1234567 shows as 1,234,567
                    // in an English locale.
                    DecimalFormat formatter = new DecimalFormat("#,###,###");

                    TextView totalPurchasedLabel = (TextView) rowView.findViewById(R.id.total_purchased);
                    totalPurchasedLabel.setText(formatter.format(total_purchased));

                    // Show money spent
                    double money_spent = totals.getDouble("money_spent");

                    TextView moneySpentLabel = (TextView) rowView.findViewById(R.id.money_spent);
                    // How the amount is shown is left entirely to CurrencyManager.
                    moneySpentLabel.setText(new CurrencyManager(PurchaseStatisticsListFragment.this.getActivity()).localizePrice(money_spent));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (content_str.equals(STATISTIC_ITEM)) {
                // The row position is one past the card index because the totals row comes first,
                // so position 1 reads cards[0].
                try {
                    // Get data items
                    JSONObject card_item = PurchaseStatisticsListFragment.this.api_data.getJSONArray("cards").getJSONObject(position-1);
                    String card_name = card_item.getString("card_name");

                    // Show image
                    ImageView card_image = (ImageView) rowView.findViewById(R.id.card_image);

                    // Picasso shows the card back while the image loads and the missing-card image
                    // if loading fails.
                    Picasso.with(PurchaseStatisticsListFragment.this.getActivity()).load(new CardsProcessor(PurchaseStatisticsListFragment.this.getActivity()).cardImageURLForCardName(card_name, true))
                            .placeholder(R.drawable.card_back)
                            .error(R.drawable.card_missing)
                            .into(card_image);

                    // Show card name
                    TextView nameLabel = (TextView) rowView.findViewById(R.id.card_name);
                    nameLabel.setText(card_name);

                    // Show quantity purchased
                    int total_purchased = card_item.getInt("quantity");
                    DecimalFormat formatter = new DecimalFormat("#,###,###");

                    TextView totalPurchasedLabel = (TextView) rowView.findViewById(R.id.total_purchased);
                    totalPurchasedLabel.setText(formatter.format(total_purchased));

                    // Show money spent
                    double money_spent = card_item.getDouble("money_spent");

                    TextView moneySpentLabel = (TextView) rowView.findViewById(R.id.money_spent);
                    moneySpentLabel.setText(new CurrencyManager(PurchaseStatisticsListFragment.this.getActivity()).localizePrice(money_spent));
                }
                catch (JSONException e) {
                    // A card entry without a name, quantity or amount leaves the rest of the row
                    // unfilled, but the row is still returned.
                    e.printStackTrace();
                }
            }

            return rowView;
        }
    }

}
