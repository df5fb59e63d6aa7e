/*
 * Binds rows of a card cursor into list cells and adds letter-based fast scrolling. The
 * AlphabetIndexer built in the constructor reads the "name" column of the same cursor, so when the
 * rows change the indexer must be given the new cursor too, as CardsListFragment does. bindView
 * colours alternate rows, loads the card picture through Picasso, then shows either the monster
 * block or the spell/trap block, depending on card_type.
 */
package com.quanotro.yugiohprices;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class CardsListAdapter extends CursorAdapter implements SectionIndexer {
	Activity context;
	private LayoutInflater cursorInflater;
	/**
	 * Left package-private; CardsListFragment calls setCursor on it whenever it swaps the cursor,
	 * which keeps sections in step with the rows.
	 */
	AlphabetIndexer mAlphabetIndexer;

	public CardsListAdapter(Activity context, Cursor c, int flags) {
		super(context, c, flags);
		this.context = context;
		// Fetched once here and reused by newView for every cell.
		cursorInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Initialize Alphabet Indexer
		mAlphabetIndexer = new AlphabetIndexer(c, c.getColumnIndex("name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		try {
			// Any exception from the indexer yields position 0, so a fast-scroll jump lands at the
			// top instead of propagating the error.
			return mAlphabetIndexer.getPositionForSection(sectionIndex);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		try {
			// As above, any exception maps to section 0.
			return mAlphabetIndexer.getSectionForPosition(position);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Object[] getSections() {
		return mAlphabetIndexer.getSections();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return cursorInflater.inflate(R.layout.cards_list_cell, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Even rows
		if (cursor.getPosition() % 2 == 0) {
			// Positions 0, 2, 4 get the first colour and 1, 3 get the second; recycled views keep
			// the old colour, so both branches must set one.
			view.setBackgroundResource(R.color.cell_background_1);
		} else {
			view.setBackgroundResource(R.color.cell_background_2);
		}

		String card_name = cursor.getString(cursor.getColumnIndex("name"));
		// Lowercased so "Monster" in any case matches the check below; every other value takes the
		// spell/trap branch.
		String card_type = cursor.getString(cursor.getColumnIndex("card_type")).toLowerCase();
		String card_text = cursor.getString(cursor.getColumnIndex("text"));
		
		ImageView card_image = (ImageView) view.findViewById(R.id.card_image);
		// Picasso shows card_back while loading and card_missing if the load fails.
		Picasso.with(context)
		.load(new CardsProcessor(this.context).cardImageURLForCardName(card_name, true))
		.placeholder(R.drawable.card_back)
		.error(R.drawable.card_missing)
		.into(card_image);

		TextView nameLabel = (TextView) view.findViewById(R.id.card_name);
		nameLabel.setText(card_name);

		TextView textLabel = (TextView) view.findViewById(R.id.card_text);
		textLabel.setText(card_text);

		// Hide all the blocks, only show the relevant ones
		view.findViewById(R.id.atk_def_block).setVisibility(View.GONE);
		// All three blocks are hidden first because a recycled view may still show the previous
		// card's blocks.
		view.findViewById(R.id.monster_block).setVisibility(View.GONE);
		view.findViewById(R.id.spell_trap_block).setVisibility(View.GONE);
		if (card_type.equals("monster")){
			view.findViewById(R.id.atk_def_block).setVisibility(View.VISIBLE); 
			view.findViewById(R.id.monster_block).setVisibility(View.VISIBLE); 

			String atk = cursor.getString(cursor.getColumnIndex("atk"));
			String def = cursor.getString(cursor.getColumnIndex("def"));
			String monster_type = cursor.getString(cursor.getColumnIndex("type"));
			String family = cursor.getString(cursor.getColumnIndex("family"));

			TextView typeLabel = (TextView) view.findViewById(R.id.monster_type);
			typeLabel.setText(monster_type);
			
			ImageView familyImage = (ImageView) view.findViewById(R.id.family_image);
			// The family becomes a drawable name, e.g. "Fire-Dark" gives "fire_dark_small";
			// getIdentifier returns 0 when no such drawable exists.
			familyImage.setImageResource(context.getResources().getIdentifier(String.format("%s_small", family.toLowerCase().replace("-", "_").replace(" ", "_")), "drawable", context.getPackageName()));

			int level = cursor.getInt(cursor.getColumnIndex("level_int"));
			
			// Remove all stars and set number of stars based on level
			for (int i=0; i<12; i++) {
				// Stars are found by id name star_0 to star_11; level 4 shows star_0 to star_3 and
				// hides the other eight.
				int id = context.getResources().getIdentifier("star_"+i, "id", context.getPackageName());
				ImageView star = (ImageView)view.findViewById(id);
				if (i<level) {
					star.setVisibility(View.VISIBLE);
					// Types containing "xyz" in any case get the Xyz star image.
					star.setImageResource(monster_type.toLowerCase().contains("xyz")?R.drawable.star_xyz:R.drawable.star);
				} else {
					star.setVisibility(View.GONE);
				}
			}

			TextView atkLabel = (TextView) view.findViewById(R.id.atk_line);
			atkLabel.setText(String.format("ATK - %s", atk));

			TextView defLabel = (TextView) view.findViewById(R.id.def_line);
			defLabel.setText(String.format("DEF - %s", def));
		} else {
			view.findViewById(R.id.spell_trap_block).setVisibility(View.VISIBLE); 
			
			String property = cursor.getString(cursor.getColumnIndex("property"));
			
			TextView propertyLabel = (TextView) view.findViewById(R.id.property_text);
			propertyLabel.setText(property);
			
			ImageView propertyImage = (ImageView) view.findViewById(R.id.property_image);
			// Same mapping as the family image but with a "_big" suffix, e.g. "Quick-Play" gives
			// "quick_play_big".
			propertyImage.setImageResource(context.getResources().getIdentifier(String.format("%s_big", property.toLowerCase().replace("-", "_").replace(" ", "_")), "drawable", context.getPackageName()));
		}
	}
}
