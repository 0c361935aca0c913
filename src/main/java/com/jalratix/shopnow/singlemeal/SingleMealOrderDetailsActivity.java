/*
 * Shows the details of one single-meal order and lets the user cancel it or open the contact
 * screen. The order is fetched from the server using the order ID in the launching intent.
 * onCreate binds the views, then loadLabels fills label texts from cached label data for the saved
 * locale. loadDetails then posts the order ID, locale and kitchen ID and fills item rows, totals,
 * address, payment and status views from the reply. The cancel link opens a confirmation dialog
 * whose OK button calls cancelOrder, and a successful cancel reloads the details. Error code 1807
 * from either request clears the stored preferences and finishes with result 202.
 */
package com.jalratix.shopnow.singlemeal;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.jalratix.shopnow.util.LocaleUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMealOrderDetailsActivity
        extends AppCompatActivity
        implements View.OnClickListener {
    private ImageView backIconImg;
    private TextView cashBoxAmountTv;
    private TextView statusTv;
    private TextView paymentMethodTv;
    private TextView paymentIdTv;
    private TextView paymentTrackIdTv;
    private TextView paymentTransIdTv;
    private TextView addressInfoLblTv;
    private TextView addressInfoTv;
    private TextView deliveryTimeInfoTv;
    private TextView itemCountTv;
    private TextView qtyLabelTv;
    private TextView discountAmountTv;
    private TextView orderNoTv;
    private TextView helpTv;
    private TextView cancelOrderTv;
    private LinearLayout itemInfoLayout;
    /**
     * The pattern always gives at least one integer digit and exactly three decimals, so 2.5 shows
     * as "2.500" and 0.75 as "0.750". Every price on the screen except the pay amount goes through
     * it.
     */
    NumberFormat priceFormat = new DecimalFormat("#0.000");
    /**
     * Stays 0 when the launching intent has no "SingleMealID" extra. The value is sent unchanged
     * in both the details and the cancel request.
     */
    private int singleMealId = 0;
    /**
     * Stays empty unless loadLabels finds the "sm_payment_cancel_confirmation" label. The cancel
     * dialog in onClick falls back to a string resource while it is empty.
     */
    private String cancelMessage = "";
    /**
     * Set by loadLabels and read by the loadDetails callback for the item counts. If no matching
     * label is found, a count of 3 shows as "3 ".
     */
    public String itemsLabel = "";
    public String subtotalLabel = "";
    public String discountLabel = "";
    public String deliveryLabel = "";
    public String helpLabel = "";
    public String paymentIdLabel = "";
    public String paymentMethodLabel = "";
    public String paymentTranIdLabel = "";
    public String paymentTrackIdLabel = "";
    public String orderIdLabel = "";

    public SingleMealOrderDetailsActivity() {
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
        optionsBuilder.build();
    }

    /**
     * Sends the same three parameters as loadDetails. A JSONException while building them is only
     * logged, and the request still goes out with whatever was put. The callback shows the server
     * message in every case. On success it reloads the details so the status and the cancel link's
     * visibility refresh. Error 1807 clears the preferences, sets result 202 and finishes. Any
     * other failure leaves the screen as it is.
     */
    private void cancelOrder() {
        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getSavedLocale());
            params.put("SingleMealID", singleMealId);
            params.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress text is the Manager's pleaseWaitLabel unless that is empty, in which case
        // the string resource is used. The request code 4001 is the same one loadDetails uses.
        new RequestTask(this, 4001, "https://api.example/whitelabel/api/singlemeal/cancel", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                Toast.makeText(SingleMealOrderDetailsActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
                if (apiResponse.success) {
                    loadDetails();
                } else if (apiResponse.errorCode == 1807) {
                    Manager.getInstance().getPrefsStore().clearAll();
                    SingleMealOrderDetailsActivity.this.setResult(202);
                    SingleMealOrderDetailsActivity.this.finish();
                }
            }
        }).execute(new JSONObject[]{params});
    }

    /**
     * Builds the request the same way as cancelOrder and fills every order view from the "Details"
     * object of the reply. It runs once from onCreate and again after each successful cancel, so
     * everything it sets must tolerate being set twice.
     */
    private void loadDetails() {
        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getSavedLocale());
            params.put("SingleMealID", singleMealId);
            params.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Content is hidden (INVISIBLE, so it keeps its space) while the request runs. The
        // callback shows it again whatever the outcome.
        findViewById(R.id.content_layout).setVisibility(View.INVISIBLE);
        new RequestTask(this, 4001, "https://api.example/whitelabel/api/singlemeal/getdetails", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                SingleMealOrderDetailsActivity.this.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
                if (apiResponse.success) {
                    try {
                        // A missing key or a wrong type anywhere below throws JSONException, which
                        // is caught and only logged. Views filled before the failing key keep
                        // their new values, and the views after it keep what they had.
                        JSONObject details = ((JSONObject) apiResponse.data).getJSONObject("Details");
                        JSONArray items = details.getJSONArray("Items");
                        // Clearing first keeps a reload after a cancel from appending a second
                        // copy of every item row.
                        itemInfoLayout.removeAllViews();
                        for (int i = 0; i < items.length(); i++) {
                            View itemView = View.inflate(SingleMealOrderDetailsActivity.this, R.layout.order_details_list_item_view, null);
                            TextView priceTv = (TextView) itemView.findViewById(R.id.price_tv);
                            TextView itemNameTv = (TextView) itemView.findViewById(R.id.item_name_tv);
                            TextView itemQtyTv = (TextView) itemView.findViewById(R.id.item_qty_tv);
                            TextView itemDescTv = (TextView) itemView.findViewById(R.id.item_desc_tv);
                            // A TotalAmount of 3.5 shows as "3.500 KD". The quantity below shows
                            // as, for example, "2 X ".
                            priceTv.setText(priceFormat.format(items.getJSONObject(i).getDouble("TotalAmount")) + " KD");
                            itemNameTv.setText(items.getJSONObject(i).getString("Name"));
                            itemQtyTv.setText(items.getJSONObject(i).getInt("TotalNumber") + " X ");
                            // One line per add-on: "name  :  amount KD"
                            String addOnText = "";
                            for (int j = 0; j < items.getJSONObject(i).getJSONArray("AddOnItems").length(); j++) {
                                JSONObject addOn = items.getJSONObject(i).getJSONArray("AddOnItems").getJSONObject(j);
                                double addOnAmount = addOn.getDouble("TotalAmount");
                                // The first add-on gets no leading newline, and each entry keeps a
                                // trailing space. Add-ons Cheese 0.25 and Sauce 0.1 give "Cheese
                                // :  0.250 KD \nSauce  :  0.100 KD ". An empty AddOnItems array
                                // leaves the description empty.
                                if (addOnText.isEmpty()) {
                                    addOnText = addOnText + addOn.getString("Name") + "  :  " + priceFormat.format(addOnAmount) + " KD ";
                                } else {
                                    addOnText = addOnText + "\n" + addOn.getString("Name") + "  :  " + priceFormat.format(addOnAmount) + " KD ";
                                }
                            }
                            itemDescTv.setText(addOnText);
                            itemInfoLayout.addView(itemView);
                        }
                        ((TextView) findViewById(R.id.pay_amount_tv)).setText(details.getString("TotalAmount"));
                        ((TextView) findViewById(R.id.delivery_amount_tv)).setText("+ " + priceFormat.format(details.getDouble("DeliveryCharges")) + " KD ");
                        ((TextView) findViewById(R.id.subtotal_amount_tv)).setText(priceFormat.format(details.getDouble("SubTotal")) + " KD ");
                        // The pay amount above is the server string shown as is, while the other
                        // totals are reformatted to three decimals. The discount always carries a
                        // minus sign, so a zero discount reads "- 0.000 KD".
                        discountAmountTv.setText("- " + priceFormat.format(details.getDouble("DiscountedAmount")) + " KD");
                        // The count is the number of item rows, not the sum of TotalNumber. Two
                        // rows of quantity 3 show "2 " plus the items label, and the same text
                        // goes into both views.
                        itemCountTv.setText(items.length() + " " + itemsLabel);
                        qtyLabelTv.setText(items.length() + " " + itemsLabel);
                        addressInfoLblTv.setText(details.getString("AddressType"));
                        // With an empty Company the address is shown alone. Otherwise it reads
                        // "Company , DeliveryAddress".
                        if (details.getString("Company").isEmpty()) {
                            addressInfoTv.setText(details.getString("DeliveryAddress"));
                        } else {
                            addressInfoTv.setText(details.getString("Company") + " , " + details.getString("DeliveryAddress"));
                        }
                        // Joined as "date, day, type" from three separate fields.
                        deliveryTimeInfoTv.setText(details.getString("DeliveryDate") + ", " + details.getString("DeliveryDay") + ", " + details.getString("DeliveryType"));
                        paymentMethodTv.setText(details.getString("PaymentType"));
                        // The online payment block is hidden when PaymentID is empty or the text
                        // "null", which is what getString returns for a JSON null. The block is
                        // never made visible again here, so once hidden it stays hidden for this
                        // activity. The ID fields below are still filled in either case.
                        if (details.getString("PaymentID").equalsIgnoreCase("null") || details.getString("PaymentID").isEmpty()) {
                            findViewById(R.id.online_pay_info_layout).setVisibility(View.GONE);
                        }
                        orderNoTv.setText("# " + details.getString("OrderNumber"));
                        paymentIdTv.setText(details.getString("PaymentID"));
                        paymentTrackIdTv.setText(details.getString("TrackID"));
                        paymentTransIdTv.setText(details.getString("TranID"));
                        statusTv.setText(details.getString("Status"));
                        // Status 1 gets darkYellow3 with no cancel link. Statuses 2 and 6 get
                        // green1, and the link shows only when CancelEnabled is true. Statuses 3
                        // and 4 get red3 and statuses 5 get gray_6, both with the link hidden. Any
                        // other ID leaves the colour and the link as they were. CancelEnabled is
                        // read for every status, so if it is missing, the cash box section below
                        // is never updated.
                        int statusId = details.getInt("StatusID");
                        boolean cancelEnabled = details.getBoolean("CancelEnabled");
                        if (statusId == 1) {
                            statusTv.setTextColor(getResources().getColor(R.color.darkYellow3));
                            cancelOrderTv.setVisibility(View.GONE);
                        } else if (statusId == 2 || statusId == 6) {
                            statusTv.setTextColor(getResources().getColor(R.color.green1));
                            if (cancelEnabled) {
                                cancelOrderTv.setVisibility(View.VISIBLE);
                            } else {
                                cancelOrderTv.setVisibility(View.GONE);
                            }
                        } else if (statusId == 3 || statusId == 4) {
                            statusTv.setTextColor(getResources().getColor(R.color.red3));
                            cancelOrderTv.setVisibility(View.GONE);
                        } else if (statusId == 5) {
                            statusTv.setTextColor(getResources().getColor(R.color.gray_6));
                            cancelOrderTv.setVisibility(View.GONE);
                        }
                        // The cash box row is shown only when the server flags it as applied. Its
                        // amount is the raw server string followed by " KD".
                        if (details.getBoolean("IsCashBoxAmountApplied")) {
                            findViewById(R.id.cash_box_info_layout).setVisibility(View.VISIBLE);
                            cashBoxAmountTv.setText(details.getString("CashBoxAppliedAmount") + " KD");
                        } else {
                            findViewById(R.id.cash_box_info_layout).setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Every failure shows the server message and closes the screen. Only error
                    // 1807 also clears the preferences and sets result 202. Other failures finish
                    // without setting a result, so the caller gets RESULT_CANCELED.
                    Toast.makeText(SingleMealOrderDetailsActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
                    if (apiResponse.errorCode == 1807) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        SingleMealOrderDetailsActivity.this.setResult(202);
                        SingleMealOrderDetailsActivity.this.finish();
                    } else {
                        SingleMealOrderDetailsActivity.this.finish();
                    }
                }
            }
        }).execute(new JSONObject[]{params});
    }


 /**
  * Returns at once when no label data is cached, leaving the layout's default texts. Otherwise it
  * parses the cached array of forms and takes the labels of the first form with the matching
  * FormName. If no form matches, the labels array stays empty and nothing changes. Each value is
  * read under the key equal to the saved locale. A label missing that key throws, which is logged,
  * and the labels after it are skipped while earlier ones keep their texts.
  */
 private void loadLabels() {
     if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
         return;
     }
     try {
         JSONArray forms = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
         JSONArray labels = new JSONArray();
         int i = 0;
         // Stops at the first matching form or at the end of the array, whichever comes first.
         do {
             if (i >= forms.length()) break;
             if (forms.getJSONObject(i).getString("FormName").equals("MobileSingleMealOrderActivityScreen")) {
                 labels = forms.getJSONObject(i).getJSONArray("Labels");
                 break;
             }
             ++i;
         } while (true);
         for (int j = 0; j < labels.length(); ++j) {
             JSONObject label = labels.getJSONObject(j);
             String language = Manager.getSavedLocale();
             if (label.getString("LabelKey").equals("sm_order_id")) {
                 // Besides being stored, this label also becomes the screen title.
                 orderIdLabel = label.getString(language);
                 ((TextView) findViewById(R.id.title_tv)).setText(orderIdLabel);
             }
             if (label.getString("LabelKey").equals("sm_order_summary")) {
                 label.getString(language);
             }
             if (label.getString("LabelKey").equals("sm_order_details")) {
                 label.getString(language);
             }
             if (label.getString("LabelKey").equals("sm_items")) {
                 itemsLabel = label.getString(language);
             }
             if (label.getString("LabelKey").equals("sm_subtotal")) {
                 subtotalLabel = label.getString(language);
                 ((TextView) findViewById(R.id.subtotal_amount_label_tv)).setText(subtotalLabel);
             }
             if (label.getString("LabelKey").equals("sm_discounted_amount")) {
                 discountLabel = label.getString(language);
                 ((TextView) findViewById(R.id.discount_amount_label_tv)).setText(discountLabel);
             }
             if (label.getString("LabelKey").equals("sm_Delivery_charges")) {
                 deliveryLabel = label.getString(language);
                 ((TextView) findViewById(R.id.delivery_amount_label_tv)).setText(deliveryLabel);
             }
             if (label.getString("LabelKey").equals("sm_invoice")) {
                 label.getString(language);
             }
             if (label.getString("LabelKey").equals("sm_help")) {
                 helpLabel = label.getString(language);
                 ((TextView) findViewById(R.id.help_tv)).setText(helpLabel);
             }
             if (label.getString("LabelKey").equals("sm_payment_id")) {
                 paymentIdLabel = label.getString(language);
                 ((TextView) findViewById(R.id.payment_id_lbl)).setText(paymentIdLabel);
             }
             if (label.getString("LabelKey").equals("sm_payment_method")) {
                 paymentMethodLabel = label.getString(language);
                 ((TextView) findViewById(R.id.pay_method_lbl)).setText(paymentMethodLabel);
             }
             if (label.getString("LabelKey").equals("sm_payment_tranID")) {
                 paymentTranIdLabel = label.getString(language);
                 ((TextView) findViewById(R.id.payment_tran_id_lbl)).setText(paymentTranIdLabel);
             }
             if (label.getString("LabelKey").equals("sm_payment_trackID")) {
                 paymentTrackIdLabel = label.getString(language);
                 ((TextView) findViewById(R.id.payment_track_id_lbl)).setText(paymentTrackIdLabel);
             }
             if (label.getString("LabelKey").equals("sm_confirmation")) {
                 label.getString(language);
             }
             if (label.getString("LabelKey").equals("sm_your_desi_meals")) {
                 label.getString(language);
             }
             if (label.getString("LabelKey").equals("sm_delivery_details")) {
                 label.getString(language);
             }
             if (label.getString("LabelKey").equals("sm_payment_details")) {
                 label.getString(language);
             }
             // A label with any other key ends its iteration here. Only the cancel confirmation
             // text falls through to be stored.
             if (!label.getString("LabelKey").equals("sm_payment_cancel_confirmation")) continue;
             cancelMessage = label.getString(language);
         }
         return;
     } catch (JSONException e) {
         e.printStackTrace();
         return;
     }
 }

    @Override
    public void onBackPressed() {
        // Back, by key or icon, returns RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Dispatches by view ID. The back icon falls through to the end, setting RESULT_OK and
     * finishing. The cancel link opens a confirmation dialog. Help starts ContactUsActivity
     * without finishing this screen. Clicks from any other view are ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.back_icon_img) {
            if (id != R.id.cancel_order_tv) {
                if (id != R.id.help_tv) return;
                startActivity(new Intent(this, ContactUsActivity.class));
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The message and both button texts use the server-provided label when it is
            // non-empty, or else a string resource. Only the positive button triggers the cancel
            // request. The negative button does nothing beyond the dialog's own dismissal.
            builder.setMessage(this.cancelMessage.isEmpty() ? this.getString(R.string.sm_cancel_order_alert_message) : this.cancelMessage).setPositiveButton(Manager.getInstance().okLabel.isEmpty() ? this.getString(R.string.ok) : Manager.getInstance().okLabel, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    SingleMealOrderDetailsActivity.this.cancelOrder();
                }
            }).setNegativeButton(Manager.getInstance().cancelLabel.isEmpty() ? this.getString(R.string.cancel) : Manager.getInstance().cancelLabel, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            builder.create().show();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_single_meal_order_details);
        this.backIconImg = (ImageView) this.findViewById(R.id.back_icon_img);
        this.backIconImg.setOnClickListener(this);
        // An RTL locale stored under "locale_settings" in the default shared preferences switches
        // the back icon to its mirrored image.
        if (LocaleUtils.isRtlLanguage(PreferenceManager.getDefaultSharedPreferences(this).getString("locale_settings", ""))) {
            this.backIconImg.setImageResource(R.drawable.back_icon_black_reverse);
        }
        this.singleMealId = this.getIntent().getIntExtra("SingleMealID", 0);
        if (this.getIntent().hasExtra("IntentFrom")) {
            this.getIntent().getIntExtra("IntentFrom", 0);
        }
        if (this.getIntent().hasExtra("isCod")) {
            this.getIntent().getBooleanExtra("isCod", false);
        }
        if (this.getIntent().hasExtra("isForQuickSummary")) {
            this.getIntent().getBooleanExtra("isForQuickSummary", false);
        }
        TextView textView = (TextView) this.findViewById(R.id.cashbox_applied_lbl);
        this.cashBoxAmountTv = (TextView) this.findViewById(R.id.cashbox_applied_amount_tv);
        this.helpTv = (TextView) this.findViewById(R.id.help_tv);
        this.helpTv.setOnClickListener(this);
        this.cancelOrderTv = (TextView) this.findViewById(R.id.cancel_order_tv);
        this.cancelOrderTv.setOnClickListener(this);
        this.discountAmountTv = (TextView) this.findViewById(R.id.discount_amount_tv);
        this.itemCountTv = (TextView) this.findViewById(R.id.item_count_tv);
        this.qtyLabelTv = (TextView) this.findViewById(R.id.qty_label_tv);
        this.deliveryTimeInfoTv = (TextView) this.findViewById(R.id.delivery_time_info_lbl_tv);
        this.addressInfoLblTv = (TextView) this.findViewById(R.id.address_info_lbl_tv);
        this.addressInfoTv = (TextView) this.findViewById(R.id.address_info_tv);
        this.orderNoTv = (TextView) this.findViewById(R.id.order_no_tv);
        this.statusTv = (TextView) this.findViewById(R.id.status_tv);
        this.paymentMethodTv = (TextView) this.findViewById(R.id.payment_method_tv);
        this.paymentIdTv = (TextView) this.findViewById(R.id.payment_id_tv);
        this.paymentTrackIdTv = (TextView) this.findViewById(R.id.payment_track_id_tv);
        this.paymentTransIdTv = (TextView) this.findViewById(R.id.payment_trans_id_tv);
        this.addressInfoTv = (TextView) this.findViewById(R.id.address_info_tv);
        this.itemInfoLayout = (LinearLayout) this.findViewById(R.id.item_info_layout);
        // Both calls must come after every view is bound, since they write into the fields above.
        // Labels are applied at once, while the details arrive later through the request callback,
        // which is where itemsLabel is read.
        this.loadLabels();
        this.loadDetails();
    }

}
