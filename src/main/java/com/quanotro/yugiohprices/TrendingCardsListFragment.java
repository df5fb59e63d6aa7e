/*
 * Shows one tab's list of trending cards, rising or falling as the boolean argument picks, with
 * image, name, print tag, rarity, set, price and percent change in each row. onCreateView first
 * checks the network and shows a message when offline. Otherwise it reads trending data the
 * processor already holds, or starts RetrieveTrendingCardsTask to fetch it off the UI thread. Both
 * paths leave the answer in api_data and end in loadCardsList, which puts the tab's array into
 * api_cards for the adapter and the click handler to read by position.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingCardsListFragment extends Fragment {

    private View rootView, loadingBlock, noResultsBlock;
    private TextView noContentTitle, noContentMessage;
    private ListView cardsList;

    /**
     * The whole answer from CardsProcessor. It is null after a failed read or when the tab's array
     * is missing, and loadCardsList then shows the error message.
     */
    private JSONObject api_data;
    /**
     * The tab's card array. Adapter rows and clicks index straight into it, so it is set before
     * the adapter is.
     */
    private JSONArray api_cards;

    /**
     * The flag is kept in the arguments Bundle, which Android restores when it recreates the
     * fragment. True reads the "rising" array, false the "falling" one.
     */
    public static TrendingCardsListFragment newInstance(boolean rising) {

        // Base instance
        TrendingCardsListFragment f = new TrendingCardsListFragment();

        // Supply parameter input
        Bundle bundle = new Bundle();
        bundle.putBoolean("rising", rising);
        f.setArguments(bundle);

        return f;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_cards_list, container, false);
        // These views are kept in fields because loadCardsList and onPostExecute use them after
        // onCreateView returns.
        cardsList = (ListView)rootView.findViewById(R.id.cards_list);
        loadingBlock = rootView.findViewById(R.id.loading);
        noResultsBlock = rootView.findViewById(R.id.no_results);
        noContentTitle = (TextView)rootView.findViewById(R.id.no_content_title);
        noContentMessage = (TextView)rootView.findViewById(R.id.no_content_message);

        CardsProcessor processor = new CardsProcessor(getActivity());

        // Check network availability
        if (!processor.networkAvailable()) {

            // Show network required message
            noResultsBlock.setVisibility(View.VISIBLE);
            noContentTitle.setText(getString(R.string.network_required).toUpperCase());
            noContentMessage.setText(getString(R.string.network_required_message));

        } else {

            // When the processor reports data already present, it is read here on the UI thread
            // and the loading block is never shown.
            if (processor.hasTrendingCardData()) {

                // Get trending data
                try {
                    api_data = processor.retrieveTrendingCardData();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // A failed read falls through to loadCardsList, which turns the null into the
                    // error message.
                    api_data = null;
                }

                // Format list of cards
                loadCardsList();

            } else {

                // Start retrieval task
                loadingBlock.setVisibility(View.VISIBLE);
                // execute passes no parameters; doInBackground ignores them and writes api_data
                // itself.
                new RetrieveTrendingCardsTask().execute();

            }

        }

        return rootView;

    }

    /**
     * Expects a "data" object holding both a "rising" and a "falling" array. A null api_data means
     * the read failed, as does an answer without the tab's array.
     */
    private void loadCardsList() {

        if (api_data == null) {

            // Show error message
            noResultsBlock.setVisibility(View.VISIBLE);
            noContentTitle.setText(getString(R.string.retrieve_error_title).toUpperCase());
            noContentMessage.setText(getString(R.string.retrieve_error_message));

        } else {

            // Process API data
            try {
                // Example: with rising false the path is data, then falling. A missing "data"
                // object or "falling" array throws and lands in the catch below.
                api_cards = api_data.getJSONObject("data").getJSONArray(getArguments().getBoolean("rising") ? "rising" : "falling");
            } catch (JSONException e) {
                e.printStackTrace();
                // No cards to list: show the error message instead
                api_data = null;
                // With api_data now null, the recursive call takes the error branch straight away,
                // so it recurses only one level.
                loadCardsList();
                return;
            }

            // Create and load custom list adapter for trending cards
            TrendingArrayAdapter adapter = new TrendingArrayAdapter(new String[api_cards.length()]);
            // The array of nulls only sets the row count to api_cards.length(). getView ignores
            // the items and reads api_cards by position.
            cardsList.setAdapter(adapter);

            // Set item click handler (push to card profile)
            cardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    JSONObject card_data = null;
                    try {
                        // Positions match api_cards indices because the adapter count equals the
                        // array's length.
                        card_data = api_cards.getJSONObject(position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    assert card_data != null;

                    String card_name = null;
                    // If "name" is missing, card_name stays null and is passed on as null.
                    try { card_name = card_data.getString("name"); } catch (JSONException e) { e.printStackTrace(); }

                    // Push card profile activity
                    new CardsProcessor(getActivity()).displayCardProfile(card_name);

                }
            });

        }

    }

    // Custom ArrayAdapter for constructing the trending cards list
    public class TrendingArrayAdapter extends ArrayAdapter<String> {
        public TrendingArrayAdapter(String[] values) {
            super(getActivity(), R.layout.card_price_list_cell, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get custom cell layout
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // A new row is inflated on every call; convertView is not used.
            View rowView = inflater.inflate(R.layout.card_price_list_cell, null, true);

            // Apply alternating color scheme
            if (position % 2 != 0) {
                // Odd positions get the second background; even rows keep the layout's own.
                rowView.setBackgroundResource(R.color.cell_background_2);
            }

            JSONObject card_data = null;
            try {
                card_data = api_cards.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            assert card_data != null;

            String card_name = null;
            String set_name = null;
            String print_tag = null;
            String rarity = null;

            // The four reads share one try, so the first missing key stops the rest. For example,
            // a missing "card_set" leaves set_name, print_tag and rarity null.
            try {
                card_name = card_data.getString("name");
                set_name = card_data.getString("card_set");
                print_tag = card_data.getString("card_number");
                rarity = card_data.getString("rarity");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set image
            ImageView card_image = (ImageView)rowView.findViewById(R.id.card_image);
            // The image URL is built from the card name. card_back shows while it loads and
            // card_missing if it fails.
            Picasso.with(getActivity())
                    .load(new CardsProcessor(getActivity()).cardImageURLForCardName(card_name, true))
                    .placeholder(R.drawable.card_back)
                    .error(R.drawable.card_missing)
                    .into(card_image);

            // Set card name label text
            TextView nameLabel = (TextView)rowView.findViewById(R.id.card_name);
            nameLabel.setText(card_name);

            // Set print tag and rarity label text
            TextView rarityLineLabel = (TextView)rowView.findViewById(R.id.rarity_line);
            // Java formats a null argument to %s as the text "null".
            rarityLineLabel.setText(String.format("%s (%s)", print_tag, rarity));

            // Set set name label text
            TextView setNameLabel = (TextView)rowView.findViewById(R.id.set_name);
            setNameLabel.setText(set_name);

            double price = 0;
            double price_shift = 0;
            // Both reads share one try, so a missing "price" also leaves price_shift at 0.
            try {
                price = card_data.getDouble("price");
                price_shift = card_data.getDouble("price_shift");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The shift is a fraction. For example, 0.125 becomes "12.50%" and -0.04 becomes
            // "-4.00%", with the decimal mark of the default locale.
            String price_shift_str = String.format("%.2f%%", 100 * price_shift);
            // Only positive shifts need a sign added; negative ones already carry "-" from the
            // format.
            if (price_shift > 0) { price_shift_str = "+" + price_shift_str; }

            String price_string = new CurrencyManager(getActivity()).localizePrice(price);
            TextView priceLabel = (TextView)rowView.findViewById(R.id.card_price);
            priceLabel.setText(price_string);

            // Set price shift label
            TextView priceShiftLabel = (TextView)rowView.findViewById(R.id.price_shift);
            priceShiftLabel.setText(price_shift_str);
            // A zero shift matches neither branch and keeps the layout's text color.
            if (price_shift > 0) {
                priceShiftLabel.setTextColor(getResources().getColor(R.color.green_color));
            } else if (price_shift < 0) {
                priceShiftLabel.setTextColor(getResources().getColor(R.color.red_color));
            }

            return rowView;

        }
    }

    public class RetrieveTrendingCardsTask extends AsyncTask<String, String[], String> {

        // Made while the fragment is attached: the task may start after the user left the screen.
        private CardsProcessor processor = new CardsProcessor(getActivity());

        @Override
        protected String doInBackground(String... params) {

            // Get trending data
            try {
                // This runs on a background thread and writes the shared api_data field, which
                // onPostExecute later reads on the UI thread.
                api_data = processor.retrieveTrendingCardData();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                api_data = null;
            }

            // Return null
            return null;

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // The user left the screen meanwhile; a new visit fetches again.
            if (!isAdded()) {
                return;
            }

            // The spinner is hidden before loadCardsList shows either the list or the error
            // message.
            loadingBlock.setVisibility(View.GONE);

            // Format list of cards
            loadCardsList();

        }

    }

}
