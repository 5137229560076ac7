/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications that open
 * MainActivity at a given URL. onMessageReceived reads the body, title and click_action keys from
 * the data payload, and calls sendNotification only when all three are present. sendNotification
 * puts click_action into the "url" extra, builds the notification on the "messages" channel and
 * posts it. onNewToken only logs the new token.
 */
package com.torrerel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private static final String TAG = "FCM Service";
    /**
     * The builder and the channel created in sendNotification both use this id; they must match
     * for the notification to appear on Android 8 and later.
     */
    private static final String CHANNEL_ID = "messages";

    private void sendNotification(String messageBody,String title,String url) {
        Log.d(TAG,"in send noti");
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url",url);
        // Every notification uses request code 0 and FLAG_ONE_SHOT, so the pending intent can be
        // sent only once; FLAG_UPDATE_CURRENT gives it the latest url.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The large icon is the launcher bitmap, while the small status-bar icon is a separate
        // mipmap set below.
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID);

        // Tapping fires the pending intent to open MainActivity, and auto-cancel removes the
        // notification at the same time.
        notificationBuilder.setLargeIcon(icon)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager =(NotificationManager) this.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // From Android 8 on, a notification shows only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Every post uses id 0, so a new notification replaces one that is still showing.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);
    }


    @Override
    public void onMessageReceived(RemoteMessage message){
        Log.d(TAG, message.toString());
        if (message.getData() != null) {
            Log.d(TAG, "in get data");

            Map<String, String> data = message.getData();
            String body = null ,title=null,clickAction=null;
            if (null != data.get("body")) {
                body = data.get("body");
            }
            if (null != data.get("title")) {
                title = data.get("title");
            }
            if (null != data.get("click_action")) {
                clickAction = data.get("click_action");
            }

            // A message that lacks any of the three keys is logged but shows nothing.
            if (body != null && title != null && clickAction != null){
                sendNotification(body,title,clickAction);
            }

        }

        Log.d(TAG, "From: " + message.getFrom());
    }
}
