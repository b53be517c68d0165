/*
 * Receives Firebase Cloud Messaging events. For each incoming message it pulls five fields from
 * the data payload and hands them, along with the sender, to
 * CustomFunctions.processPushNotification. It stores each refreshed token in preferences under
 * "fcm_token".
 */
package com.obronix.android;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.PreferencesManager;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getCanonicalName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String source = remoteMessage.getFrom();
        String flag = "",
                title = "",
                message = "",
                body = "",
                timestamp = "";
        // Map.get returns null for an absent key, so a missing field reaches
        // processPushNotification as null, not as the empty default.
        try {
            flag = data.get("flag");
            title = data.get("title");
            message = data.get("message");
            body = data.get("data");
            timestamp = data.get("timestamp");
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }

        CustomFunctions.processPushNotification(this, source, flag, title, message, body, timestamp);
    }

    @Override
    public void onNewToken(String token) {
        LogUtils.e(1, TAG, "refreshed fcm token");

         // Overwrites any earlier token, so only the latest one is kept.
         PreferencesManager.putString(getApplicationContext(), "fcm_token", token);
    }

}
