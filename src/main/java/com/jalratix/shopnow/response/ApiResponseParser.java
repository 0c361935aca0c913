/*
 * Turns server JSON into ApiResponse objects. It handles two reply shapes: an int "result"
 * compared with 200 plus a nested "data" object, or a boolean "Status" with a "Message" string.
 * Several methods also write the raw payload or selected fields into the preference store reached
 * through the Manager singleton before returning, so callers get both a result and a side effect.
 * Any JSONException is caught and turned into a failed result, usually carrying the ERROR_PARSE
 * text. None of these methods sets errorCode, so it stays at its -1 default.
 */
package com.jalratix.shopnow.response;

import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseParser {

    /**
     * Here data is the nested "data" object, not the whole reply. Any result other than 200 yields
     * the fixed text "Error!" and ignores what the server sent.
     */
    public static ApiResponse parseResultCodeResponse(JSONObject response) {
        ApiResponse apiResponse = new ApiResponse();
        try {
            if (response.getInt("result") == NetworkUtils.RESULT_SUCCESS_200) {
                apiResponse.message = "";
                apiResponse.success = true;
                // If "data" is missing, the throw lands in the catch, which overwrites the success
                // flag and message set just above, so the caller sees a failure.
                apiResponse.data = response.getJSONObject("data");
            } else {
                apiResponse.message = "Error!";
                apiResponse.success = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            apiResponse.message = NetworkUtils.getErrorMessage(NetworkUtils.ERROR_PARSE);
            apiResponse.success = false;
        }
        return apiResponse;
    }

    /**
     * On both branches "Message" is required. If it is absent, the catch replaces the outcome with
     * a parse failure even when Status was true.
     */
    public static ApiResponse parseStatusResponse(JSONObject response) {
        ApiResponse apiResponse = new ApiResponse();
        try {
            if (response.getBoolean("Status")) {
                apiResponse.message = response.getString("Message");
                apiResponse.success = true;
                apiResponse.data = response;
            } else {
                apiResponse.message = response.getString("Message");
                apiResponse.success = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            apiResponse.message = NetworkUtils.getErrorMessage(NetworkUtils.ERROR_PARSE);
            apiResponse.success = false;
        }
        return apiResponse;
    }


    /**
     * The cache write runs before "Message" is read. A successful reply without "Message" is
     * therefore already cached even though the method returns a failure.
     */
    public static ApiResponse parseAndCacheData(JSONObject response) {
        ApiResponse apiResponse = new ApiResponse();
        try {
            if (response.getBoolean("Status")) {
                Manager.getInstance().getPrefsStore().setDashboardMenuCache(response.toString());
                apiResponse.message = response.getString("Message");
                apiResponse.success = true;
                apiResponse.data = response;
            } else {
                apiResponse.message = response.getString("Message");
                apiResponse.success = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            apiResponse.message = NetworkUtils.getErrorMessage(NetworkUtils.ERROR_PARSE);
            apiResponse.success = false;
        }
        return apiResponse;
    }

    /**
     * Same flow as parseAndCacheData, but the raw reply goes into the dashboard screen cache.
     */
    public static ApiResponse parseAndCacheList(JSONObject response) {
        ApiResponse apiResponse = new ApiResponse();
        try {
            if (response.getBoolean("Status")) {
                Manager.getInstance().getPrefsStore().setDashboardScreenCache(response.toString());
                apiResponse.message = response.getString("Message");
                apiResponse.success = true;
                apiResponse.data = response;
            } else {
                apiResponse.message = response.getString("Message");
                apiResponse.success = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            apiResponse.message = NetworkUtils.getErrorMessage(NetworkUtils.ERROR_PARSE);
            apiResponse.success = false;
        }
        return apiResponse;
    }

    /**
     * Same flow as parseAndCacheData, but the whole reply goes into the location master cache.
     */
    public static ApiResponse parseAndCacheProfile(JSONObject response) {
        ApiResponse apiResponse = new ApiResponse();
        try {
            if (response.getBoolean("Status")) {
                Manager.getInstance().getPrefsStore().setLocationMasterCache(response.toString());
                apiResponse.message = response.getString("Message");
                apiResponse.success = true;
                apiResponse.data = response;
            } else {
                apiResponse.message = response.getString("Message");
                apiResponse.success = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            apiResponse.message = NetworkUtils.getErrorMessage(NetworkUtils.ERROR_PARSE);
            apiResponse.success = false;
        }
        return apiResponse;
    }


    /**
     * On success, message carries the "Forms" array as JSON text and data stays null. The same
     * text and the current time in milliseconds are stored so the save time can be read back
     * later.
     */
    public static ApiResponse parseFormsResponse(JSONObject response) {
        ApiResponse apiResponse = new ApiResponse();
        try {
            if (response.getBoolean("Status")) {
                apiResponse.message = response.getJSONArray("Forms").toString();
                apiResponse.success = true;
                Manager.getInstance().getPrefsStore().setLabelsMasterData(apiResponse.message);
                Manager.getInstance().getPrefsStore().setLabelsMasterSaveTime(System.currentTimeMillis());
            } else {
                apiResponse.message = response.getString("Message");
                apiResponse.success = false;
            }
        } catch (JSONException e) {
            // Unlike the other methods, the catch leaves message untouched. It stays null if
            // "Status" could not be read, or keeps any text already assigned.
            e.printStackTrace();
            apiResponse.success = false;
        }
        return apiResponse;
    }

    /**
     * Ignores "Status" entirely: any reply that has a "Message" string counts as success.
     */
    public static ApiResponse parseMessageResponse(JSONObject response) {
        ApiResponse apiResponse = new ApiResponse();
        try {
            apiResponse.message = response.getString("Message");
            apiResponse.success = true;
            apiResponse.data = response;
        } catch (JSONException e) {
            e.printStackTrace();
            apiResponse.message = NetworkUtils.getErrorMessage(NetworkUtils.ERROR_PARSE);
            apiResponse.success = false;
        }
        return apiResponse;
    }

    public static ApiResponse parseOtpResponse(JSONObject response) {
        ApiResponse apiResponse = new ApiResponse();
        try {
            if (response.getBoolean("Status")) {
                // The has() check keeps a reply without "OTPCode" from throwing, so the OTP stays
                // optional.
                if (response.has("OTPCode")) {
                    Manager.getInstance().getPrefsStore().setTempOtpFromApi(response.getString("OTPCode"));
                }
                apiResponse.message = response.getString("Message");
                apiResponse.success = true;
                apiResponse.data = response;
            } else {
                apiResponse.message = response.getString("Message");
                apiResponse.success = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            apiResponse.message = NetworkUtils.getErrorMessage(NetworkUtils.ERROR_PARSE);
            apiResponse.success = false;
        }
        return apiResponse;
    }

    /**
     * The setters run in order and each getString can throw. If, for example, "RoleName" is
     * missing, the user id, token and role id are already stored, but the login status is never
     * set to true.
     */
    public static ApiResponse parseLoginResponse(JSONObject response) {
        ApiResponse apiResponse = new ApiResponse();
        try {
            if (response.getBoolean("Status")) {
                Manager.getInstance().getPrefsStore().setUserDetails(response.toString());
                Manager.getInstance().getPrefsStore().setUserId(response.getString("UserID"));
                Manager.getInstance().getPrefsStore().setAccessToken(response.getString("access_token"));
                Manager.getInstance().getPrefsStore().setTokenType(response.getString("token_type"));
                Manager.getInstance().getPrefsStore().setRoleId(response.getString("RoleID"));
                Manager.getInstance().getPrefsStore().setRoleName(response.getString("RoleName"));
                Manager.getInstance().getPrefsStore().setLoginStatus(true);
                apiResponse.message = response.getString("Message");
                apiResponse.success = true;
                apiResponse.data = response;
            } else {
                apiResponse.message = response.getString("Message");
                apiResponse.success = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            apiResponse.message = NetworkUtils.getErrorMessage(NetworkUtils.ERROR_PARSE);
            apiResponse.success = false;
        }
        return apiResponse;
    }

    /**
     * Same flow as parseAndCacheData, but the whole reply goes into the splash screen cache.
     */
    public static ApiResponse parseAndCacheSettings(JSONObject response) {
        ApiResponse apiResponse = new ApiResponse();
        try {
            if (response.getBoolean("Status")) {
                Manager.getInstance().getPrefsStore().setSplashScreenCache(response.toString());
                apiResponse.message = response.getString("Message");
                apiResponse.success = true;
                apiResponse.data = response;
            } else {
                apiResponse.message = response.getString("Message");
                apiResponse.success = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            apiResponse.message = NetworkUtils.getErrorMessage(NetworkUtils.ERROR_PARSE);
            apiResponse.success = false;
        }
        return apiResponse;
    }
}
