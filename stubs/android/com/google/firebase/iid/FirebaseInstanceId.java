/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase, which needs a Firebase
 * project and Google's servers. The instance id and push token are generated once per process
 * and then stay the same; the token is the id, a colon and a random part.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id;
    private final String token;

    private FirebaseInstanceId() {
        id = randomHex().substring(0, 22);
        token = id + ":" + randomHex() + randomHex();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public String getToken() {
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private static String randomHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
