package com.quanotro.yugiohprices;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (the test run leaves it out): launches MainActivity under Robolectric
 * against the stand-in server, opens the navigation entry named by -Dscreen (the Watchlist
 * unless given), prints the texts on screen and saves the window as target/screen.png.
 *
 *   mvn -q test -Dtest=AppStart [-Dscreen="Top 100: Secret Rare"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHarness.launch();
        AppHarness.openScreen(activity, System.getProperty("screen", activity.getString(R.string.watchlist)));
        // Lets the images load.
        for (int i = 0; i < 50; i++) {
            AppHarness.idle();
            Thread.sleep(20);
        }

        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen: " + activity.getTitle());
        for (String text : AppHarness.texts(window)) {
            if (!text.isEmpty()) {
                System.out.println("  " + text);
            }
        }
        System.out.println("Window saved as target/screen.png");
    }
}
