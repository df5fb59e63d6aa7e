package com.quanotro.yugiohprices;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds or removes the prints of one card or one set on the watchlist. Extras: "card_name" (from a
 * card profile) or "set_name" (from a set profile), and "price_items", a JSON array of objects
 * with "name", "print_tag" and "rarity", where "name" is the set for a card and the card for a set.
 */
public class ManageWatchlistActivity extends AppCompatActivity {
    private Activity mContext;
    private String card_name;
    private String set_name;
    private JSONArray price_items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_profile);
        mContext = this;

        Bundle extras = getIntent().getExtras();
        card_name = extras.getString("card_name");
        set_name = extras.getString("set_name");
        // SetProfileActivity starts this screen without "price_items" when its data has none.
        try {
            price_items = new JSONArray(extras.getString("price_items", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            price_items = new JSONArray();
        }
        setTitle(String.format("%s -- %s", getString(R.string.manage_watchlist), card_name != null ? card_name : set_name));

        ListView contentList = (ListView) findViewById(R.id.cards_list);
        final ContentArrayAdapter adapter = new ContentArrayAdapter();
        contentList.setAdapter(adapter);
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] entry = watchlistEntry(position);
                if (entry != null) {
                    new CardsProcessor(mContext).toggleWatchlistEntry(entry[0], entry[1], entry[2], entry[3]);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Card name, set name, print tag and rarity of the item at the given position, or null when
     * the item lacks one of them.
     */
    private String[] watchlistEntry(int position) {
        try {
            JSONObject item = price_items.getJSONObject(position);
            String name = item.getString("name");
            return new String[]{
                    card_name != null ? card_name : name,
                    card_name != null ? name : set_name,
                    item.getString("print_tag"),
                    item.getString("rarity")
            };
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public class ContentArrayAdapter extends ArrayAdapter<String> {
        public ContentArrayAdapter() {
            // Only the row count comes from this array; each row reads its item by position.
            super(mContext, R.layout.card_price_list_cell, new String[price_items.length()]);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View rowView = getLayoutInflater().inflate(R.layout.card_price_list_cell, null, true);
            rowView.setBackgroundResource(position % 2 == 0 ? R.color.cell_background_1 : R.color.cell_background_2);
            rowView.findViewById(R.id.price_shift).setVisibility(View.GONE);

            String[] entry = watchlistEntry(position);
            if (entry != null) {
                ImageView card_image = (ImageView) rowView.findViewById(R.id.card_image);
                Picasso.with(mContext)
                        .load(new CardsProcessor(mContext).cardImageURLForCardName(entry[0], true))
                        .placeholder(R.drawable.card_back)
                        .error(R.drawable.card_missing)
                        .into(card_image);
                ((TextView) rowView.findViewById(R.id.card_name)).setText(entry[0]);
                ((TextView) rowView.findViewById(R.id.set_name)).setText(entry[1]);
                ((TextView) rowView.findViewById(R.id.rarity_line)).setText(String.format("%s (%s)", entry[2], entry[3]));

                boolean watched = new CardsProcessor(mContext).hasItemInWatchlist(entry[2], entry[3]);
                TextView statusLabel = (TextView) rowView.findViewById(R.id.card_price);
                statusLabel.setText(getString(watched ? R.string.on_watchlist : R.string.not_on_watchlist));
                if (watched) {
                    statusLabel.setTextColor(getResources().getColor(R.color.green_color));
                }
            }
            return rowView;
        }
    }
}
