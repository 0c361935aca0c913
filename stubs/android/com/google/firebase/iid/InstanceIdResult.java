/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult of Firebase, which needs a Firebase
 * project and Google's servers. The instance id and push token FirebaseInstanceId hands out.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
