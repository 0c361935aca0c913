/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud
 * Messaging, which needs a Firebase project and Google's servers. No messages arrive by
 * themselves: a run or test delivers one by calling onMessageReceived on the service (e.g. one
 * made with Robolectric.setupService) with a RemoteMessage it builds.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
