/*
 * Shows the outcome of a subscription order and lets the user act on it. On create it applies
 * screen labels from the saved master data, then requests the order details by subscription id.
 * When opened with IntentFrom 1202 it first waits five seconds behind a progress dialog before
 * that request. The details response fills the views, stores the kitchen id, order number and
 * cancel figures, and its PaymentStatusID picks the banner colour, the icon and which footer
 * actions are visible. The preference, schedule and cancel actions start other screens or the
 * cancel request, and the result code handed back depends on IntentFrom, isCod and the tag on the
 * schedule button.
 */
package com.jalratix.shopnow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentResultActivity extends AppCompatActivity {

    /**
     * Banner whose background colour is set from PaymentStatusID when the details arrive.
     */
    private LinearLayout paymentStatusLayout;
    private ImageView statusIcon;
    private ImageView backIcon;
    private TextView statusText;
    private TextView paymentMethodText;
    private TextView paymentIdText;
    private TextView paymentTrackIdText;
    private TextView paymentTranIdText;
    private TextView paymentDateText;
    private TextView orderNumberText;
    private TextView orderTypeNameText;
    private TextView mealsCountText;
    private TextView daysCountText;
    private TextView savedPriceText;
    private TextView totalPriceText;
    private TextView preferenceAction;
    private TextView scheduleAction;
    private TextView cancelSubscriptionText;
    private TextView cashBoxAmountText;
    /**
     * Subscription the screen describes, read from the SubscriptionDetailID extra; 0 when the
     * extra is absent. It is sent in both requests and passed to the preference and schedule
     * screens.
     */
    private int subscriptionDetailId = 0;
    /**
     * Labels array of the MobilePaymentResultScreen entry in the saved master data; stays empty
     * when that entry or the data is missing.
     */
    private JSONArray labels = new JSONArray();
    /**
     * Caller marker from the IntentFrom extra. The value 1202 adds the five-second wait, turns the
     * schedule button into a dashboard button for most statuses, hides cancel, and changes the
     * result codes on back.
     */
    private int intentFrom = 0;
    /**
     * From the isCod extra; with IntentFrom 1202 a back press returns 10001 no matter what the
     * schedule tag holds.
     */
    private boolean cod = false;
    /**
     * CancelInfo object from the last details response, read by the refund summary dialog. Until a
     * response arrives it is empty, so that dialog's getString calls throw and its message stays
     * empty.
     */
    private JSONObject cancelInfo = new JSONObject();
    /**
     * Starts from Manager's kitchenId and is replaced by the KitchenID from the details
     * response. A schedule click before that response uses the starting value.
     */
    private int kitchenId = Manager.getInstance().kitchenId;
    /**
     * Set from MainInfo.OrderNumber, shown as "# " plus the number and passed to the preference
     * and schedule screens; 0 before the details arrive.
     */
    private int orderNumber = 0;
    /**
     * Label texts from loadLabels. Each stays empty when no matching label exists, and each use
     * falls back to a string resource when it is empty.
     */
    private String backToDashboardText = "";
    private String paymentProcessingText = "";
    private String cancelSubscriptionLabel = "";
    private String cancelPromptText = "";
    private String cancelInfoTitle = "";
    private String utilizedLabel = "";
    private String refundLabel = "";
    /**
     * Set to true for PaymentStatusID 3, 4 or 7.
     */
    private boolean cancelledFlag;
    /**
     * Kept so onDestroy can dismiss the five-second wait dialog if the activity ends while it is
     * showing.
     */
    private ProgressDialog waitDialog;
    /**
     * Runs the delayed details request for IntentFrom 1202; its pending callbacks are removed in
     * onDestroy so the request is not started after the activity is gone.
     */
    private final Handler waitHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_result);

        
        // Replaces the process-wide default handler for uncaught exceptions, so it covers every
        // thread, not only this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        backIcon = findViewById(R.id.back_icon_img);
        // Same result logic as onBackPressed. For example, with IntentFrom 1202, isCod false and
        // schedule tag 10003 the caller gets 10003; with tag 0 it gets RESULT_OK; without
        // IntentFrom 1202 it always gets RESULT_CANCELED.
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int scheduleTag = 0;
                if (intentFrom == 1202){
                    // The cast to int is safe here because the tag is set to 0 in onCreate before
                    // any click can happen.
                    scheduleTag = scheduleAction != null ? (int) scheduleAction.getTag() : 0;
                    if (cod) {
                        setResult(10001);
                        finish();
                    } else {
                        if (scheduleTag == 10003 || scheduleTag == 10001) {
                            setResult(scheduleTag);
                            finish();
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }else{
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        // Extras are read after the listeners are attached but before loadLabels and
        // loadOrderDetails, which use them.
        subscriptionDetailId = getIntent().getIntExtra("SubscriptionDetailID", 0);
        intentFrom = getIntent().hasExtra("IntentFrom") ? getIntent().getIntExtra("IntentFrom", 0) : 0;
        cod = getIntent().hasExtra("isCod") && getIntent().getBooleanExtra("isCod", false);

        // Not used further; the cash box row is shown or hidden through cash_box_info_layout in
        // the details callback.
        TextView cashBoxTitleText = findViewById(R.id.cashbox_applied_lbl);
        cashBoxAmountText = findViewById(R.id.cashbox_applied_amount_tv);

        cancelSubscriptionText = findViewById(R.id.cancel_subscription_tv);
        cancelSubscriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               showCancelDialog();
            }
        });

        paymentStatusLayout = findViewById(R.id.payment_status_layout);
        statusIcon = findViewById(R.id.status_icon_img);
        statusText = findViewById(R.id.status_tv);
        paymentMethodText = findViewById(R.id.payment_method_tv);
        paymentIdText = findViewById(R.id.payment_id_tv);
        paymentTrackIdText = findViewById(R.id.payment_track_id_tv);
        paymentTranIdText = findViewById(R.id.payment_trans_id_tv);
        paymentDateText = findViewById(R.id.payment_date_tv);
        orderNumberText = findViewById(R.id.order_number_tv);
        orderTypeNameText = findViewById(R.id.order_type_name_tv);
        mealsCountText = findViewById(R.id.no_of_meals_tv);
        daysCountText = findViewById(R.id.no_of_days_tv);
        savedPriceText = findViewById(R.id.saved_price_tv);
        totalPriceText = findViewById(R.id.total_price_tv);

        // Opens the preference screen with request code 12; its result is handled in
        // onActivityResult, where anything but RESULT_OK reloads the details.
        preferenceAction = findViewById(R.id.action_preference_tv);
        preferenceAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PaymentResultActivity.this,FoodPreferenceActivity.class);
                intent.putExtra("SubscriptionDetailID",subscriptionDetailId);
                intent.putExtra("OrderNumber",orderNumber);
                intent.putExtra("KitchenID",kitchenId);
                startActivityForResult(intent, 12);
            }
        });

        scheduleAction = findViewById(R.id.action_schedule_tv);
        // Gives the tag a starting value so the int casts in the click handlers and onBackPressed
        // never unbox a null tag.
        scheduleAction.setTag(0);
        scheduleAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // tag 10003: the button acts as "back to dashboard"
                int scheduleTag = view != null ? ((int) view.getTag()) : 0;
                if (scheduleTag == 10003) {
                    setResult(10003);
                    finish();
                }else{
                    // Kitchen 2 gets a separate schedule screen; any other kitchen id, including
                    // the starting value from Manager, gets ScheduleMealActivity. Both use request
                    // code 13.
                    if (kitchenId == 2) {
                        Intent intent = new Intent(PaymentResultActivity.this,PhilipinesScheduleMealActivity.class);
                        intent.putExtra("SubscriptionDetailID",subscriptionDetailId);
                        intent.putExtra("OrderNumber",orderNumber);
                        intent.putExtra("KitchenID",kitchenId);
                        startActivityForResult(intent, 13);
                    }else{
                        Intent intent = new Intent(PaymentResultActivity.this,ScheduleMealActivity.class);
                        intent.putExtra("SubscriptionDetailID",subscriptionDetailId);
                        intent.putExtra("OrderNumber",orderNumber);
                        intent.putExtra("KitchenID",kitchenId);
                        startActivityForResult(intent, 13);
                    }
                }
            }
        });

        // Labels go on the views before the details request, so the back-to-dashboard and
        // payment-processing texts are ready when the response needs them.
        loadLabels();
        // With IntentFrom 1202 the content stays hidden behind a non-cancelable dialog for 5000 ms
        // before the details are requested; otherwise they are requested at once.
        if (intentFrom == 1202){
            findViewById(R.id.content_layout).setVisibility(View.GONE);
            final ProgressDialog dia = new ProgressDialog(this);
            waitDialog = dia;
            // The message uses Manager's pleaseWaitLabel when it is not empty, and the please_wait
            // string otherwise. The same rule applies to the request dialogs.
            dia.setMessage(Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel);
            dia.setCancelable(false);
            dia.show();
            waitHandler.postDelayed(new Runnable(){
                public void run(){
                    // The request runs only if the dialog is still showing when the delay ends.
                    // Because the dialog cannot be cancelled, it normally is.
                    if (dia.isShowing()) {
                        dia.dismiss();
                        loadOrderDetails();
                    }
                }
            }, 5000);
        }else{
            loadOrderDetails();
        }
    }

    /**
     * First of two confirmations. Yes opens the refund summary, and cancelSubscription runs only
     * from the second dialog. The button texts use Manager's yesLabel and noLabel when
     * they are not empty, and the yes and no strings otherwise.
     */
    private void showCancelDialog() {
        // Builds a yes/no AlertDialog; the no button only closes it.
        final Dialog dialog = new Dialog(PaymentResultActivity.this);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(PaymentResultActivity.this);
        builder1.setMessage(cancelPromptText.isEmpty() ? getString(R.string.cancel_prompt_text) : cancelPromptText);
        builder1.setPositiveButton(
                Manager.getInstance().yesLabel.isEmpty() ? getString(R.string.yes) : Manager.getInstance().yesLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showCancelInfoDialog();
                    }
                });

        builder1.setNegativeButton(
                Manager.getInstance().noLabel.isEmpty() ? getString(R.string.no) : Manager.getInstance().noLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    private void loadOrderDetails() {
        // The request sends the kitchen id from Manager, not the kitchenId field updated from
        // earlier responses.
        JSONObject jsonReq = new JSONObject();
        try{
            jsonReq.put("LanguageCode", Manager.getSavedLocale());
            jsonReq.put("SubscriptionDetailID",subscriptionDetailId);
            jsonReq.put("KitchenID",Manager.getInstance().kitchenId);
        }catch (JSONException jsonexc) {
            jsonexc.printStackTrace();
        }

        // The content is hidden again on every call, including the reload after the preference
        // screen, and is shown only once the response has been fully parsed.
        findViewById(R.id.content_layout).setVisibility(View.GONE);
        RequestTask requestTask;
        requestTask = new RequestTask(this,
                4001, "https://payments.example/whitelabel/api/order/details",true,false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse result) {

                        // On success the data is read as a JSONObject with PaymentInfo and
                        // MainInfo. A missing key throws JSONException, which is caught after the
                        // views set so far keep their new values and the content stays hidden.
                        if (result.success) {
                            JSONObject jsonObject = (JSONObject) result.data;
                            try {

                                // PaymentInfo is treated as absent when its string form is empty
                                // or "null" in any letter case. In that case the payment rows are
                                // hidden and only the processing message is shown.
                                if (!jsonObject.getString("PaymentInfo").equalsIgnoreCase("null") && !jsonObject.getString("PaymentInfo").isEmpty()) {

                                    paymentMethodText.setText(jsonObject.getJSONObject("PaymentInfo").getString("PaymentMethod"));
                                    paymentIdText.setText(jsonObject.getJSONObject("PaymentInfo").getString("PaymentID"));
                                    paymentTrackIdText.setText(jsonObject.getJSONObject("PaymentInfo").getString("PaymentTrackID"));
                                    paymentTranIdText.setText(jsonObject.getJSONObject("PaymentInfo").getString("PaymentTranID"));

                                    // PaidDate is optional; without it the date row shows "N/A".
                                    if (jsonObject.getJSONObject("PaymentInfo").has("PaidDate")){
                                        paymentDateText.setText(jsonObject.getJSONObject("PaymentInfo").getString("PaidDate"));
                                    }else{
                                        paymentDateText.setText("N/A");
                                    }

                                } else {

                                    findViewById(R.id.payment_info_layout).setVisibility(View.GONE);

                                    ((TextView) findViewById(R.id.payment_info_tv)).setText(paymentProcessingText.isEmpty() ?
                                            getString(R.string.payment_collection_under_process) : paymentProcessingText);
                                }

                                // The cash box row appears only when IsCashBoxAmountApplied is
                                // true, with the applied amount followed by " KD".
                                if (jsonObject.getJSONObject("MainInfo").getBoolean("IsCashBoxAmountApplied")){
                                    findViewById(R.id.cash_box_info_layout).setVisibility(View.VISIBLE);
                                    cashBoxAmountText.setText(jsonObject.getJSONObject("MainInfo").getString("CashBoxAppliedAmount") + " KD");
                                }else{
                                    findViewById(R.id.cash_box_info_layout).setVisibility(View.GONE);
                                }

                                // These three values are stored for later use: the refund dialog
                                // reads cancelInfo, and the schedule and preference buttons send
                                // kitchenId and orderNumber.
                                cancelInfo = jsonObject.getJSONObject("MainInfo").getJSONObject("CancelInfo");
                                kitchenId = jsonObject.getJSONObject("MainInfo").getInt("KitchenID");
                                orderNumber = jsonObject.getJSONObject("MainInfo").getInt("OrderNumber");

                                statusText.setText(jsonObject.getJSONObject("MainInfo").getString("Status"));
                                orderTypeNameText.setText(jsonObject.getJSONObject("MainInfo").getString("Name"));
                                mealsCountText.setText(jsonObject.getJSONObject("MainInfo").getString("NumberOfMeals"));
                                daysCountText.setText(jsonObject.getJSONObject("MainInfo").getString("NumberOfDays"));
                                savedPriceText.setText(jsonObject.getJSONObject("MainInfo").getString("SavedPrice"));
                                totalPriceText.setText(jsonObject.getJSONObject("MainInfo").getString("TotalPrice"));
                                orderNumberText.setText("# " + orderNumber);

                                //check status
                                int paymentStatusId = jsonObject.getJSONObject("MainInfo").getInt("PaymentStatusID");
                                // Each handled status sets colour, icon and the three footer
                                // buttons. Only 2 and 6 show preference and schedule, and only 2,
                                // 6 and 8 show cancel. Any other value, for example 9, leaves the
                                // views as they were.
                                switch (paymentStatusId) {

                                    case 1:
                                    case 5:
                                        paymentStatusLayout.setBackgroundResource(R.color.darkYellow3);
                                        statusIcon.setImageResource(R.drawable.ic_watch_later_white_24dp);
                                        preferenceAction.setVisibility(View.GONE);
                                        scheduleAction.setVisibility(View.GONE);
                                        cancelSubscriptionText.setVisibility(View.GONE);
                                        break;

                                    case 2:
                                    case 6:
                                        paymentStatusLayout.setBackgroundResource(R.color.green1);
                                        statusIcon.setImageResource(R.drawable.ic_monetization_on_white_24dp);
                                        preferenceAction.setVisibility(View.VISIBLE);
                                        cancelSubscriptionText.setVisibility(View.VISIBLE);
                                        scheduleAction.setVisibility(View.VISIBLE);
                                        break;

                                    case 3:
                                    case 4:
                                    case 7:
                                        paymentStatusLayout.setBackgroundResource(R.color.red3);
                                        statusIcon.setImageResource(R.drawable.ic_cancel_white_48dp);
                                        preferenceAction.setVisibility(View.GONE);
                                        scheduleAction.setVisibility(View.GONE);
                                        cancelSubscriptionText.setVisibility(View.GONE);
                                        cancelledFlag = true;
                                        break;

                                    case 8:
                                        paymentStatusLayout.setBackgroundResource(R.color.tiffin_8_green);
                                        statusIcon.setImageResource(R.drawable.ic_check_circle_white_24dp);
                                        preferenceAction.setVisibility(View.GONE);
                                        scheduleAction.setVisibility(View.GONE);
                                        cancelSubscriptionText.setVisibility(View.VISIBLE);
                                        break;

                                    case 10:
                                    case 11:
                                        paymentStatusLayout.setBackgroundResource(R.color.gray_6);
                                        statusIcon.setImageResource(R.drawable.ic_cancel_white_48dp);
                                        preferenceAction.setVisibility(View.GONE);
                                        scheduleAction.setVisibility(View.GONE);
                                        cancelSubscriptionText.setVisibility(View.GONE);
                                        break;

                                    case 12:
                                        paymentStatusLayout.setBackgroundResource(R.color.gray_6);
                                        statusIcon.setImageResource(R.drawable.ic_hourglass_empty_white_24dp);
                                        preferenceAction.setVisibility(View.GONE);
                                        scheduleAction.setVisibility(View.GONE);
                                        cancelSubscriptionText.setVisibility(View.GONE);
                                        break;
                                }

                                DebugLogger.log("paymentStatus", "paymentStatusID : " + paymentStatusId);
                                DebugLogger.log("paymentStatus", "mIntentFrom : " + intentFrom);

                                // With IntentFrom 1202, any status except 2 and 6 turns the
                                // schedule button into a visible back-to-dashboard button. For
                                // example, status 1 hides it in the switch, and then this block
                                // shows it again with tag 10003, so a click or back press returns
                                // 10003.
                                if (intentFrom == 1202 && paymentStatusId != 2 && paymentStatusId != 6){
                                    scheduleAction.setVisibility(View.VISIBLE);
                                    scheduleAction.setText(backToDashboardText.isEmpty() ? getString(R.string.back_to_dashboard) : backToDashboardText);
                                    scheduleAction.setTag(10003);
                                }

                                if (intentFrom == 1202 && paymentStatusId == 2 || paymentStatusId == 6){
                                    scheduleAction.setTag(10001);
                                }

                                // With IntentFrom 1202 cancel is always hidden. This has to come
                                // before the weight step so the footer is laid out for the final
                                // visibility.
                                if (intentFrom == 1202){
                                    cancelSubscriptionText.setVisibility(View.GONE);
                                }

                                ((LinearLayout) findViewById(R.id.footer_layout)).setWeightSum(2.0f);
                                // The footer is split into two weight units. With cancel visible,
                                // each button gets 1 of 2 (half width). Otherwise schedule gets 2
                                // of 2 and fills the footer alone.
                                LinearLayout.LayoutParams paramA = (LinearLayout.LayoutParams) cancelSubscriptionText.getLayoutParams();
                                LinearLayout.LayoutParams paramB = (LinearLayout.LayoutParams) scheduleAction.getLayoutParams();
                                if (cancelSubscriptionText.getVisibility() == View.VISIBLE) {
                                    paramA.weight = 1.0f;
                                    paramB.weight = 1.0f;
                                } else {
                                    paramB.weight = 2.0f;
                                }
                                cancelSubscriptionText.setLayoutParams(paramA);
                                scheduleAction.setLayoutParams(paramB);

                                findViewById(R.id.content_layout).setVisibility(View.VISIBLE);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Any failure shows the server message. Only an expired session also
                            // clears the saved preferences and returns 202 to the caller.
                            Toast.makeText(PaymentResultActivity.this,result.message,Toast.LENGTH_LONG).show();
                            if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                Manager.getInstance().getPrefsStore().clearAll();
                                setResult(202);
                                finish();
                            }
                        }
                    }
                }
        );
        requestTask.execute(jsonReq);
    }

    private void loadLabels() {
        // With no saved master data nothing is applied, so every label field stays empty and each
        // use falls back to its string resource.
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) return;

        try {
            JSONArray genLangArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());

            // Only the first entry whose FormName is MobilePaymentResultScreen is used.
            for (int i=0; i<genLangArray.length(); i++){
                if (genLangArray.getJSONObject(i).getString("FormName").equals("MobilePaymentResultScreen")){
                    labels = genLangArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            DebugLogger.log("HomeActivity", "mThisScreenLanguageArray : " + labels.toString());
            // Each label's text is read from the key named by the saved locale. If a matched label
            // lacks that key, getString throws, and the catch ends the loop, so labels later in
            // the array are not applied.
            for (int j=0; j<labels.length(); j++){
                JSONObject labelObj = labels.getJSONObject(j);
                String language = Manager.getSavedLocale();

                if (labelObj.getString("LabelKey").equals("back_to_dashboard")){
                    backToDashboardText = labelObj.getString(language);
                }

                if (labelObj.getString("LabelKey").equals("payment_collection_under_process")){
                    paymentProcessingText = labelObj.getString(language);
                }

                if (labelObj.getString("LabelKey").equals("payment_method")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.pay_method_lbl)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("payment_id")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.payment_id_lbl)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("payment_track_id")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.payment_track_id_lbl)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("payment_tran_id")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.payment_tran_id_lbl)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("order_info")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.order_info_tv)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("order_number")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.order_number_label_tv)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("order_type")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.order_type_lbl)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("number_of_meals_txt")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.number_of_meals_txt_lbl)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("saved_price")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.saved_price_lbl_tv)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("total_price")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.total_price_lbl_tv)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("validity_days")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.validity_days_tv)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("payment_info")){
                    String label = labelObj.getString(language);
                    ((TextView) findViewById(R.id.payment_info_tv)).setText(label);
                }

                if (labelObj.getString("LabelKey").equals("schedule_your_meal")){
                    String label = labelObj.getString(language);
                    // This text is replaced by the back-to-dashboard text when the details
                    // response turns this button into a dashboard button.
                    scheduleAction.setText(label);
                }

                if (labelObj.getString("LabelKey").equals("cancel_subscription")){
                    cancelSubscriptionLabel = labelObj.getString(language);
                    cancelSubscriptionText.setText(cancelSubscriptionLabel);
                }

                if (labelObj.getString("LabelKey").equals("cancel_prompt_text")){
                    cancelPromptText = labelObj.getString(language);
                }

                if (labelObj.getString("LabelKey").equals("order_cancel_info_title_text")){
                    cancelInfoTitle = labelObj.getString(language);
                }

                if (labelObj.getString("LabelKey").equals("utilized")){
                    utilizedLabel = labelObj.getString(language);
                }

                if (labelObj.getString("LabelKey").equals("refund")){
                    refundLabel = labelObj.getString(language);
                }
            }

        } catch (JSONException jsonExc) {
            jsonExc.printStackTrace();
        }
    }

    /**
     * Second confirmation. It shows used and refundable meals from cancelInfo, and only its yes
     * button sends the cancel request.
     */
    private void showCancelInfoDialog() {
        final Dialog dialog = new Dialog(PaymentResultActivity.this);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(PaymentResultActivity.this);

        String cancelInfo2Str = "";
        try {
            // Example message with used 3 at 4.500 and remaining 7 at 10.500: the title, a blank
            // line, the utilized label, "3 (4.500)", the refund label, then "7 (10.500)". If any
            // of the four keys is missing, the message stays empty.
            cancelInfo2Str = (cancelInfoTitle.isEmpty() ? getString(R.string.order_cancel_info_title_text) :
                    cancelInfoTitle) + "\n\n"
                            + (utilizedLabel.isEmpty() ? getString(R.string.utilized) : utilizedLabel) + "\n"
                            + cancelInfo.getString("NumberOfUsedMeals") + " ("
                            + cancelInfo.getString("UsedPrice") + ")\n"
                            + (refundLabel.isEmpty() ? getString(R.string.refund) : refundLabel) + "\n"
                            + cancelInfo.getString("NumberOfRemaingingMeals") + " ("
                            + cancelInfo.getString("RefundAmount") + ")\n";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        builder1.setMessage(cancelInfo2Str);
        builder1.setPositiveButton(
                Manager.getInstance().yesLabel.isEmpty() ? getString(R.string.yes) : Manager.getInstance().yesLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelSubscription();
                    }
                });

        builder1.setNegativeButton(
                Manager.getInstance().noLabel.isEmpty() ? getString(R.string.no) : Manager.getInstance().noLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Sends the cancel request for this subscription with the same fields as the details request.
     * On success it returns 10003 and closes the screen; on failure it only shows the server
     * message.
     */
    public void cancelSubscription() {
        JSONObject jsonReq = new JSONObject();
        try{
            jsonReq.put("LanguageCode", Manager.getSavedLocale());
            jsonReq.put("SubscriptionDetailID", subscriptionDetailId);
            jsonReq.put("KitchenID", Manager.getInstance().kitchenId);
        }catch (JSONException jsonexc) {
            jsonexc.printStackTrace();
        }
        
        RequestTask requestTask;
        requestTask = new RequestTask(this,
                4001, "https://payments.example/whitelabel/api/subscription/savecanceldetails",true,false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse result) {
                        if (result.success) {
                            // finish() does not stop this method, so the toast with the server
                            // message is still shown.
                            setResult(10003);
                            finish();
                            Toast.makeText(PaymentResultActivity.this,result.message,Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(PaymentResultActivity.this,result.message,Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
        requestTask.execute(jsonReq);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 13 comes from the schedule screens and 12 from the preference screen.
        if (requestCode == 13) {

            if (resultCode == RESULT_OK) {
                // After a successful schedule, the preference screen is opened next with the ids
                // returned in the result data. Without data those extras are missing; with data, a
                // missing id becomes 0.
                Intent intent = new Intent(PaymentResultActivity.this,FoodPreferenceActivity.class);
                if (data != null){
                    intent.putExtra("SubscriptionDetailID",data.getIntExtra("SubscriptionDetailID",0));
                    intent.putExtra("KitchenID",data.getIntExtra("KitchenID",0));
                }
                startActivityForResult(intent, 12);
                // With IntentFrom 1202 this screen returns RESULT_OK and closes right after
                // starting the preference screen.
                if (intentFrom == 1202) {
                    setResult(RESULT_OK);
                    finish();
                }
            }

        }else if(requestCode == 12){
            // A confirmed preference result closes this screen; any other result reloads the
            // details so the shown status and actions are current.
            if (resultCode == RESULT_OK) {
                finish();
            }else{
                loadOrderDetails();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback, including the delayed details request.
        waitHandler.removeCallbacksAndMessages(null);
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        int scheduleTag = 0;
        if (intentFrom == 1202) {
            scheduleTag = scheduleAction != null ? (int) scheduleAction.getTag() : 0;
            if (cod) {
                setResult(10001);
                finish();
            } else {
                if (scheduleTag == 10003 || scheduleTag == 10001) {
                    setResult(scheduleTag);
                    finish();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }else{
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
