/*
 * Wraps an Activity to give screens card data, watch-list lookups, image URLs and a few dialogs.
 * The watch-list methods open a DBDataSource, run one call and close it again. Most retrieve
 * methods share one cache pattern. A path method names a file in the app cache directory, and a
 * has method treats that file as fresh when it was modified within a fixed window. The retrieve
 * method then either parses the fresh file or does a blocking GET against API_URL, parses the
 * body, and writes it back to the cache only when its status field is success. Raw card lists and
 * set lists come instead from bundled raw resources or STATIC_URL, with no cache.
 */
package com.quanotro.yugiohprices;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class for managing functions related to cards.
 * Capable of processing through network and/or local files.
 */

public class CardsProcessor
{
    /**
     * Base for the live price and statistics endpoints. Every query string appended to it starts
     * with "/". The system property yugiohprices.api_url points it elsewhere, such as the
     * stand-in server in stubs/.
     */
    public static final String API_URL = System.getProperty("yugiohprices.api_url", "http://yugiohprices.com/api");
    /**
     * Activity used for dialogs, resources, preferences, the cache directory and starting other
     * activities; it is held for the whole lifetime of this object.
     */
    private final Activity context;
    /**
     * Base for card images, set images and the card-list and set-list JSON files. The system
     * property yugiohprices.static_url points it elsewhere.
     */
    public static final String STATIC_URL = System.getProperty("yugiohprices.static_url", "http://ygo-data.api3.studiobebop.net");

    public CardsProcessor(Activity context)
    {
        this.context = context;
    }

    // watch-list management
    public void toggleWatchlistEntry(String card_name, String set_name, String print_tag, String rarity)
    {
        // Each call opens its own DBDataSource and closes it after the one operation, so no
        // connection is held between calls.
        DBDataSource database = new DBDataSource(this.context);
        database.open();
        database.toggleWatchlistEntry(card_name, set_name, print_tag, rarity);
        database.close();
    }

    /**
     * Looks an item up by print tag and rarity only; card name and set name play no part in the
     * match.
     */
    public boolean hasItemInWatchlist(String print_tag, String rarity)
    {
        DBDataSource database = new DBDataSource(this.context);
        database.open();
        boolean result = database.hasItemInWatchlist(print_tag, rarity);
        database.close();
        return result;
    }

