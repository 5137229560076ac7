/*
 * The test starts MyFirebaseMessagingService with Robolectric, hands it data-only RemoteMessages
 * through onMessageReceived, and then reads back what Robolectric's shadow NotificationManager
 * recorded. The first test checks the title and text, the Intent behind the tap and the channel.
 * It then sends a second message and checks that the entry at index 0 carries the newer link. The
 * second test sends a message with no title and expects nothing to be posted.
 */
package com.torrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: a push message with body, title and click_action becomes a notification that opens its url. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Fetches the application's NotificationManager on every call; shadowOf on it exposes the
     * notifications the service posted.
     */
    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aFullMessagePostsANotificationThatOpensItsUrl() {
        // setupService creates the service and runs its onCreate, so messages go to a started
        // service rather than a bare object.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The message has only data entries (body, title, click_action) and no notification
        // payload.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("body", "Invoice 42 was paid")
                .addData("title", "Payment").addData("click_action", "https://demo/owner/invoices/view/42").build());

        // get(0) throws IndexOutOfBoundsException, rather than failing an assertion, if nothing
        // was posted.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Payment", shadowOf(notification).getContentTitle().toString());
        assertEquals("Invoice 42 was paid", shadowOf(notification).getContentText().toString());
        // getSavedIntent returns the Intent that the PendingIntent wraps, so its target class and
        // extras can be checked without firing it.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("https://demo/owner/invoices/view/42", opens.getStringExtra("url"));
        // From API 26 on, a notification posted to a channel that was never created is not shown,
        // so the channel it names must exist.
        assertNotNull(notifications().getNotificationChannel(notification.getChannelId()));

        // A later message with another link replaces it, and its tap opens the later link.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("body", "Invoice 43 was paid")
                .addData("title", "Payment").addData("click_action", "https://demo/owner/invoices/view/43").build());
        // This passes only if index 0 now holds the notification with the 43 link.
        Notification later = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("https://demo/owner/invoices/view/43",
                shadowOf(later.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void aMessageWithoutATitlePostsNone() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("body", "Invoice 42 was paid")
                .addData("click_action", "https://demo/owner/invoices/view/42").build());
        // A count of zero means the message without a title was dropped, not posted with an empty
        // title.
        assertEquals(0, shadowOf(notifications()).size());
    }
}
