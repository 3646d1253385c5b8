/*
 * Calls CustomFirebaseMessagingService.onMessageReceived with two messages and reads back
 * notification id 0 after each one. The second post replaces the first, so posted always sees the
 * latest. The helper joins the title, the text and the class the tap intent targets into one
 * string to compare.
 */
package tk.zalrivan.bluebatt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import tk.zalrivan.bluebatt.activities.MainActivity;
import tk.zalrivan.bluebatt.activities.PremiumActivity;

/**
 * Push message: a notification that opens PremiumActivity for click_action PREMIUM_ACTIVITY and
 * MainActivity otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static String posted(CustomFirebaseMessagingService service) {
        // Both messages are posted under id 0.
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(0);
        return shadowOf(notification).getContentTitle() + "|" + shadowOf(notification).getContentText() + "|"
                + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void messageNotificationOpensPremiumOrMain() {
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("click_action", "PREMIUM_ACTIVITY"),
                "Premium", "50% off"));
        assertEquals("Premium|50% off|" + PremiumActivity.class.getName(), posted(service));

        // no click_action: the main screen
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("campaign", "x"), "News", "Hello"));
        assertEquals("News|Hello|" + MainActivity.class.getName(), posted(service));
        // posted on a channel that exists, as Android 8 and later require
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        String channel = shadowOf(manager).getNotification(0).getChannelId();
        assertNotNull(channel);
        // The channel must be registered in the manager, not merely named on the notification.
        assertNotNull(manager.getNotificationChannel(channel));
    }
}
