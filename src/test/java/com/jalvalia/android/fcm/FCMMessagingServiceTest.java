/*
 * Robolectric tests of FCMMessagingService through a subclass whose push object is the message's
 * "text" data entry. A new token must be stored in the shared preferences and passed to
 * onTokenReady. A received message must reach a registered FCMInAppReceiver and raise no
 * notification, or become a notification once no receiver is registered. Each delivery builds a
 * fresh service, so whether a receiver is registered at delivery time decides which route the
 * message takes.
 */
package com.jalvalia.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** A caller's service: the message's text is the push object, shown as a notification. */
    public static class PrinterMessagingService extends FCMMessagingService<String> {
        /**
         * Holds the last token given to onTokenReady, so the test can check the hand-off without a
         * listener.
         */
        String readyToken;

        @Override
        public void onTokenReady(String token) {
            readyToken = token;
        }

        @Override
        public String getPushObject(RemoteMessage message) {
            // Returns null for a message without a "text" entry; deliver always adds one.
            return message.getData().get("text");
        }

        @Override
        public void showNotification(String text) {
            // The notification id is fixed at 1, so a second notification from this service would
            // replace the first.
            getSystemService(NotificationManager.class).notify(1, new Notification.Builder(this, "push")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).setContentText(text).build());
        }
    }

    /**
     * Builds and starts a new service for each message, then runs the main looper until idle so
     * that work posted there finishes before the assertions run.
     */
    private static void deliver(String text) {
        Robolectric.setupService(PrinterMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("printerutility@fcm.googleapis.com").addData("text", text).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewTokenIsSavedAndHandedOn() {
        PrinterMessagingService service = Robolectric.setupService(PrinterMessagingService.class);

        // Called directly, as the platform would when a token is issued; the token should then be
        // both saved and handed on.
        service.onNewToken("fcm-token-1");

        assertEquals("fcm-token-1", app.getSharedPreferences(PrefsHelper.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PrefsHelper.FCM_TOKEN, null));
        assertEquals("fcm-token-1", service.readyToken);
    }

    @Test
    public void aMessageIsDeliveredInAppWhileAReceiverIsRegistered() {
        List<String> received = new ArrayList<>();
        FCMInAppReceiver<String> receiver = new FCMInAppReceiver<>();
        receiver.register(app, received::add);

        deliver("Firmware 2.1.4 is ready");

        assertEquals(List.of("Firmware 2.1.4 is ready"), received);
        // No notification shows that the in-app route took the message instead of both routes
        // firing.
        assertEquals(0, shadowOf(notifications).size());
        receiver.unregister(app);
    }

    @Test
    public void aMessageIsANotificationWhenNoReceiverIsRegistered() {
        List<String> received = new ArrayList<>();
        FCMInAppReceiver<String> receiver = new FCMInAppReceiver<>();
        receiver.register(app, received::add);
        // Registering and then unregistering leaves no receiver, so the message must fall through
        // to a notification and the list must stay empty.
        receiver.unregister(app);

        deliver("Firmware 2.1.4 is ready");

        assertTrue(received.isEmpty());
        assertEquals("Firmware 2.1.4 is ready",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
