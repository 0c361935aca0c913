/*
 * Keeps the app's session values, settings and cached screen data as single keyed entries in
 * SharedPreferences. The dashboard screen cache, user place info, opened-once flag and kitchen id
 * live in "RESTAURANTS_CORE", and every other key lives in "RESTAURANTS_SUB". Every setter commits
 * right after its put, so the value is on disk when the setter returns, and each getter returns
 * "", false or 0 when nothing is stored. getPlaceId, getAreaName and isForSubscription parse the
 * stored user place info as JSON and pick one field out of it.
 */
package com.jalratix.shopnow.cache;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import com.jalratix.shopnow.core.Manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps two preference files. "RESTAURANTS_SUB" is used through the shared fields, and
 * "RESTAURANTS_CORE" is opened again in each method that needs it. A value has to be read from the
 * same file it was written to. Renaming any key or file name
 * leaves values stored under the old name unreadable.
 */
public class AppPreferences {

    /**
     * The four fields initialise in order, each from the one before, so the manager must already
     * hold a non-null application context, or opening pref throws NullPointerException.
     */
    private Manager manager = Manager.getInstance();
    private Context context = manager.getApplicationContext();
    private SharedPreferences pref = context.getSharedPreferences("RESTAURANTS_SUB", Context.MODE_PRIVATE);
    /**
     * One editor shared by all RESTAURANTS_SUB setters; each commit writes every edit pending on
     * it, not only the calling setter's own.
     */
    private SharedPreferences.Editor editor = pref.edit();


    public void clearAll() {
        // Empties RESTAURANTS_SUB only; the four RESTAURANTS_CORE keys, such as kitchen id and
        // user place info, survive it.
        editor.clear().commit();
    }

    public void setLoginStatus(boolean isLoggedIn) {
        editor.putBoolean("com.jalratix.driverapplication.LOGIN_STATUS", isLoggedIn);
        // commit writes synchronously on the calling thread and returns a success flag, which
        // every setter here ignores.
        editor.commit();
    }

    public void setRefreshRequired(boolean refreshRequired) {
        editor.putBoolean("com.jalratix.driverapplication.REFRESH_REQUIRED", refreshRequired);
        editor.commit();
    }

    public String getCartItems() {
        // An empty string, not null, is the missing-value result, so callers test isEmpty rather
        // than null.
        String cartItems = "";
        if (pref != null) {
            cartItems = pref.getString("com.jalratix.driverapplication.CART_ITEMS", "");
        }
        return cartItems;
    }

    /**
     * Push counts as enabled while the user allows this app's notifications.
     */
    public boolean isPushEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void setDashboardScreenCache(String data) {
        // A separate editor on RESTAURANTS_CORE; its commit leaves any edits pending on the shared
        // editor uncommitted.
        SharedPreferences.Editor editor2 = context.getSharedPreferences("RESTAURANTS_CORE", Context.MODE_PRIVATE).edit();
        editor2.putString("com.jalratix.driverapplication.DASHBOARD_SCREEN_CACHE_DATA", data);
        editor2.commit();
    }

    public String getDashboardScreenCache() {
        // This local pref shadows the field, so the read goes to RESTAURANTS_CORE, the file
        // setDashboardScreenCache writes.
        SharedPreferences pref = context.getSharedPreferences("RESTAURANTS_CORE", Context.MODE_PRIVATE);
        String dashboardScreenCacheData = "";
        if (pref != null) {
            dashboardScreenCacheData = pref.getString("com.jalratix.driverapplication.DASHBOARD_SCREEN_CACHE_DATA", "");
        }
        return dashboardScreenCacheData;
    }

    public void setLanguageDataCache(String data) {
        editor.putString("com.jalratix.driverapplication.LANGUAGE_DATA_CACHE_DATA", data);
        editor.commit();
    }

    public String getLabelsMasterData() {
        String labelsMasterData = "";
        if (pref != null) {
            labelsMasterData = pref.getString("com.jalratix.driverapplication.LABELS_MASTER_DATA", "");
        }
        return labelsMasterData;
    }

    public void setLocationMasterCache(String data) {
        editor.putString("com.jalratix.driverapplication.LOCATION_MASTER_CACHE_DATA", data);
        editor.commit();
    }

    public void setRoleId(String roleId) {
        editor.putString("com.jalratix.driverapplication.ROLE_ID", roleId);
        editor.commit();
    }

    public String getRoleId() {
        String roleId = "";
        if (pref != null) {
            roleId = pref.getString("com.jalratix.driverapplication.ROLE_ID", "");
        }
        return roleId;
    }

    public String getCurrentSelectedLocation() {
        String currentSelectedLocation = "";
        if (pref != null) {
            currentSelectedLocation = pref.getString("com.jalratix.driverapplication.CURRENT_SELECTED_LOCATION_CACHE_DATA", "");
        }
        return currentSelectedLocation;
    }

