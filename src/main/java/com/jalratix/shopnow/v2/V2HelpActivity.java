/*
 * Runs the help screen: it logs a landing event to Firebase Analytics, sets up the call and chat
 * actions, and fills a list from a CMS request. The call action dials the support number taken
 * from Manager's stored labels, asking for CALL_PHONE first when it is not granted. The number is
 * kept in pendingCallNumber so that onRequestPermissionsResult can dial it after the user answers.
 * loadMenu fetches a menu by id. On success it refills helpItems and gives a new
 * ProfileMenuAdapter to the RecyclerView. On failure it shows the message and clears stored
 * preferences when the session has expired.
 */
package com.jalratix.shopnow.v2;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.ClipboardUtil;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.LocaleUtils;
import com.jalratix.shopnow.v2.adapter.ProfileMenuAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2HelpActivity extends AppCompatActivity {

    private ImageView backIcon;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProfileMenuAdapter adapter;
    private FirebaseAnalytics analytics;
    private TextView callNowTextView, chatNowTextView;
    private JSONArray subscriptions = new JSONArray();
    /**
     * pendingCallNumber is set just before the permission request and read only in the permission
     * result callback.
     */
    private String phoneNumber = "", pendingCallNumber = "";
    /**
     * This list is shared with the adapter; each successful response clears and refills it.
     */
    private List<JSONObject> helpItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_help);
        // Sets CrashReporter as the default uncaught exception handler for the whole process each
        // time this screen is created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String language = sharedPreferences.getString("locale_settings", "");

        if (LocaleUtils.isRtlLanguage(language)) {
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle userParams = new Bundle();
        // The page name, user id, a "brand, model, OS version" string and the app version are
        // attached to a USER_LANDED_ON event. The event is logged every time onCreate runs,
        // including when the activity is recreated.
        userParams.putString("PAGE_NAME", "HELP");
        userParams.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
        userParams.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion());
        userParams.putString("APP_VERSION", Manager.getInstance().getAppVersionName());

        analytics.logEvent("USER_LANDED_ON", userParams);

        TextView titleTextView = findViewById(R.id.title_tv);

        // The support number, as the contact screen shows it from the stored labels
        phoneNumber = Manager.getInstance().getLabel("MobileContactUsScreen", "number_val");
        callNowTextView = findViewById(R.id.call_now_tv);
        chatNowTextView = findViewById(R.id.chat_now_tv);

        chatNowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });

        callNowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CALL_PHONE is a runtime permission. The request uses code 1211, which
                // onRequestPermissionsResult matches before dialing the saved number.
                if (ContextCompat.checkSelfPermission(V2HelpActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    pendingCallNumber = phoneNumber;
                    // Request the permission
                    ActivityCompat.requestPermissions(V2HelpActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1211);
                } else {
                    // Permission is already granted
                    ClipboardUtil.callNumber(V2HelpActivity.this, phoneNumber);
                }
            }
        });
        // A second listener set on the same view replaces the one above; both only finish the
        // screen.
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The id is sent as the menuId query parameter of the CMS request.
        loadMenu(3);
    }

    /**
     * Opens the Freshchat conversation list using the application context instead of this
     * activity.
     */
    private void openChat() {
        Freshchat.showConversations(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1211: {
                // An empty result array, which happens when the request is cancelled, or a denial
                // does nothing and shows no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, initiate the call
                    ClipboardUtil.callNumber(V2HelpActivity.this, pendingCallNumber);
                }
                break;
            }
        }
    }



    /**
     * Sends an empty JSON body; the only input is the menu id in the URL. The progress text falls
     * back to the please_wait resource when Manager's pleaseWaitLabel is empty.
     */
    private void loadMenu(int value) {
        JSONObject jsonObject = new JSONObject();

        AsyncTask<JSONObject, Void, ApiResponse> requestTask = new RequestTask(V2HelpActivity.this, 4000, "https://api.example/whitelabel/api/cms/getcms?menuId=" + value, true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? V2HelpActivity.this.getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse output) {
                if (output.success) {
                    try {
                        JSONObject data = (JSONObject) output.data;
                        JSONArray helpItemsArray = data.getJSONArray("");
                        // Clearing first keeps repeated calls from stacking duplicate entries in
                        // the shared list.
                        helpItems.clear();
                        for (int i = 0; i < helpItemsArray.length(); i++) {

                            JSONObject helpItem = helpItemsArray.getJSONObject(i);

                            helpItems.add(helpItem);
                        }

                        // Each success builds a new adapter over the same list rather than
                        // notifying the existing one.
                        adapter = new ProfileMenuAdapter(recyclerView, V2HelpActivity.this, helpItems);
                        recyclerView.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(V2HelpActivity.this, output.message, Toast.LENGTH_SHORT).show();
                    // When the session has expired, all stored preferences are cleared but the
                    // screen stays open.
                    if (output.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                    }
                }
            }
        });
        requestTask.execute(jsonObject);

    }

}
