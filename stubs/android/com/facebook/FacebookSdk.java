/*
 * Stand-in for com.facebook.FacebookSdk of the Facebook SDK, which needs a Facebook app id and
 * Facebook's servers. sdkInitialize only records that it ran (isInitialized).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static boolean initialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
