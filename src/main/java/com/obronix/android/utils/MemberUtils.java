/*
 * Reads the signed-in member's details from PreferencesManager, using fixed defaults for keys that
 * were never stored, and builds a display name and profile image URL from them. checkLogin
 * refreshes those details from the server by posting the stored mobile number and FCM token to the
 * login-check endpoint. On success it rewrites every member key before passing the response on. On
 * an error response it marks the member logged out and opens LoginActivity. Each outcome is passed
 * on to the caller's listener when one is given.
 */
package com.obronix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.obronix.android.activities.LoginActivity;
import com.obronix.android.info.EndPoints;

import java.util.HashMap;

import org.json.JSONObject;

public class MemberUtils {
    private static final String TAG = MemberUtils.class.getCanonicalName();

    public static boolean isLoggedIn(Context context) {
        return PreferencesManager.getBoolean(context, "logged_in", false);
    }

    /**
     * Returns 0 when no id has been stored, and getRole below returns "user" in that case.
     */
    public static long getId(Context context) {
        return PreferencesManager.getLong(context, "id", 0L);
    }

    public static String getRole(Context context) {
        return PreferencesManager.getString(context, "role", "user");
    }

    public static String getSessionId(Context context) {
        return PreferencesManager.getString(context, "session_id", "");
    }

    public static String getProfileName (Context context) {
        String username = PreferencesManager.getString(context, "username", "");
        String firstName = PreferencesManager.getString(context, "first_name", "");
        String lastName = PreferencesManager.getString(context, "last_name", "");

        return getProfileName(username, firstName, lastName);
    }

    /**
     * The first and last names are joined with a space and trimmed, so a missing part leaves no
     * stray space. For example, "Ann" and "" give "Ann", while two empty names fall back to the
     * username.
     */
    public static String getProfileName(String username, String firstName, String lastName) {
        String profileName = (firstName + " " + lastName).trim();
        if (profileName.isEmpty()) {
            profileName = username;
        }

        return profileName;
    }

    public static String getProfileImage (Context context) {
        EndPoints endPoints = new EndPoints(context);
        String fileUri = PreferencesManager.getString(context, "profile_image", "");
        // With no stored image path the result is an empty string and EndPoints is not asked for a
        // URL.
        if (fileUri.isEmpty()) {
            return "";
        } else {
            // The stored updated_at number, 0 if absent, is passed as the hashCode argument
            // together with the file path.
            String hashCode = String.valueOf(PreferencesManager.getInt(context, "updated_at", 0));
            return endPoints.getProfileImage(fileUri, hashCode);
        }
    }

    public static void checkLogin(final Context context, final APIManager.OnResponseListener onResponseListener) {
        // When the member is not logged in, no request is sent and the listener is never called.
        // The context is finished only when it is an AppCompatActivity.
        if (!isLoggedIn(context)) {
            if (context instanceof AppCompatActivity) {
                ((AppCompatActivity) context).finish();
            }

            return;
        }

        final EndPoints endPoints = new EndPoints(context);
        APIManager apiManager = new APIManager(context);
        // The anonymous HashMap subclass fills phone and fcm_token from preferences, and each
        // value is an empty string when unset.
        apiManager.postRequest(endPoints.checkObroNixLogin(), new HashMap<String, String>() {{
            put("phone", PreferencesManager.getString(context, "mobile_number", ""));
            put("fcm_token", PreferencesManager.getString(context, "fcm_token", ""));
        }}, new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int statusCode, String successMsg, JSONObject responseObject, JSONObject errors) {
                // If any field is missing or mistyped, keys already written stay saved, and the
                // caller hears onFail instead of onSuccess.
                try {
                    JSONObject memberObj = responseObject.getJSONObject("member");

                    PreferencesManager.putBoolean(context, "logged_in", true);
                    PreferencesManager.putString(context, "session_id", memberObj.getString("session_id"));
                    // The leading "0" lets an empty id parse as 0 instead of throwing, and "42"
                    // becomes "042", which parses to 42.
                    PreferencesManager.putLong(context, "id", Long.parseLong("0" + memberObj.getString("id")));
                    PreferencesManager.putString(context, "username", memberObj.getString("username"));
                    PreferencesManager.putString(context, "role", memberObj.getString("role"));
                    PreferencesManager.putString(context, "email", memberObj.getString("email"));
                    PreferencesManager.putString(context, "email_status", memberObj.getString("email_status"));
                    PreferencesManager.putString(context, "profile_image", memberObj.getString("profile_image"));
                    PreferencesManager.putString(context, "first_name", memberObj.getString("first_name"));
                    PreferencesManager.putString(context, "last_name", memberObj.getString("last_name"));
                    PreferencesManager.putString(context, "mobile_number", memberObj.getString("mobile_number"));
                    PreferencesManager.putString(context, "mobile_number_status", memberObj.getString("mobile_number_status"));
                    // balance and updated_at must be numeric in the JSON, otherwise the get call
                    // throws and control goes to the catch.
                    PreferencesManager.putLong(context, "balance", memberObj.getLong("balance"));
                    PreferencesManager.putInt(context, "updated_at", memberObj.getInt("updated_at"));
                    PreferencesManager.putString(context, "addresses", memberObj.getString("addresses"));

                    // The caller's onSuccess runs only after all member keys have been written, so
                    // it can read the fresh values.
                    if (onResponseListener != null)
                        onResponseListener.onSuccess(statusCode, successMsg, responseObject, errors);
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                    if (onResponseListener != null)
                        onResponseListener.onFail(e.getMessage());
                }
            }

            @Override
            public void onError(int statusCode, String errorMsg, JSONObject responseObject, JSONObject errors) {
                // Clearing profile_image makes getProfileImage return an empty string until a
                // later check succeeds.
                PreferencesManager.putBoolean(context, "logged_in", false);
                PreferencesManager.putString(context, "profile_image", "");

                // LoginActivity is started before the current screen is closed, and the current
                // screen is finished only when the context is an Activity.
                context.startActivity(new Intent(context, LoginActivity.class));
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }

                if (onResponseListener != null)
                    onResponseListener.onError(statusCode, errorMsg, responseObject, errors);
            }

            @Override
            public void onFail(String errorMsg) {
                // Failures and completion pass straight through to the caller without touching
                // stored preferences.
                if (onResponseListener != null)
                    onResponseListener.onFail(errorMsg);
            }

            @Override
            public void onComplete(int statusCode, String msg, JSONObject responseObject, JSONObject errors) {
                if (onResponseListener != null)
                    onResponseListener.onComplete(statusCode, msg, responseObject, errors);
            }
        });
    }
}
