/*
 * Lets the user pick a kitchen from a horizontal list, then registers the device for that kitchen
 * before moving on. The list is read from the cached splash-screen JSON in the prefs store. When
 * that cache is empty, a banner request runs first and the cache is read only if it succeeds.
 * Picking a kitchen stores its ID in both the Manager singleton and the prefs store. It then
 * chains three requests in a fixed order: save the app user, update its kitchen, load the
 * dashboard. The AppUserID from the first response is kept in a field for the second request.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalratix.shopnow.adapter.KitchenTagAdapter;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitchenSelectionActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ImageView backIcon;
    private LinearLayoutManager layoutManager;
    private KitchenTagAdapter adapter;
    /**
     * Stays 0 until a successful save response supplies AppUserID; updateAppUser is only called
     * after that assignment, so it does not send this default.
     */
    private int appUserId = 0;

    public KitchenSelectionActivity() {
        // Image display options are built here, the result is not kept
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.build();
    }


    private void navigateToHome() {
        Intent intent = new Intent();
        intent.setClass(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Second link of the chain: sends the saved locale, the AppUserID from the save response and
     * the chosen kitchen ID; if building the JSON throws, the partly filled object is still sent.
     */
    private void updateAppUser() {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("LanguageCode", Manager.getSavedLocale());
            requestObject.put("AppUserID", appUserId);
            requestObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        (new RequestTask(this,
                4001,
                "https://api.shop.example/whitelabel/api/appuser/kitchenupdate",
                true,
                false,
                getString(R.string.please_wait),
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse result) {
                        // Success and failure both go on to the dashboard request, so a failed
                        // kitchen update does not stop the flow.
                        if (result.success) {
                            loadDashboard();
                        } else {
                            loadDashboard();
                        }
                    }
                })).execute(requestObject);
    }

    private void loadDashboard() {
        JSONObject postData = new JSONObject();
        try {
            // DeviceID is the Firebase token only when push is enabled in the prefs store;
            // otherwise the literal text NULL is sent, not a JSON null.
            String deviceId = Manager.getInstance().getPrefsStore().isPushEnabled()
                    ? FirebaseInstanceId.getInstance().getToken()
                    : "NULL";
            postData.put("DeviceID", deviceId);
            postData.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e12) {
            e12.printStackTrace();
        }
        (new RequestTask(this,
                4003,
                "https://api.shop.example/whitelabel/api/dashboard/getall",
                true,
                false,
                getString(R.string.please_wait),
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse result) {
                        // The response itself is not inspected: a caller that launched this screen
                        // with INTENT_FROM 7000 gets RESULT_OK back, and any other launch goes on
                        // to the home screen, which also finishes this activity.
                        if (getIntent().hasExtra("INTENT_FROM") && getIntent().getIntExtra("INTENT_FROM", 0) == 7000) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            navigateToHome();
                        }
                    }
                })).execute(postData);
    }

    private void loadBanners() {
        (new RequestTask(this,
                4002,
                "https://api.shop.example/whitelabel/api/Banners/getall?kitchenID=" + Manager.getInstance().kitchenId,
                true,
                false,
                getString(R.string.please_wait),
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse result) {
                        // The banner response is not read here; loadKitchens reads the
                        // splash-screen cache from the prefs store, and on failure nothing further
                        // happens, so the list stays empty.
                        if (result.success) loadKitchens();
                    }
                })).execute(new JSONObject());
    }

    private void saveAppUser() {
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        //Register Intercom Push Token
        IntercomPushClient intercomPushClient = new IntercomPushClient();
        // The token can be null, in which case the Intercom registration is skipped;
        // RegistrationID is still put, and putting null removes that key from the JSON object.
        if (fcmToken != null) {
            intercomPushClient
                    .sendTokenToIntercom(getApplication(), fcmToken);
        }
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("LanguageCode", Manager.getSavedLocale());
            requestObject.put("UDID", Manager.getInstance().getAndroidId());
            requestObject.put("RegistrationID", fcmToken);
            requestObject.put("OS", "Android");
            // PhoneType is one string made of the brand, the model and the OS version, separated
            // by a comma and a space.
            requestObject.put("PhoneType", Manager.getInstance().getDeviceBrand() + ", "
                    + Manager.getInstance().getDeviceModel() + ", "
                    + Manager.getInstance().getOsVersion());
            requestObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        (new RequestTask(KitchenSelectionActivity.this,
                4001,
                "https://api.shop.example/whitelabel/api/appuser/save",
                true,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse result) {
                        // Only a successful save continues the chain; the AppUserID from the
                        // response data is stored before updateAppUser sends it, and a missing key
                        // ends the chain in the catch.
                        if (result.success) {
                            try {
                                appUserId = ((JSONObject) result.data).getInt("AppUserID");
                                updateAppUser();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                })).execute(requestObject);
    }

    private void loadKitchens() {
        try {
            // Re-reads the kitchen ID from the prefs store into the Manager, so the Manager
            // matches the stored selection before the entries are marked.
            Manager.getInstance().kitchenId = Manager.getInstance().getPrefsStore().getKitchenId();
            JSONObject bannerObject = new JSONObject(Manager.getInstance().getPrefsStore().getSplashScreenCache());
            JSONArray kitchenArray = bannerObject.getJSONArray("Kitchens");
            List<JSONObject> bannerObjects = new ArrayList<>();
            for (int i = 0; i < kitchenArray.length(); i++) {
                JSONObject object = kitchenArray.getJSONObject(i);
                // Marks an entry Active only when its KitchenID equals the stored kitchen ID. With
                // a stored ID of 3, the entry with KitchenID 3 gets true and all others get false.
                // The flag is written into the parsed objects that the adapter receives.
                object.put("Active", Manager.getInstance().getPrefsStore().getKitchenId() == object.getInt("KitchenID") ? true : false);
                bannerObjects.add(object);
            }

            DebugLogger.log("jsonObject", bannerObject.toString());
            // Choosing a kitchen flags a refresh and writes the new kitchen ID to the Manager and
            // the prefs store before saveAppUser reads it for its request.
            adapter = new KitchenTagAdapter(recyclerView, this, bannerObjects, new JsonStatusCallback() {
                @Override
                public void onJsonResult(JSONObject status, int index) {
                    try {
                        Manager.getInstance().getPrefsStore().setRefreshRequired(true);
                        Manager.getInstance().kitchenId = status.getInt("KitchenID");
                        Manager.getInstance().getPrefsStore().setKitchenId(Manager.getInstance().kitchenId);
                        saveAppUser();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
            recyclerView.setAdapter(adapter);
        } catch (JSONException e) {
            // A cache that does not parse, a missing Kitchens array or an entry without KitchenID
            // ends up here, and the adapter is never set.
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kitchen_selection_screen);
        // Replaces the process-wide default handler for uncaught exceptions, not only the handler
        // for this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        this.backIcon = (ImageView) findViewById(R.id.back_icon_img);
        this.backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.kitchen_recycler_view);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        ((TextView) findViewById(R.id.label_1_tv)).setText(Manager.getInstance().setupLabel);

        // A non-empty splash-screen cache is used directly; an empty cache costs a banner request
        // first.
        if (!Manager.getInstance().getPrefsStore().getSplashScreenCache().isEmpty()) {
            loadKitchens();
        } else {
            loadBanners();
        }
    }
}
