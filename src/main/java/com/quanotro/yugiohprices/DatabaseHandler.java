/*
 * Defines the SQLite schema for the card info, card set and watchlist tables, and the column name
 * constants DBDataSource and the search screens use in queries. SQLiteOpenHelper calls onCreate on
 * a new database file and onUpgrade when the stored schema version is lower than DATABASE_VERSION.
 * clearDatabase rebuilds only the two card tables, so watchlist rows survive both a data reload
 * and an upgrade. The card table definitions appear in onCreate and in clearDatabase, and the
 * watchlist definition in onCreate and onUpgrade, so a column change must be made in each copy.
 */
package com.quanotro.yugiohprices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which empties the card
     * tables but keeps the watchlist.
     */
    public static final int DATABASE_VERSION = 7;
    public static final String DATABASE_NAME = "yugioh_prices";

    public static final String TABLE_INFO = "card_info";
    public static final String TABLE_SETS = "card_sets";
    public static final String TABLE_WATCHLIST = "watchlist";

    /**
     * The _id columns are declared INTEGER PRIMARY KEY, which makes each an alias of SQLite's
     * rowid, so ids are filled in on insert.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_CARD_TYPE = "card_type";
    /**
     * atk, def and level hold the text from the card data; their _int partners get -1 for
     * non-monster cards, as DBDataSource.insertCard writes them.
     */
    public static final String KEY_ATK = "atk";
    public static final String KEY_ATK_INT = "atk_int";
    public static final String KEY_DEF = "def";
    public static final String KEY_DEF_INT = "def_int";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_LEVEL_INT = "level_int";
    public static final String KEY_TEXT = "text";
    public static final String KEY_PROPERTY = "property";
    public static final String KEY_FAMILY = "family";
    public static final String KEY_TYPE = "type";

    public static final String S_KEY_ID = "_id";
    public static final String S_KEY_NAME = "name";

    public static final String W_KEY_ID = "_id";
    public static final String W_KEY_CARD_NAME = "card_name";
    public static final String W_KEY_SET_NAME = "set_name";
    public static final String W_KEY_PRINT_TAG = "print_tag";
    public static final String W_KEY_RARITY = "rarity";

    public DatabaseHandler(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file is first created and builds all three tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create table for cards info
        String CREATE_INFO_TABLE = "CREATE TABLE " + TABLE_INFO + "("
                + KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_NAME + " TEXT," +
                KEY_CARD_TYPE + " TEXT," +
                KEY_ATK + " TEXT," +
                KEY_ATK_INT + " INTEGER," +
                KEY_DEF + " TEXT," +
                KEY_DEF_INT + " INTEGER," +
                KEY_LEVEL + " TEXT," +
                KEY_LEVEL_INT + " INTEGER," +
                KEY_TEXT + " TEXT," +
                KEY_PROPERTY + " TEXT," +
                KEY_FAMILY + " TEXT," +
                KEY_TYPE + " TEXT" +
                ")";

        // Create table for card sets
        String CREATE_SETS_TABLE = "CREATE TABLE " + TABLE_SETS + "("
                + S_KEY_ID + " INTEGER PRIMARY KEY," +
                S_KEY_NAME + " TEXT" +
                ")";

        // Create table for card watchlist
        String CREATE_WATCHLIST_TABLE = "CREATE TABLE " + TABLE_WATCHLIST + "("
                + W_KEY_ID + " INTEGER PRIMARY KEY," +
                W_KEY_CARD_NAME + " TEXT," +
                W_KEY_SET_NAME + " TEXT," +
                W_KEY_PRINT_TAG + " TEXT," +
                W_KEY_RARITY + " TEXT" +
                ")";

        db.execSQL(CREATE_INFO_TABLE);
        db.execSQL(CREATE_SETS_TABLE);
        db.execSQL(CREATE_WATCHLIST_TABLE);
    }

    /**
     * Called from onUpgrade and by DBDataSource before a full reload. The watchlist table is
     * neither dropped nor recreated here. IF EXISTS lets the drops succeed whether or not the
     * tables are present.
     */
    public void clearDatabase(SQLiteDatabase db){
        // Drop older tables if existed
        Log.d("logboys", "Clearing database!");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INFO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETS);

        // Create table for cards info
        String CREATE_INFO_TABLE = "CREATE TABLE " + TABLE_INFO + "("
                + KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_NAME + " TEXT," +
                KEY_CARD_TYPE + " TEXT," +
                KEY_ATK + " TEXT," +
                KEY_ATK_INT + " INTEGER," +
                KEY_DEF + " TEXT," +
                KEY_DEF_INT + " INTEGER," +
                KEY_LEVEL + " TEXT," +
                KEY_LEVEL_INT + " INTEGER," +
                KEY_TEXT + " TEXT," +
                KEY_PROPERTY + " TEXT," +
                KEY_FAMILY + " TEXT," +
                KEY_TYPE + " TEXT" +
                ")";

        // Create table for card sets
        String CREATE_SETS_TABLE = "CREATE TABLE " + TABLE_SETS + "("
                + S_KEY_ID + " INTEGER PRIMARY KEY," +
                S_KEY_NAME + " TEXT" +
                ")";

        db.execSQL(CREATE_INFO_TABLE);
        db.execSQL(CREATE_SETS_TABLE);
    }

    /**
     * Every old version takes the same path with no per-version migration: the card tables are
     * rebuilt empty, and an existing watchlist keeps its rows and its columns as they were.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DatabaseHandler.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Drop and recreate the card tables
        clearDatabase(db);
        // An installed app already has the watchlist table, and its rows stay.
        String CREATE_WATCHLIST_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_WATCHLIST + "("
                + W_KEY_ID + " INTEGER PRIMARY KEY," +
                W_KEY_CARD_NAME + " TEXT," +
                W_KEY_SET_NAME + " TEXT," +
                W_KEY_PRINT_TAG + " TEXT," +
                W_KEY_RARITY + " TEXT" +
                ")";
        // Create the watchlist table where it is missing
        db.execSQL(CREATE_WATCHLIST_TABLE);
    }
}
