/*
 * Fetches notifications and publishes the result as LiveData for NotificationFragment.
 * fetchNotifications builds a JSON body holding the saved language code and KitchenID 0 and runs a
 * RequestTask with the default execute. The task's callback stores the ApiResponse in response,
 * and every active observer then receives it.
 */
package com.jalratix.shopnow.v2.ui.notification;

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

public class NotificationViewModel extends ViewModel {

    /**
     * Created once in the constructor and never replaced, so an observer registered through
     * getResponse sees every later result.
     */
    private MutableLiveData<ApiResponse> response;

    public NotificationViewModel() {
        response = new MutableLiveData<>();
    }

    public LiveData<ApiResponse> getResponse() {
        return response;
    }

    public void fetchNotifications(final Context context){

        JSONObject postDataParams = new JSONObject();
        try {
            postDataParams.put("LanguageCode", Manager.getSavedLocale());
            postDataParams.put("KitchenID",0);

        } catch (JSONException e) {
            // A failed put is only printed; the request still goes out with the fields added so
            // far.
            e.printStackTrace();
        }
       // The boolean is true only while the LiveData holds no value. The message falls back to the
       // please_wait string when pleaseWaitLabel is empty, so pleaseWaitLabel must not be null.
       AsyncTask<JSONObject, Void, ApiResponse>  runningTask    = new RequestTask(context, 4001,  "https://api.shop.example/whitelabel/api/user/notifications",  response.getValue() == null, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? context.getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
     @Override
     public void onTaskResult(ApiResponse result) {
         // setValue must run on the main thread, so this callback has to be delivered there.
         response.setValue(result);
     }
 }).execute(postDataParams);

    }
}
