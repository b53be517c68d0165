package com.obronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.volley.RequestQueue;
import com.obronix.android.activities.LoginActivity;
import com.obronix.android.activities.SplashActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: SplashActivity asks for the options and, with no member signed in, opens LoginActivity. */
public class SplashTest extends AppTestCase {

    @Test
    public void withTheServerUpTheSplashOpensLogin() {
        LoginActivity login = startThroughSplash();
        assertEquals("Asia/Tehran", PreferenceManager.getDefaultSharedPreferences(context).getString("apadana_timezone", ""));
        assertTrue(login.findViewById(R.id.mobile_number).isShown());
    }

    @Test
    public void withTheServerDownTheSplashStillOpensLoginAfterItsTimeout() {
        server.stop();
        LoginActivity login = startThroughSplash();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("apadana_timezone"));
        assertTrue(login.findViewById(R.id.mobile_number).isShown());
    }

    @Test
    public void aServerAnsweringAfterTheTimeoutStillLeadsToLogin() {
        SplashActivity splash;
        // The server holds its answers while the splash's clock runs past the 9 s.
        synchronized (server.state()) {
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        assertTrue(next(splash, LoginActivity.class).findViewById(R.id.mobile_number).isShown());
    }

    /**
     * Starts the splash and lets its two start-up requests finish before its clock runs (as a
     * server answering well within the 9 s does), then runs the clock until the next screen.
     */
    private LoginActivity startThroughSplash() {
        AtomicInteger finished = new AtomicInteger();
        RequestQueue queue = MyApplication.getInstance().getRequestQueue();
        queue.addRequestFinishedListener(request -> finished.incrementAndGet());
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.spinner).getVisibility());

        long end = System.currentTimeMillis() + 20000;
        while (finished.get() < 2) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the start-up requests");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        LoginActivity login = next(splash, LoginActivity.class);
        assertEquals(View.GONE, splash.findViewById(R.id.spinner).getVisibility());
        assertTrue(splash.isFinishing());
        // The splash's own single launch, 9 s after it started.
        assertTrue(SystemClock.uptimeMillis() - start >= 9000);
        return login;
    }
}
