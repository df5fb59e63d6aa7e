/*
 * Wraps one writable SQLite database opened through DatabaseHandler and gives the app its queries
 * and writes on the card info, card set and watchlist tables. open must run before any method that
 * uses the database field; databaseNeedsInitializing and close are the only ones that do not. Bulk
 * loading runs as beginTransaction, repeated insertCard and insertCardSet calls, then
 * setTransactionSuccessful and endTransaction. Methods that return a Cursor hand it to the caller,
 * who must close it, while the count and existence checks close their own cursors.
 */
package com.quanotro.yugiohprices;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class DBDataSource {
    /**
     * Null until open is called; every query and write below goes through it.
     */
    private SQLiteDatabase database;
    private DatabaseHandler dbHelper;

    private Context context;

    public DBDataSource(Context context){
        dbHelper = new DatabaseHandler(context);
        this.context = context;
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close(){
        dbHelper.close();
    }

    /**
     * Compares the installed versionCode with the version DatabaseUpdateTask stores after an
     * error-free run. A missing stored value reads as -1, so a fresh install reports true for any
     * non-negative versionCode; stored 6 with installed 7 gives true, stored 7 with installed 7
     * gives false.
     */
    public boolean databaseNeedsInitializing(){
        boolean needs_initializing = false;

        // Fallback if the package lookup fails; it still exceeds the -1 default below, so a failed
        // lookup with nothing stored still reports true.
        int current_version = 10000;
        try {
            current_version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = this.context.getSharedPreferences(
                this.context.getString(R.string.preferences_name),
                Context.MODE_PRIVATE
        );

        int prefs_version = prefs.getInt(this.context.getString(R.string.preferences_last_version), -1);
        if (current_version > prefs_version) {
            needs_initializing = true;
        }

        return needs_initializing;
    }

    /**
     * Drops and recreates only the card info and set tables through the helper; watchlist rows are
     * kept.
     */
    public void clearDatabase(){
        dbHelper.clearDatabase(database);
    }

    /**
     * A watchlist entry is matched by the pair of print tag and rarity only; card and set names
     * play no part. Only the row count is needed, so the cursor is closed before returning.
     */
    public boolean hasItemInWatchlist(String print_tag, String rarity){
        boolean has_item = false;

        Cursor cursor = database.query(
                DatabaseHandler.TABLE_WATCHLIST,
                null,
                DatabaseHandler.W_KEY_PRINT_TAG + " = ? AND " + DatabaseHandler.W_KEY_RARITY + " = ?",
                new String[]{print_tag, rarity},
                null,
                null,
                null
        );
        int row_count = cursor.getCount();
        if (row_count != 0){
            has_item = true;
        }
        cursor.close();

        return has_item;
    }

    /**
     * Inserts when no row has this print tag and rarity, otherwise deletes every row with that
     * pair, so two calls in a row restore the earlier state. The ContentValues are used only on
     * the insert branch.
     */
    public void toggleWatchlistEntry(String card_name, String set_name, String print_tag, String rarity){
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHandler.W_KEY_CARD_NAME, card_name);
        cv.put(DatabaseHandler.W_KEY_SET_NAME, set_name);
        cv.put(DatabaseHandler.W_KEY_PRINT_TAG, print_tag);
        cv.put(DatabaseHandler.W_KEY_RARITY, rarity);

        if (hasItemInWatchlist(print_tag, rarity)){
            database.delete(
                    DatabaseHandler.TABLE_WATCHLIST,
                    DatabaseHandler.W_KEY_PRINT_TAG + " = ? AND " + DatabaseHandler.W_KEY_RARITY + " = ?",
                    new String[]{print_tag, rarity}
            );
        } else {
            database.insert(DatabaseHandler.TABLE_WATCHLIST, null, cv);
        }
    }

    /**
     * All watchlist rows sorted by card name, then set name, then rarity; the caller owns the
     * cursor and must close it.
     */
    public Cursor getWatchlistCursor() {
        return database.query(
                DatabaseHandler.TABLE_WATCHLIST,
                null,
                null,
                null,
                null,
                null,
                DatabaseHandler.W_KEY_CARD_NAME + " ASC, " + DatabaseHandler.W_KEY_SET_NAME + " ASC, " + DatabaseHandler.W_KEY_RARITY + " ASC"
        );
    }

    /**
     * Deletes by the same print tag and rarity pair that hasItemInWatchlist checks; nothing
     * happens when no row matches.
     */
    public void removeItemFromWatchlist(String print_tag, String rarity) {
        database.delete(
                DatabaseHandler.TABLE_WATCHLIST,
                DatabaseHandler.W_KEY_PRINT_TAG + " = ? AND " + DatabaseHandler.W_KEY_RARITY + " = ?",
                new String[]{print_tag, rarity}
        );
    }

    /**
     * Counts by fetching every card_info row and reading the cursor size, so the cost grows with
     * the table.
     */
    public int numberOfCardsInDatabase() {
        Cursor cursor = database.query(
                DatabaseHandler.TABLE_INFO,
                null,
                null,
                null,
                null,
                null,
                null
        );

        int num_cards = cursor.getCount();
        cursor.close();

        return num_cards;
    }

    /**
     * where_string and where_args come from the caller, so each ? in the string needs one argument
     * in order; a null where_string returns every card. Rows come back ordered by name, and the
     * caller must close the cursor.
     */
    public Cursor getCardsListCursor(String where_string, String[] where_args) {
        return database.query(
                DatabaseHandler.TABLE_INFO,
                null,
                where_string,
                where_args,
                null,
                null,
                DatabaseHandler.KEY_NAME
        );
    }

    /**
     * Same contract as getCardsListCursor, applied to card_sets and ordered by set name.
     */
    public Cursor getCardSetsCursor(String where_string, String[] where_args) {
        return database.query(
                DatabaseHandler.TABLE_SETS,
                null,
                where_string,
                where_args,
                null,
                null,
                DatabaseHandler.S_KEY_NAME
        );
    }

    /**
     * True when at least one card_info row has exactly this name.
     */
    public boolean hasCardInDatabase(String card_name){
        boolean has_card = false;

        Cursor cursor = database.query(
                DatabaseHandler.TABLE_INFO,
                null,
                DatabaseHandler.KEY_NAME + " = ?",
                new String[]{card_name},
                null,
                null,
                null
        );
        int row_count = cursor.getCount();
        if (row_count != 0) {
            has_card = true;
        }
        cursor.close();

        return has_card;
    }

    /**
     * Moves to the first row before returning so callers can read columns at once; when no card
     * has this name the cursor is empty and moveToFirst has returned false, so getCount should be
     * checked. The caller must close it.
     */
    public Cursor getCardDataCursor(String card_name) {
        Cursor cursor = database.query(
                DatabaseHandler.TABLE_INFO,
                null,
                DatabaseHandler.KEY_NAME + " = ?",
                new String[]{card_name},
                null,
                null,
                DatabaseHandler.KEY_NAME
        );

        cursor.moveToFirst();

        return cursor;
    }

    /**
     * These three wrap the SQLiteDatabase transaction calls and must run as begin, mark
     * successful, end; ending without marking rolls every insert back.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction(){
        database.endTransaction();
    }

    /**
     * The type is lowercased both for storage and for the monster test, so Monster and MONSTER
     * both count. Monsters take atk, def, level, family and type from card_data and leave property
     * null; other types store null in the text stat columns and -1 in the three _int columns, and
     * read property. A Spell card, for example, stores card_type spell, atk null, atk_int -1 and
     * its property. A missing key makes getString throw JSONException before anything is written.
     */
    public void insertCard(String card_type, String card_name, JSONObject card_data) throws JSONException {
        boolean is_monster = card_type.toLowerCase().equals("monster");
        String insert_card = "INSERT INTO " +
                DatabaseHandler.TABLE_INFO +
                " (" +
                DatabaseHandler.KEY_NAME + "," +
                DatabaseHandler.KEY_CARD_TYPE + "," +
                DatabaseHandler.KEY_ATK + "," +
                DatabaseHandler.KEY_ATK_INT + "," +
                DatabaseHandler.KEY_DEF + "," +
                DatabaseHandler.KEY_DEF_INT + "," +
                DatabaseHandler.KEY_LEVEL + "," +
                DatabaseHandler.KEY_LEVEL_INT + "," +
                DatabaseHandler.KEY_TEXT + "," +
                DatabaseHandler.KEY_PROPERTY + "," +
                DatabaseHandler.KEY_FAMILY + "," +
                DatabaseHandler.KEY_TYPE +
                ") VALUES" +
                " (?,?,?,?,?,?,?,?,?,?,?,?)";

        // Argument order must match the twelve columns listed above, one per placeholder.
        database.execSQL(
                insert_card,
                new Object[]{
                        card_name,
                        card_type.toLowerCase(),
                        is_monster ? card_data.getString(DatabaseHandler.KEY_ATK) : null,
                        is_monster ? card_data.getString(DatabaseHandler.KEY_ATK) : -1,
                        is_monster ? card_data.getString(DatabaseHandler.KEY_DEF) : null,
                        is_monster ? card_data.getString(DatabaseHandler.KEY_DEF) : -1,
                        is_monster ? card_data.getString(DatabaseHandler.KEY_LEVEL) : null,
                        is_monster ? card_data.getString(DatabaseHandler.KEY_LEVEL) : -1,
                        card_data.getString(DatabaseHandler.KEY_TEXT),
                        is_monster ? null : card_data.getString(DatabaseHandler.KEY_PROPERTY),
                        is_monster ? card_data.getString(DatabaseHandler.KEY_FAMILY) : null,
                        is_monster ? card_data.getString(DatabaseHandler.KEY_TYPE) : null
                }
        );
    }

    /**
     * card_sets has no uniqueness rule, so inserting a name twice gives two rows.
     */
    public void insertCardSet(String set_name) {
        String insert_set = "INSERT INTO " +
                DatabaseHandler.TABLE_SETS +
                " (" +
                DatabaseHandler.S_KEY_NAME +
                ") VALUES" +
                " (?)";
        database.execSQL(insert_set, new Object[]{set_name});
    }
}
