package com.quanotro.yugiohprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppHarness.launch();
    }

    private static ListView list(Activity activity, Class<? extends Fragment> tab) {
        for (Fragment fragment : ((GlobalSearchActivity) activity).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return (ListView) fragment.getView().findViewById(R.id.cards_list);
            }
        }
        throw new AssertionError("No " + tab.getSimpleName());
    }

    @Test
    public void typedTextFiltersBothTabsAndRowsOpenProfiles() {
        shadowOf(main).clickMenuItem(R.id.action_search);
        GlobalSearchActivity search = (GlobalSearchActivity) AppHarness.next(main);
        SearchView searchView = AppHarness.find(search, SearchView.class);
        assertTrue(AppHarness.texts(list(search, CardsListFragment.class)).isEmpty());

        searchView.setQuery("storm", false);
        AppHarness.idle();
        assertEquals(search.getString(R.string.search_results), search.getTitle());
        ListView cards = list(search, CardsListFragment.class);
        ListView sets = list(search, CardSetsFragment.class);
        assertEquals(Arrays.asList("Stormfeather Roc", "Winged Beast / Effect",
                "If this card is Normal Summoned: return 1 Spell or Trap on the field to the hand.", "ATK - 1700", "DEF - 1000"),
                AppHarness.texts(cards));
        assertEquals(Arrays.asList("Starter Deck: Storm"), AppHarness.texts(sets));

        AppHarness.click(cards, 0);
        Activity card = AppHarness.next(search);
        assertEquals("Stormfeather Roc", card.getTitle());
        AppHarness.click(sets, 0);
        Activity set = AppHarness.next(search);
        assertTrue(set instanceof SetProfileActivity);
        assertEquals("Starter Deck: Storm", set.getTitle());
    }

    @Test
    public void setsFastScrollSectionsStartAtTheirLetter() {
        DBDataSource database = AppHarness.openDatabase();
        Cursor cursor = database.getCardSetsCursor(null, null);
        CardSetsFragment.CardSetsAdapter adapter = new CardSetsFragment().new CardSetsAdapter(main, cursor, 0);
        // The fast scroller asks for the sections in order.
        int[] positions = new int[adapter.getSections().length];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = adapter.getPositionForSection(i);
        }
        assertEquals(2, positions[Arrays.asList(adapter.getSections()).indexOf("S")]);
        assertEquals(3, positions[Arrays.asList(adapter.getSections()).indexOf("T")]);
        database.close();
    }
}
