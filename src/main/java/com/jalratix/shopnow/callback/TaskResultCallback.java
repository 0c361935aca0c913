/*
 * Listener that receives an ApiResponse, used by Manager.fetchLocation to report its location
 * results.
 */
package com.jalratix.shopnow.callback;

import com.jalratix.shopnow.network.model.ApiResponse;

public interface TaskResultCallback {
    void onTaskResult(ApiResponse response);
}
