/*
 * Checks runtime permissions for an Activity and, when one is missing, requests the whole given
 * set at once with request code 1. The Activity's onRequestPermissionsResult therefore receives
 * the answer under that code. hasPermission and hasPermissions only read state and never prompt
 * the user.
 */
package com.obronix.android.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionManager {

    private static final String TAG = PermissionManager.class.getCanonicalName();

    public static boolean hasPermission(Activity activity, String permission) {
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasPermissions(Activity activity,
            String[] permissions) {
        // Stops at the first permission not granted; an empty array yields true.
        for (int i = 0; i < permissions.length; i++) {
            if (ActivityCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void verifyPermissions(Activity activity, String[] permissions,
            boolean forceRequestPermission) {
        // A single request covers every permission, so the loop breaks after the first one it
        // finds not granted.
        for (int i = 0; i < permissions.length; i++) {
            int permission = ActivityCompat.checkSelfPermission(activity, permissions[i]);

            if (!forceRequestPermission) {
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // The full array is requested, not just the missing entry, so the result
                    // callback lists every permission passed in.
                    ActivityCompat.requestPermissions(activity, permissions, 1);
                    break;
                }
            } else {
                if (permission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(activity, permissions, 1);
                    break;
                }
            }
        }
    }

}
