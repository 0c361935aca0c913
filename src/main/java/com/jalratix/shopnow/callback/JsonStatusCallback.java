/*
 * Listener that receives a parsed JSON response together with its integer request id.
 */
package com.jalratix.shopnow.callback;

import org.json.JSONObject;

public interface JsonStatusCallback {
    void onJsonResult(JSONObject response, int requestId);
}
