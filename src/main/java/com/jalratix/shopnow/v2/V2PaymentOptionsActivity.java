/*
 * Lets the user pick a payment provider for one checkout and then pay with it. On creation it
 * posts the language and checkout ID to a provider-list endpoint, marks each returned item with
 * IsSelected false and shows the list through PaymentOptionAdapter in a horizontal RecyclerView.
 * The public showSelectedProvider records the chosen provider ID in paymentType and reveals the
 * pay button. The pay button then branches on that ID: 3 posts a cash status update, and 1 or 4
 * requests a hosted payment whose response opens V2PaymentActivity for result code 9. A successful
 * cash reply or an RESULT_OK from that screen opens V2OrderDetailsActivity, resets the sync state
 * and finishes. A session-expired error from the provider or cash request clears the stored
 * preferences, sets result 202 and finishes.
 */
package com.jalratix.shopnow.v2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.adapter.PaymentOptionAdapter;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2PaymentOptionsActivity extends AppCompatActivity {

    private ImageView backIcon;
    private TextView infoText, totalPaymentText;

    private RecyclerView providerRecycler;
    private LinearLayoutManager layoutManager;
    private PaymentOptionAdapter adapter;

    private TextView payButton;
    /**
     * Provider items as returned by the server, each with an added IsSelected flag; this same list
     * object is handed to the adapter.
     */
    private List<JSONObject> providers = new ArrayList<>();
    /**
     * Provider ID of the current selection; 0 means none chosen, which matches no branch in the
     * pay click handler.
     */
    private int paymentType = 0;

    private String paymentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_payment_options);

        // Replaces the process-wide default uncaught-exception handler each time this activity is
        // created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        infoText = (TextView) findViewById(R.id.info_2_tv);
        totalPaymentText = (TextView) findViewById(R.id.total_payment_tv);
        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(V2PaymentOptionsActivity.this);
        String currentLanguage = prefs.getString("locale_settings", "");
        // Right-to-left languages get a mirrored back arrow so it still points toward the leading
        // edge.
        if(LocaleUtils.isRtlLanguage(currentLanguage)){
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }


        payButton = (TextView) findViewById(R.id.pay_tv);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // IDs 1 and 4 share the hosted flow, 3 is cash, 2 does nothing, and any other
                // value, including 0, is ignored.
                if(paymentType == 3){
                    submitCashPayment();
                }else if(paymentType == 2){
                    // no action for this provider
                }else if(paymentType == 1 || paymentType == 4){
                    requestHostedPayment();
                }
            }
        });
        // Stays hidden until showSelectedProvider runs, so a click normally happens only after
        // paymentType is set.
        payButton.setVisibility(View.GONE);
        // Shown exactly as passed in; requestHostedPayment later reads the number from this same
        // string.
        totalPaymentText.setText(getIntent().getStringExtra("PayAmount"));

        providerRecycler = (RecyclerView) findViewById(R.id.pay_option_recycler_view);
        layoutManager = new LinearLayoutManager(V2PaymentOptionsActivity.this, LinearLayoutManager.HORIZONTAL, false);
        providerRecycler.setLayoutManager(layoutManager);

        // The provider request is sent before the connectivity check, so it goes out even when
        // offline, and the connection screen opens on top of this one.
        loadProviders();
        if(!NetworkUtils.isNetworkConnected(this)){
            startActivity(new Intent(this, InternetIssueActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * If "Name" is missing, getString throws before anything changes. If "ID" is missing, the
     * button is already visible but paymentType keeps its old value. ID 3 shows CashMessage, and
     * any other ID (for example 1, 2 or 4) shows KnetMessage.
     */
    public void showSelectedProvider(JSONObject providerObject){
        try {
            payButton.setText(getString(R.string.pay_by) + " " + providerObject.getString("Name").toUpperCase());
            payButton.setVisibility(View.VISIBLE);
            this.paymentType = providerObject.getInt("ID");
            if(paymentType == 3){//ID = 3, Cash
                infoText.setText(providerObject.getString("CashMessage"));
            }else {
                infoText.setText(providerObject.getString("KnetMessage"));
            }
            infoText.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadProviders(){
        String url = "https://merchant.example/whitelabel/api/payment/providers";
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            // An absent extra becomes checkout ID 0 and is sent as such.
            jsonObject.put("UserCheckOutID", getIntent().getIntExtra("UserCheckOutID", 0));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A label held by Manager takes priority, and the localized resource is used only when
        // that label is empty.
        String highlightedText = Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait): Manager.getInstance().pleaseWaitLabel;
        RequestTask task = new RequestTask(V2PaymentOptionsActivity.this, 4001, url, true, false, highlightedText, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if(response.success){
                    try {
                        // Expects the response data to be a JSON object with an "Items" array; a
                        // missing array lands in the catch below and leaves the old list in place.
                        JSONArray products = ((JSONObject) response.data).getJSONArray("Items");
                        // Clearing first keeps a repeated load from appending duplicates.
                        providers.clear();
                        for (int i = 0; i <products.length() ; i++) {
                            JSONObject providerObj = products.getJSONObject(i);
                            // Every item starts unselected, whatever the server sent for that key.
                            providerObj.put("IsSelected", false);
                            providers.add(providerObj);
                        }

                        // A new adapter is built on each successful load, replacing any earlier
                        // one.
                        adapter = new PaymentOptionAdapter(providerRecycler, V2PaymentOptionsActivity.this, providers);
                        providerRecycler.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(V2PaymentOptionsActivity.this, response.message, Toast.LENGTH_LONG).show();
                    // An expired session wipes the saved preference store, and result code 202
                    // tells the caller why this screen closed.
                    if(response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED){
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        });

        task.execute(jsonObject);
    }

    private void submitCashPayment(){
        String url = "https://merchant.example/whitelabel/api/checkout/cashstatusupdation";
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("AddressID", getIntent().getIntExtra("AddressID", 0));
            // Only the cash branch calls this, so the provider ID sent here is 3 unless the
            // selection changes before the click.
            jsonObject.put("PaymentProviderID", paymentType);
            jsonObject.put("UserCheckOutID", getIntent().getIntExtra("UserCheckOutID", 0));
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String highlightedText = Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait): Manager.getInstance().pleaseWaitLabel;
        RequestTask task = new RequestTask(V2PaymentOptionsActivity.this, 4001, url, true, false, highlightedText, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if(response.success){
                    // A success reply when paymentType is no longer 3 leaves the screen open with
                    // no feedback.
                    if(paymentType == 3) {
                        Toast.makeText(V2PaymentOptionsActivity.this, "Order Placed successfully!", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(V2PaymentOptionsActivity.this, V2OrderDetailsActivity.class)
                                .putExtra("UserCheckOutID", getIntent().getIntExtra("UserCheckOutID", 0))
                        );

                        // Runs before finish so Manager's sync state is reset once the order has
                        // been placed.
                        Manager.getInstance().resetSyncState();
                        finish();
                    }

                }else{
                    Toast.makeText(V2PaymentOptionsActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if(response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED){
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        });

        task.execute(jsonObject);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 9 matches the startActivityForResult call in requestHostedPayment.
        // RESULT_OK follows the same path as a successful cash order, RESULT_CANCELED only shows a
        // toast, and any other result code is ignored.
        if(requestCode == 9 && resultCode == RESULT_OK){
            startActivity(new Intent(V2PaymentOptionsActivity.this, V2OrderDetailsActivity.class)
                    .putExtra("UserCheckOutID", getIntent().getIntExtra("UserCheckOutID", 0))
            );

            Manager.getInstance().resetSyncState();
            finish();
        }else if(requestCode == 9 && resultCode == RESULT_CANCELED){
            Toast.makeText(V2PaymentOptionsActivity.this, "Payment Failed! Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    private void requestHostedPayment(){
        String url = "https://merchant.example/whitelabel/api/payment/getpaymenthosted";
        JSONObject jsonObject = new JSONObject();

        try {
            // The amount must be the first space-separated token, for example "12.500 KD" gives
            // "12.500" and then 12.5. A non-numeric token throws NumberFormatException, which the
            // JSONException catch does not handle.
            String[] parts = getIntent().getStringExtra("PayAmount").trim().split(" ");
            double payAmount = Double.parseDouble(parts[0].trim());

            jsonObject.put("ContactNumber", "9999999999");
            jsonObject.put("Amt", payAmount);
            jsonObject.put("Email", "user@mail.example");
            // Carries the selected provider ID, which is 1 or 4 on this path.
            jsonObject.put("PaymentType", paymentType);
            // The checkout ID travels in the first user-defined field.
            jsonObject.put("Udf1", getIntent().getIntExtra("UserCheckOutID", 0));
            jsonObject.put("Udf2", "");
            jsonObject.put("Version", "1.0");
            jsonObject.put("Command", "");
            jsonObject.put("Referance", "");
            jsonObject.put("errorUrl", "https://www.merchant.example/whitelabel/knetResponse/knetWebResponse");
            jsonObject.put("returnUrl", "https://www.merchant.example/whitelabel/knetResponse/knetWebResponse");
            // Writes the whole request body to the verbose log.
            Log.v("TAG", "Request :" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String highlightedText = Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait): Manager.getInstance().pleaseWaitLabel;
        RequestTask task = new RequestTask(V2PaymentOptionsActivity.this, 4018, url, true, false, highlightedText, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                try {
                    if (response.success) {
                        JSONObject paymentInfo = ((JSONObject) response.data);
                        // Kept in a field; a missing key gives an empty string rather than an
                        // exception.
                        paymentId = paymentInfo.has("PaymentID") ? paymentInfo.getString("PaymentID") : "";
                        Intent intent = new Intent(V2PaymentOptionsActivity.this, V2PaymentActivity.class);
                        intent.putExtra("IsVISA", false);
                        intent.putExtra("nameOnCard", "");
                        intent.putExtra("cardNumber", "");
                        intent.putExtra("expMonth", "");
                        intent.putExtra("expYear", "");
                        intent.putExtra("expYear", "");
                        // Missing URL, Data or PaymentID keys are passed on as empty strings, so
                        // V2PaymentActivity always receives these extras.
                        intent.putExtra("URL", paymentInfo.has("URL") ? paymentInfo.getString("URL") : "");
                        intent.putExtra("Data", paymentInfo.has("Data") ? paymentInfo.getString("Data") : "");
                        intent.putExtra("PaymentID", paymentInfo.has("PaymentID") ? paymentInfo.getString("PaymentID") : "");
                        // Passes the original display string, not the parsed number sent to the
                        // server.
                        intent.putExtra("Amount", getIntent().getStringExtra("PayAmount"));
                        intent.putExtra("UserCheckOutID", getIntent().getIntExtra("UserCheckOutID", 0));

                        // The result comes back to onActivityResult under request code 9.
                        startActivityForResult(intent, 9);

                    } else {
                        // Unlike the other two requests, a failure here only shows a short toast,
                        // with no session-expired handling.
                        Toast.makeText(V2PaymentOptionsActivity.this, response.message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        task.execute(jsonObject);
    }

}
