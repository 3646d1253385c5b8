/*
 * Posts a notification for each incoming Firebase Cloud Messaging message. The title and body come
 * from the message's notification part, and a click_action value comes from its data part.
 * click_action chooses the activity the notification opens: PremiumActivity for
 * "PREMIUM_ACTIVITY", MainActivity otherwise.
 */
package tk.zalrivan.bluebatt.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.activities.MainActivity;
import tk.zalrivan.bluebatt.activities.PremiumActivity;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * clickAction is compared directly, so it must not be null; any other value, including the
     * empty default, opens MainActivity.
     */
    private void showNotification(String title, String body, String clickAction) {
        Intent i;
        if(clickAction.equals("PREMIUM_ACTIVITY"))
            i = new Intent(this, PremiumActivity.class);
        else
            i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , i, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "bluebatt")
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_not_bluebatt)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26+ the channel must exist before notify; it is the one NBIJob posts on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("bluebatt", "BlueBatt", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("");
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The id is always 0, so a new message replaces the previous one if it is still shown.
        notificationManager.notify(0 , notificationBuilder.build());
    }

    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // These empty defaults remain when the message has no notification part or no
        // click_action.
        String notificationTitle = "", notificationBody = "", clickAction = "";

        if(remoteMessage.getNotification() != null){
            notificationTitle = remoteMessage.getNotification().getTitle();
            notificationBody = remoteMessage.getNotification().getBody();
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try
            {
                // getString throws JSONException when click_action is absent. The catch below
                // handles it, leaving clickAction empty so MainActivity opens.
                JSONObject json = new JSONObject(remoteMessage.getData());
                if(json.getString("click_action") != null)
                    clickAction = json.getString("click_action");
            } catch (
                    JSONException e) {
                e.printStackTrace();
            }
        }

        showNotification(notificationTitle, notificationBody, clickAction);
    }
}
