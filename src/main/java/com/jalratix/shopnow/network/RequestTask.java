/*
 * Runs one API call off the main thread. doInBackground checks connectivity, picks the HTTP method
 * and response parser from the request type code, and returns an ApiResponse. onPostExecute then
 * dismisses the optional progress dialog and passes that response to the callback on the UI
 * thread. Each task creates its own HttpHelper, so the helper's per-request fields are never
 * shared between tasks. POST and PUT types read params[0], so they need at least one argument to
 * execute, though it may be null, which sends no body.
 */
package com.jalratix.shopnow.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.response.ApiResponseParser;

import org.json.JSONObject;

public class RequestTask extends AsyncTask<JSONObject, Void, ApiResponse> {
    /**
     * Selects the method and parser in doInBackground. A code that matches no branch leaves result
     * as the fresh ApiResponse built in the constructor, unfilled.
     */
    private int requestType;
    private boolean showProgress;
    private ProgressDialog progressDialog;
    private HttpHelper helper;
    private Context context;
    /**
     * Created in the constructor, then either filled in place on failure or replaced by the
     * parser's object. doInBackground returns this same object, so onPostExecute's argument and
     * this field refer to the same object.
     */
    private ApiResponse result;
    private String url;
    private TaskResultCallback callback;
    private boolean cancelable = true;
    private String message = "";


    /**
     * The dialog is created only when showProgress is true, so progressDialog stays null
     * otherwise; onPostExecute checks for null before dismissing.
     */
    public RequestTask(Context context, int requestType, String url, boolean showProgress,boolean cancelable,
                       String message, TaskResultCallback callback) {
        this.context = context;
        this.requestType = requestType;
        helper = new HttpHelper(this.context);
        this.callback = callback;
        this.showProgress = showProgress;
        if (this.showProgress)
            progressDialog = new ProgressDialog(this.context);
        this.url = url;
        this.cancelable =cancelable;
        this.message = message;
        result = new ApiResponse();
    }

    @Override
    protected ApiResponse doInBackground(JSONObject... params) {
        // With no network, no request is sent. The message comes from the no_nw_connection string,
        // and errorCode is not assigned here.
        if (helper.isNetworkAvailable()) {
            // The request type selects the HTTP method and the parser for the response.
            if (requestType == 4004) {
                // On null, the helper's statusCode explains the failure and becomes both the user
                // message and errorCode. Every branch below handles a null reply in this same way.
                JSONObject jsonObject = helper.postJson(url, params[0]);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseFormsResponse(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            } else if (requestType == 4001) {
                JSONObject jsonObject = helper.postJson(url, params[0]);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseStatusResponse(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            } else if (requestType == 400111) {
                // The only type sent as PUT; its reply goes through the same status parser that
                // several POST and GET types use.
                JSONObject jsonObject = helper.putJson(url, params[0]);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseStatusResponse(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            } else if (requestType == 4000) {
                // GET types never read params, so for them execute may be called with no
                // arguments.
                JSONObject jsonObject = helper.getJson(url);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseStatusResponse(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            } else if (requestType == 4002) {
                JSONObject jsonObject = helper.getJson(url);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseAndCacheSettings(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            } else if (requestType == 4003) {
                JSONObject jsonObject = helper.postJson(url, params[0]);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseAndCacheList(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            } else if (requestType == 4011) {
                JSONObject jsonObject = helper.postJson(url, params[0]);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseAndCacheData(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            } else if (requestType == 4005) {
                JSONObject jsonObject = helper.postJson(url, params[0]);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseMessageResponse(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            } else if (requestType == 4006 || requestType == 4009) {
                JSONObject jsonObject = helper.postJson(url, params[0]);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseOtpResponse(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            } else if (requestType == 4012) {
                JSONObject jsonObject = helper.postJson(url, params[0]);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseLoginResponse(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            } else if (requestType == 4007) {
                JSONObject jsonObject = helper.postJson(url, params[0]);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseLoginResponse(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            } else if (requestType == 4013) {
                JSONObject jsonObject = helper.postJson(url, params[0]);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseAndCacheProfile(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            }else if (requestType == 4015) {
                // A GET whose reply is read by the result-code parser instead of the status
                // parser.
                JSONObject jsonObject = helper.getJson(url);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseResultCodeResponse(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            }else if (requestType == 4018) {
                JSONObject jsonObject = helper.postJson(url, params[0]);
                if (jsonObject != null) {
                    result = ApiResponseParser.parseStatusResponse(jsonObject);
                } else {
                    result.message = NetworkUtils.getErrorMessage(helper.getStatusCode());
                    result.errorCode = helper.getStatusCode();
                    result.success = false;
                }
            }
        } else {
            // The message comes from app resources, so context must stay valid while the task runs
            // in the background.
            result.message = context.getString(R.string.no_nw_connection);
            result.success = false;
        }
        return result;
    }


    /**
     * Runs on the UI thread before doInBackground. It shows the dialog with the given message, and
     * the user can dismiss it only when cancelable is true. No cancel listener is set, so
     * dismissing the dialog does not stop the request.
     */
    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog.setMessage(message);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }
        super.onPreExecute();
    }

    /**
     * Runs on the UI thread with the value doInBackground returned. The dialog is dismissed before
     * the callback runs. Any exception from dismissing or from the callback, including a
     * NullPointerException from a null callback, is caught and only printed.
     */
    @Override
    protected void onPostExecute(ApiResponse apiResponse) {
        super.onPostExecute(apiResponse);
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            callback.onTaskResult(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
