/*
 * Fetches the home dashboard over HTTP and publishes each reply through LiveData that HomeFragment
 * observes. loadDashboard builds the request and runs a RequestTask on the thread pool executor.
 * Its callback pushes the response, caches the body in the prefs store and stamps the shared sync
 * time that throttles the next call.
 */
package com.jalratix.shopnow.v2.ui.home;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.DebugLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeViewModel extends ViewModel {

    /**
     * Holds the latest reply, and an observer that attaches later receives it at once.
     */
    private MutableLiveData<ApiResponse> responseLiveData = new MutableLiveData<>();
    private MutableLiveData<String> messageLiveData = new MutableLiveData<>();

    public HomeViewModel() {
        messageLiveData.setValue("This is home fragment");
    }

    public LiveData<ApiResponse> getResponse() {
        return responseLiveData;
    }

    /**
     * Sends the dashboard request unless one completed within the last minute.
     */
    public void loadDashboard(Context context, JSONArray tagIds, boolean clearTempCarts) {
        DebugLogger.log("DIFF In SEC ", "" + ((System.currentTimeMillis() - Manager.getInstance().lastSyncTime) / 1000));
        // Skip the request if the dashboard was fetched less than a minute ago
        if ((Manager.getInstance().lastSyncTime != 0) && (((System.currentTimeMillis() - Manager.getInstance().lastSyncTime) / 1000) < 60)){
            return;
        }
        String url = "https://shop-api.example/whitelabel/api/dashboard/details";
        JSONObject requestObject = new JSONObject();
        // A JSON failure here still sends whatever fields were put before it.
        try {
            requestObject.put("LanguageCode", Manager.getSavedLocale());
            // The Android ID is sent as both DeviceID and UDID.
            requestObject.put("DeviceID", Manager.getInstance().getAndroidId());
            requestObject.put("UDID", Manager.getInstance().getAndroidId());
            requestObject.put("TagIDs", tagIds);
            requestObject.put("ClearTempCarts", clearTempCarts);
            requestObject.put("PlaceID", Manager.getInstance().getPrefsStore().getPlaceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // While loading, pleaseWaitLabel is shown, or the "please wait" string when pleaseWaitLabel is
        // empty.
        RequestTask obtainDashboard = new RequestTask(context, 4001, url, false, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? context.getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                // LiveData gets the reply before the cache and sync time are written, and setValue
                // must be called on the main thread.
                responseLiveData.setValue(response);
                JSONObject responseObject = (JSONObject) response.data;
                // The reply body is cached for the next onCreateView, and the new sync stamp
                // starts a fresh 60-second window.
                Manager.getInstance().getPrefsStore().setDashboardScreenCache(responseObject.toString());
                Manager.getInstance().lastSyncTime = System.currentTimeMillis();
            }
        });
        obtainDashboard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestObject);
    }
}
