/*
 * Tests the global search screen and its two tabs, one for cards and one for sets. Text typed into
 * its SearchView filters both lists, and their rows open card and set profiles. Fast-scroll
 * sections follow the filtered rows, and each tab's cursor is closed when a new query replaces it
 * or the activity is destroyed. The helpers find a tab's ListView by fragment class and cast its
 * adapter to SectionIndexer or CursorAdapter, so the adapters must be of those types. A fresh
 * MainActivity is launched before every test.
 */
package com.quanotro.yugiohprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppHarness.launch();
    }

    /**
     * Returns the list of the first fragment of the given class. A missing tab fails with an
     * AssertionError naming it rather than a null result. The activity passed in must be a
     * GlobalSearchActivity.
     */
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
        // With nothing typed yet, the cards tab shows no rows.
        assertTrue(AppHarness.texts(list(search, CardsListFragment.class)).isEmpty());

        // Passing false changes the text without submitting it, so the lists are expected to
        // filter on the typed text alone. The idle call then runs the work this posts before the
        // checks.
        searchView.setQuery("storm", false);
        AppHarness.idle();
        assertEquals(search.getString(R.string.search_results), search.getTitle());
        ListView cards = list(search, CardsListFragment.class);
        ListView sets = list(search, CardSetsFragment.class);
        // The lower-case "storm" matches Stormfeather Roc and Starter Deck: Storm, so case is
        // ignored. A card row yields five texts: name, types line, effect text, ATK and DEF.
        assertEquals(Arrays.asList("Stormfeather Roc", "Winged Beast / Effect",
                "If this card is Normal Summoned: return 1 Spell or Trap on the field to the hand.", "ATK - 1700", "DEF - 1000"),
                AppHarness.texts(cards));
        assertEquals(Arrays.asList("Starter Deck: Storm"), AppHarness.texts(sets));

        // Each tab's first row opens its own kind of profile, titled with the card or set name.
        AppHarness.click(cards, 0);
        Activity card = AppHarness.next(search);
        assertEquals("Stormfeather Roc", card.getTitle());
        AppHarness.click(sets, 0);
        Activity set = AppHarness.next(search);
        assertTrue(set instanceof SetProfileActivity);
        assertEquals("Starter Deck: Storm", set.getTitle());
    }

    /**
     * Finds the index of the section label, then the row where that section starts. A label that
     * is absent gives index -1, which is passed to the indexer as is.
     */
    private static int position(ListView list, String section) {
        SectionIndexer indexer = (SectionIndexer) list.getAdapter();
        return indexer.getPositionForSection(Arrays.asList(indexer.getSections()).indexOf(section));
    }

    private static Cursor cursor(ListView list) {
        return ((CursorAdapter) list.getAdapter()).getCursor();
    }

    @Test
    public void fastScrollFollowsTheTypedTextAndTheTabsCloseTheirCursors() {
        // Built through the controller rather than from the menu, so the test can drive its pause,
        // stop and destroy later.
        ActivityController<GlobalSearchActivity> controller = Robolectric.buildActivity(GlobalSearchActivity.class).setup();
        AppHarness.idle();
        GlobalSearchActivity search = controller.get();
        ListView cards = list(search, CardsListFragment.class);
        ListView sets = list(search, CardSetsFragment.class);
        // Kept so the test can check these cursors are closed once typing swaps in new ones.
        Cursor[] first = {cursor(cards), cursor(sets)};

        AppHarness.find(search, SearchView.class).setQuery("s", false);
        AppHarness.idle();
        // Azure Tidal Serpent ... Pebble Sprite, then Silence the Verse; Dawn of Embers, then Starter Deck: Storm
        assertEquals(6, position(cards, "S"));
        assertEquals(1, position(sets, "S"));
        // The cursors from before the query must already be closed once the new ones are in place.
        assertTrue(first[0].isClosed() && first[1].isClosed());

        Cursor[] second = {cursor(cards), cursor(sets)};
        // Destroying the activity must also close the cursors it holds at that moment.
        controller.pause().stop().destroy();
        assertTrue(second[0].isClosed() && second[1].isClosed());
        // Typing in a later search reaches only its own tabs.
        shadowOf(main).clickMenuItem(R.id.action_search);
        GlobalSearchActivity next = (GlobalSearchActivity) AppHarness.next(main);
        AppHarness.find(next, SearchView.class).setQuery("storm", false);
        AppHarness.idle();
        assertEquals(Arrays.asList("Starter Deck: Storm"), AppHarness.texts(list(next, CardSetsFragment.class)));
    }

    @Test
    public void setsFastScrollSectionsStartAtTheirLetter() {
        DBDataSource database = AppHarness.openDatabase();
        Cursor cursor = database.getCardSetsCursor(null, null);
        // The adapter is an inner class, so a fresh fragment serves as its outer instance. Asked
        // with null for both arguments, the cursor is expected to hold every set.
        CardSetsFragment.CardSetsAdapter adapter = new CardSetsFragment().new CardSetsAdapter(main, cursor, 0);
        // The fast scroller asks for the sections in order.
        int[] positions = new int[adapter.getSections().length];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = adapter.getPositionForSection(i);
        }
        // Two sets sort before S: Dawn of Embers and Iron Canopy. Starter Deck: Storm is the only
        // S set, so S starts at row 2 and T, with Tides of Gloom, starts at row 3.
        assertEquals(2, positions[Arrays.asList(adapter.getSections()).indexOf("S")]);
        assertEquals(3, positions[Arrays.asList(adapter.getSections()).indexOf("T")]);
        database.close();
    }
}
