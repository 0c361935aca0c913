/*
 * Requests the Firebase instance ID asynchronously and stores its token in Manager's fcmToken
 * field when the task completes. The call returns at once, so code reading fcmToken right after it
 * may still see the earlier value.
 */
package com.jalratix.shopnow.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jalratix.shopnow.core.Manager;

public class FirebaseUtils {
    public static void fetchFcmToken(Context context) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure or a null result the listener returns early and fcmToken
                        // keeps its previous value.
                        if (!task.isSuccessful()) {
                            Log.w("FirebaseUtils", "getInstanceId failed", task.getException());
                            return;
                        }
                        if (task.getResult() == null) {
                            return;
                        }
                        // Get new Instance ID token
                        String fcmToken = task.getResult().getToken();
                        // The token goes into Manager's fcmToken field, overwriting whatever that
                        // field held.
                        Manager.getInstance().fcmToken = fcmToken;
                        DebugLogger.log("FirebaseUtils", "FCM token: " + fcmToken);
                    }
                });
    }
}
