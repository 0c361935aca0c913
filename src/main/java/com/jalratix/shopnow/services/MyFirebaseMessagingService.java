/*
 * Handles Firebase Cloud Messaging for the app. Intercom pushes are passed to the Intercom client,
 * and any message carrying a notification part becomes a system notification that opens
 * LandingDashboardActivity. The data payload supplies the id and type that are logged, the extras
 * put on the launch intent, and an optional image URL whose downloaded bitmap is shown in the
 * expanded view. An Intercom push still goes on to that notification check. Refreshed tokens are
 * sent to Intercom.
 */
package com.jalratix.shopnow.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.v2.LandingDashboardActivity;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * One client serves both push handling and token registration for this service instance.
     */
    private final IntercomPushClient intercomClient = new IntercomPushClient();

    private void showNotification(String messageId, String messageType, String messageTitle, String messageBody, Map<String, String> additionalData) {
        DebugLogger.log("MyFirebaseMessagingService", "Message sendNotification : id" + messageId);
        DebugLogger.log("MyFirebaseMessagingService", "Message sendNotification : type" + messageType);
        DebugLogger.log("MyFirebaseMessagingService", "Message sendNotification : title" + messageTitle);
        DebugLogger.log("MyFirebaseMessagingService", "Message sendNotification : messageBody" + messageBody);

        Intent intent = new Intent();
        Bitmap notificationImageBitmap = null; // picture shown in the expanded notification

        if (additionalData != null) {
            // Missing keys default to 0 or an empty string, so the dashboard gets all three extras
            // whenever a data map is passed. recordId and screenId values that are present go
            // through Integer.parseInt and must be decimal integers.
            int recordId = additionalData.containsKey("recordId") ? Integer.parseInt(additionalData.get("recordId")) : 0;
            int screenId = additionalData.containsKey("screenId") ? Integer.parseInt(additionalData.get("screenId")) : 0;
            String video = additionalData.containsKey("video") ? additionalData.get("video") : "";

            intent.putExtra("recordId", recordId);
            intent.putExtra("screenId", screenId);
            intent.putExtra("video", video);

            if (additionalData.containsKey("image")) {
                String url = additionalData.get("image");
                if (url != null && !url.isEmpty()) {
                    // The image is fetched on the calling thread before the notification is built,
                    // so posting waits for the download, up to the 30-second connect and read
                    // timeouts.
                    notificationImageBitmap = downloadBitmap(url);
                }
            }

            additionalData.containsKey("screenId");
        }

        intent.setClass(this, LandingDashboardActivity.class);
        // With CLEAR_TOP, an existing dashboard instance in the task has the activities above it
        // finished instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // FLAG_ONE_SHOT lets a tap fire this intent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // This channel id must match CHANNEL_ID below, or Oreo and later won't show the
        // notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "CH001");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // An empty title falls back to the app name, which on Android N and later then means no
        // title is set at all.
        if (messageTitle == null || messageTitle.isEmpty()) {
            messageTitle = getString(R.string.app_name);
        }

        // From Android N on, the title is set only when it differs from the app name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The check ignores case, so a title that differs from the app name only in case is
            // also left out.
            if (!messageTitle.equalsIgnoreCase(getString(R.string.app_name))) {
                notificationBuilder.setContentTitle(messageTitle);
            }
            notificationBuilder.setContentText(messageBody);
            NotificationCompat.BigTextStyle bgStyle = new NotificationCompat.BigTextStyle();
            bgStyle.bigText(messageBody);
            notificationBuilder.setStyle(bgStyle);
        } else {
            notificationBuilder.setContentTitle(messageTitle);
            NotificationCompat.BigTextStyle bgStyle = new NotificationCompat.BigTextStyle();
            bgStyle.bigText(messageBody);
            notificationBuilder.setStyle(bgStyle);
            notificationBuilder.setContentText(messageBody);
        }

        // setting image in notification if any
        if (notificationImageBitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(notificationImageBitmap);
            style.build();
            notificationBuilder.setStyle(style);
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
        int color = getResources().getColor(R.color.v2_green);
        notificationBuilder.setColor(color);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //create NotificationChannel in Android Oreo and Higher Version
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "CH001";// The id of the channel.
            CharSequence name = "Maplefield";
            String description = "Maplefield";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        if (notificationManager != null) {
            // A fixed id of 0 means each new notification replaces the one shown before it.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        DebugLogger.log("MyFirebaseMessagingService", "FCM onMessageReceived()");

        Map<String, String> data = message.getData();
        // Recognised Intercom payloads are handed off here without returning early.
        if (intercomClient.isIntercomPush(data)) {
            intercomClient.handlePush(this.getApplication(), data);
        }

        DebugLogger.log("MyFirebaseMessagingService", "FCM From : " + message.getFrom());
        DebugLogger.log("MyFirebaseMessagingService", "FCM ALL : " + message.getNotification());
        DebugLogger.log("MyFirebaseMessagingService", "FCM MessageType : " + message.getMessageType());
        DebugLogger.log("MyFirebaseMessagingService", "FCM MessageId : " + message.getMessageId());
        DebugLogger.log("MyFirebaseMessagingService", "FCM Message data payload: " + message.getData());

        String myString = message.getFrom() + "\n" +
                message.getMessageType() + "\n" +
                message.getMessageId() + "\n" +
                message.getData();

        // messageId keeps 123 only for a message with no data. Otherwise it and messageType take
        // the id and type entries, which are null when absent, and showNotification only logs
        // them.
        String messageType = "", messageId = "123";

        if (message.getData().size() > 0) {
            DebugLogger.log("MyFirebaseMessagingService", "Message data payload: " + message.getData());
            messageId = message.getData().get("id"); // get message id
            messageType = message.getData().get("type"); // get message type
        }

        // Data-only messages reach this point without a notification part and so post nothing.
        if (message.getNotification() != null) {
            showNotification(messageId, messageType, message.getNotification().getTitle(), message.getNotification().getBody(), message.getData());
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        DebugLogger.log("MyFirebaseMessagingService", "FCM refreshedToken received");
        intercomClient.sendTokenToIntercom(this.getApplication(), refreshedToken);
    }

    /**
     * Returns null when connecting, reading or decoding fails, including a response that
     * BitmapFactory can't decode, which leaves the notification text-only.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setReadTimeout(30000 /* milliseconds */);
            urlConnection.setConnectTimeout(30000 /* milliseconds */);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // try-with-resources closes the stream before finally disconnects the connection.
            try (InputStream input = urlConnection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }

}
