/*
 * Single-method listener that receives one boolean flag from its caller.
 */
package com.jalratix.shopnow.callback;

public interface FlagCallback {
    void onResult(boolean flag);
}
