/*
 * Stand-in for com.google.android.gms.common.api.PendingResult of Google Play services, which
 * needs Play services on the device. It holds a result that is already known and hands it to the
 * callback on the main thread, as the real one delivers its callbacks.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
