/*
 * Shows the payment step for a single meal order. It parses the cart summary passed in through the
 * launching Intent, lists the payment providers, and lets the user apply or remove a promo
 * voucher, a corporate discount or a cash box balance before paying. Each discount change goes to
 * a server endpoint through RequestTask, and the returned summary is fed back into
 * applyPaymentDetails. That method redraws the totals, picks which discount row is visible and
 * writes the new amounts into cartData. Paying first reports the chosen provider, then either
 * opens the confirmation screen directly or starts an online payment in PaymentActivity, and
 * onActivityResult chains those screens and passes their result codes back to this activity's
 * caller.
 */
package com.jalratix.shopnow.singlemeal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.jalratix.shopnow.CashBoxHistoryListingActivity;
import com.jalratix.shopnow.PaymentActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.adapter.PaymentOptionAdapter;
import com.jalratix.shopnow.adapter2.PromoAdapter;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.LocaleUtils;
import com.jalratix.shopnow.util.ViewAnimations;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable view registers this activity as its listener, so a single onClick dispatches on
 * the view id. PaymentOptionAdapter and PromoAdapter also receive the activity, and the public
 * methods showSelectedProvider and showVoucherCode are reachable from them.
 */
public class SingleMealPaymentActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backIcon, infoIcon, cancelPanelIcon;
    private RecyclerView paymentOptionsRecycler, promoCodeRecycler;
    private TextView payAmountTv, actualPriceTv, payNowTv, addPromoCodeTv, promoAddTv,redeemLabelTv,redeemCashBoxLabelTv;
    private EditText promoCodeEdit;
    private LinearLayoutManager paymentLayoutManager, promoLayoutManager;
    private PaymentOptionAdapter paymentOptionsAdapter;
    private PromoAdapter voucherAdapter;
    private LinearLayout slidingPanel;
    private String paymentId;
    /**
     * These localized texts are filled by loadLabels from the stored labels master data. While a
     * text is empty, each place that uses it falls back to the bundled string resource.
     */
    public String paymentTitle = "";
    public String payByLabel = "";
    public String selectCouponMessage = "";
    public String couponAppliedLabel = "";
    public String addPromoLabel = "";
    public String applyLabel = "";
    public String couponHint = "";

    /**
     * Always three decimal places with at least one integer digit, so 4.25 formats as "4.250" and
     * 0.5 as "0.500". A DecimalFormat built from a pattern takes its symbols from the default
     * locale, so the decimal separator follows the device locale.
     */
    NumberFormat amountFormat = new DecimalFormat("#0.000");

    /**
     * Provider objects from the cart's Providers array, each marked IsSelected false before the
     * list is handed to PaymentOptionAdapter.
     */
    private List<JSONObject> paymentProviders = new ArrayList<>();
    private boolean corporateOfferApplied = false;
    /**
     * Zero means no provider has been picked, and Pay Now is ignored until showSelectedProvider
     * sets the ID. A value of 3 sets the isCod extra passed on. After the server accepts the
     * choice, 2 leads to startVisaPayment and 1 to startKnetPayment.
     */
    private int paymentProviderId = 0;
    /**
     * The cart summary parsed from the DATA extra. applyPaymentDetails overwrites its totals and
     * discount flags after each server change, so the summary screen and updatePaymentChosen read
     * the latest amounts.
     */
    private JSONObject cartData = new JSONObject();
    private JSONObject requestData = new JSONObject();
    private JSONArray orders = new JSONArray();
    /**
     * Read from cartData in loadPaymentProviders and sent with every discount and payment request.
     */
    private int singleMealId = 0;
    private int cartId = 0;
    /**
     * The TotalAmount from the last applyPaymentDetails run; both online payment requests send it
     * as Amt.
     */
    private double totalAmount = 0;
    /**
     * Also forced to true when a corporate offer is applied. A tap on the promo label then takes
     * the removal path instead of opening the voucher list.
     */
    private boolean voucherApplied = false;
    private List<JSONObject> vouchers = new ArrayList<>();
    private String voucherCode = "";
    private TextView cashBoxHistoryTv, cashBoxAmountTv;
    private JSONArray zones = new JSONArray();
    /**
     * The balance shown beside the redeem label when no cash box amount is applied. In the
     * no-discount case, a value above zero is what makes the cash box row visible.
     */
    private double cashBoxTotal = 0;
    private boolean cashBoxApplied = false;
    /**
     * Taken from each payment summary and sent back as UserCashBoxDetailID by removeCashBoxAmount.
     */
    private int userCashBoxDetailId = 0;

    {
        // Image display options are built here but not kept
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder.build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_meal_payment);
        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title_tv);

        // The locale_settings preference decides the back arrow: for a right-to-left language, the
        // mirrored icon is used.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String currentLang = sharedPref.getString("locale_settings", "");
        if (LocaleUtils.isRtlLanguage(currentLang)) {
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }

        cashBoxHistoryTv = (TextView) findViewById(R.id.cash_box_history_label_tv);
        cashBoxHistoryTv.setOnClickListener(this);

        cashBoxAmountTv = (TextView) findViewById(R.id.cash_box_amount_tv);
        cashBoxAmountTv.setOnClickListener(this);

        redeemLabelTv = (TextView) findViewById(R.id.redeem_label_tv);
        redeemLabelTv.setOnClickListener(this);

        redeemCashBoxLabelTv = (TextView) findViewById(R.id.redeem_cash_box_lbl_tv);
        redeemCashBoxLabelTv.setOnClickListener(this);
        infoIcon = (ImageView) findViewById(R.id.info_icon_img);
        infoIcon.setOnClickListener(this);
        payAmountTv = (TextView) findViewById(R.id.pay_amount_tv);
        actualPriceTv = (TextView) findViewById(R.id.actual_price_tv);
        payNowTv = (TextView) findViewById(R.id.pay_now_tv);
        payNowTv.setOnClickListener(this);

        paymentOptionsRecycler = (RecyclerView) findViewById(R.id.pay_option_recycler_view);
        // Providers scroll horizontally in one row, while vouchers in the sliding panel are listed
        // vertically.
        paymentLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        paymentOptionsRecycler.setLayoutManager(paymentLayoutManager);

        promoCodeRecycler = (RecyclerView) findViewById(R.id.promo_code_recycler_view);
        promoLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        promoCodeRecycler.setLayoutManager(promoLayoutManager);
        slidingPanel = (LinearLayout) findViewById(R.id.sliding_layout_panel);
        // The promo panel starts hidden. loadVouchers slides it in, and the cancel icon or a
        // successful apply slides it out.
        slidingPanel.setVisibility(View.GONE);
        cancelPanelIcon = (ImageView) findViewById(R.id.cancel_panel_image);
        cancelPanelIcon.setOnClickListener(this);
        promoCodeEdit = (EditText) findViewById(R.id.promo_code_etv);
        promoAddTv = (TextView) findViewById(R.id.promo_add_tv);
        promoAddTv.setOnClickListener(this);
        addPromoCodeTv = (TextView) findViewById(R.id.add_promo_code_lbl_tv);
        addPromoCodeTv.setOnClickListener(this);
        TextView voucherLbl = (TextView) findViewById(R.id.voucher_tv);


        if (getIntent().hasExtra("INTENT_FROM")) {
            int intentFrom = getIntent().getIntExtra("INTENT_FROM", 0);
        }

        // Both extras are parsed in one try block. If either is not valid JSON, the providers are
        // never loaded and no payment options appear, though cartData may already hold the parsed
        // DATA.
        if (getIntent().hasExtra("DATA")) {
            try {
                cartData = new JSONObject(getIntent().getStringExtra("DATA"));
                requestData = new JSONObject(getIntent().getStringExtra("REQ_DATA"));
                loadPaymentProviders();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Labels load after the first applyPaymentDetails pass. That pass sees empty label fields,
        // so it uses the bundled string resources for the promo label text.
        loadLabels();

    }

    /**
     * Applies a payment summary to the screen and to state, whether it is the initial cart data or
     * a server response. One of three cases is drawn. With the cash box applied, only the cash box
     * row shows, in its revert form. With no discount at all, the voucher row shows, plus the cash
     * box row when the balance is above zero. With a corporate offer or a voucher, the cash box
     * row is hidden and the applied discount shows with a cancel icon. A missing key throws
     * JSONException and stops the remaining steps, so earlier fields keep their new values while
     * later ones stay unchanged.
     */
    private void applyPaymentDetails(JSONObject jsonObject) {

        try {
            corporateOfferApplied = jsonObject.getBoolean("IsCorporateOfferApplied");
            voucherApplied = jsonObject.getBoolean("IsVoucherApplied");

            cashBoxApplied = jsonObject.getBoolean("IsCashBoxAmountApplied");
            userCashBoxDetailId = jsonObject.getInt("UserCashBoxDetailID");

            cashBoxTotal = jsonObject.getDouble("CashBoxTotalAmount");

            // Read as a string and shown exactly as received, but only in the applied branch
            // below.
            String cashBoxAmount = jsonObject.getString("CashBoxAppliedAmount");
            // The balance is concatenated without amountFormat, so 12.5 shows as "12.5 KD" rather
            // than with three decimals.
            cashBoxAmountTv.setText(cashBoxTotal + " KD");
            // These lines set the not-yet-redeemed look. The applied branch below overwrites them,
            // so they must run first.
            redeemCashBoxLabelTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_account_balance_wallet_black_24dp,0,0,0);
            cashBoxAmountTv.setTextColor(getResources().getColor(R.color.tiffin_8_green));
            redeemLabelTv.setTextColor(getResources().getColor(R.color.darkYellow3));

            redeemCashBoxLabelTv.setText(Manager.getInstance().haveCashBoxBalanceLabel.isEmpty()? getString(R.string.i_have_cashbox_balance):Manager.getInstance().haveCashBoxBalanceLabel);
            redeemLabelTv.setText(Manager.getInstance().redeemNowLabel.isEmpty()? getString(R.string.redeem_now):Manager.getInstance().redeemNowLabel);

            // The cash box takes precedence: when it is applied, the voucher row is hidden even if
            // the response also flags a voucher or a corporate offer.
            if (cashBoxApplied) {
                findViewById(R.id.cash_box_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.voucher_layout).setVisibility(View.GONE);

                redeemCashBoxLabelTv.setText(Manager.getInstance().revertCashBoxAmountLabel.isEmpty()? getString(R.string.revert_cashbox_amount):Manager.getInstance().revertCashBoxAmountLabel);
                redeemLabelTv.setText(Manager.getInstance().redeemedLabel.isEmpty()? getString(R.string.redeemed):Manager.getInstance().redeemedLabel);
                cashBoxAmountTv.setText(cashBoxAmount + " KD");
                cashBoxAmountTv.setTextColor(getResources().getColor(R.color.red));
                redeemLabelTv.setTextColor(getResources().getColor(R.color.tiffin_8_green));
                redeemCashBoxLabelTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_account_balance_wallet_black_24dp,0,R.drawable.ic_cancel_red_24dp,0);
            } else if (!corporateOfferApplied && !voucherApplied) {

                // A balance of 0.0, for example, hides the row, because there is nothing to
                // redeem.
                if(cashBoxTotal>0.0){
                    findViewById(R.id.cash_box_layout).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.cash_box_layout).setVisibility(View.GONE);

                }
                findViewById(R.id.voucher_layout).setVisibility(View.VISIBLE);
                addPromoCodeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_card_giftcard_black_24dp, 0, R.drawable.add_promo_code_icon, 0);
                addPromoCodeTv.setText(addPromoLabel.isEmpty() ? getString(R.string.sm_add_promo_code) : addPromoLabel);

            } else {
                findViewById(R.id.cash_box_layout).setVisibility(View.GONE);
                findViewById(R.id.voucher_layout).setVisibility(View.VISIBLE);
                // Setting voucherApplied here lets onClick treat the corporate discount like an
                // applied voucher, so the next tap on the promo label calls
                // removeCompanyCommission.
                if (corporateOfferApplied) {
                    voucherApplied = true;
                    addPromoCodeTv.setText(jsonObject.getString("CompanyDiscountCaption"));
                    if (voucherApplied) {
                        addPromoCodeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_card_giftcard_black_24dp, 0, R.drawable.ic_cancel_red_24dp, 0);
                    } else {
                        addPromoCodeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_card_giftcard_black_24dp, 0, R.drawable.add_promo_code_icon, 0);
                    }
                } else if (voucherApplied) {
                    addPromoCodeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_card_giftcard_black_24dp, 0, R.drawable.ic_cancel_red_24dp, 0);
                    // Shows the applied code followed by the localized applied text. The red
                    // cancel icon marks that a tap on this label removes the code.
                    addPromoCodeTv.setText(jsonObject.getString("VoucherCode") + " " + (couponAppliedLabel.isEmpty() ? getString(R.string.sm_coupon_code_applied) : couponAppliedLabel));
                } else {
                    addPromoCodeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_card_giftcard_black_24dp, 0, R.drawable.add_promo_code_icon, 0);
                    addPromoCodeTv.setText(addPromoLabel.isEmpty() ? getString(R.string.sm_add_promo_code) : addPromoLabel);

                }

            }

            totalAmount = jsonObject.getDouble("TotalAmount");
            payAmountTv.setText(amountFormat.format(totalAmount) + " KD");

            // This is an exact double comparison, so the struck-through base price appears
            // whenever the two values differ at all. For example, BaseAmount 5.0 and TotalAmount
            // 4.25 show a struck "5.000 KD" next to "4.250 KD".
            if (jsonObject.getDouble("BaseAmount") == totalAmount) {
                actualPriceTv.setVisibility(View.GONE);
            } else {
                String amount = "<strike><font color='#cecdcd'>" + amountFormat.format(jsonObject.getDouble("BaseAmount")) + " KD</font></strike>";
                actualPriceTv.setVisibility(View.VISIBLE);
                actualPriceTv.setText(Html.fromHtml(amount));
            }


            // Copies the new totals and flags into cartData, so the order summary screen and
            // updatePaymentChosen work from the same figures as the display.
            cartData.put("TotalAmount",jsonObject.getDouble("TotalAmount"));
            cartData.put("DeliveryCharges",jsonObject.getDouble("DeliveryCharges"));
            cartData.put("BaseAmount",jsonObject.getDouble("BaseAmount"));
            cartData.put("DiscountedAmount",jsonObject.getDouble("DiscountedAmount"));
            cartData.put("SubTotal",jsonObject.getDouble("SubTotal"));
            cartData.put("IsCorporateOfferApplied", jsonObject.getBoolean("IsCorporateOfferApplied"));
            cartData.put("IsVoucherApplied", jsonObject.getBoolean("IsVoucherApplied"));
            cartData.put("VoucherCode", jsonObject.getString("VoucherCode"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from onCreate once DATA and REQ_DATA have parsed. It draws the initial summary from
     * cartData before reading SingleMealID and CartID, and copies the meal ID into requestData.
     * Because put mutates each provider object in place, the IsSelected flag also appears on the
     * same objects inside cartData's Providers array. A missing SingleMealID, CartID or Providers
     * key stops the method before any adapter is attached.
     */
    private void loadPaymentProviders() {
        try {
            applyPaymentDetails(cartData);
            singleMealId = cartData.getInt("SingleMealID");
            requestData.put("SingleMealID", singleMealId);
            cartId = cartData.getInt("CartID");

            JSONArray providers = cartData.getJSONArray("Providers");

            // Clearing first keeps the list from doubling if this runs again.
            paymentProviders.clear();
            for (int i = 0; i < providers.length(); i++) {
                JSONObject object = providers.getJSONObject(i);
                object.put("IsSelected", false);
                paymentProviders.add(object);

            }
            paymentOptionsAdapter = new PaymentOptionAdapter(paymentOptionsRecycler, this, paymentProviders);
            paymentOptionsRecycler.setAdapter(paymentOptionsAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        Intent intent;
        switch (v.getId()) {
            case R.id.info_icon_img:
                // cartData goes as a string, so the summary reflects the latest applied discounts.
                // isCod is true only while provider 3 is selected.
                intent = new Intent(this, SingleMealOrderSummaryActivity.class);
                intent.putExtra("SingleMealID", singleMealId);
                intent.putExtra("IntentFrom", 1202);
                intent.putExtra("isForQuickSummary", true);
                intent.putExtra("data", cartData.toString());
                intent.putExtra("isCod", paymentProviderId == 3);

                startActivity(intent);
                break;
            case R.id.promo_add_tv:
                // An empty or whitespace-only code only shows the select-coupon message and sends
                // nothing.
                String code = promoCodeEdit.getText().toString().trim();
                if (code.isEmpty()) {
                    Toast.makeText(this, selectCouponMessage.isEmpty() ? getString(R.string.sm_please_select_coupon_code) : selectCouponMessage, Toast.LENGTH_SHORT).show();
                } else {
                    applyVoucherCode(code);
                }
                break;
            case R.id.cancel_panel_image:
                // Clearing the field on close discards a code that was typed but not applied.
                promoCodeEdit.setText("");
                ViewAnimations.pushDownOut(this, slidingPanel);
                slidingPanel.setVisibility(View.GONE);
                break;
            case R.id.add_promo_code_lbl_tv:

                // voucherApplied is also true for a corporate offer, so the inner check picks the
                // matching removal endpoint. When nothing is applied, the voucher list is fetched
                // and the panel opened.
                if (voucherApplied) {
                    if (corporateOfferApplied) {
                        removeCompanyCommission();
                    } else {
                        removeVoucherCode();
                    }

                } else {
                    loadVouchers();

                }
                break;
            case R.id.pay_now_tv:
                // Zero means no provider has been chosen yet, so the tap is ignored. Every other
                // ID goes through updatePaymentChosen, which decides the next step after the
                // server replies.
                if (paymentProviderId == 0) {
                    return;
                } else if (paymentProviderId == 3) {

                    updatePaymentChosen();

                } else {

                    updatePaymentChosen();

                }
                break;

            case R.id.back_icon_img:
                finish();
                break;
            case R.id.cash_box_history_label_tv:
                intent = new Intent(this, CashBoxHistoryListingActivity.class);
                startActivity(intent);

                break;
            case R.id.cash_box_amount_tv:
            case R.id.redeem_cash_box_lbl_tv:
            case R.id.redeem_label_tv:
                // The amount and both labels share one toggle. With the cash box applied, the user
                // must confirm before it is reverted; otherwise the current redeem breakdown is
                // fetched and shown for approval.
                if (cashBoxApplied) {
                    Dialog dialog = new Dialog(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage((Manager.getInstance().cashBoxRedeemClearAlertLabel.isEmpty() ? getString(R.string.cash_box_redeem_clear_alert_message) : Manager.getInstance().cashBoxRedeemClearAlertLabel))
                            .setPositiveButton((Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    removeCashBoxAmount();
                                }
                            })
                            .setNegativeButton((Manager.getInstance().cancelLabel.isEmpty() ? getString(R.string.cancel) : Manager.getInstance().cancelLabel), new DialogInterface.OnClickListener() {
                                // The handler is empty: the alert closes on its own and nothing is
                                // sent.
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    fetchCashBoxDetails();

                }
                break;
        }
    }

    /**
     * Sends the promo code with the meal and kitchen IDs. The code is read again from
     * promoCodeEdit, which matches what onClick passed in, and the local voucherCode shadows the
     * field of the same name. On success, the panel slides out, the field is cleared and the
     * returned summary is applied. On failure, the server message is shown. A session-expired
     * error also clears the stored preferences and finishes with result 202, the same handling
     * used by the other discount requests below.
     */
    private void applyVoucherCode(String voucherId) {
        JSONObject jsonObject = new JSONObject();

        String voucherCode = promoCodeEdit.getText().toString().trim();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("SingleMealID",  singleMealId);
            jsonObject.put("VoucherCode", voucherCode);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress text uses the localized please-wait label, falling back to the resource.
        // The callback receives an ApiResponse whose data is cast to JSONObject.
        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/singlemeal/applyvouchercode", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                if (result.success) {

                    ViewAnimations.pushDownOut(SingleMealPaymentActivity.this, slidingPanel);
                    slidingPanel.setVisibility(View.GONE);
                    JSONObject jsonObject = (JSONObject) result.data;
                    promoCodeEdit.setText("");

                    applyPaymentDetails(jsonObject);


                } else {
                    Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_LONG).show();
                    if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }

            }
        });
        // execute returns at once; every follow-up step happens in the callback above.
        task.execute(jsonObject);

    }

    /**
     * Asks the server to use the cash box balance for this meal. It is called only from the apply
     * button in showCashBoxRedeemDialog, so the user has already seen the breakdown. The response
     * is drawn by applyPaymentDetails, which switches to the applied branch when
     * IsCashBoxAmountApplied comes back true.
     */
    private void applyCashBoxAmount() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("SingleMealID",  singleMealId);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/singlemeal/utilizecashboxamount", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                if (result.success) {
                    JSONObject jsonObject = (JSONObject) result.data;

                    applyPaymentDetails(jsonObject);

                } else {
                    Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_LONG).show();
                    if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }

            }
        });
        task.execute(jsonObject);

    }

    /**
     * Fetches the kitchen's vouchers and opens the sliding panel whatever the outcome. On success,
     * the list is refilled with each voucher marked unselected and a new PromoAdapter is attached.
     * On failure, a non-empty message is shown and the dummy promo row is hidden, leaving only
     * manual code entry.
     */
    public void loadVouchers() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(SingleMealPaymentActivity.this, 4001, "https://shop.example/whitelabel/api/singlemeal/getvouchers", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {

                if (result.success) {
                    try {
                        JSONObject response = (JSONObject) result.data;
                        JSONArray vouchersArray = response.getJSONArray("Vouchers");

                        // Cleared before refilling, so reopening the panel does not duplicate
                        // vouchers.
                        vouchers.clear();
                        for (int i = 0; i < vouchersArray.length(); i++) {
                            JSONObject object = vouchersArray.getJSONObject(i);
                            object.put("IsSelected", false);
                            vouchers.add(object);

                        }

                        voucherAdapter = new PromoAdapter(promoCodeRecycler, SingleMealPaymentActivity.this, vouchers);
                        promoCodeRecycler.setAdapter(voucherAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    if (!result.message.isEmpty()) {
                        Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_LONG).show();
                    }
                    findViewById(R.id.promo_item_dummy_layout).setVisibility(View.GONE);
                }
                // Cleared on both paths, so no stale code shows when the panel opens.
                promoCodeEdit.setText("");
                ViewAnimations.pushUpIn(SingleMealPaymentActivity.this, slidingPanel);
                slidingPanel.setVisibility(View.VISIBLE);

            }
        });
        task.execute(jsonObject);

    }

    /**
     * Reports the chosen provider, the cart total and the IDs before any payment starts.
     * SingleMealID, TotalAmount and CartID come from cartData rather than from the fields, so the
     * total is the one last written by applyPaymentDetails. After a success, provider 3 goes
     * straight to the confirmation screen under request code 18, 2 starts startVisaPayment and 1
     * starts startKnetPayment. Any other ID does nothing further.
     */
    private void updatePaymentChosen() {
        JSONObject object = new JSONObject();
        try {
            object.put("LanguageCode", Manager.getSavedLocale());
            object.put("SingleMealID", cartData.getInt("SingleMealID"));
            object.put("PaymentProviderID", paymentProviderId);
            object.put("TotalAmount", cartData.getDouble("TotalAmount"));
            object.put("CartID", cartData.getInt("CartID"));
            object.put("KitchenID", Manager.getInstance().kitchenId);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/singlemeal/updatepaymentchosen", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                if (result.success) {

                    if (paymentProviderId == 3) {
                        Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(SingleMealPaymentActivity.this, SingleMealOrderConfimationActivity.class);
                        intent.putExtra("SingleMealID", singleMealId);
                        intent.putExtra("IntentFrom", 1202);

                        intent.putExtra("isCod", paymentProviderId == 3);
                        startActivityForResult(intent, 18);

                    } else if (paymentProviderId == 2) {
                        startVisaPayment();
                    } else if (paymentProviderId == 1) {
                        startKnetPayment();
                    }


                } else {
                    Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_LONG).show();
                    if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }

            }
        });
        task.execute(object);


    }

    /**
     * Gets the redeem breakdown for the current meal without committing anything. The response
     * goes straight to showCashBoxRedeemDialog, and only that dialog's apply button commits
     * through applyCashBoxAmount.
     */
    private void fetchCashBoxDetails() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("SingleMealID",  singleMealId);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/singlemeal/getcashboxamountdetails", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                if (result.success) {

                    JSONObject respone = (JSONObject) result.data;
                    showCashBoxRedeemDialog(respone);

                } else {
                    Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_LONG).show();
                    if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }

            }
        });
        task.execute(jsonObject);
    }

    /**
     * Requests an online payment session of type knet for the current totalAmount, sent unscaled,
     * so 4.25 goes as 4.25. Udf1 and Udf2 carry the meal and cart IDs. On success, the returned
     * URL and PaymentID go to PaymentActivity under request code 9, and onActivityResult handles
     * the outcome. A failure only shows the server message, and a response missing URL or
     * PaymentID is caught so that nothing opens.
     */
    private void startKnetPayment() {
        JSONObject object = new JSONObject();
        try {

            object.put("ContactNumber", "9999999999");
            object.put("Amt", totalAmount);
            object.put("Email", "payer@mail.example");
            object.put("PaymentType", "knet");

            object.put("Udf1", singleMealId);
            object.put("Udf2", cartId);
            object.put("errorUrl", "https://www.shop.example/whitelabel/knetResponse/singleMealKnetResponse");
            object.put("returnUrl", "https://www.shop.example/whitelabel/knetResponse/singleMealKnetResponse");
            object.put("KitchenID", Manager.getInstance().kitchenId);
            DebugLogger.log("TAG", "Request :" + object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(this, 4018, "https://shop.example/whitelabel/api/singlemeal/process", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                try {
                    if (result.success) {
                        JSONObject jsonObject = (JSONObject) result.data;

                        // Stored in the paymentId field; the same value is also read again for the
                        // Intent below.
                        paymentId = jsonObject.getString("PaymentID");

                        Intent intent = new Intent(SingleMealPaymentActivity.this, PaymentActivity.class);
                        intent.putExtra("SingleMeal", true);
                        intent.putExtra("IsVISA", false);
                        intent.putExtra("nameOnCard", "");
                        intent.putExtra("cardNumber", "");
                        intent.putExtra("expMonth", "");
                        intent.putExtra("expYear", "");
                        intent.putExtra("expYear", "");
                        intent.putExtra("URL", jsonObject.getString("URL"));
                        intent.putExtra("PaymentID", jsonObject.getString("PaymentID"));
                        // Amount is the plain string of the double, so 4.25 becomes "4.25", not
                        // the three-decimal display form.
                        intent.putExtra("Amount", String.valueOf(totalAmount));
                        intent.putExtra("SubscriptionDetailID", singleMealId);

                        startActivityForResult(intent, 9);

                    } else {

                        Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        task.execute(object);

    }

    /**
     * Follows the same flow as startKnetPayment, but with PaymentType visa, IsVISA true and only a
     * returnUrl. The PaymentActivity result comes back under request code 9 as well.
     */
    private void startVisaPayment() {
        JSONObject object = new JSONObject();
        // Amt in this request is totalAmount multiplied by 1000, unlike the knet request, so a
        // total of 4.25 is sent as 4250.0.
        try {
            // Amt,Email ContactNumber
            object.put("Amt", totalAmount * 1000);
            object.put("Email", "payer@mail.example");
            object.put("ContactNumber", "9999999999");
            object.put("PaymentType", "visa");
            object.put("Udf1", singleMealId);
            object.put("Udf2", cartId);
            object.put("returnUrl", "https://www.shop.example/testapi/VisaResponse");
            object.put("KitchenID", Manager.getInstance().kitchenId);
            DebugLogger.log("TAG", "Request :" + object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(this, 4018, "https://shop.example/whitelabel/api/singlemeal/process", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                try {
                    if (result.success) {
                        JSONObject jsonObject = (JSONObject) result.data;
                        Intent intent = new Intent(SingleMealPaymentActivity.this, PaymentActivity.class);
                        intent.putExtra("SingleMeal", true);
                        intent.putExtra("IsVISA", true);
                        intent.putExtra("nameOnCard", "");
                        intent.putExtra("cardNumber", "");
                        intent.putExtra("expMonth", "");
                        intent.putExtra("expYear", "");
                        intent.putExtra("expYear", "");
                        intent.putExtra("URL", jsonObject.getString("URL"));
                        intent.putExtra("PaymentID", jsonObject.getString("PaymentID"));
                        intent.putExtra("SubscriptionDetailID", singleMealId);

                        // The Intent carries the unscaled total, for example "4.25", while the
                        // request above sent 4250.0.
                        intent.putExtra("Amount", String.valueOf(totalAmount));
                        startActivityForResult(intent, 9);

                    } else {

                        Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        task.execute(object);
    }

    /**
     * Routes the results of the screens this activity starts. Request 9 is PaymentActivity, 18 is
     * the confirmation after a successful or direct payment, and 19 is the confirmation after a
     * cancelled payment. A result code that is not listed here leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent;
        if (requestCode == 9) {
            // A successful payment opens the confirmation under 18. A cancelled one also opens the
            // confirmation, but with isCanceled set and under 19, so its outcome is mapped
            // differently.
            if (resultCode == RESULT_OK) {
                intent = new Intent(this, SingleMealOrderConfimationActivity.class);
                intent.putExtra("SingleMealID", singleMealId);
                intent.putExtra("IntentFrom", 1202);
                intent.putExtra("isCod", paymentProviderId == 3);

                startActivityForResult(intent, 18);


            } else if (resultCode == RESULT_CANCELED) {
                intent = new Intent(this, SingleMealOrderConfimationActivity.class);
                intent.putExtra("SingleMealID", singleMealId);
                intent.putExtra("isCod", paymentProviderId == 3);

                intent.putExtra("isCanceled", true);
                intent.putExtra("IntentFrom", 1202);

                startActivityForResult(intent, 19);
            } else if (resultCode == 10005) {

                // Result 10005 only shows an alert and keeps this screen open, so the user can
                // choose a provider and pay again.
                Dialog dialog = new Dialog(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.sm_payment_canceled_alert_text))
                        .setPositiveButton((Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (resultCode == 202) {
                // Result 202 is passed through, so a session expiry inside the payment screen
                // reaches this activity's caller.
                setResult(202);
                finish();
            }

        } else if (requestCode == 18) {
            // Each listed code is forwarded unchanged and this screen closes, except 10001, which
            // is reported as RESULT_OK.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();

            } else if (resultCode == 10003) {
                setResult(10003);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
            } else if (resultCode == 202) {
                setResult(202);
                finish();
            } else if (resultCode == 10001) {
                setResult(RESULT_OK);
                finish();
            }

        } else if (requestCode == 19) {
            // After the cancelled path, 10003 is forwarded and any other code becomes RESULT_OK;
            // this screen closes in every case.
            if (resultCode == 10003) {
                setResult(10003);
            } else {
                setResult(RESULT_OK);
            }

            finish();

        }

    }

    /**
     * Takes the chosen provider object and labels Pay Now with the localized pay-by text plus the
     * upper-cased Name, so a Name of "Card" shows as "CARD". It then stores the ID that Pay Now
     * checks. If ID is missing, the text still changes but paymentProviderId keeps its previous
     * value.
     */
    public void showSelectedProvider(JSONObject object) {
        try {


            payNowTv.setText((payByLabel.isEmpty() ? getString(R.string.sm_pay_by) : payByLabel) + " " + object.getString("Name").toUpperCase());
            payNowTv.setVisibility(View.VISIBLE);

            paymentProviderId = object.getInt("ID");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the chosen voucher's VoucherCode into the edit box and the voucherCode field. Nothing
     * is sent until the apply button is tapped.
     */
    public void showVoucherCode(JSONObject jsonObject) {
        try {
            String voucherId = jsonObject.getString("VoucherID");
            voucherCode = jsonObject.getString("VoucherCode");
            promoCodeEdit.setText(voucherCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies localized labels from the stored master data. An empty store returns early, and
     * every label keeps its resource fallback. Only the first form named
     * MobileSingleMealPaymentActivityScreen is used, and if none matches, labels stays empty. Each
     * label record holds its text under the language code from Manager.getSavedLocale(), so a
     * record missing the current language throws and stops the remaining labels.
     */
    private void loadLabels() {

        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }

        try {
            JSONArray forms = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            JSONArray labels = new JSONArray();

            for (int i = 0; i < forms.length(); i++) {
                JSONObject form = forms.getJSONObject(i);
                if (form.getString("FormName").equals("MobileSingleMealPaymentActivityScreen")) {
                    labels = forms.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            TextView titleTv = (TextView) findViewById(R.id.title_tv);
            for (int i = 0; i < labels.length(); i++) {
                JSONObject rec = labels.getJSONObject(i);
                String lang_code = Manager.getSavedLocale();

                // The payment title also goes on Pay Now until showSelectedProvider replaces it
                // with the pay-by text.
                if (rec.getString("LabelKey").equals("sm_payment")) {
                    paymentTitle = rec.getString(lang_code);
                    titleTv.setText(paymentTitle);
                    TextView pay_now_tv = (TextView) findViewById(R.id.pay_now_tv);
                    pay_now_tv.setText(paymentTitle);
                }
                if (rec.getString("LabelKey").equals("sm_alert_message_for_online_payment_txt")) {
                    String message = rec.getString(lang_code);
                }
                if (rec.getString("LabelKey").equals("sm_cod_selection_message_txt")) {
                    String message = rec.getString(lang_code);
                }
                if (rec.getString("LabelKey").equals("sm_pay_by")) {
                    payByLabel = rec.getString(lang_code);
                }
                // The coupon text is used as the hint of the code field, not as its content.
                if (rec.getString("LabelKey").equals("sm_have_coupon_code")) {
                    couponHint = rec.getString(lang_code);
                    promoCodeEdit.setHint(couponHint);
                }

                if (rec.getString("LabelKey").equals("sm_please_select_coupon_code")) {
                    selectCouponMessage = rec.getString(lang_code);
                }
                if (rec.getString("LabelKey").equals("sm_coupon_code_applied")) {
                    couponAppliedLabel = rec.getString(lang_code);
                }
                // addPromoLabel is stored for the next applyPaymentDetails run; the view written
                // here is the one with id add_promocode_lbl_tv.
                if (rec.getString("LabelKey").equals("sm_add_promo_code")) {
                    addPromoLabel = rec.getString(lang_code);
                    TextView addPromoCode = (TextView) findViewById(R.id.add_promocode_lbl_tv);
                    addPromoCode.setText(addPromoLabel);
                }
                if (rec.getString("LabelKey").equals("sm_apply")) {
                    applyLabel = rec.getString(lang_code);
                    TextView addPromoCode = (TextView) findViewById(R.id.promo_add_tv);
                    addPromoCode.setText(applyLabel);

                }
                if (rec.getString("LabelKey").equals("sm_apply_Coupon")) {
                    String message = rec.getString(lang_code);
                }

                if (rec.getString("LabelKey").equals("cash_box_redeem_clear_alert_message")) {
                    String message = rec.getString(lang_code);
                }
                if (rec.getString("LabelKey").equals("i_have_cashbox_balance")) {
                    String message = rec.getString(lang_code);
                }
                if (rec.getString("LabelKey").equals("redeem_now")) {
                    String message = rec.getString(lang_code);
                }
                if (rec.getString("LabelKey").equals("revert_cashbox_amount")) {
                    String message = rec.getString(lang_code);
                }
                if (rec.getString("LabelKey").equals("redeemed")) {
                    String message = rec.getString(lang_code);
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a dialog showing the redeem breakdown returned by fetchCashBoxDetails, each amount
     * formatted with amountFormat. For example, a UsableCashBoxAmount of 1.5 shows as "- 1.500
     * KD". A missing key leaves the remaining fields at their layout defaults, but the dialog
     * still shows with a working apply button.
     */
    public void showCashBoxRedeemDialog(JSONObject jsonObject){
        TextView applyNowTv;

        // This final local named Dialog shadows the class name, so Dialog.dismiss() in the
        // listener below calls this instance.
        final Dialog Dialog = new Dialog(this);
        Dialog.setContentView(R.layout.dialog_cash_number_redeem_ask_view);
        applyNowTv = (TextView) Dialog.findViewById(R.id.apply_now_tv);
        final TextView  walletAmountTv = (TextView) Dialog.findViewById(R.id.wallet_amount_tv);
        final TextView  actualAmountTv = (TextView) Dialog.findViewById(R.id.actual_amount_tv);
        final TextView  redeemAmountTv = (TextView) Dialog.findViewById(R.id.redeem_amount_tv);
        final TextView  billableAmountTv = (TextView) Dialog.findViewById(R.id.billable_amount_tv);
        final TextView  balanceAmountLblTv = (TextView) Dialog.findViewById(R.id.balance_amount_lbl_tv);

        try {


            walletAmountTv.setText(amountFormat.format(jsonObject.getDouble("CashBoxTotalAmount")) + " KD");
            actualAmountTv.setText(amountFormat.format(jsonObject.getDouble("SingleMealTotalAmount")) + " KD");
            redeemAmountTv.setText("- "+amountFormat.format(jsonObject.getDouble("UsableCashBoxAmount")) + " KD");
            billableAmountTv.setText(amountFormat.format(jsonObject.getDouble("SingleMealUpdateAmount")) + " KD");
            balanceAmountLblTv.setText(getString(R.string.cashbox_balace_label_text)+" "+amountFormat.format(jsonObject.getDouble("CashboxBoxUpdatedAmount")) + " KD");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog closes first; applyCashBoxAmount then commits the redemption, and its
        // response redraws the screen.
        applyNowTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog.dismiss();
                applyCashBoxAmount();

            }
        });

        Dialog.show();
    }

    /**
     * Reverts the cash box use after the user confirms in onClick's alert. It sends the
     * userCashBoxDetailId read by the last applyPaymentDetails run, and the returned summary
     * redraws the screen.
     */
    private void removeCashBoxAmount() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());

            jsonObject.put("SingleMealID",  singleMealId);
            jsonObject.put("UserCashBoxDetailID",  userCashBoxDetailId);

            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/singlemeal/removeutilizecashboxamount", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                if (result.success) {
                    JSONObject jsonObject = (JSONObject) result.data;
                    applyPaymentDetails(jsonObject);

                } else {
                    Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_LONG).show();
                    if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }

            }
        });
        task.execute(jsonObject);

    }
    /**
     * Drops the corporate discount. onClick reaches this when both voucherApplied and
     * corporateOfferApplied are true. A success shows the server message before applying the
     * returned summary.
     */
    private void removeCompanyCommission() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("SingleMealID",  singleMealId);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/singlemeal/removecompanycommission", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                if (result.success) {
                    Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_LONG).show();
                    JSONObject jsonObject = (JSONObject) result.data;
                    applyPaymentDetails(jsonObject);

                } else {
                    Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_LONG).show();
                    if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }

            }
        });
        task.execute(jsonObject);



    }

    /**
     * Removes the applied voucher. A success shows the server message and then redraws the screen
     * from the returned summary.
     */
    private void removeVoucherCode() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("SingleMealID",  singleMealId);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/singlemeal/removevouchercode", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                if (result.success) {


                    Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_LONG).show();

                    JSONObject jsonObject = (JSONObject) result.data;
                    applyPaymentDetails(jsonObject);

                } else {
                    Toast.makeText(SingleMealPaymentActivity.this, result.message, Toast.LENGTH_LONG).show();
                    if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }

            }
        });
        task.execute(jsonObject);
    }

}