    public String getSmCompanyCache() {
        String smCompanyCache = "";
        if (pref != null) {
            smCompanyCache = pref.getString("com.jalratix.driverapplication.SM_COMPANY_CACHE_DATA", "");
        }
        return smCompanyCache;
    }

    public String getSmDashboardCache() {
        String smDashboardCache = "";
        if (pref != null) {
            smDashboardCache = pref.getString("com.jalratix.driverapplication.SM_DASHBOARD_CACHE_DATA", "");
        }
        return smDashboardCache;
    }

    public String getSplashScreenCache() {
        String splashScreenCache = "";
        if (pref != null) {
            splashScreenCache = pref.getString("com.jalratix.driverapplication.SPLASH_SCREEN_CACHE_DATA", "");
        }
        return splashScreenCache;
    }

    public void setTempOtpFromApi(String otp) {
        editor.putString("com.jalratix.driverapplication.TEMP_OTP_FROM_API", otp);
        editor.commit();
    }

    public void setTokenType(String tokenType) {
        editor.putString("com.jalratix.driverapplication.TOKEN_TYPE", tokenType);
        editor.commit();
    }

    public String getUserId() {
        String userId = "";
        if (pref != null) {
            userId = pref.getString("com.jalratix.driverapplication.USER_ID", "");
        }
        return userId;
    }

