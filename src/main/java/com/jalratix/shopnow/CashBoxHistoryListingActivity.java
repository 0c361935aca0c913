/*
 * Lists the user's cashbox transactions in a RecyclerView, fetched from the transaction details
 * endpoint with the current language and kitchen. onCreate wires the views, applies the screen's
 * texts from the MobileCommonScreen labels and then starts the single request. A successful reply
 * fills the list or shows the empty view, while a failed reply shows its message and closes the
 * screen.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.adapter.CashBoxAdapter;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashBoxHistoryListingActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private CashBoxAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ImageView backIcon;
    /**
     * Only appended to, never cleared; this is sound only because loadTransactions runs once, from
     * onCreate.
     */
    private List<JSONObject> transactions = new ArrayList<>();
    private JSONArray labels = new JSONArray();

    /**
     * Builds the request body and posts it; a JSONException while building the body is only
     * printed and the request still goes out.
     */
    private void loadTransactions() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(
                CashBoxHistoryListingActivity.this,
                4001,
                "https://api.example/whitelabel/api/user/cashboxtransactiondetails",
                true,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        if (response.success) {
                            try {
                                // A missing Transactions key throws JSONException, which skips the
                                // adapter; the empty view is shown instead.
                                JSONArray jsonArray = ((JSONObject) response.data).getJSONArray("Transactions");
                                // Example: three entries in Transactions give three rows; zero
                                // entries leave the list empty, so the empty view is shown and an
                                // empty adapter is attached.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    transactions.add(jsonArray.getJSONObject(i));
                                }
                                if (transactions.isEmpty()) {
                                    findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                                }
                                adapter = new CashBoxAdapter(recyclerView, CashBoxHistoryListingActivity.this, transactions);
                                recyclerView.setAdapter(adapter);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Any failure, including an expired session, only shows a short toast
                            // and closes the screen; stored preferences are left untouched.
                            Toast.makeText(CashBoxHistoryListingActivity.this, response.message, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });

        task.execute(jsonObject);
    }

    /**
     * Looks up the shared MobileCommonScreen form in the cached label master data and sets the
     * title and empty-view texts for the saved locale. If no form matches, labels stays empty and
     * the layout's texts remain.
     */
    private void applyLabels() {
        // Apply labels
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(
                    Manager.getInstance().getPrefsStore().getLabelsMasterData());

            String mThisActivityNameKey = "MobileCommonScreen";

            for (int i = 0; i < jsonArray.length(); i++) {
                String formName = jsonArray.getJSONObject(i).getString("FormName");

                if (formName.equals(mThisActivityNameKey)) {
                    labels = jsonArray
                            .getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            DebugLogger.log("CashBoxHistoryListingActivity", "mThisScreenLanguageArray : " + labels.toString());

            for (int i = 0; i < labels.length(); i++) {
                JSONObject labelObject = labels.getJSONObject(i);
                String labelValue;

                String languageCode = Manager.getSavedLocale();

                // Each label is checked against both keys; a label without the locale key throws
                // and stops the remaining labels.
                if (labelObject.getString("LabelKey").equals(
                        "cashbox_history")) {
                    labelValue = labelObject.getString(languageCode);
                    ((TextView) findViewById(R.id.title_tv)).setText(labelValue);
                }

                if (labelObject.getString("LabelKey").equals(
                        "no_transaction_found")) {
                    labelValue = labelObject.getString(languageCode);
                    ((TextView) findViewById(R.id.empty_view)).setText(labelValue);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashbox_history_listing);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        applyLabels();

        loadTransactions();
        // Installed last, so an exception thrown earlier in onCreate still reaches the previous
        // default handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
    }
}
