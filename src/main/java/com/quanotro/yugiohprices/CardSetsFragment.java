package com.quanotro.yugiohprices;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class CardSetsFragment  extends Fragment {
    // Database
    private DBDataSource database;
    // Cursor reference for recreation
    private Cursor cursor;

    // Adapter reference to update content when search text changes
    private CardSetsAdapter adapter;

    // Factory method
    public static CardSetsFragment newInstance(String where_string, String[] where_args) {
        CardSetsFragment f = new CardSetsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("where_string", where_string);
        bundle.putStringArray("where_args", where_args);
        f.setArguments(bundle);
        return f;
    }

    /**
     * onCreateView(): Set up the card sets list.
     */
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.activity_cards_list, container, false);
        // Get UI elements
        ListView sets_list = (ListView) rootView.findViewById(R.id.cards_list);
        // By default, do not display no results warning
        rootView.findViewById(R.id.no_results).setVisibility(View.GONE);
        // Load database
        database = new DBDataSource(getActivity());
        database.open();
        // Get initial cursor
        getCursor();
        // Register receiver for search text updating notification
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("SEARCH_TEXT_UPDATED"));
        // Display card list data
        adapter = new CardSetsAdapter(getActivity(), cursor, 0);
        sets_list.setFastScrollEnabled(true);
        sets_list.setAdapter(adapter);
        sets_list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                // Get set name of the tapped row
                cursor.moveToPosition(position);
                String set_name = cursor.getString(cursor.getColumnIndex("name"));
                // Open set profile
                new CardsProcessor(getActivity()).displaySetProfile(set_name);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with onCreateView, which registers the receiver and opens both again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        cursor.close();
        database.close();
    }

    /**
     * getCursor(): Load new cursor based on search args in arguments bundle.
     */
    private void getCursor() {
        // Get where string and args
        String where_string = getArguments().getString("where_string");
        String[] where_args = getArguments().getStringArray("where_args");
        // Get cursor for reference
        cursor = database.getCardSetsCursor(where_string, where_args);
    }

    /**
     * CardSetsAdapter: Custom cursor adapter with alphabetical indexer for database browsing.
     */
    public class CardSetsAdapter extends CursorAdapter implements SectionIndexer {
        Activity context;
        private LayoutInflater cursorInflater;
        AlphabetIndexer mAlphabetIndexer;
        public CardSetsAdapter(Activity context, Cursor c, int flags) {
            super(context, c, flags);
            this.context = context;
            cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Section letters come from this string, in alphabetical order as the indexer's search
            // needs. The leading space is its own section.
            mAlphabetIndexer = new AlphabetIndexer(c, c.getColumnIndex("name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        /**
         * Indexer failures map to position 0, so fast scroll lands at the top instead of throwing.
         */
        public int getPositionForSection(int sectionIndex) {
            try {
                return mAlphabetIndexer.getPositionForSection(sectionIndex);
            } catch (Exception e) {
                return 0;
            }
        }
        /**
         * Failures map to section 0 for the same reason.
         */
        public int getSectionForPosition(int cursorPosition) {
            try {
                return mAlphabetIndexer.getSectionForPosition(cursorPosition);
            } catch (Exception e) {
                return 0;
            }
        }
        public Object[] getSections() {
            return mAlphabetIndexer.getSections();
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return cursorInflater.inflate(R.layout.card_sets_cell, parent, false);
        }
        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            // Set cell background appropriately
            if (cursor.getPosition() % 2 == 0) {
                view.setBackgroundResource(R.color.cell_background_1);
            } else {
                view.setBackgroundResource(R.color.cell_background_2);
            }
            // Get set name
            final String set_name = cursor.getString(cursor.getColumnIndex("name"));
            // Display set image
            ImageView set_image = (ImageView) view.findViewById(R.id.set_image);
            Picasso.with(context)
                    .load(new CardsProcessor(this.context).setImageURLForSetName(set_name))
                    .placeholder(R.drawable.card_back)
                    .error(R.drawable.card_missing)
                    .into(set_image);
            // Display set name
            TextView nameLabel = (TextView) view.findViewById(R.id.set_name);
            nameLabel.setText(set_name);
        }
    }

    /**
     * Broadcast receiver: Updates content for search text.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set where array
            getArguments().putStringArray("where_args", intent.getStringArrayExtra("where_args"));
            // Create second cursor with new results
            getCursor();
            // Swap list data and fast scroll sections to the search cursor; the old one is closed
            adapter.mAlphabetIndexer.setCursor(cursor);
            adapter.changeCursor(cursor);
        }
    };
}