    public String getPlaceId() {
        String placeIdStr = "";
        try {
            // Empty place info returns "" without parsing; text that is not a JSON object throws
            // JSONException, which is caught and also yields "". For example, stored text
            // {"PlaceID":"17"} gives "17".
            if (!getUserPlaceInfo().isEmpty()) {
                JSONObject placeInfoObj = new JSONObject(getUserPlaceInfo());
                if (placeInfoObj.has("PlaceID")) {
                    placeIdStr = placeInfoObj.getString("PlaceID");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return placeIdStr;
    }

    public String getUserPlaceInfo() {
        SharedPreferences pref = context.getSharedPreferences("RESTAURANTS_CORE", Context.MODE_PRIVATE);
        String userPlaceInfoData = "";
        if (pref != null) {
            userPlaceInfoData = pref.getString("com.jalratix.driverapplication.USER_PLACE_INFO_DATA", "");
        }
        return userPlaceInfoData;
    }

    public String getAreaName() {
        String areaName = "";
        try {
            if (!getUserPlaceInfo().isEmpty()) {
                JSONObject placeInfoObj = new JSONObject(getUserPlaceInfo());
                // Same parse as getPlaceId; place info without AreaName gives "".
                if (placeInfoObj.has("AreaName")) {
                    areaName = placeInfoObj.getString("AreaName");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return areaName;
    }

    public boolean isForSubscription() {
        boolean isForSubscription = false;
        try {
            if (!getUserPlaceInfo().isEmpty()) {
                JSONObject placeInfoObj = new JSONObject(getUserPlaceInfo());
                // A missing key gives false, and so does a value getBoolean can't read as a
                // boolean, since its JSONException is caught.
                if (placeInfoObj.has("IsForSubscription")) {
                    isForSubscription = placeInfoObj.getBoolean("IsForSubscription");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isForSubscription;
    }

    /**
     * Reads "APP_OPENED_ONCE_STATUS" from "RESTAURANTS_CORE", the key that setAppOpenedOnce
     * writes.
     */
    public boolean hasViewedOnce() {
        SharedPreferences pref = context.getSharedPreferences("RESTAURANTS_CORE", Context.MODE_PRIVATE);
        boolean hasViewedOnce = false;
        if (pref != null) {
            hasViewedOnce = pref.getBoolean("com.jalratix.driverapplication.APP_OPENED_ONCE_STATUS", false);
        }
        return hasViewedOnce;
    }

    public boolean isLoggedIn() {
        boolean isLoggedIn = false;
        if (pref != null) {
            isLoggedIn = pref.getBoolean("com.jalratix.driverapplication.LOGIN_STATUS", false);
        }
        return isLoggedIn;
    }

    public void setAppOpenedOnce(boolean status) {
        SharedPreferences.Editor editor2 = context.getSharedPreferences("RESTAURANTS_CORE", Context.MODE_PRIVATE).edit();
        editor2.putBoolean("com.jalratix.driverapplication.APP_OPENED_ONCE_STATUS", status);
        editor2.commit();
    }

    public String getAccessToken() {
        String accessToken = "";
        if (pref != null) {
            accessToken = pref.getString("com.jalratix.driverapplication.ACCESS_TOKEN", "");
        }
        return accessToken;
    }

    public int getKitchenId() {
        SharedPreferences pref = context.getSharedPreferences("RESTAURANTS_CORE", Context.MODE_PRIVATE);
        int kitchenId = 0;
        if (pref != null) {
            // Paired with putInt in setKitchenId; SharedPreferences throws ClassCastException when
            // a key stored as another type is read with getInt, so both sides have to keep the
            // same type. 0 is returned when unset.
            kitchenId = pref.getInt("com.jalratix.driverapplication.KITCHEN_ID", 0);
        }
        return kitchenId;
    }

    public void setCurrentDeviceCellLocation(String currentDeviceCellLocation) {
        editor.putString("com.jalratix.driverapplication.CURRENT_DEVICE_CELL_LOCATION", currentDeviceCellLocation);
        editor.commit();
    }

    public String getLanguageDataCache() {
        String languageDataCache = "";
        if (pref != null) {
            languageDataCache = pref.getString("com.jalratix.driverapplication.LANGUAGE_DATA_CACHE_DATA", "");
        }
        return languageDataCache;
    }

    public String getLocationMasterCache() {
        String locationMasterCache = "";
        if (pref != null) {
            locationMasterCache = pref.getString("com.jalratix.driverapplication.LOCATION_MASTER_CACHE_DATA", "");
        }
        return locationMasterCache;
    }

    public void setRoleName(String roleName) {
        editor.putString("com.jalratix.driverapplication.ROLE_NAME", roleName);
        editor.commit();
    }

    public void setCurrentSelectedLocation(String data) {
        editor.putString("com.jalratix.driverapplication.CURRENT_SELECTED_LOCATION_CACHE_DATA", data);
        editor.commit();
    }

    public void setSmCompanyCache(String data) {
        editor.putString("com.jalratix.driverapplication.SM_COMPANY_CACHE_DATA", data);
        editor.commit();
    }

    public void setSmDashboardCache(String data) {
        editor.putString("com.jalratix.driverapplication.SM_DASHBOARD_CACHE_DATA", data);
        editor.commit();
    }

    public void setSplashScreenCache(String data) {
        editor.putString("com.jalratix.driverapplication.SPLASH_SCREEN_CACHE_DATA", data);
        editor.commit();
    }

    public long getSubscriptionDate() {
        long subscriptionDate = 0;
        if (pref != null) {
            // Paired with putLong in setSubscriptionDate, under the same type-matching rule as the
            // kitchen id; 0 when unset.
            subscriptionDate = pref.getLong("com.jalratix.driverapplication.DATE_TIME_OF_SUBSCRIPTION_DATE", 0);
        }
        return subscriptionDate;
    }

    public String getUserDetails() {
        String userDetails = "";
        if (pref != null) {
            userDetails = pref.getString("com.jalratix.driverapplication.USER_DETAILS", "");
        }
        return userDetails;
    }

    public void setUserDetails(String data) {
        editor.putString("com.jalratix.driverapplication.USER_DETAILS", data);
        editor.commit();
    }

    public void setLabelsMasterData(String data) {
        editor.putString("com.jalratix.driverapplication.LABELS_MASTER_DATA", data);
        editor.commit();
    }

    public void setUserPlaceInfo(String data) {
        // Stored as one JSON text; the three place readers parse it, so anything other than a JSON
        // object string leaves them returning their defaults.
        SharedPreferences.Editor editor2 = context.getSharedPreferences("RESTAURANTS_CORE", Context.MODE_PRIVATE).edit();
        editor2.putString("com.jalratix.driverapplication.USER_PLACE_INFO_DATA", data);
        editor2.commit();
    }

    public void setDashboardMenuCache(String data) {
        editor.putString("com.jalratix.driverapplication.DASHBOARD_MENU_CACHE_DATA", data);
        editor.commit();
    }

    public String getDashboardMenuCache() {
        String dashboardMenuCache = "";
        if (pref != null) {
            dashboardMenuCache = pref.getString("com.jalratix.driverapplication.DASHBOARD_MENU_CACHE_DATA", "");
        }
        return dashboardMenuCache;
    }

    public void setUserId(String id) {
        // Kept as a String, so getUserId returns "" rather than 0 when nothing has been stored.
        editor.putString("com.jalratix.driverapplication.USER_ID", id);
        editor.commit();
    }

    public void setLabelsMasterSaveTime(long time) {
        editor.putLong("com.jalratix.driverapplication.LABELS_MASTER_SAVE_TIME", time);
        editor.commit();
    }

    public void setSubscriptionDate(long date) {
        editor.putLong("com.jalratix.driverapplication.DATE_TIME_OF_SUBSCRIPTION_DATE", date);
        editor.commit();
    }

    public void setAccessToken(String token) {
        editor.putString("com.jalratix.driverapplication.ACCESS_TOKEN", token);
        editor.commit();
    }

    public void setKitchenId(int kitchenId) {
        SharedPreferences.Editor editor2 = context.getSharedPreferences("RESTAURANTS_CORE", Context.MODE_PRIVATE).edit();
        editor2.putInt("com.jalratix.driverapplication.KITCHEN_ID", kitchenId);
        editor2.commit();
    }

}
