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

/**
 * Lists the top cards for one rarity, taken from the "rarity" argument. When offline it shows a
 * network message. When the processor already has data for that rarity it reuses it. Otherwise it
 * fetches the data on a background task.
 */
public class Top100CardsListFragment extends Fragment {

    private View rootView, loadingBlock, noResultsBlock;
    private TextView noContentTitle, noContentMessage;
    private ListView cardsList;

    private JSONObject api_data;
    private JSONArray api_cards;

    /**
     * The rarity goes into the arguments bundle so the value is kept when the framework recreates
     * the fragment.
     */
    public static Top100CardsListFragment newInstance(String rarity) {

        // Base instance
        Top100CardsListFragment f = new Top100CardsListFragment();

        // Supply parameter input
        Bundle bundle = new Bundle();
        bundle.putString("rarity", rarity);
        f.setArguments(bundle);

        return f;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_cards_list, container, false);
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

            // Check for existing API data
            if (processor.hasTop100Cards(getArguments().getString("rarity"))) {

                // A read failure leaves api_data null, which loadCardsList turns into the retrieve
                // error message.
                try {
                    api_data = processor.retrieveTop100CardsData(getArguments().getString("rarity"));
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    api_data = null;
                }

                loadCardsList();

            } else {

                // Execute data retrieval
                loadingBlock.setVisibility(View.VISIBLE);
                new RetrieveCardsTask().execute();

            }

        }

        return rootView;

    }

    /**
     * Runs on the UI thread, either straight from onCreateView or from onPostExecute. A null
     * api_data means the read failed, as does an answer without the top-level "data" array of cards.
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
                api_cards = api_data.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
                // No cards to list: show the error message instead
                api_data = null;
                loadCardsList();
                return;
            }

            // Load custom list adapter for cards/products
            CardsArrayAdapter adapter = new CardsArrayAdapter(new String[api_cards.length()]);
            // The adapter's array holds only nulls. It sets the row count to the card count, and
            // each row reads its own card from api_cards by position.
            cardsList.setAdapter(adapter);

            // Set item click handler (push to card profile)
            cardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    JSONObject card_data = null;
                    try {
                        // List positions match indexes in api_cards because the adapter was sized
                        // from that array.
                        card_data = api_cards.getJSONObject(position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    assert card_data != null;

                    String card_name = null;
                    try { card_name = card_data.getString("name"); } catch (JSONException e) { e.printStackTrace(); }

                    // Push card profile activity
                    new CardsProcessor(getActivity()).displayCardProfile(card_name);

                }
            });

        }


    }

    // Custom ArrayAdapter for constructing the cards list
    public class CardsArrayAdapter extends ArrayAdapter<String> {
        public CardsArrayAdapter(String[] values) {
            super(getActivity(), R.layout.card_price_list_cell, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get custom cell layout
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View rowView = inflater.inflate(R.layout.card_price_list_cell, null, true);

            // Apply alternating color scheme
            if (position % 2 != 0) {
                // Only odd rows are tinted. Even rows keep the layout's own background, which
                // works because every row is inflated fresh rather than reused.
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

            // All four reads share one try, so a missing key stops at that field and leaves it and
            // the later ones null.
            try {
                card_name = card_data.getString("name");
                set_name = card_data.getString("card_set");
                print_tag = card_data.getString("card_number");
                rarity = card_data.getString("rarity");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set image
            ImageView card_image = (ImageView) rowView.findViewById(R.id.card_image);
            // Picasso loads in the background. The card back shows while loading and card_missing
            // shows if the load fails.
            Picasso.with(getActivity())
                    .load(new CardsProcessor(getActivity()).cardImageURLForCardName(card_name, true))
                    .placeholder(R.drawable.card_back)
                    .error(R.drawable.card_missing)
                    .into(card_image);

            // Set card name label text
            TextView nameLabel = (TextView) rowView.findViewById(R.id.card_name);
            nameLabel.setText(card_name);

            // Set print tag and rarity label text
            TextView rarityLineLabel = (TextView) rowView.findViewById(R.id.rarity_line);
            rarityLineLabel.setText(String.format("%s (%s)", print_tag, rarity));

            // Set set name label text
            TextView setNameLabel = (TextView) rowView.findViewById(R.id.set_name);
            setNameLabel.setText(set_name);

            // Set price label text
            double price = 0;
            // A missing or non-numeric price leaves 0, which is still localized and shown.
            try { price = card_data.getDouble("price"); } catch (JSONException e) { e.printStackTrace(); }
            String price_string = new CurrencyManager(getActivity()).localizePrice(price);
            TextView priceLabel = (TextView) rowView.findViewById(R.id.card_price);
            priceLabel.setText(price_string);

            // Set price shift label text
            TextView priceShiftLabel = (TextView) rowView.findViewById(R.id.price_shift);
            // Top cards carry no price shift, so the label is hidden.
            priceShiftLabel.setVisibility(View.GONE);

            return rowView;

        }
    }

    /**
     * Fetches off the UI thread, then builds the list on the UI thread in onPostExecute. The
     * parameters are unused and the result is always null.
     */
    public class RetrieveCardsTask extends AsyncTask<String, String[], String> {

        // Made while the fragment is attached: the task may start after the user left the screen.
        private CardsProcessor processor = new CardsProcessor(getActivity());

        @Override
        protected String doInBackground(String... params) {

            // Get API data
            try {
                // api_data is written here on the background thread and first read in
                // onPostExecute, after this method returns.
                api_data = processor.retrieveTop100CardsData(getArguments().getString("rarity"));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                api_data = null;
            }

            // Return null
            return null;

        }

        @Override
        protected void onPostExecute(String result) {

            // The spinner is hidden before loadCardsList, which may show the error block in its
            // place.
            super.onPostExecute(result);

            // The user left the screen meanwhile; a new visit fetches again.
            if (!isAdded()) {
                return;
            }

            // Remove Progress view
            loadingBlock.setVisibility(View.GONE);

            // Format list of cards
            loadCardsList();

        }

    }

}
