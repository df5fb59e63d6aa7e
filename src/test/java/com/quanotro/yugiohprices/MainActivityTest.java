package com.quanotro.yugiohprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void firstLaunchFillsTheCardTablesFromTheBundledData() throws Exception {
        MainActivity activity = AppHarness.launch();
        DBDataSource database = AppHarness.openDatabase();
        assertEquals(16, database.numberOfCardsInDatabase());
        assertEquals(4, database.getCardSetsCursor(null, null).getCount());
        database.close();
        assertTrue(new DBDataSource(activity).databaseNeedsInitializing() == false);
        System.out.println(AppHarness.texts(activity));
    }
}
