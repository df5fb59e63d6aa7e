package com.quanotro.yugiohprices;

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
import android.widget.ListView;

/**
 * Lists cards matching a WHERE clause from its arguments. It re-queries when a SEARCH_TEXT_UPDATED
 * local broadcast arrives.
 */
public class CardsListFragment extends Fragment {

	private Cursor cursor;
	private DBDataSource database;
	private CardsListAdapter adapter;

	//Create a new CardsListFragment object with where_string and where_args bundles
	//where_string is a string to be used in WHERE query
	//where_args is the string for the filter text
	public static CardsListFragment newInstance(String where_string, String[] where_args) {
		CardsListFragment f = new CardsListFragment();

		Bundle bundle = new Bundle();
		// Kept in the arguments so the receiver can replace where_args and getCursor reads the new
		// values.
		bundle.putString("where_string", where_string);
		bundle.putStringArray("where_args", where_args);

		f.setArguments(bundle);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_cards_list,
				container, false);

		ListView cards_list = (ListView) rootView.findViewById(R.id.cards_list);
		rootView.findViewById(R.id.no_results).setVisibility(View.GONE);

		// Initiate database instance
		database = new DBDataSource(getActivity());
		// Must be open before getCursor runs below.
		database.open();
		
		//Get the cursor
		getCursor();

		//Attach change event listener
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("SEARCH_TEXT_UPDATED"));

		//Initialize and set adapter
		adapter=new CardsListAdapter(getActivity(), cursor, 0);

		// Fast scroll takes its letter sections from the adapter's SectionIndexer.
		cards_list.setFastScrollEnabled(true);
		
		cards_list.setAdapter(adapter);

		//Attach event listeners for the list view
		cards_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Get card name and process the display
				cursor.moveToPosition(position);
				// Reads from the cursor field, so after a swap the click resolves against the
				// latest results.
				String card_name = cursor.getString(cursor.getColumnIndex("name"));
				CardsProcessor cp = new CardsProcessor(getActivity());
				cp.displayCardProfile(card_name);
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

	//Get the cursor based on the where string and args passed
	private void getCursor(){
		String where_string = getArguments().getString("where_string");
		String[] where_args = getArguments().getStringArray("where_args");

		//Get Cursor from the database
		cursor = database.getCardsListCursor(where_string, where_args);
	}

	// Our handler for received Intents. This will be called whenever an Intent
	// with an action named "SEARCH_TEXT_UPDATED" is broadcasted.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// Only where_args is replaced and where_string is kept. The new args must fit the
		// placeholders already in where_string.
		@Override
		public void onReceive(Context context, Intent intent) {
			//Set new where_args
			getArguments().putStringArray("where_args", intent.getStringArrayExtra("where_args"));
			//Get Cursor
			getCursor();
			//Update Data in the Adapter and its fast scroll sections; the old cursor is closed
			adapter.mAlphabetIndexer.setCursor(cursor);
			adapter.changeCursor(cursor);
		}
	};
}