    // view card profile
    public void displayCardProfile(String card_name)
    {
        // The network check comes first, so with no connection the local database is never
        // consulted and only the network alert shows.
        if (!this.networkAvailable())
        { // if there is no available network connection
            this.displayNetworkRequiredAlert();
        }
        else
        {
            DBDataSource database = new DBDataSource(this.context);
            database.open();
            // The database is closed before any dialog is built, so it is not left open while the
            // user decides.
            boolean card_in_db = database.hasCardInDatabase(card_name);
            database.close();

            // When the card is missing, the user is offered a database update instead of the
            // profile, and the profile is not opened after the update either.
            if (!card_in_db)
            { // card is not logged in local storage
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                // Not cancelable, so the dialog can only be closed through one of its buttons.
                builder.setCancelable(false);
                builder.setTitle(this.context.getString(R.string.card_missing_title));
                builder.setMessage(this.context.getString(R.string.card_missing_message));
                builder.setPositiveButton(this.context.getString(R.string.update_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // updateDatabase checks the network again before starting the task, and
                        // the dialog closes without waiting for the update to finish.
                        updateDatabase();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(this.context.getString(R.string.update_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                Intent intent = new Intent(this.context, CardProfileActivity.class);
                // The card name travels to CardProfileActivity under the extra key card_name.
                intent.putExtra("card_name", card_name);
                this.context.startActivity(intent);
            }
        }
    }

    /**
     * Unlike displayCardProfile, this makes no local database check; only a network connection is
     * required.
     */
    public void displaySetProfile(String set_name)
    {
        if (!this.networkAvailable())
        { // if there is no available network connection
            this.displayNetworkRequiredAlert();
        }
        else
        {
            Intent intent = new Intent(this.context, SetProfileActivity.class);
            intent.putExtra("set_name", set_name);
            this.context.startActivity(intent);
        }
    }

    // database data management methods
    public void updateDatabase()
    {
        // With no network this does nothing at all and shows no alert. The false argument is
        // passed to DatabaseUpdateTask unchanged.
        if (this.networkAvailable())
        {
            DatabaseUpdateTask task = new DatabaseUpdateTask(this.context, false);
            task.execute();
        }
    }

    /**
     * The prompt shows only when all of these hold: a network is up, at least 15 days have passed
     * since the last update, the never-remind flag is unset, and any remind-later wait has run at
     * least 3 days. Times are kept as float seconds since the epoch.
     */
    public void promptToUpdateDatabase()
    {
        if (this.networkAvailable())
        {
            final SharedPreferences prefs = this.context.getSharedPreferences(this.context.getString(R.string.preferences_name), Context.MODE_PRIVATE);

            // A missing last-updated value reads as 0, so the 15-day test below passes whenever
            // that key is absent.
            double last_updated = prefs.getFloat(this.context.getString(R.string.preferences_last_updated), 0);

            // 1296000 s is 15 × 86400. getTime() / 1000 is integer division of milliseconds, which
            // gives whole seconds. For example, a value last stored 14 days (1209600 s) ago skips
            // the prompt.
            if ((new Date()).getTime() / 1000 - last_updated >= 1296000)
            { // it's been 15 days since the last update
                boolean dont_remind = prefs.getBoolean(this.context.getString(R.string.preferences_dont_remind_database_update), false);

                if (!dont_remind)
                { // user has not specified to not be reminded
                    // The wait start is written only by the remind-later button below and is never
                    // cleared here, so each later check is measured from the most recent press.
                    if (prefs.contains(this.context.getString(R.string.preferences_wait_to_remind_start_time)))
                    { // check when the user had earlier decided to be reminded later
                        double wait_start = prefs.getFloat(this.context.getString(R.string.preferences_wait_to_remind_start_time), 0);

                        // 259200 s is 3 × 86400. A press 2 days (172800 s) ago returns early,
                        // while a press 3 or more days ago falls through to the dialog.
                        if ((new Date()).getTime() / 1000 - wait_start < 259200.0)
                        { // less than 3 days from start of wait
                            return;
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                    builder.setCancelable(false);
                    builder.setTitle(this.context.getString(R.string.promopt_update_database_title));
                    builder.setMessage(this.context.getString(R.string.promopt_update_database_message));
                    builder.setPositiveButton(this.context.getString(R.string.update_database), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            updateDatabase();
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(this.context.getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Milliseconds are cast to float before dividing, so the stored value
                            // is float seconds, the same form the check above reads back. apply()
                            // writes in the background, but the in-memory preferences see the new
                            // value at once.
                            editor.putFloat(context.getString(R.string.preferences_wait_to_remind_start_time), ((float) (new Date()).getTime()) / 1000);
                            editor.apply();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(this.context.getString(R.string.never_remind_me), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Once this flag is set the prompt never shows again, because nothing
                            // in this class resets it.
                            editor.putBoolean(context.getString(R.string.preferences_dont_remind_database_update), true);
                            editor.apply();
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    // general network-based asset fetching methods
    public boolean networkAvailable()
    {
        // No active network gives null, which counts as unavailable. A network that exists but is
        // still connecting also yields false.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows a non-cancelable notice with a single dismiss button; nothing else happens after it
     * closes.
     */
    public void displayNetworkRequiredAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setCancelable(false);
        builder.setTitle(this.context.getString(R.string.network_required));
        builder.setMessage(this.context.getString(R.string.feature_unavailable_without_network));
        builder.setNegativeButton(this.context.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public String cardImageURLForCardName(String card_name, boolean thumbnail)
    {
        // Each space, hyphen, slash, exclamation mark, double quote, colon and vertical bar
        // becomes an underscore, and every other character passes through unencoded. For example,
        // "A-B: C!" becomes A_B__C_, where ": " yields two underscores.
        String cleaned_name = card_name.replace(" ", "_").replace("-", "_").replace("/", "_").replace("!", "_").replace("\"", "_").replace(":", "_").replace("|", "_");

        if (thumbnail)
        {
            // The suffix goes before the extension, giving name_mobile_thumb.jpg.
            cleaned_name += "_mobile_thumb";
        }

        cleaned_name += ".jpg";

        return CardsProcessor.STATIC_URL + "/card_images/" + cleaned_name;
    }

    public String setImageURLForSetName(String set_name)
    {
        // Uses the same substitutions as cardImageURLForCardName, with no thumbnail variant and a
        // /set_images/ path.
        String cleaned_name = set_name.replace(" ", "_").replace("-", "_").replace("/", "_").replace("!", "_").replace("\"", "_").replace(":", "_").replace("|", "_");

        cleaned_name += ".jpg";

        return CardsProcessor.STATIC_URL + "/set_images/" + cleaned_name;
    }

    /**
     * Reads line by line and appends \n after each line, so \r\n endings become \n and a last line
     * without a newline gains one. Bytes are decoded with the default charset, and closing the
     * reader also closes the given stream.
     */
    public static String convertStreamToString(InputStream input_stream) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input_stream));
        StringBuilder sb =  new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) !=  null)
        {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public File trendingCardsPath()
    {
       // A single cache file with no parameters, so every caller shares one entry.
       return new File(context.getCacheDir(), "rising_and_falling.json");
    }
    public boolean hasTrendingCardData()
    {
        File file_path = this.trendingCardsPath();

        if (file_path.exists())
        {
            Date now = new Date();

            // Age in float seconds. A file modified 50 minutes ago gives 3000 < 3600 and counts as
            // fresh, while 61 minutes gives 3660 and counts as stale. A file dated in the future
            // gives a negative age and also counts as fresh.
            if ((now.getTime() - file_path.lastModified()) / 1000f < 60 * 60)
            { // less than 1 hours since last update
                return true;
            }
        }

        return false;
    }
    public JSONObject retrieveTrendingCardData() throws IOException, JSONException
    {
        JSONObject results;
        File file_path = trendingCardsPath();

        // A fresh cache wins. If opening or reading the file fails, json stays null and control
        // falls through to the network request.
        if (this.hasTrendingCardData())
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file_path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            String json = null;
            try {
                json = CardsProcessor.convertStreamToString(fis);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (json != null)
            {
                // A cached file that is not valid JSON throws JSONException here rather than
                // falling back to the network.
                results = new JSONObject(json);
                return results;
            }
        }

        String query_string = "/rising_and_falling";
        String retrieve_url = CardsProcessor.API_URL + query_string;

        URL url = new URL(retrieve_url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        String response;
        try {
            // The body is read fully as UTF-8 before disconnecting. For an HTTP error status
            // getInputStream throws IOException, which propagates to the caller.
            response = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }

        // A body that is not a JSON object throws JSONException, and getString throws too when the
        // status key is absent.
        results = new JSONObject(response);

        // Only successful responses are cached, so a failure is retried on the next call instead
        // of being served for the whole window.
        if (results.getString("status").equals("success"))
        { // cache valid response
            FileOutputStream out = new FileOutputStream(file_path);
            // The raw response text is written with the default charset. Overwriting the file
            // updates its modified time, which restarts the freshness window.
            out.write(response.getBytes());
            out.close();
        }
        else
        { // unexpected response
            // Callers get null for a status other than success, not an exception, and any stale
            // file is left as it was.
            results = null;
        }

        return results;
    }

    public File top100CardsPath(String rarity)
    {
        // One cache file per rarity string as given, with no case change. Since the query
        // lower-cases it, "Rare" and "rare" are cached separately but fetch the same data.
        return new File(context.getCacheDir(), rarity + "_top_100.json");
    }
    public boolean hasTop100Cards(String rarity)
    {
        File  file_path = this.top100CardsPath(rarity);

        if (file_path.exists())
        {
            Date now = new Date();

            // The window is 2 × 3600 = 7200 s.
            if ((now.getTime() - file_path.lastModified()) / 1000f < 2 * 3600)
            { // less than 2 hours since last update
                return true;
            }
        }

        return false;
    }
    public JSONObject retrieveTop100CardsData(String rarity) throws IOException, JSONException
    {
        JSONObject results;
        File file_path = this.top100CardsPath(rarity);

        // Same cache-then-network flow as retrieveTrendingCardData, with the two-hour window.
        if (this.hasTop100Cards(rarity))
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file_path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            String json = null;
            try {
                json = CardsProcessor.convertStreamToString(fis);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (json != null)
            {
                results = new JSONObject(json);
                return results;
            }
        }

        String query_string = "/top_100_cards?rarity=";
        // The rarity is lower-cased and then URL-encoded, so "Ultra Rare" gives
        // rarity=ultra%20rare.
        query_string += Uri.encode(rarity.toLowerCase());
        String retrieve_url = CardsProcessor.API_URL + query_string;

        URL url = new URL(retrieve_url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        String response;
        try {
            response = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }

        results = new JSONObject(response);

        if (results.getString("status").equals("success"))
        { // cache valid response
            FileOutputStream out = new FileOutputStream(file_path);
            out.write(response.getBytes());
            out.close();
        }
        else
        { // unexpected response
            results = null;
        }

        return results;
    }

    /**
     * No caching here: local mode reads a bundled raw resource, and otherwise each call fetches
     * from STATIC_URL.
     */
    public JSONObject retrieveRawCardsData(String card_type, boolean local_mode) throws JSONException, IOException
    {
        // Lower-cased first because raw resource names must be lower-case and both branches build
        // names from it. For example, "Monster" maps to resource monster_cards or the URL
        // /monster_cards.json.
        card_type = card_type.toLowerCase();
        JSONObject object;

        if (local_mode)
        {
            String file_name = String.format("%s_cards", card_type);
            // getIdentifier returns 0 when no such resource exists, and openRawResource then
            // throws Resources.NotFoundException.
            InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(file_name, "raw", context.getPackageName()));
            // Starts empty, so if reading fails the empty text makes the JSON parse below throw
            // JSONException.
            byte[] buffer = new byte[0];
            try {
                buffer = IOUtils.toByteArray(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }

            String json_string = new String(buffer);

            // The bundled file must hold a top-level JSON object, just like the remote one.
            object = new JSONObject(json_string);
        }
        else
        {
            String query_string = "/" + card_type + "_cards.json";
            String retrieve_url = CardsProcessor.STATIC_URL + query_string;

            URL url = new URL(retrieve_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            String response;
            try {
                response = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
            } finally {
                conn.disconnect();
            }

            object = new JSONObject(response);
        }

        return object;
    }
    /**
     * Same two-source pattern, but it returns a top-level JSON array read from raw card_sets or
     * from STATIC_URL/card_sets.json.
     */
    public JSONArray retrieveCardSets(boolean local_mode) throws JSONException, IOException
    {
        JSONArray array;

        if (local_mode)
        {
            String file_name = "card_sets";
            InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(file_name, "raw", context.getPackageName()));
            byte[] buffer = new byte[0];
            try {
                buffer = IOUtils.toByteArray(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }

            String json_string = new String(buffer);

            array = new JSONArray(json_string);
        }
        else
        {
            String query_string = "/card_sets.json";
            String retrieve_url = CardsProcessor.STATIC_URL + query_string;

            URL url = new URL(retrieve_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            String response;
            try {
                response = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
            } finally {
                conn.disconnect();
            }

            array = new JSONArray(response);
        }

        return array;
    }

    public File cardPricesDataPath(String card_name)
    {
        // The card name is URL-encoded, so a slash in it stays inside the file name.
        return new File(context.getCacheDir(), Uri.encode(card_name) + "_prices.json");
    }
    /**
     * Uses a two-hour window, matching the top 100 lists.
     */
    public boolean hasCardPricesDataForCardNamed(String card_name)
    {
        File file_path = this.cardPricesDataPath(card_name);

        if (file_path.exists())
        {
            Date now = new Date();

            if ((now.getTime() - file_path.lastModified()) / 1000f < 2 * 3600)
            { // less than 2 hours since last update
                return true;
            }
        }

        return false;
    }
    public JSONObject retrieveCardPricesForCardNamed(String card_name) throws JSONException, IOException
    {
        File file_path = this.cardPricesDataPath(card_name);
        JSONObject results;

        // Same cache-then-network flow as the other retrieve methods, keyed by card name.
        if (this.hasCardPricesDataForCardNamed(card_name))
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file_path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            String json = null;
            try {
                json = CardsProcessor.convertStreamToString(fis);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (json != null)
            {
                results = new JSONObject(json);
                return results;
            }
        }

        String query_string = "/get_card_prices_v3/";
        // This encoding matches the cache file name, so a card named A/B is requested as
        // /get_card_prices_v3/A%2FB.
        query_string += Uri.encode(card_name);
        String retrieve_url = CardsProcessor.API_URL + query_string;

        URL url = new URL(retrieve_url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        String response;
        try {
            response = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }

        results = new JSONObject(response);

        if (results.getString("status").equals("success"))
        { // cache valid response
            FileOutputStream out = new FileOutputStream(file_path);
            out.write(response.getBytes());
            out.close();
        }
        else
        { // unexpected response
            results = null;
        }

        return results;
    }

    public File priceHistoryDataPath(String print_tag, String rarity)
    {
        // Print tag and rarity go into the name as given, without encoding. For example, tag X-1
        // with rarity Rare gives X-1_Rare_price_history.json.
        return new File(context.getCacheDir(), String.format("%s_%s_price_history.json", print_tag, rarity));
    }
    public boolean hasPriceHistoryData(String print_tag, String rarity)
    {
        File file_path = this.priceHistoryDataPath(print_tag, rarity);

        if (file_path.exists())
        {
            Date now = new Date();

            // The window is 4 × 3600 = 14400 s.
            if ((now.getTime() - file_path.lastModified()) / 1000f < 4 * 3600)
            { // less than 4 hours since last update
                return true;
            }
        }

        return false;
    }
    public JSONObject retrievePriceHistoryData(String print_tag, String rarity) throws JSONException, IOException
    {
        File file_path = this.priceHistoryDataPath(print_tag, rarity);
        JSONObject results;

        if (this.hasPriceHistoryData(print_tag, rarity))
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file_path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            String json = null;
            try {
                json = CardsProcessor.convertStreamToString(fis);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (json != null)
            {
                results = new JSONObject(json);
                return results;
            }
        }

        // The print tag goes into the path as given, and only the rarity is encoded, so "Super
        // Rare" becomes ?rarity=Super%20Rare.
        String query_string = "/price_history/" + print_tag + "?rarity=";
        query_string += Uri.encode(rarity);
        String retrieve_url = CardsProcessor.API_URL + query_string;

        URL url = new URL(retrieve_url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        String response;
        try {
            response = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }

        results = new JSONObject(response);

        if (results.getString("status").equals("success"))
        { // cache valid response
            FileOutputStream out = new FileOutputStream(file_path);
            out.write(response.getBytes());
            out.close();
        }
        else
        { // unexpected response
            results = null;
        }

        return results;
    }

    public File purchaseStatisticDataPath(String time_frame)
    {
       // One cache file per time-frame string, placed in the name without encoding.
       return new File(context.getCacheDir(), String.format("purhcase_statistics_%s.json", time_frame));
    }
    public boolean hasPurchaseStatisticData(String time_frame)
    {
        File file_path = this.purchaseStatisticDataPath(time_frame);

        if (file_path.exists())
        {
            Date now = new Date();

            // Uses the same four-hour window as price history.
            if ((now.getTime() - file_path.lastModified()) / 1000f < 4 * 3600)
            { // less than 4 hours since last update
                return true;
            }
        }

        return false;
    }
    public JSONObject retrievePurchaseStatisticData(String time_frame) throws JSONException, IOException
    {
        File file_path = this.purchaseStatisticDataPath(time_frame);
        JSONObject results;

        if (this.hasPurchaseStatisticData(time_frame))
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file_path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            String json = null;
            try {
                json = CardsProcessor.convertStreamToString(fis);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (json != null)
            {
                results = new JSONObject(json);
                return results;
            }
        }

        String query_string = "/purchase_statistics?filter=";
        // The time frame is sent URL-encoded as the filter parameter, and its raw form keys the
        // cache file.
        query_string += Uri.encode(time_frame);
        String retrieve_url = CardsProcessor.API_URL + query_string;

        URL url = new URL(retrieve_url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        String response;
        try {
            response = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }

        results = new JSONObject(response);

        if (results.getString("status").equals("success"))
        { // cache valid response
            FileOutputStream out = new FileOutputStream(file_path);
            out.write(response.getBytes());
            out.close();
        }
        else
        { // unexpected response
            results = null;
        }

        return results;
    }

    public File setDataPath(String set_name)
    {
        // URL-encoded like the card name of cardPricesDataPath.
        return new File(context.getCacheDir(), String.format("set_data_%s.json", Uri.encode(set_name)));
    }
    public boolean hasSetData(String set_name)
    {
        File file_path = this.setDataPath(set_name);

        if (file_path.exists())
        {
            Date now = new Date();

            // A one-hour window, 3600 s, the same as the trending data.
            if ((now.getTime() - file_path.lastModified()) / 1000f < 3600)
            { // less than 1 hour since last update
                return true;
            }
        }

        return false;
    }
    public JSONObject retrieveSetData(String set_name) throws JSONException, IOException
    {
        File file_path = this.setDataPath(set_name);
        JSONObject results;

        // Same flow: a fresh cached file is parsed and returned, and otherwise the set data is
        // fetched and cached only on success.
        if (this.hasSetData(set_name))
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file_path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            String json = null;
            try {
                json = CardsProcessor.convertStreamToString(fis);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (json != null)
            {
                results = new JSONObject(json);
                return results;
            }
        }

        String query_string = "/set_data/";
        // The set name is URL-encoded into the path, as in the cache file name at setDataPath.
        query_string += Uri.encode(set_name);
        String retrieve_url = CardsProcessor.API_URL + query_string;

        URL url = new URL(retrieve_url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        String response;
        try {
            response = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }

        results = new JSONObject(response);

        if (results.getString("status").equals("success"))
        { // cache valid response
            FileOutputStream out = new FileOutputStream(file_path);
            out.write(response.getBytes());
            out.close();
        }
        else
        { // unexpected response
            // A status other than success yields null and leaves any older cache file untouched.
            results = null;
        }

        return results;
    }
}
