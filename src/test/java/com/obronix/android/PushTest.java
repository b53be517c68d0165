/*
 * Robolectric tests for push messages: deliver() builds the intent the host sends for a messaging
 * event, and the app's messaging service, found through the manifest, shows it as a notification.
 * The first test checks titles, texts, channel and that a repeated flag updates one notification
 * instead of adding one. The second test checks that a new token is saved on the device at once
 * and sent to the server only when MainActivity next starts and runs its session check.
 */
package com.obronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.utils.PreferencesManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages reach the messaging service as the host hands them, and a new token reaches the server. */
public class PushTest extends AppTestCase {

    /**
     * Sent as the message's "from" extra in every delivery.
     */
    private static final String SENDER = "123456789012";

    @Test
    public void messagesShowOnTheAppsChannel() {
        // The shadow counts and looks up the notifications the service posts.
        ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));

        deliver("1000", "Hello", "First text");
        assertEquals(1, notifications.size());
        Notification first = notifications.getNotification(100012345);
        assertNotNull(first);
        assertEquals("Hello", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("First text", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getString(R.string.notification_channel_misc_id), first.getChannelId());
        // The channel must exist on the device, not only be named on the notification.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(first.getChannelId()));

        deliver("1001", "Order", "Your order was sent");
        assertEquals(2, notifications.size());
        // A second message with flag 1001 replaces the earlier one, so the count stays at two and
        // the text is the new one.
        deliver("1001", "Order", "Your order arrived");
        assertEquals(2, notifications.size());
        assertEquals("Your order arrived", notifications.getNotification(100112345).extras.getString(Notification.EXTRA_TEXT));

        // A flag that is not a number still yields its own notification.
        deliver("news", "News", "A flag with letters");
        assertEquals(3, notifications.size());
        assertEquals("News", notifications.getNotification(10001).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aNewTokenReachesTheServerAtTheNextSessionCheck() {
        signIn("09120000005");
        // The service is created directly, so onNewToken runs without any message.
        Service service = Robolectric.buildService(serviceClass(), new Intent()).create().get();
        ((FirebaseMessagingService) service).onNewToken("token-two");
        assertEquals("token-two", PreferencesManager.getString(context, "fcm_token", ""));
        // The server does not have the new token until the session check.
        assertNotEquals("token-two", server.state().memberByMobile("09120000005").fcmToken);

        // Starting MainActivity runs the session check, which sends the stored token.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the session check", () -> "token-two".equals(server.state().memberByMobile("09120000005").fcmToken));
    }

    /** Starts the service the manifest names for MESSAGING_EVENT with the message's extras. */
    private void deliver(String flag, String title, String message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        intent.putExtra("from", SENDER);
        // A distinct message id per call keeps two deliveries from looking like one repeated
        // message.
        intent.putExtra("google.message_id", "0:" + System.nanoTime());
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("data", "{}");
        // The timestamp is in seconds.
        intent.putExtra("timestamp", "" + System.currentTimeMillis() / 1000);
        // Each delivery uses a fresh service instance that is started once and then destroyed.
        Robolectric.buildService(serviceClass(), intent).create().startCommand(0, 1).destroy();
    }

    private Class<? extends Service> serviceClass() {
        // Asks the package manager which service handles messaging events in this package, as the
        // host would.
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        // Exactly one service must handle the event, or the delivery target would be unclear.
        assertEquals(1, found.size());
        try {
            return Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
