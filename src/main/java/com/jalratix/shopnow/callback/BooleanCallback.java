/*
 * Single-method listener that receives a boolean success outcome from asynchronous work.
 */
package com.jalratix.shopnow.callback;

public interface BooleanCallback {
    void onResult(boolean success);
}
