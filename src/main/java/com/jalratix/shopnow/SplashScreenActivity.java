/*
 * Shows the splash layout, starts the startup requests, and then opens either the location picker
 * or the landing dashboard, after a 4000 ms delay or at once when the launching intent carries an
 * EXIT extra. onCreate resets shared state on the Manager singleton and starts the banners
 * request, whose callback always goes on to the form-labels request. A successful labels fetch
 * leads loadFormLabels to read the labels master data from the preferences store and copy the
 * localized common strings into Manager fields. The dashboard request runs only when no place info
 * is saved, and its callback writes the response JSON to the dashboard screen cache. onDestroy
 * removes the pending delayed navigation so a destroyed activity does not start the next screen.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.FirebaseUtils;
import com.jalratix.shopnow.v2.LandingDashboardActivity;
import com.jalratix.shopnow.v2.V2SetCurrentLocationActivity;

import io.intercom.android.sdk.Intercom;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Counts form-labels failures in a row. fetchFormLabels retries only while this is below 2, so
     * one labels fetch is tried at most three times, and a success sets it back to 0.
     */
    private int retryCount =0;

    /**
     * Kept as fields so onDestroy can remove the callback posted in onCreate; both stay null on
     * the EXIT path.
     */
    private Handler splashHandler;
    private Runnable openNextRunnable;

    public SplashScreenActivity() {
        // Image display options are built but not kept.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.build();
    }

    /**
     * Picks the next screen from saved place info. With none saved the user goes to
     * V2SetCurrentLocationActivity in the current task; otherwise LandingDashboardActivity starts
     * as the root of a new task. finish() takes the splash off the back stack in both cases.
     */
    private void openNextScreen(){
        Intent intent = new Intent();
        if (Manager.getInstance().getPrefsStore().getUserPlaceInfo().isEmpty()){
            intent.setClass(this, V2SetCurrentLocationActivity.class);
        }else {
            intent.setClass(this, LandingDashboardActivity.class);
            // CLEAR_TASK works only together with NEW_TASK, so the dashboard replaces every
            // activity in the task and Back cannot return to the splash.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
        finish();

    }

    /**
     * Parses the stored master data as a JSON array of forms and takes the Labels array of the
     * first form whose FormName is MobileCommonScreen. For each label it copies the value stored
     * under the saved locale code into the Manager field that matches the LabelKey.
     */
    private void loadFormLabels(){
        // With nothing stored yet, the Manager label fields keep whatever values they already
        // hold.
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()){
            return;
        }

        try {
            JSONArray data = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());

            // Starts empty so that, if no MobileCommonScreen form exists, the second loop runs
            // zero times and no field changes.
            JSONArray labels = new JSONArray();
            for (int i =0 ; i< data.length(); i++){
                if (data.getJSONObject(i).getString("FormName").equals("MobileCommonScreen")){
                    labels = data.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }
            for (int j = 0; j < labels.length(); j++) {
                JSONObject obj = labels.getJSONObject(j);
                // Each label object holds one string per locale code, and the key used is whatever
                // Manager.getSavedLocale returns.
                String localeCode = Manager.getSavedLocale();
                // Keys are compared case-sensitively, so Knet and CHOOSE_KITCHEN must match
                // exactly. A label whose key matches none of these checks is skipped.
                if (obj.getString("LabelKey").equals("done")) {
                    Manager.getInstance().doneLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("yes")) {
                    Manager.getInstance().yesLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("no")) {
                    Manager.getInstance().noLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("please_wait")) {
                    Manager.getInstance().pleaseWaitLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("back")) {
                    Manager.getInstance().backLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("ok")) {
                    Manager.getInstance().okLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("cancel")) {
                    Manager.getInstance().cancelLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("save")) {
                    Manager.getInstance().saveLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("work_in_progress")) {
                    Manager.getInstance().workInProgressLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("navigation_drawer_open")) {
                    Manager.getInstance().drawerOpenLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("navigation_drawer_close")) {
                    Manager.getInstance().drawerCloseLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("no_nw_connection")) {
                    Manager.getInstance().noNetworkLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("logout")) {
                    Manager.getInstance().logoutLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("login")) {
                    Manager.getInstance().loginLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("setup")) {
                    Manager.getInstance().setupLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("Knet")) {
                    Manager.getInstance().knetLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("payment_in_progress")) {
                    Manager.getInstance().paymentInProgressLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("try_again")) {
                    Manager.getInstance().tryAgainLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("transaction_cancel")) {
                    Manager.getInstance().transactionCancelLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("card_name")) {
                    Manager.getInstance().cardNameLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("transaction_failed")) {
                    Manager.getInstance().transactionFailedLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("order_no")) {
                    Manager.getInstance().orderNoLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("payment_failed")) {
                    Manager.getInstance().paymentFailedLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("need_help")) {
                    Manager.getInstance().needHelpLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("paymet_success")) {
                    Manager.getInstance().paymentSuccessLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("payment")) {
                    Manager.getInstance().paymentLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("payment_finilizing")) {
                    Manager.getInstance().paymentFinalizingLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("select_subscription_txt")) {
                    Manager.getInstance().selectSubscriptionLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("no_approved_subscription_txt")) {
                    Manager.getInstance().noApprovedSubscriptionLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("payment_cancel_prompt_message")) {
                    Manager.getInstance().paymentCancelPromptLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("new_version_available")) {
                    Manager.getInstance().newVersionAvailableLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("download_now")) {
                    Manager.getInstance().downloadNowLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("customize_schedule_title_text")) {
                    Manager.getInstance().customizeScheduleTitleLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("customize_food_preference_title_text")) {
                    Manager.getInstance().customizeFoodPreferenceTitleLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("select_kitchen")) {
                    Manager.getInstance().selectKitchenLabel = obj.getString(localeCode);
                }
                if (obj.getString("LabelKey").equals("CHOOSE_KITCHEN")) {
                    Manager.getInstance().chooseKitchenLabel = obj.getString(localeCode);
                }
            }

        } catch (JSONException e) {
            // A missing FormName, Labels, LabelKey or locale entry throws and ends the whole
            // parse. Fields set before the failing entry keep their new values, and labels after
            // it are not applied.
            e.printStackTrace();
        }
    }
    /**
     * Sends the labels request with an empty JSON body on the thread-pool executor. On failure the
     * callback calls this method again, which starts a new request.
     */
    private void fetchFormLabels(){
        new RequestTask(this, 4004, "https://shop.example/whitelabel/api/FormLabels", false, false, getString(R.string.please_wait), new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success){
                    retryCount = 0;
                    loadFormLabels();
                }else if (retryCount <2){
                    retryCount++;
                    fetchFormLabels();
                }
            }
        } ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject());
    }
    /**
     * The kitchenID query value is read from Manager.kitchenId when the request is built.
     */
    private void fetchBanners(){
        // Sent with an empty JSON body on the thread-pool executor, like the other startup
        // requests.
        new RequestTask(this, 4002, "https://shop.example/whitelabel/api/Banners/getall?kitchenID="+ Manager.getInstance().kitchenId, false, false, getString(R.string.please_wait), new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success){

                }
                // Runs after both success and failure, so the labels request always follows the
                // banners request rather than running beside it.
                fetchFormLabels();
            }
        } ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject());
    }

    /**
     * DeviceID and UDID both carry the Android ID. ClearTempCarts sends the current clearTempCarts
     * flag, which onCreate sets to true before calling this.
     */
    public void fetchDashboard(){
        // The body is built from the saved locale, the Android ID and the saved place ID; TagIDs
        // is always an empty array.
        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getSavedLocale());
            params.put("DeviceID", Manager.getInstance().getAndroidId());
            params.put("UDID", Manager.getInstance().getAndroidId());
            params.put("TagIDs", new JSONArray());
            params.put("ClearTempCarts", Manager.getInstance().clearTempCarts);
            params.put("PlaceID", Manager.getInstance().getPrefsStore().getPlaceId());

        } catch (JSONException e) {
            // A failed put is only printed; the request still goes out with whichever keys were
            // added before the failure.
            e.printStackTrace();
        }

        // The loading text is the localized "please_wait" label once loadFormLabels has filled
        // pleaseWaitLabel. While it is empty, the bundled string resource is used.
        new RequestTask(this, 4001, "https://shop.example/whitelabel/api/dashboard/details", false, false, Manager.getInstance().pleaseWaitLabel.isEmpty()? getString(R.string.please_wait) :   Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                // The response data is cast to JSONObject and its text form is written to the
                // dashboard screen cache in the preferences store.
                JSONObject jsonObject = (JSONObject) response.data;
                Manager.getInstance().getPrefsStore().setDashboardScreenCache(jsonObject.toString());
            }
        } ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Computes a SHA digest of each signing certificate of this package and Base64-encodes it. A
     * failed package lookup or digest lookup is logged under the Restaurants tag, and startup goes
     * on.
     */
    public void printHashKey() {
        try {
            // GET_SIGNATURES fills info.signatures with the package's signing certificates; the
            // loop makes one digest per entry.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                new String(Base64.encode(md.digest(), Base64.DEFAULT));
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("Restaurants", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("Restaurants", "printHashKey()", e);
        }
    }

    /**
     * The dashboard request reads clearTempCarts, so clearTempCarts must be set before that request
     * starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        Manager.getInstance().resetSyncState();
        FirebaseUtils.fetchFcmToken(this);

        // Set before the network requests start, so uncaught exceptions in threads without their
        // own handler go to CrashReporter from here on.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        ImageView logoImageView = (ImageView) findViewById(R.id.logo_img);

        // Shared Manager state is reset before any request starts: the sync time becomes now, the
        // cart count is cleared, and clearTempCarts is set for the dashboard request.
        Manager.getInstance().lastSyncTime = System.currentTimeMillis();
        Manager.getInstance().cartCount = 0;
        Manager.getInstance().clearTempCarts = true;

        // The banners and labels chain runs apart from the navigation timer below, so the labels
        // may be applied after the next screen has opened.
        fetchBanners();

        // Uses the same test as openNextScreen, so the dashboard is fetched only when the user is
        // about to be sent to the location screen.
        if (Manager.getInstance().getPrefsStore().getUserPlaceInfo().isEmpty()){
            fetchDashboard();
        }

        if (getIntent().hasExtra("EXIT")) {
            // The EXIT extra skips the splash delay, and no handler or runnable is created.
            openNextScreen();
        }
        else {

            // A cached splash response is only parsed and checked for SplashImageDetails; a
            // malformed cache is printed and otherwise ignored.
            if (!Manager.getInstance().getPrefsStore().getSplashScreenCache().isEmpty()) {
                try {
                    JSONObject localSplashScreenResponse = new JSONObject(Manager.getInstance().getPrefsStore().getSplashScreenCache());
                    if (localSplashScreenResponse.has("SplashImageDetails")) {

                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            // Created on the main thread, so the runnable runs on the main looper.
            splashHandler = new Handler();
            openNextRunnable = new Runnable() {
                @Override
                public void run() {

                    openNextScreen();

                }
            };
            // Navigation happens 4000 ms after this call unless onDestroy removes the callback
            // first.
            splashHandler.postDelayed(openNextRunnable, 4000);
        }
        try {
            // Hides the Intercom launcher. Any exception from the client is printed so startup
            // goes on.
            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
        }catch (Exception e){
            e.printStackTrace();
        }

        printHashKey();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the EXIT path, where neither field is set. Otherwise, removing the
        // runnable stops openNextScreen from starting an activity after this one is destroyed.
        if (splashHandler != null && openNextRunnable != null) {
            splashHandler.removeCallbacks(openNextRunnable);
        }
        super.onDestroy();
    }

}
