package com.obronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obronix.android.info.Config;
import com.obronix.android.utils.APIManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Config against the backend replacement: the options land in preferences; a wrong hash is refused. */
public class ConfigTest extends AppTestCase {

    /** Records which of Config's callbacks ran, with the status and message of the last one. */
    private static class Seen implements APIManager.OnResponseListener {
        boolean success, error, fail;
        int status;
        String message;

        public void onFail(String s) { fail = true; message = s; }
        public void onComplete(int st, String m, JSONObject d, JSONObject e) { }
        public void onSuccess(int st, String m, JSONObject d, JSONObject e) { success = true; status = st; }
        public void onError(int st, String m, JSONObject d, JSONObject e) { error = true; status = st; message = m; }
    }

    @Test
    public void optionsLandInPreferences() throws Exception {
        server.state().settings.timezone = "Europe/Berlin";
        server.state().settings.lastVersion = 12;
        server.state().settings.versionCheck = false;
        server.state().settings.maintenanceMode = true;
        server.state().settings.maintenanceTime = 1500;
        server.state().settings.packages = "[\"gold\"]";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("apadana_version_check", true).commit();

        Seen seen = new Seen();
        new Config(context, seen);
        waitFor("the options", () -> seen.success || seen.error || seen.fail);
        waitFor("the slides", () -> prefs.contains("obronix_slides"));

        assertTrue(seen.success);
        assertEquals("Europe/Berlin", prefs.getString("apadana_timezone", ""));
        assertEquals("en", prefs.getString("apadana_language", ""));
        assertEquals("mobile", prefs.getString("apadana_recovery_type", ""));
        assertEquals(200, prefs.getInt("apadana_profile_image_max_file_size", 0));
        assertEquals(12, prefs.getInt("apadana_last_version", 0));
        assertFalse(prefs.getBoolean("apadana_version_check", true));
        assertTrue(prefs.getBoolean("apadana_maintenance_mode", false));
        assertEquals(1500, prefs.getLong("apadana_maintenance_time", 0));
        assertEquals("[\"gold\"]", prefs.getString("apadana_packages", ""));
        assertEquals("[]", prefs.getString("apadana_payment_countries", ""));
        // The run's own home URL survives: config_version 10 keeps Config's first-run seeding away.
        assertEquals(server.baseUrl(), prefs.getString("apadana_home_url", ""));

        JSONArray slides = new JSONArray(prefs.getString("obronix_slides", "[]"));
        assertEquals(server.state().slides.size(), slides.length());
        assertEquals("Android Basics", slides.getJSONObject(0).getString("title"));
        // Device and server share a clock here, so the offset is set and near zero.
        assertTrue(prefs.contains("time_difference"));
        assertTrue(Math.abs(prefs.getInt("time_difference", 99)) <= 2);
    }

    @Test
    public void wrongHashIsRefusedAndReachesOnError() {
        // The API path now differs from the one the app hashes, so the hash it sends is wrong
        // for the address the server receives.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("apadana_api_suburl", "api/v1/moved").commit();

        Seen seen = new Seen();
        new Config(context, seen);
        waitFor("the answer", () -> seen.success || seen.error || seen.fail);

        assertTrue(seen.error);
        assertFalse(seen.success || seen.fail);
        assertEquals(403, seen.status);
        assertEquals("Invalid request signature", seen.message);
        assertFalse(prefs.contains("apadana_timezone"));
    }
}
