/*
 * Rebuilds the local card and set tables on a background thread while a non-cancelable spinner
 * dialog names the stage in progress. doInBackground clears the card tables, then inserts every
 * Monster, Spell and Trap card and every set name inside one transaction, gathering fetch failures
 * in error_messages rather than stopping. Only when no failure was recorded does it store the
 * update time and versionCode in preferences, which DBDataSource.databaseNeedsInitializing later
 * compares. onPostExecute then shows the collected errors, or marks first launch done and shows a
 * toast. local_mode is passed through to CardsProcessor and also changes the dialog title and the
 * stored time.
 */
package com.quanotro.yugiohprices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseUpdateTask extends AsyncTask<String, String[], String> {
    private Activity context;
    private ProgressDialog progress_dialog;
    private boolean local_mode;

    /**
     * Filled on the background thread and read in onPostExecute; any entry stops the preference
     * update and brings up the error dialog.
     */
    private ArrayList<String> error_messages = new ArrayList<String>();

    public DatabaseUpdateTask(Activity context, boolean local_mode) {
        this.context = context;
        this.local_mode = local_mode;

        progress_dialog = new ProgressDialog(this.context);
        progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back presses cannot cancel it while the transaction is open; only onPostExecute
        // dismisses it.
        progress_dialog.setCancelable(false);
        progress_dialog.setTitle(local_mode ?
                this.context.getString(R.string.initializing_database) :
                this.context.getString(R.string.updating_database)
        );
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Keeps the screen on for the whole run; onPostExecute clears the flag.
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        progress_dialog.show();
        // dimAmount 0 stops the dialog from darkening the activity; the dialog window is only
        // usable after show, hence the order.
        WindowManager.LayoutParams lp = progress_dialog.getWindow().getAttributes();
        lp.dimAmount = 0.0F;
        progress_dialog.getWindow().setAttributes(lp);
    }

    @Override
    protected String doInBackground(String... params) {
        // The task opens its own DBDataSource and closes it before returning. The clear runs
        // before the transaction starts, so the table drop is not part of it.
        final DBDataSource database = new DBDataSource(context);
        database.open();
        database.clearDatabase();
        database.beginTransaction();

        CardsProcessor processor = new CardsProcessor(context);
        // This capitalisation is passed to CardsProcessor as is; insertCard lowercases it, and
        // only Monster selects the monster columns.
        for (final String card_type: new String[]{"Monster", "Spell", "Trap"}){
            // The dialog belongs to the UI thread, so its message is changed through
            // runOnUiThread; card_type is final so the Runnable can capture it.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    progress_dialog.setMessage(String.format("%s Cards", card_type));
                }
            });

            JSONObject api_data = null;
            // A failed fetch records a message and skips only that card type; the loop goes on to
            // the next one.
            try {
                api_data = processor.retrieveRawCardsData(card_type, local_mode);
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                error_messages.add("Error retrieving card data for -- " + card_type);
            }

            if (api_data != null) {
                // Each top-level key maps to an object whose __keys__ array lists card names that
                // are also keys of that same object.
                Iterator<?> keys = api_data.keys();

                while (keys.hasNext()) {
                    String first_letter = (String) keys.next();

                    JSONObject all_data = null;
                    try {
                        all_data = api_data.getJSONObject(first_letter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONArray card_names = null;
                    try {
                        assert all_data != null;
                        card_names = all_data.getJSONArray("__keys__");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    assert card_names != null;
                    for (int i = 0; i < card_names.length(); i++) {
                        String card_name = null;
                        try {
                            card_name = card_names.getString(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject card_data = null;
                        try {
                            card_data = all_data.getJSONObject(card_name);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Cards with no object are skipped; a JSONException from insertCard skips
                        // just that card and is logged but not added to error_messages, so it does
                        // not block the preference update.
                        if (card_data != null) {
                            // Add card to the database
                            try {
                                database.insertCard(
                                        card_type,
                                        card_name,
                                        card_data
                                );
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d("logboys", e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        context.runOnUiThread(new Runnable() {
            public void run() {
                progress_dialog.setMessage("Card Sets");
            }
        });

        JSONArray card_sets = null;
        try {
            // A failed set fetch is recorded and the set loop below is skipped.
            card_sets = processor.retrieveCardSets(local_mode);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            error_messages.add("Error retrieving card data for card sets");
        }

        // Add card sets to the database
        if (card_sets != null) {
            for (int i = 0; i < card_sets.length(); i++) {
                String set_name = null;
                try {
                    set_name = card_sets.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("logboys", e.getMessage());
                }
                database.insertCardSet(set_name);
            }
        }

        // Save changes
        database.setTransactionSuccessful();
        // The transaction is always marked successful first, so every insert is committed even
        // when error_messages is not empty.
        database.endTransaction();
        database.close();

        // If success, then update the database information
        if (error_messages.size() == 0) {
            // These keys are what databaseNeedsInitializing reads; writing the version only on
            // success keeps that check returning true after a failed run.
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getString(R.string.preferences_name),
                    Context.MODE_PRIVATE
            );
            SharedPreferences.Editor editor = prefs.edit();

            Date date = new Date();
            // Seconds since the epoch as a float; in local mode a fixed timestamp is stored
            // instead of the clock.
            float cur_time = local_mode ? 1441232300 : date.getTime() / 1000f;

            editor.putFloat(context.getString(R.string.preferences_last_updated), cur_time);

            // Same 10000 fallback as DBDataSource, so the stored and compared versions agree when
            // the package lookup fails.
            int current_version = 10000;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                current_version = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            editor.putInt(context.getString(R.string.preferences_last_version), current_version);
            editor.apply();
        }

        try {
            // Keeps the finished dialog up for one more second before the overlay is hidden and
            // onPostExecute runs.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Make the transparent overlay invisible
        context.runOnUiThread(new Runnable() {
            public void run() {
                // findViewById returns null when the hosting layout has no such overlay, so the
                // check keeps this from throwing.
                View overlay = context.findViewById(R.id.transparentOverlay);
                if(overlay != null){
                    overlay.setVisibility(View.GONE);
                }
            }
        });

        return "All done!";
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);

        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (progress_dialog.isShowing()){
            progress_dialog.dismiss();
        }

        // Joins messages with a blank line between them and none after the last; messages A and B
        // become A, blank line, B.
        if (error_messages.size() != 0) {
            String error_message = "";
            for (int i = 0; i < error_messages.size(); i++) {
                error_message += error_messages.get(i);
                if (i + 1 != error_messages.size()) {
                    error_message += "\n\n";
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Update Error!")
                    .setMessage(error_message)
                    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } else {
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getString(R.string.preferences_name),
                    Context.MODE_PRIVATE
            );

            // The first-launch flag is set only after an error-free run, so a failed first update
            // leaves it false.
            boolean first_time_performed = prefs.getBoolean(
                    context.getString(R.string.preferences_first_launch_performed),
                    false
            );
            if (!first_time_performed) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(context.getString(R.string.preferences_first_launch_performed), true);
                editor.apply();
            }

            Toast toast = Toast.makeText(context, "Database Updated Successfully!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
