/*
 * Sends a message to Android's Log as an error or debug entry, chosen by a one-letter type, and
 * drops it when its level is above Config.DEBUG_LEVEL. The shorter e and d overloads fill in level
 * 1 and, where no tag is given, this class's own name as the tag.
 */
package com.obronix.android.utils;

import android.util.Log;

import com.obronix.android.info.Config;

public class LogUtils {
    private static final String TAG = LogUtils.class.getCanonicalName();

    public static void Log(char type, int level, String tag, String msg) {
        // messages above the debug level are dropped
        if (level > Config.DEBUG_LEVEL) {
            return;
        }
        // Any type other than 'e' or 'd' matches no case, so the message is not logged.
        switch (type) {
            case 'e':
                Log.e(tag, msg);
                break;
            case 'd':
                Log.d(tag, msg);
                break;
        }
    }

    public static void e(int level, String tag, String msg) {
        Log('e', level, tag, msg);
    }

    public static void e(String msg) {
        Log('e', 1, TAG, msg);
    }

    public static void d(int level, String tag, String msg) {
        Log('d', level, tag, msg);
    }

    public static void d(String tag, String msg) {
        Log('d', 1, tag, msg);
    }

    public static void d(String msg) {
        Log('d', 1, TAG, msg);
    }
}
