/*
 * Lists the user's cashbox transactions. On create it applies the MobileCommonScreen labels to the
 * title and empty view, then requests the transactions; each returned entry is appended to
 * transactions and shown through a new CashBoxAdapter. A failed request shows the server message
 * and closes the screen.
 */
package com.jalratix.shopnow.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.v2.adapter.CashBoxAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2CashBoxHistoryListingActivity extends AppCompatActivity{

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Only appended to; the single load from onCreate fills it once.
     */
    private List<JSONObject> transactions = new ArrayList<>();
    private CashBoxAdapter adapter;
    private ImageView backIcon;
    private JSONArray labels = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_cashbox_history_listing);

        recyclerView = findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Labels are applied before the request so the empty view already carries its localized
        // text when it is shown.
        loadLabels();
        loadTransactions();
        // Here the crash handler is installed after the request has started, unlike the other
        // screens, which install it first.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(V2CashBoxHistoryListingActivity.this));
    }

    private void loadTransactions() {
        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getInstance().getSavedLocale());
            // KitchenID from Manager is sent together with the locale.
            params.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestTask(this, 4001, "https://storefront-api.example/whitelabel/api/user/cashboxtransactiondetails", true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    try {
                        JSONObject respObj = (JSONObject) response.data;
                        // getJSONArray throws if "Transactions" is missing or null. The exception
                        // is printed and the empty view is shown.
                        JSONArray transArray = respObj.getJSONArray("Transactions");
                        for (int i = 0; i < transArray.length(); i++) {
                            JSONObject transObj = transArray.getJSONObject(i);
                            transactions.add(transObj);
                        }
                        // The empty view is shown when the response holds no transactions.
                        if (transactions.isEmpty()) {
                            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.empty_view).setVisibility(View.GONE);
                        }

                        // The adapter is created after the list is filled and set once per load.
                        adapter = new CashBoxAdapter(recyclerView, V2CashBoxHistoryListingActivity.this, transactions);
                        recyclerView.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                    }
                }else{
                    // Any failure, whatever its error code, shows a short message and ends the
                    // screen.
                    Toast.makeText(V2CashBoxHistoryListingActivity.this, response.message, Toast.LENGTH_SHORT).show();
                    V2CashBoxHistoryListingActivity.this.finish();
                }
            }
        }).execute(params);
    }

    /**
     * Reads the cached label master data, picks the MobileCommonScreen form and sets the title and
     * empty-view texts in the saved locale. It returns early when nothing is cached, and a missing
     * key stops the remaining labels.
     */
    private void loadLabels() {
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }
        try {
            JSONArray localeArrayFromResponse = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            for (int i = 0; i < localeArrayFromResponse.length(); i++) {
                JSONObject langObject = localeArrayFromResponse.getJSONObject(i);
                // The first entry whose FormName matches wins; with no match the loop below does
                // nothing.
                if (langObject.getString("FormName").equals("MobileCommonScreen")) {
                    labels = langObject.getJSONArray("Labels");
                    break;
                }
            }
            DebugLogger.log("V2CashBoxHistoryListingActivity",  "mThisScreenLanguageArray : " + labels.toString());
            for (int i = 0; i < labels.length(); i++) {
                JSONObject langObject = labels.getJSONObject(i);
                // The saved locale is the column name holding each label's text.
                final String locale = Manager.getInstance().getSavedLocale();
                if (langObject.getString("LabelKey").equals("cashbox_history")) {
                    String labelStr = langObject.getString(locale);
                    TextView titleTV = (TextView) findViewById(R.id.title_tv);
                    titleTV.setText(labelStr);
                }
                if (langObject.getString("LabelKey").equals("no_transaction_found")) {
                    String labelStr = langObject.getString(locale);
                    TextView noTransactionTv = (TextView) findViewById(R.id.empty_view);
                    noTransactionTv.setText(labelStr);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request code is handled beyond the superclass call.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
