/*
 * Runs the backend replacement, points the app at it, and then follows the app from its splash
 * screen through each screen it opens by itself. The loop lets each screen run, saves a PNG of it,
 * and watches for the next activity that screen starts. When a screen starts nothing within the
 * wait, the loop ends and the server stops.
 */
package com.obronix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obronix.android.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The start command's host (see README): runs the backend replacement on loopback, launches the
 * app from its launcher activity and lets its own code go on, printing each screen it reaches and
 * saving a PNG of it under target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from the "port" system property, or 0 when it is not set.
        BackendServer server = BackendServer.start(Integer.getInteger("port", 0));
        AppTestCase.pointAppAt(RuntimeEnvironment.getApplication(), server.port());
        System.out.println("backend replacement at http://127.0.0.1:" + server.port());
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each pass handles one screen, and `screen` stays null when the current screen starts no
        // other.
        for (int shown = 1; screen != null; shown++) {
            Activity current = screen;
            screen = null;
            // One second of simulated time lets the screen load before it is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            save(current, shown);
            // Up to 300 steps of 100 ms simulated time, 30 s in all, with a short real sleep so
            // the server's answers can arrive.
            for (int step = 0; step < 300 && screen == null; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
                Intent next = shadowOf(current).getNextStartedActivity();
                // Only explicit intents name a class that can be built, so other intents are
                // passed over.
                if (next != null && next.getComponent() != null) {
                    screen = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                }
            }
        }
        server.stop();
    }

    private static void save(Activity activity, int index) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Lays the window out at a fixed 1080 by 1920, so every PNG has the same size whatever the
        // emulated display is.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Drawing real pixels needs the NATIVE graphics mode set on the class.
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + index + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens when it is missing, so the first save does not fail.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + index + ": " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
