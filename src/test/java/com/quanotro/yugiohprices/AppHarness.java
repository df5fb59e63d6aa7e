package com.quanotro.yugiohprices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Shared by the tests and the start: the stand-in server, the launch of MainActivity, waiting for
 * background work, and reading what a screen shows.
 */
final class AppHarness {
    private static StandInServer server;

    private AppHarness() {
    }

    /**
     * Starts the stand-in server once per sandbox and points the app's two base URLs at it. Call
     * it before the app first touches CardsProcessor.
     */
    static StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(0);
            String base = "http://127.0.0.1:" + server.port();
            System.setProperty("yugiohprices.api_url", base + "/api");
            System.setProperty("yugiohprices.static_url", base + "/static");
        }
        return server;
    }

    /** The app started as its users start it, after the first launch filled the database. */
    static MainActivity launch() throws Exception {
        server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the first launch", () -> activity.findViewById(R.id.transparentOverlay).getVisibility() == View.GONE);
        return activity;
    }

    static <T extends Activity> T start(Class<T> activity_class, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        T activity = Robolectric.buildActivity(activity_class, intent).setup().get();
        idle();
        return activity;
    }

    /** The activity that the given one started last, created and shown. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            throw new AssertionError("No activity was started");
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activity_class = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(activity_class, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no spinner shows on the activity's screen. */
    static void waitForLoaded(Activity activity) {
        waitFor("the screen to load", () -> !loading(activity.getWindow().getDecorView()));
    }

    private static boolean loading(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ProgressBar || view.getId() == R.id.spinner) {
            return true;
        }
        List<View> children = new ArrayList<>();
        if (view instanceof AdapterView) {
            children = rows((AdapterView<?>) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                children.add(((ViewGroup) view).getChildAt(i));
            }
        }
        for (View child : children) {
            if (loading(child)) {
                return true;
            }
        }
        return false;
    }

    /** The first view of the type in the activity's window, such as the action bar's SearchView. */
    static <T extends View> T find(Activity activity, Class<T> type) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (type.isInstance(view)) {
                return type.cast(view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " on screen");
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Texts of the visible TextViews under the view, in layout order; a list's rows all count,
     * whether scrolled into view or not.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof AdapterView) {
            for (View row : rows((AdapterView<?>) view)) {
                collect(row, texts);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Every row of the list as its adapter builds it. */
    static List<View> rows(AdapterView<?> list) {
        List<View> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** Taps the row at the position, as the list's item click listener sees it. */
    static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Runs the action while the stand-in server is down, then starts it again on its port. */
    static void whileServerDown(Runnable action) throws Exception {
        int port = server().port();
        server.stop();
        try {
            action.run();
        } finally {
            server = new StandInServer(port);
        }
    }

    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** The dialog shown last, if it is still showing. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the button (DialogInterface.BUTTON_POSITIVE and so on) of the support alert dialog. */
    static void press(Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** Opens the navigation entry with the title, waits for its data and answers its view. */
    static View openScreen(MainActivity activity, String title) {
        ListView navigation = (ListView) activity.findViewById(R.id.navigation_list);
        for (int i = 0; i < navigation.getCount(); i++) {
            if (navigation.getItemAtPosition(i).equals(title)) {
                click(navigation, i);
            }
        }
        waitForLoaded(activity);
        return screen(activity).getView();
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Stores the answer as the fresh cache file at the path, as if the API had given it. */
    static void cache(File path, String json) throws IOException {
        Files.write(path.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    static DBDataSource openDatabase() {
        DBDataSource database = new DBDataSource(RuntimeEnvironment.getApplication());
        database.open();
        return database;
    }

    static android.content.SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }
}
