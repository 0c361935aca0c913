/*
 * Fetches the profile's custom menu details and publishes the result as LiveData for
 * ProfileFragment. fetchCustomMenuDetails sends only the saved language code, with no KitchenID
 * unlike the order and notification requests. It then starts a RequestTask on the thread pool and
 * stores the ApiResponse in response.
 */
package com.jalratix.shopnow.v2.ui.profile;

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

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileViewModel extends ViewModel {

    /**
     * Created once and never replaced, so the fragment's observer sees each new result.
     */
    private MutableLiveData<ApiResponse> response;

    public ProfileViewModel() {
        response = new MutableLiveData<>();
    }

    public LiveData<ApiResponse> getResponse() {
        return response;
    }

    public void fetchCustomMenuDetails(final Context context){

        JSONObject postDataParams = new JSONObject();
        try {
            postDataParams.put("LanguageCode", Manager.getSavedLocale());

        } catch (JSONException e) {
            // A JSON failure is only printed; the request still goes out.
            e.printStackTrace();
        }
        // Runs on the thread pool and can overlap other AsyncTasks. The boolean is true only while
        // the LiveData holds no value, and pleaseWaitLabel must not be null.
        AsyncTask<JSONObject, Void, ApiResponse>  runningTask    = new RequestTask(context, 4001,  "https://api.shop.example/whitelabel/api/profile/getcustommenudetails",  response.getValue() == null, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? context.getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
     @Override
     public void onTaskResult(ApiResponse result) {
         // setValue requires the main thread, so the task must deliver this callback there.
         response.setValue(result);
     }
 }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postDataParams);

    }
}
