/*
 * Reads and writes single values in the app's default SharedPreferences file, opened afresh on
 * each call. Every getter catches any exception, such as a ClassCastException when the key holds a
 * different type, and returns the caller's default instead. Every setter commits synchronously, so
 * the value is on disk when the method returns. isFirstTime is a one-shot flag built on the same
 * file.
 */
package com.obronix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesManager {

    private static final String TAG = PreferencesManager.class.getCanonicalName();

    /**
     * Returns true only on the first call for a key and stores false right away. For a missing key
     * "intro", the lookup gives the default true, writes false and returns true; the next call
     * reads false and returns false.
     */
    public static boolean isFirstTime(Context context, String key) {
        Boolean firstTime = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        firstTime = preferences.getBoolean(key, true);
        if (firstTime) {
            // first time
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, false);
            // commit blocks until the write reaches disk, so the flag is saved before true is
            // returned; its boolean result is ignored.
            editor.commit();
            return true;
        }

        return false;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        boolean value;
        try {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // If key holds a value of another type, getBoolean throws ClassCastException, which
            // the catch turns into defaultValue.
            value = preferences.getBoolean(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    public static String getString(Context context, String key, String defaultValue) {
        String value;
        try {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // defaultValue may be null, in which case a missing key returns null.
            value = preferences.getString(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    public static int getInt(Context context, String key, int defaultValue) {
        int value;
        try {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // A key stored with putLong or putFloat is not read as an int; the type mismatch falls
            // back to defaultValue.
            value = preferences.getInt(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        float value;
        try {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            value = preferences.getFloat(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    public static long getLong(Context context, String key, long defaultValue) {
        long value;
        try {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            value = preferences.getLong(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * commit does disk I/O on the calling thread, and a failed write is not reported because its
     * result is discarded.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // In SharedPreferences, storing a null string has the same effect as removing the key.
        editor.putString(key, value);
        editor.commit();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putFloat(Context context, String key, float value) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        // Like the other setters, this rewrites the preferences file before returning.
        editor.commit();
    }

}
