/*
 * Lets the user pick one subscription from a list passed in as a JSON string, and returns the
 * choice to the caller. onCreate reads the "SUBSCRIPTION_LIST", "SELECTED_SUBSCRIPTION_ID" and
 * "Title" extras and sets up the RecyclerView. loadSubscriptions then marks each entry Active or
 * not and hands the entries to SubscriptionAdapter. A pick returns RESULT_OK with four fields,
 * while the back icon and the back button return RESULT_CANCELED.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.adapter.SubscriptionAdapter;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSubscriptionActivity extends AppCompatActivity {

    private List<JSONObject> subscriptions = new ArrayList<>();
    private JSONArray labels = new JSONArray(), subscriptionList = new JSONArray();
    private RecyclerView recyclerView;
    private SubscriptionAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private ImageView backIcon;
    private TextView titleText;
    /**
     * SubscriptionDetailID of the current choice; it is 0 when the extra is absent.
     */
    private int selectedId = 0;

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void checkLabels(){
        if(Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) return;
    }

    /**
     * Each entry object is changed in place by adding "Active", which is true only where
     * SubscriptionDetailID equals selectedId; for example, selectedId 7 marks only the entry with
     * ID 7. An entry without an integer SubscriptionDetailID throws and skips the adapter
     * entirely, so the list stays blank. It needs recyclerView already assigned.
     */
    private void loadSubscriptions(){
        try {
            for(int i = 0;i<subscriptionList.length();i++){
                JSONObject subscription = subscriptionList.getJSONObject(i);
                if(subscription.getInt("SubscriptionDetailID") == selectedId){
                    subscription.put("Active",true);
                }else{
                    subscription.put("Active",false);
                }
                subscriptions.add(subscription);
            }
            adapter = new SubscriptionAdapter(recyclerView, this, subscriptions, new JsonStatusCallback() {
                @Override
                public void onJsonResult(JSONObject jsonObject, int i) {
                    DebugLogger.log("onClick",jsonObject.toString());
                    Intent intent = new Intent();
                    try {
                        intent.putExtra("Name", jsonObject.getString("Name"));
                        intent.putExtra("SubscriptionDetailID", jsonObject.getInt("SubscriptionDetailID"));
                        intent.putExtra("OrderNumber", jsonObject.getInt("OrderNumber"));
                        intent.putExtra("KitchenID", jsonObject.getInt("KitchenID"));
                        SelectSubscriptionActivity.this.setResult(RESULT_OK, intent);
                        SelectSubscriptionActivity.this.finish();
                    }catch (JSONException jex){jex.printStackTrace();}

                }
            });
            recyclerView.setAdapter(adapter);
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_subscription);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        if (getIntent().hasExtra("SELECTED_SUBSCRIPTION_ID"))
            selectedId = getIntent().getIntExtra("SELECTED_SUBSCRIPTION_ID", 0);
        // A missing or unparsable extra leaves the empty array, which gives an empty list.
        if (getIntent().hasExtra("SUBSCRIPTION_LIST")) {
            try {
                subscriptionList = new JSONArray(getIntent().getStringExtra("SUBSCRIPTION_LIST"));
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
        }
        titleText  = findViewById(R.id.title_tv);
        titleText.setText(getIntent().getStringExtra("Title"));
        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        if(LocaleUtils.isRtlLanguage(PreferenceManager.getDefaultSharedPreferences(this).getString("locale_settings", ""))){
            backIcon.setImageResource(R.drawable.back_icon_white_reverse);
        }
        recyclerView = findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        checkLabels();
        // Runs last because it attaches the adapter to the recycler view found above.
        loadSubscriptions();


    }
}
