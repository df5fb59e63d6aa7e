package com.quanotro.yugiohprices;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchlistFragment extends Fragment {
    private View rootView;
    private Cursor cursor;
    private WatchlistAdapter adapter;
    // Prices that the tasks retrieved, by card name, null where the retrieval failed. Rows are
    // bound from here, so binding does no I/O and a failed card is not fetched over and over.
    private final Map<String, JSONObject> card_prices = new HashMap<String, JSONObject>();
    // Cards whose task is still running, so rows bound meanwhile, such as other prints of the same
    // card, start no second task.
    private final Set<String> card_prices_pending = new HashSet<String>();

    public WatchlistFragment() {
    }


    public static WatchlistFragment newInstance() {
        return new WatchlistFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.activity_cards_list, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        configureListView();
    }

    /**
     * Runs on every onStart and after each removal. Each run opens the database again, queries a
     * new cursor and builds a new adapter, so the list always reflects the current watchlist. The
     * prices are retrieved again too.
     */
    public void configureListView() {
        ListView cards_list = (ListView) rootView.findViewById(R.id.cards_list);
        View no_content = rootView.findViewById(R.id.no_results);
        // Hide the empty-state view first so that a rebuild after items are added does not leave
        // it showing. It is shown again only when the cursor has no rows.
        no_content.setVisibility(View.GONE);
        // The previous run's cursor and connection are replaced below.
        if (database != null) {
            cursor.close();
            database.close();
        }
        card_prices.clear();
        database = new DBDataSource(getActivity());
        database.open();
        getCursor();
        if (cursor.getCount() == 0) {
            TextView noContentMessage = (TextView) rootView.findViewById(R.id.no_content_message);
            noContentMessage.setText(getString(R.string.no_watchlist_cards));
            no_content.setVisibility(View.VISIBLE);
        }
        adapter = new WatchlistAdapter(getActivity(), cursor, 0);
        cards_list.setFastScrollEnabled(true);
        cards_list.setAdapter(adapter);
        cards_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list has no header rows, so the click position is the same as the cursor
                // row.
                cursor.moveToPosition(position);
                String card_name = cursor.getString(cursor.getColumnIndex("card_name"));
                CardsProcessor card_processor = new CardsProcessor(getActivity());
                card_processor.displayCardProfile(card_name);
            }
        });
        cards_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getString(R.string.remove_watchlist_title));
                builder.setMessage(getActivity().getString(R.string.remove_watchlist_message));
                builder.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The entry to remove is identified by the print_tag and rarity
                                // pair, not by the card name.
                                cursor.moveToPosition(position);
                                String print_tag = cursor.getString(cursor.getColumnIndex("print_tag"));
                                String rarity = cursor.getString(cursor.getColumnIndex("rarity"));
                                // This removal uses its own connection, which is opened and closed
                                // here. The list is then rebuilt so the removed row disappears.
                                DBDataSource database = new DBDataSource(getActivity());
                                database.open();
                                database.removeItemFromWatchlist(print_tag, rarity);
                                database.close();
                                configureListView();
                                dialog.dismiss();
                            }
                        }
                );
                builder.setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });
    }


    private DBDataSource database;
    /**
     * database must already be open. configureListView opens it before calling this method.
     */
    private void getCursor() {
        cursor = database.getWatchlistCursor();
    }


    public class WatchlistAdapter extends CursorAdapter {
        private LayoutInflater cursorInflater;
        Activity context;

        public WatchlistAdapter(Activity context, Cursor c, int flags) {
            super(context, c, flags);
            this.context = context;
            // The inflater is taken from the activity passed in and is reused for every new row
            // view.
            cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return cursorInflater.inflate(R.layout.card_price_list_cell, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Rows alternate backgrounds by cursor position: even positions use cell_background_1
            // and odd positions use cell_background_2.
            if (cursor.getPosition() % 2 == 0) {
                view.setBackgroundResource(R.color.cell_background_1);
            } else {
                view.setBackgroundResource(R.color.cell_background_2);
            }

            // Get card details
            String card_name = cursor.getString(cursor.getColumnIndex("card_name"));
            String set_name = cursor.getString(cursor.getColumnIndex("set_name"));
            String print_tag = cursor.getString(cursor.getColumnIndex("print_tag"));
            String rarity = cursor.getString(cursor.getColumnIndex("rarity"));


            // Configure card image view
            ImageView card_image = (ImageView) view.findViewById(R.id.card_image);
            Picasso.with(getActivity())
                    .load(new CardsProcessor(getActivity()).cardImageURLForCardName(card_name, true))
                    .placeholder(R.drawable.card_back)
                    .error(R.drawable.card_missing)
                    .into(card_image);

            // Display the card details
            TextView nameLabel = (TextView) view.findViewById(R.id.card_name);
            nameLabel.setText(card_name);

            TextView rarityLineLabel = (TextView) view.findViewById(R.id.rarity_line);
            rarityLineLabel.setText(String.format("%s (%s)", print_tag, rarity));
            TextView setNameLabel = (TextView) view.findViewById(R.id.set_name);
            setNameLabel.setText(set_name);

            TextView priceLabel = (TextView) view.findViewById(R.id.card_price);
            TextView priceShiftLabel = (TextView) view.findViewById(R.id.price_shift);
            ImageView spinner = (ImageView) view.findViewById(R.id.spinner);

            // Views are recycled between rows, so every bind hides all three price views first and
            // then shows only the ones this row needs.
            priceLabel.setVisibility(View.GONE);
            priceShiftLabel.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);

            // If we don't have card prices, try to get them
            CardsProcessor processor = new CardsProcessor(getActivity());
            // Without retrieved prices for this card, show the spinner and retrieve them in the
            // background. When the task finishes it calls notifyDataSetChanged, which rebinds the
            // visible rows, so this check runs again for them.
            if (!card_prices.containsKey(card_name)) {
                spinner.setVisibility(View.VISIBLE);
                if (card_prices_pending.add(card_name)) {
                    new RetrievePricesTask(card_name).execute();
                }

            // Otherwise, display the card price
            } else {
                priceLabel.setVisibility(View.VISIBLE);
                priceShiftLabel.setVisibility(View.VISIBLE);
                try {
                    // Stays false when the network is unavailable, the retrieval failed, either
                    // status is not "success", or no entry has both this row's print_tag and
                    // rarity. In all those cases the row shows "N/A" and hides the shift label.
                    boolean found_match = false;
                    if (processor.networkAvailable()) {
                        JSONObject api_data = card_prices.get(card_name);
                        if (api_data != null) {
                            if (api_data.getString("status").equals("success")) {
                                api_data = api_data.getJSONObject("data");
                                JSONArray price_items = api_data.getJSONArray("prices");
                                for (int i=0; i<price_items.length(); i++) {
                                    JSONObject item = price_items.getJSONObject(i);
                                    // A card name can list several printings, so a row matches
                                    // only when both print_tag and rarity are equal.
                                    if (item.getString("print_tag").equals(print_tag) && item.getString("rarity").equals(rarity)) {
                                        JSONObject price_results = item.getJSONObject("price_data");
                                        if (price_results.getString("status").equals("success")) {
                                            JSONObject prices = price_results.getJSONObject("data").getJSONObject("prices");
                                            double price = prices.getDouble("low");
                                            double price_shift = prices.getDouble("shift_21");

                                            // Convert it to a readable Strings
                                            String price_shift_str = String.format("%.2f%%", price_shift*100);
                                            if (price_shift > 0.0) {
                                                price_shift_str = "+"+price_shift_str;
                                            }

                                            // Convert prices to user currency
                                            CurrencyManager currency_manager = new CurrencyManager(getActivity());
                                            String price_string = currency_manager.localizePrice(price);

                                            priceLabel.setText(price_string);
                                            priceShiftLabel.setText(price_shift_str);

                                            // Green for a rise and red for a fall. A shift of
                                            // exactly zero takes the set name's plain color, as a
                                            // recycled row may still show another card's.
                                            if (price_shift > 0.0) {
                                                priceShiftLabel.setTextColor(getResources().getColor(R.color.green_color));
                                            } else if (price_shift < 0.0) {
                                                priceShiftLabel.setTextColor(getResources().getColor(R.color.red_color));
                                            } else {
                                                priceShiftLabel.setTextColor(setNameLabel.getTextColors());
                                            }
                                            found_match = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!found_match) {
                        priceLabel.setText(getString(R.string.n_a));
                        priceShiftLabel.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Fetches prices for one card off the UI thread. The execute arguments and the null result are
     * not used.
     */
    private class RetrievePricesTask extends AsyncTask<String, String[], String> {

        private String card_name;
        private JSONObject api_data;
        // Made while the fragment is attached: the task may start after the user left the screen.
        private CardsProcessor card_processor = new CardsProcessor(getActivity());

        public RetrievePricesTask(String card_name) {
            this.card_name = card_name;
        }

        protected String doInBackground(String... args) {
            try {
                api_data = card_processor.retrieveCardPricesForCardNamed(card_name);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread, so it can tell the adapter to rebind its rows.
         */
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            card_prices_pending.remove(card_name);
            card_prices.put(card_name, api_data);
            adapter.notifyDataSetChanged();
        }

    }

}
