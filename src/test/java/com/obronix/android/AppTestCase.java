package com.obronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obronix.android.activities.LoginActivity;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.activities.StoriesActivity;
import com.obronix.android.utils.CartUtils;
import com.obronix.android.utils.DatabaseOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import backend.BackendServer;

/** Starts the backend replacement on a free loopback port and points the app at it, as a run does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected BackendServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        useDeviceStorage();
        freshProcess();
        server = BackendServer.start(0);
        context = RuntimeEnvironment.getApplication();
        pointAppAt(context, server.port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Host setup: the public Downloads folder under the external storage, as on a device (the
     * FileProvider's "Download/" root expects it there), and FileProvider's per-process cache of
     * roots emptied, since each test gets its own folders.
     */
    private static void useDeviceStorage() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Empties the app's static maps and lists (the database caches, the cart, the download tasks)
     * and drops the local broadcast manager with the receivers of earlier tests' screens, as a new
     * process starts with them: the sandbox keeps statics from one test to the next.
     */
    private static void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseOpenHelper.class, CartUtils.class, MyApplication.class, StoriesActivity.class})
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Map) ((Map<?, ?>) value).clear();
                if (value instanceof Collection) ((Collection<?>) value).clear();
            }
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    static void pointAppAt(Context context, int port) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("apadana_home_url", "http://127.0.0.1:" + port)
                .putInt("config_version", 10)
                .commit();
    }

    /** Signs in through LoginActivity's two pages, as a user would, and returns the MainActivity it opens. */
    protected MainActivity signIn(String mobileNumber) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.mobile_number)).setText(mobileNumber);
        login.findViewById(R.id.send).performClick();
        waitFor("the code", () -> server.state().lastCodes.containsKey(mobileNumber));
        ((EditText) login.findViewById(R.id.code)).setText(server.state().lastCodes.get(mobileNumber));
        waitFor("the confirm page", () -> login.findViewById(R.id.login).isShown());
        login.findViewById(R.id.login).performClick();
        return next(login, MainActivity.class);
    }

    /** Signs in and waits until the main screen's sync has filled the local catalogue. */
    protected MainActivity signInAndSync(String mobileNumber) {
        MainActivity main = signIn(mobileNumber);
        waitFor("the sync", () -> PreferenceManager.getDefaultSharedPreferences(context).getLong("data_timestamp", 0) > 0);
        return main;
    }

    /** Waits until a snackbar with this text is in the activity's window. */
    protected static void waitForSnackbar(Activity activity, String text) {
        waitFor("the message \"" + text + "\"", () -> holdsSnackbar(activity.getWindow().getDecorView(), text));
    }

    private static boolean holdsSnackbar(View view, String text) {
        if (view.getId() == R.id.snackbar_text && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (holdsSnackbar(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Runs the main looper, letting the clock move, until the condition holds or 20 s of real time pass. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another one and starts it as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
