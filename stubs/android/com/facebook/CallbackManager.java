/*
 * Stand-in for com.facebook.CallbackManager of the Facebook SDK, which needs a Facebook app id and
 * Facebook's servers. It routes activity results to the callbacks registered for their request
 * codes (see com.facebook.internal.CallbackManagerImpl).
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
