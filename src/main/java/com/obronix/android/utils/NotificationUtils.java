/*
 * Builds Android notifications through chains of overloads that fill in -1, null and boolean
 * defaults and funnel into one full builder method, which then becomes a Notification with sound
 * and vibration defaults added. Every builder is tied to the channel id read from
 * R.string.notification_channel_misc_id. On Android O and later, showNotification registers that
 * channel with high importance before posting, so it exists by the time notify runs. The same
 * integer id passed to showNotification is what removeNotification later cancels.
 */
package com.obronix.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obronix.android.R;

public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getCanonicalName();

    public static Notification createNotification(Context context, int smallIcon, String title,
            String content) {
        return createNotification(context, smallIcon, title, content, null);
    }

    public static Notification createNotification(Context context, int smallIcon, String title,
            String content, Intent action) {
        // Defaults: no large icon, auto-cancel on, builder's own timestamp, default sound,
        // vibration on, LED off.
        return createNotification(context, smallIcon, -1, title, content, action, true, -1, true,
                -1, true, false, -1, -1, -1);
    }

    public static Notification createNotification(Context context, int smallIcon, int icon,
            String title, String content, Intent action, boolean autoCancel, long when,
            boolean sound, int audio, boolean vibrate, boolean led, int ledColor, int ledOn,
            int ledOff) {
        NotificationCompat.Builder builder = createNotificationBuilder(context, smallIcon, icon,
                title, content, action, autoCancel, when, led, ledColor, ledOn, ledOff);
        return createNotificationFromBuilder(builder, sound, audio, vibrate);
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context,
            int smallIcon, String title, String content) {
        return createNotificationBuilder(context, smallIcon, title, content, null);
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context,
            int smallIcon, String title, String content, Intent action) {
        // Sound and vibration are not builder settings here; they are added afterwards by
        // createNotificationFromBuilder.
        return createNotificationBuilder(context, smallIcon, -1, title, content, action, true, -1,
                false, -1, -1, -1);
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context,
            int smallIcon, int icon, String title, String content, Intent action,
            boolean autoCancel, long when, boolean led, int ledColor, int ledOn, int ledOff) {
        // A null context yields a null builder rather than an exception.
        if (context == null) {
            return null;
        }

        // This id must match the channel that showNotification creates, or on Android O and later
        // the notification is posted to a channel this class never registered.
        final String idChannel = context
                .getString(R.string.notification_channel_misc_id);
        final String nameChannel = context
                .getString(R.string.notification_channel_misc_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, idChannel)
                .setSmallIcon(smallIcon);

        // Priority only matters below Android O; from O onward the channel importance decides how
        // the notification is presented.
        builder.setPriority(Notification.PRIORITY_DEFAULT);

        // -1 means no large icon; otherwise icon is a drawable resource id decoded into a bitmap.
        if (icon != -1) {
            builder = builder.setLargeIcon(BitmapFactory.decodeResource(
                    context.getResources(), icon));
        }

        // The ticker reuses the content text rather than taking its own argument.
        builder = builder.setContentTitle(title)
                .setContentText(content).setTicker(content)
                .setAutoCancel(autoCancel);

        builder.setOngoing(false);

        // -1 keeps the builder's default timestamp instead of a caller-supplied epoch-millis
        // value.
        if (when != -1) {
            builder = builder.setWhen(when);
        }

        if (action != null) {
            // The flags are written onto the caller's Intent object itself, replacing any flags it
            // already had.
            action.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Every PendingIntent here uses request code 0, and FLAG_UPDATE_CURRENT replaces the
            // extras of a matching existing one. For example, two notifications whose intents
            // target the same activity but carry different extras both end up opening it with the
            // later extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    action, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }

        if (led) {
            LogUtils.d(3, TAG,
                    "[createNotification] notification has led.");
            // ledColor is an ARGB colour; ledOn and ledOff are the on and off durations in
            // milliseconds.
            builder.setLights(ledColor, ledOn, ledOff);
        }

        return builder;
    }

    public static Notification createNotificationFromBuilder(
            NotificationCompat.Builder builder) {
        return createNotificationFromBuilder(builder, true, -1, true);
    }

    public static Notification createNotificationFromBuilder(
            NotificationCompat.Builder builder, boolean playSound, int audio,
            boolean vibrate) {
        Notification notification = null;
        // Builds before Jelly Bean lack build(), so the older getNotification() is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // audio is OR-ed into the defaults bitmask, so it must be Notification.DEFAULT_* flags,
        // not a sound resource. Passing DEFAULT_SOUND | DEFAULT_LIGHTS, for example, turns on
        // both, while -1 falls back to DEFAULT_SOUND alone.
        if (playSound) {
            if (audio != -1) {
                notification.defaults |= audio;
            } else {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        if (vibrate) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        return notification;
    }

    public static void showNotification(Context context,
            Notification notification, int id) {

        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels only exist from Android O, and creating one whose id already exists does not
        // make a duplicate, so this runs on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String idChannel = context
                    .getString(R.string.notification_channel_misc_id);
            final String nameChannel = context
                    .getString(R.string.notification_channel_misc_name);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(
                    idChannel, nameChannel, importance);

            notificationChannel.setLightColor(ContextCompat.getColor(context,
                    R.color.colorPrimary));

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Posting with an id that is already showing replaces that notification rather than adding
        // a second one.
        notificationManager.notify(id, notification);
    }

    public static void removeNotification(final Context context,
            final int notificationId) {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationId must be the id given to showNotification; cancelling an id that is not
        // showing does nothing.
        notificationManager.cancel(notificationId);
    }
}
