/*
 * Shared network constants and helpers: result and error codes, a connectivity check through the
 * system ConnectivityManager, and a lookup from error code to user-facing text. The parsers use
 * the code 200 to spot a successful "result" field and ERROR_PARSE to fill the message when JSON
 * reading fails.
 */
package com.jalratix.shopnow.network.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static final int RESULT_SUCCESS_200 = 200;

    public static final int ERROR_TIMEOUT = 1800;
    public static final int ERROR_PARSE = 1801;
    public static final int ERROR_INTERNAL = 1802;
    public static final int ERROR_NETWORK = 1803;
    public static final int ERROR_UNAUTHORIZED = 1806;
    public static final int ERROR_SESSION_EXPIRED = 1807;

    public static final int ERROR_REQUEST = 18090;
    public static final int ERROR_UNKNOWN = 18022;
    public static final int ERROR_SERVICE_ERROR = -45;

    /**
     * Returns null when no network is active, which isNetworkConnected treats as offline.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Several codes share the generic server text: ERROR_PARSE, ERROR_UNAUTHORIZED,
     * ERROR_INTERNAL, and any unmatched value. That includes 200 and the -1 default of
     * ApiResponse.errorCode, for example.
     */
    public static String getErrorMessage(int errorCode) {
        if (errorCode == ERROR_NETWORK) {
            return "Network failed!";
        } else if (errorCode == ERROR_UNKNOWN) {
            return "Unknown error!";
        } else if (errorCode == ERROR_INTERNAL) {
            return "Server encountered an internal error!";
        } else if (errorCode == ERROR_TIMEOUT) {
            return "Network timed out. Please try again.";
        } else if (errorCode == ERROR_PARSE) {
            return "Server encountered an internal error!";
        } else if (errorCode == ERROR_UNAUTHORIZED) {
            return "Server encountered an internal error!";
        } else if (errorCode == ERROR_SERVICE_ERROR) {
            return "Ooooooooooooooops";
        } else if (errorCode == ERROR_REQUEST) {
            return "Request error!";
        } else if (errorCode == ERROR_SESSION_EXPIRED){
            return "Session expired! Please login again.";
        }

        return "Server encountered an internal error!";
    }
}
