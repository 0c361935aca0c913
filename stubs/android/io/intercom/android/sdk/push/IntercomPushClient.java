/*
 * Stand-in for io.intercom.android.sdk.push.IntercomPushClient of the Intercom SDK, which no
 * registry serves here. It recognises Intercom's pushes by their "receiver" key and hands pushes
 * and tokens to the stand-in client (Intercom.client()), where tests can read them.
 */
package io.intercom.android.sdk.push;

import android.app.Application;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.Map;

public class IntercomPushClient {

    public boolean isIntercomPush(Map<String, String> message) {
        return message != null && "intercom_sdk".equals(message.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> message) {
        Intercom.client().receivePush(new HashMap<String, String>(message));
    }

    public void sendTokenToIntercom(Application application, String token) {
        Intercom.client().receivePushToken(token);
    }
}
