/*
 * Shows one single-meal order's details and lets the user cancel it. onCreate binds the views,
 * reads SingleMealID from the launching intent, calls loadOrderDetails and then loadLabels.
 * loadOrderDetails posts the id, saved locale and kitchen id, and its callback fills the views
 * from the response's "Details" object. loadLabels swaps static captions for server-supplied text
 * in the saved locale. The cancel view opens a confirmation dialog whose positive button calls
 * requestCancel, which reloads the details on success. If either request reports an expired
 * session, saved prefs are cleared and the activity finishes with result 202.
 */
package com.jalratix.shopnow.singlemeal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.jalratix.shopnow.ContactUsActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.LocaleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMealOrderConfimationActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backIconIv;
    private TextView statusTv;
    private TextView cashBoxAmountTv;
    private TextView helpTv;
    private TextView deliveryTimeTv;
    private TextView addressTypeTv;
    private TextView addressTv;
    private TextView orderNumberTv;
    private TextView paymentMethodTv;
    private TextView paymentIdTv;
    private TextView paymentTrackIdTv;
    private TextView paymentTranIdTv;
    private TextView  cancelOrderTv;

    /**
     * Server-supplied captions. Each starts empty and is filled by loadLabels; an empty value
     * means the matching string resource is used instead, as at the order id line in
     * loadOrderDetails.
     */
    public String helpLabel = "";
    public String paymentIdLabel = "";
    public String paymentMethodLabel = "";
    public String tranIdLabel = "";
    public String titleLabel = "";
    public String statusHintLabel = "";


    public String deliveryDetailsLabel = "";
    public String paymentDetailsLabel = "";
    public String trackIdLabel = "";
    public String orderIdLabel = "";

    /**
     * Set from the "SingleMealID" intent extra in onCreate, with 0 when the extra is absent. Both
     * requests send this value.
     */
    private int singleMealId = 0;
    /**
     * Filled by loadLabels from the "sm_payment_cancel_confirmation" label; while empty, the
     * cancel dialog shows R.string.sm_cancel_order_alert_message.
     */
    private String cancelMessage = "";

    /**
     * Configures a universal image loader options builder with memory and disk caching, EXIF
     * orientation handling and 32-bit ARGB bitmaps, then builds it.
     */
    public SingleMealOrderConfimationActivity() {
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
        optionsBuilder.build();
    }

    /**
     * Sends the same three fields as loadOrderDetails to the cancel endpoint. The progress text is
     * the shared please-wait label, or R.string.please_wait when that label is empty.
     */
    private void requestCancel() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("SingleMealID", singleMealId);
            // Manager.getInstance().kitchenId is sent as the KitchenID, the same as in
            // loadOrderDetails.
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            // A JSONException is only printed, so the request still goes out with whatever keys
            // were added before it.
            e.printStackTrace();
        }

        new RequestTask(this, 4001,
                "https://api.shop.example/whitelabel/api/singlemeal/cancel", true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {

            @Override
            public void onTaskResult(ApiResponse response) {
                // The server message is toasted on both success and failure.
                Toast.makeText(SingleMealOrderConfimationActivity.this, response.message, Toast.LENGTH_LONG).show();
                // On success the details are fetched again, so the new status, colours and cancel
                // visibility are redrawn from the server response.
                if (response.success) {
                    loadOrderDetails();
                } else {
                    // On failure, only an expired session closes the screen. Any other error
                    // leaves it open, unlike a failed details load, which always finishes.
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        }).execute(jsonObject);
    }

     /**
      * Builds the same request body as requestCancel and fills every detail view in the callback.
      * It must run after onCreate has bound the views and set singleMealId.
      */
     private void loadOrderDetails() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("SingleMealID", singleMealId);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The content stays hidden while the request runs and is shown again first thing in the
        // callback, whatever the outcome.
        findViewById(R.id.content_layout).setVisibility(View.INVISIBLE);

        new RequestTask(this, 4001, "https://api.shop.example/whitelabel/api/singlemeal/getdetails", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
                if (response.success) {
                    try {
                        // Any missing key or wrong type throws JSONException, caught below. Views
                        // filled before that point keep their new values, and the rest keep their
                        // old ones.
                        JSONObject detailsObj = ((JSONObject) response.data).getJSONObject("Details");
                        // The "Items" array must be present: if it is missing, nothing below is
                        // filled.
                        detailsObj.getJSONArray("Items");

                        // Falls back to the string resource while orderIdLabel is empty. With a
                        // caption "Order ID" and OrderNumber 1234, the view reads "Order ID : #
                        // 1234".
                        orderNumberTv.setText((orderIdLabel.isEmpty() ? getString(R.string.sm_order_id) : orderIdLabel) + " : # " + detailsObj.getString("OrderNumber"));
                        addressTypeTv.setText(detailsObj.getString("AddressType"));
                        // With Company "Tower A" and DeliveryAddress "Block 3", the text becomes
                        // "Tower A , Block 3". An empty Company shows the address alone.
                        if (detailsObj.getString("Company").isEmpty()) {
                            addressTv.setText(detailsObj.getString("DeliveryAddress"));
                        } else {
                           addressTv.setText(detailsObj.getString("Company") + " , "  + detailsObj.getString("DeliveryAddress"));;
                        }

                        deliveryTimeTv.setText(detailsObj.getString("DeliveryDate") + ", " + detailsObj.getString("DeliveryDay"));

                        paymentMethodTv.setText(detailsObj.getString("PaymentType"));

                        // getString returns the text "null" for a JSON null, so that text and the
                        // empty string both hide the online payment section. The three payment
                        // fields are still written below.
                        if (detailsObj.getString("PaymentID").equalsIgnoreCase("null") || detailsObj.getString("PaymentID").isEmpty()) {
                            findViewById(R.id.online_pay_info_layout).setVisibility(View.GONE);
                        }

                        paymentIdTv.setText(detailsObj.getString("PaymentID"));
                        paymentTrackIdTv.setText(detailsObj.getString("TrackID"));
                        paymentTranIdTv.setText(detailsObj.getString("TranID"));
                        statusTv.setText(detailsObj.getString("Status"));
                        final int orderStatusId = detailsObj.getInt("StatusID");
                        boolean cancelEnabled = detailsObj.getBoolean("CancelEnabled");

                        // Status 1 only hides the cancel view. Statuses 2 and 6 show it when
                        // CancelEnabled is true and colour the status green with a check icon.
                        // Statuses 3 and 4 hide the status hint and the cancel view and use red
                        // with a cancel icon. Status 5 hides the cancel view and uses grey. Any
                        // other id leaves visibility and colour as they were.
                        switch (orderStatusId) {
                            case 1:
                                cancelOrderTv.setVisibility(View.GONE);
                                break;
                            case 6:
                            case 2:
                                if (cancelEnabled) {
                                    cancelOrderTv.setVisibility(View.VISIBLE);
                                } else {
                                    cancelOrderTv.setVisibility(View.GONE);
                                }

                                statusTv.setTextColor(getResources().getColor(R.color.tiffin_8_green));
                                statusTv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_check_circle_green_24dp, 0, 0);
                                break;
                            case 3:
                            case 4:
                                findViewById(R.id.status_hint_lbl_tv).setVisibility(View.INVISIBLE);
                                cancelOrderTv.setVisibility(View.GONE);
                                statusTv.setTextColor(getResources().getColor(R.color.red3));
                                statusTv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_cancel_red_24dp, 0, 0);
                                break;
                            case 5:
                                cancelOrderTv.setVisibility(View.GONE);
                                statusTv.setTextColor(getResources().getColor(R.color.gray_6));
                                statusTv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_cancel_black_24dp, 0, 0);

                                break;
                        }

                        // When a cash box amount was applied, its row is shown. For
                        // CashBoxAppliedAmount "2.500" it reads "2.500 KD"; otherwise the row is
                        // hidden.
                        if (detailsObj.getBoolean("IsCashBoxAmountApplied")) {
                            findViewById(R.id.cash_box_info_layout).setVisibility(View.VISIBLE);
                            cashBoxAmountTv.setText(detailsObj.getString("CashBoxAppliedAmount") + " KD");
                        } else {
                            findViewById(R.id.cash_box_info_layout).setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On failure the message is toasted and the screen always finishes. Only an
                    // expired session also clears prefs and sets result 202 first.
                    Toast.makeText(SingleMealOrderConfimationActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    } else {
                        finish();
                    }

                }
            }
        }).execute(jsonObject);

    }

    /**
     * Does nothing when no label master data is stored. Otherwise it parses that data as an array
     * of forms and uses the "Labels" array of the first form named
     * "MobileSingleMealOrderActivityScreen".
     */
    private void loadLabels() {

        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) return;

        try {
            JSONArray formsArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());

            // Stays empty if no form matches, so the label loop below is skipped and every caption
            // keeps its resource text.
            JSONArray labelsArray = new JSONArray();

            for (int i = 0; i < formsArray.length(); i++) {
                if (formsArray.getJSONObject(i).getString("FormName").equals("MobileSingleMealOrderActivityScreen")) {
                    labelsArray = formsArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            for (int i = 0; i < labelsArray.length(); i++) {
                JSONObject tempLabelObj = labelsArray.getJSONObject(i);

                // Each label object stores its text under a key equal to the saved locale code. If
                // a matched label lacks that key, getString throws and the outer catch skips all
                // remaining labels.
                final String languageCode = Manager.getSavedLocale();

                if (tempLabelObj.getString("LabelKey").equals("sm_order_id")) {
                    orderIdLabel = tempLabelObj.getString(languageCode);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_order_summary")) {
                    String itemsLabel = tempLabelObj.getString(languageCode);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_order_details")) {
                    String orderDetailsLabel = tempLabelObj.getString(languageCode);
                }


                if (tempLabelObj.getString("LabelKey").equals("sm_items")) {
                    String itemsLabel = tempLabelObj.getString(languageCode);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_subtotal")) {
                    String subTotalLabel = tempLabelObj.getString(languageCode);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_discounted_amount")) {
                    String discountedLabel = tempLabelObj.getString(languageCode);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_Delivery_charges")) {
                    String deliveryLabel = tempLabelObj.getString(languageCode);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_invoice")) {
                    String totalLabel = tempLabelObj.getString(languageCode);
                }

                // Matched captions are both stored in their field and written straight to their
                // view, so they apply without waiting for the details response.
                if (tempLabelObj.getString("LabelKey").equals("sm_help")) {
                    helpLabel = tempLabelObj.getString(languageCode);
                    ((TextView) findViewById(R.id.help_tv)).setText(helpLabel);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_payment_id")) {
                    paymentIdLabel = tempLabelObj.getString(languageCode);
                    ((TextView) findViewById(R.id.payment_id_lbl)).setText(paymentIdLabel);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_payment_method")) {
                    paymentMethodLabel = tempLabelObj.getString(languageCode);
                    ((TextView) findViewById(R.id.pay_method_lbl)).setText(paymentMethodLabel);
                }


                if (tempLabelObj.getString("LabelKey").equals("sm_payment_tranID")) {
                    tranIdLabel = tempLabelObj.getString(languageCode);
                    ((TextView) findViewById(R.id.payment_tran_id_lbl)).setText(tranIdLabel);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_payment_trackID")) {
                    trackIdLabel = tempLabelObj.getString(languageCode);
                    ((TextView) findViewById(R.id.payment_track_id_lbl)).setText(trackIdLabel);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_confirmation")) {
                    titleLabel = tempLabelObj.getString(languageCode);
                    ((TextView) findViewById(R.id.title_tv)).setText(titleLabel);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_your_desi_meals")) {
                    statusHintLabel = tempLabelObj.getString(languageCode);
                    ((TextView) findViewById(R.id.status_hint_lbl_tv)).setText(statusHintLabel);
                }

                if (tempLabelObj.getString("LabelKey").equals("sm_delivery_details")) {
                    deliveryDetailsLabel = tempLabelObj.getString(languageCode);
                    ((TextView) findViewById(R.id.delivery_details_lbl_tv)).setText(deliveryDetailsLabel);
                }


                if (tempLabelObj.getString("LabelKey").equals("sm_payment_details")) {
                    paymentDetailsLabel = tempLabelObj.getString(languageCode);
                    ((TextView) findViewById(R.id.payment_details_lbl_tv)).setText(paymentDetailsLabel);
                }

                // Only stored, not displayed: the cancel dialog reads it when it is opened.
                if (tempLabelObj.getString("LabelKey").equals("sm_payment_cancel_confirmation")) {
                    cancelMessage = tempLabelObj.getString(languageCode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the same result as the back icon in onClick, so both ways out report RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Three views are wired to this listener: the back icon, the help text and the cancel
        // view.
        switch (v.getId()) {
            case R.id.back_icon_img:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.help_tv:
                startActivity(new Intent(this, ContactUsActivity.class));
                break;
            case R.id.cancel_order_tv:
                Dialog dialog = new Dialog(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // The message and both button captions each fall back to a string resource
                        // when their server label is empty. Only the positive button starts the
                        // cancel request.
                        builder.setMessage(cancelMessage.isEmpty() ? getString(R.string.sm_cancel_order_alert_message) : cancelMessage).setPositiveButton(Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                               requestCancel();
                            }
                        }).setNegativeButton(Manager.getInstance().cancelLabel.isEmpty() ? getString(R.string.cancel) : Manager.getInstance().cancelLabel, new DialogInterface.OnClickListener() {
                            // Does nothing itself; the alert dialog closes on its own when a
                            // button is pressed.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                dialog = builder.create();
                dialog.show();
                break;
        }
    }

    /**
     * Inflates the layout, binds every view, then starts the details load and applies the labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_meal_order_confimation);

        backIconIv = (ImageView) findViewById(R.id.back_icon_img);
        backIconIv.setOnClickListener(this);

        // The locale is read from the default shared preferences key "locale_settings". A
        // right-to-left language swaps in the mirrored back icon.
        String currentLocale = PreferenceManager.getDefaultSharedPreferences(this).getString("locale_settings", "");

        if (LocaleUtils.isRtlLanguage(currentLocale)) {
            backIconIv.setImageResource(R.drawable.back_icon_black_reverse);
        }

        // Must be set before loadOrderDetails below, which sends it.
        singleMealId = getIntent().getIntExtra("SingleMealID", 0);

        if (getIntent().hasExtra("IntentFrom")) {
            final int intentFrom = getIntent().getIntExtra("IntentFrom", 0);
        }

        if (getIntent().hasExtra("isCod")) {
            boolean isCod = getIntent().getBooleanExtra("isCod", false);
        }

        if (getIntent().hasExtra("isForQuickSummary")) {
            boolean isForQuickSummary = getIntent().getBooleanExtra("isForQuickSummary", false);
        }

        TextView strikeOffLabelTv = (TextView) findViewById(R.id.cashbox_applied_lbl);
        cashBoxAmountTv = (TextView) findViewById(R.id.cashbox_applied_amount_tv);

        statusTv = (TextView) findViewById(R.id.status_lbl_tv);

        helpTv = (TextView) findViewById(R.id.help_tv);
        helpTv.setOnClickListener(this);

        cancelOrderTv = (TextView) findViewById(R.id.cancel_order_tv);
        cancelOrderTv.setOnClickListener(this);

        deliveryTimeTv = (TextView) findViewById(R.id.delivery_time_info_lbl_tv);
        addressTypeTv = (TextView) findViewById(R.id.address_info_lbl_tv);
        addressTv = (TextView) findViewById(R.id.address_info_tv);

        orderNumberTv = (TextView) findViewById(R.id.order_number_tv);
        paymentMethodTv = (TextView) findViewById(R.id.payment_method_tv);
        paymentIdTv = (TextView) findViewById(R.id.payment_id_tv);
        paymentTrackIdTv = (TextView) findViewById(R.id.payment_track_id_tv);
        paymentTranIdTv = (TextView) findViewById(R.id.payment_trans_id_tv);
        addressTv = (TextView) findViewById(R.id.address_info_tv);

        // Runs after every view is bound, because its callback writes to those views.
        loadOrderDetails();

        loadLabels();
    }
}
