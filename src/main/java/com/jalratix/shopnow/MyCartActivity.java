/*
 * Runs the checkout cart for one meal subscription. It loads the totals from the server, lets the
 * user apply either a coupon or a cash box balance, pick a start date and a delivery address, and
 * then pay. Each server call builds a JSONObject payload, usually with language code, subscription
 * id and kitchen id, and hands a TaskResultCallback to RequestTask; most successful changes re-run
 * loadDetails so the screen redraws from the server's view of the cart. Checkout is a fixed chain:
 * an address and a start date must both be set, then providers load, showPayButton records the
 * chosen provider id, and the pay button runs verifySubscriptions, updateCashStatus and then
 * either the cash-on-delivery result screen or a gateway request that opens PaymentActivity. Child
 * screens report back through onActivityResult, which maps their results onto this screen's own
 * result codes before finishing. Most failure handlers treat a session-expired error by clearing
 * stored preferences and returning result 202.
 */
package com.jalratix.shopnow;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalratix.shopnow.adapter.PaymentOptionAdapter;
import com.jalratix.shopnow.adapter.PromoCodeAdapter;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.LocaleUtils;
import com.jalratix.shopnow.util.ViewAnimations;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound once in onCreate; the remaining fields hold what the last loadDetails reported
 * and the choices the user has made on the way to paying.
 */
public class MyCartActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView payButton, addPromoCodeLabel, foodType, mealType, cuisineType, subTotal, deliveryCharge, voucherText, totalPayment,
            checkoutButton, startDateText, startDateLabel, tiffinBoxCharge, redeemLabel, redeemCashBoxLabel, cashBoxAmount, cartLabel, clearCartText, cashBoxHistoryLabel, promoAddButton, category, selectAddressText;
    private LinearLayout promoPanel, payOptionPanel;
    private ImageView cancelPanelImage, cancelPayOptionImage, foodImage, editImage, clearCartImage, backIcon;
    private JSONArray customHolidays;
    /**
     * subscriptionId comes from the "SavedSubscriptionId" extra and is 0 when that extra is
     * absent. It is sent as SubscriptionDetailID by every request except loadDetails. addressId
     * stays 0 until showSelectedAddress reads an AddressID, and checkout refuses to continue while
     * it is 0.
     */
    private int subscriptionId = 0, addressId = 0;
    /**
     * Both lists are cleared and refilled on each load, with every item given "IsSelected" false,
     * and the same list objects are then handed to new adapters.
     */
    private List<JSONObject> vouchers = new ArrayList<>();
    private List<JSONObject> payProviders = new ArrayList<>();
    private EditText promoCodeEdit;
    private TextView selectedAddressInfo;
    private PromoCodeAdapter voucherAdapter;
    private PaymentOptionAdapter payOptionAdapter;
    private RecyclerView promoCodeRecycler, payOptionRecycler;
    private LinearLayoutManager promoLayoutManager, payOptionLayoutManager;
    /**
     * totalAmount holds the server's TotalPayment display string, such as "12.500 KD". The payment
     * methods parse its leading number, and PaymentActivity receives it unchanged as "Amount" on
     * the knet path. paymentId is filled from the knet process response.
     */
    private String totalAmount = "", paymentId;
    /**
     * Stays 0 until showPayButton reads the selected option's ID. updateCashStatus branches on 3
     * (cash on delivery, also sent as "isCod"), 2 (visa request) and 1 (knet request).
     */
    private int paymentProviderId = 0;
    /**
     * Label entries of the "MobileMyCartScreen" block of the label master data, filled by
     * applyLabels; empty when no master data is stored.
     */
    private JSONArray labels = new JSONArray();
    /**
     * Localized texts filled by applyLabels. An empty value means each use falls back to the
     * matching string resource.
     */
    private String addLabel = "", voucherCode = "", addPromoCodeText = "", couponAppliedText = "", selectAddressMessage = "", payByLabel = "", selectCouponMessage = "", codMessage = "", onlinePaymentMessage = "", cartClearMessage = "", startDateMessage = "", selectDateLabel = "", tiffinBoxText = "", disposalBoxText = "";
    /**
     * voucherApplied is overwritten on every loadDetails from IsVoucherApplied. startDateApplied
     * becomes true only when applyStartDate succeeds, and onResume clears it once the saved day
     * has passed.
     */
    private boolean voucherApplied = false, startDateApplied = false;
    /**
     * Read from the "FROM" extra, 0 when absent. The value 1200 makes editSubscription hand its
     * data back as a result instead of opening SelectMealActivity.
     */
    private int fromScreen = 0;
    /**
     * weekends is refilled by loadDetails; each entry's "WeekendDay" is compared by showDatePicker
     * against a day index where Sunday is 0 and Saturday is 6.
     */
    private JSONArray weekends = new JSONArray(),selectedWeekends = new JSONArray();
    /**
     * Set from the address listing result, or from Manager.cartAddress when this screen came from
     * the edit-meal flow; null until one of those happens.
     */
    private JSONObject selectedAddress = null;
    /**
     * Top-level CashBoxAvailableAmount from loadDetails. A value above 0 shows the cash box row
     * when neither a coupon nor the cash box is applied.
     */
    private double cashBoxAvailable = 0.0;
    /**
     * cashBoxApplied decides whether a tap on the cash box row starts a redeem or offers to revert
     * it. cameFromEditMeal comes from the "CAME_FROM_EDIT_MEAL" extra and defaults to false.
     */
    private boolean cashBoxApplied = false,cameFromEditMeal;
    /**
     * Server id of the cash box entry, refreshed by loadDetails and sent back by both
     * utilizeCashBox and removeCashBoxRedeem.
     */
    private int userCashBoxDetailId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cart);
        // Thread.setDefaultUncaughtExceptionHandler is process-wide, so from here on uncaught
        // exceptions on any thread go to CrashReporter, not only those raised on this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        // A missing extra yields 0, which is then sent as SubscriptionDetailID by the cart,
        // coupon, cash box and payment requests.
        subscriptionId = getIntent().getIntExtra("SavedSubscriptionId", 0);
        fromScreen = getIntent().hasExtra("FROM") ? getIntent().getIntExtra("FROM", 0) : 0;
        // Only a present extra with value true sets the flag; it makes every loadDetails restore
        // the address stored in Manager.cartAddress.
        cameFromEditMeal = getIntent().hasExtra("CAME_FROM_EDIT_MEAL") && getIntent().getBooleanExtra("CAME_FROM_EDIT_MEAL", false);

        cashBoxHistoryLabel = findViewById(R.id.cash_box_history_label_tv);
        cashBoxHistoryLabel.setOnClickListener(this);
        cashBoxAmount = findViewById(R.id.cash_box_amount_tv);
        cashBoxAmount.setOnClickListener(this);
        redeemLabel = findViewById(R.id.redeem_label_tv);
        redeemLabel.setOnClickListener(this);

        redeemCashBoxLabel = findViewById(R.id.redeem_cash_box_lbl_tv);
        redeemCashBoxLabel.setOnClickListener(this);
        startDateText = findViewById(R.id.subscription_start_date_tv);
        startDateText.setOnClickListener(this);
        startDateLabel = findViewById(R.id.subscription_start_date_lbl_tv);
        startDateLabel.setOnClickListener(this);

        editImage = findViewById(R.id.edit_iv);
        editImage.setOnClickListener(this);

        cartLabel = findViewById(R.id.cart_label_tv);
        clearCartText = findViewById(R.id.clear_cart_tv);
        clearCartText.setOnClickListener(this);
        clearCartImage = findViewById(R.id.clear_cart_img);
        clearCartImage.setOnClickListener(this);


        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);

        // Reads the saved locale code from default shared preferences, empty when none is stored;
        // an RTL language swaps in the mirrored back arrow.
        String lang = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("locale_settings", "");
        if (LocaleUtils.isRtlLanguage(lang)) {
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }

        // Both sliding panels (payment options here, promo codes below) start hidden;
        // loadPaymentProviders and loadVouchers slide them in with ViewAnimations.pushUpIn.
        payOptionPanel = findViewById(R.id.payment_option_sliding_layout_panel);
        payOptionPanel.setVisibility(View.GONE);

        cancelPayOptionImage = findViewById(R.id.cancel_pay_option_panel_image);
        cancelPayOptionImage.setOnClickListener(this);

        payOptionRecycler = findViewById(R.id.pay_option_recycler_view);
        // Payment options and promo codes are both laid out as single horizontal rows.
        payOptionLayoutManager = new LinearLayoutManager(MyCartActivity.this,LinearLayoutManager.HORIZONTAL,false);
        payOptionRecycler.setLayoutManager(payOptionLayoutManager);

        promoCodeRecycler = findViewById(R.id.promo_code_recycler_view);
        promoLayoutManager = new LinearLayoutManager(MyCartActivity.this,LinearLayoutManager.HORIZONTAL,false);
        promoCodeRecycler.setLayoutManager(promoLayoutManager);

        payButton = findViewById(R.id.pay_tv);
        payButton.setOnClickListener(this);

        // The pay button stays hidden until showPayButton sets its text and the provider id, so
        // the pay case in onClick cannot run before a provider is chosen.
        payButton.setVisibility(View.GONE);

        promoPanel = findViewById(R.id.sliding_layout_panel);
        promoPanel.setVisibility(View.GONE);
        cancelPanelImage = findViewById(R.id.cancel_panel_image);
        cancelPanelImage.setOnClickListener(this);

        promoCodeEdit = findViewById(R.id.promo_code_etv);

        promoAddButton = findViewById(R.id.promo_add_tv);
        promoAddButton.setOnClickListener(this);

        selectedAddressInfo = findViewById(R.id.selected_address_info_tv);
        selectedAddressInfo.setVisibility(View.GONE);

        selectAddressText = findViewById(R.id.select_address_tv);
        selectAddressText.setOnClickListener(this);

        checkoutButton = findViewById(R.id.checkout_tv);
        checkoutButton.setOnClickListener(this);

        category = findViewById(R.id.category_tv);
        foodType = findViewById(R.id.food_type_tv);
        mealType = findViewById(R.id.meal_types_tv);
        cuisineType = findViewById(R.id.cusine_type_tv);
        subTotal = findViewById(R.id.sub_total_tv);
        deliveryCharge = findViewById(R.id.delivery_charge_tv);
        voucherText = findViewById(R.id.voucher_tv);
        totalPayment = findViewById(R.id.total_payment_tv);
        addPromoCodeLabel = findViewById(R.id.add_promo_code_lbl_tv);
        addPromoCodeLabel.setOnClickListener(this);
        foodImage = findViewById(R.id.image_iv);
        tiffinBoxCharge = findViewById(R.id.tiffin_box_charge_tv);


        // applyLabels has to follow the findViewById calls above because it writes straight into
        // startDateText, checkoutButton and promoAddButton. It also has to precede loadDetails,
        // whose callback reads tiffinBoxText, couponAppliedText and addPromoCodeText.
        applyLabels();
        loadDetails(true);

        // The connectivity check runs after loadDetails has already been dispatched; it only opens
        // InternetIssueActivity on top and does not finish this screen.
        if (!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 12 is the FoodPreferenceActivity started below; only RESULT_OK closes this
        // screen, and it passes RESULT_OK up.
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 13) {
            // Request 13 opens FoodPreferenceActivity, forwarding SubscriptionDetailID only when
            // the returned data carries it, and awaits it as request 12.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, FoodPreferenceActivity.class);
                if (data != null && data.hasExtra("SubscriptionDetailID"))
                    intent.putExtra("SubscriptionDetailID", data.getIntExtra("SubscriptionDetailID", 0));

                startActivityForResult(intent, 12);

            }
        } else if (requestCode == 9) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, PaymentResultActivity.class);
                intent.putExtra("SubscriptionDetailID", subscriptionId);
                intent.putExtra("IntentFrom", 1202);
                intent.putExtra("isCod", paymentProviderId == 3);
                startActivityForResult(intent, 18);

            } else if (resultCode == RESULT_CANCELED) {
                Intent intent = new Intent(this, PaymentResultActivity.class);
                intent.putExtra("SubscriptionDetailID", subscriptionId);
                intent.putExtra("isCod", paymentProviderId == 3);
                intent.putExtra("IntentFrom", 1202);
                startActivityForResult(intent, 19);

            } else if (resultCode == 10005) {
                setResult(10003);
                finish();
            }else if (resultCode == 202) {
                setResult(202);
                finish();
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                setResult(10004);
                finish();
            } else if (resultCode == 10003) {
                setResult(10003);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
            }else if (resultCode == 202) {
                setResult(202);
                finish();
            }else if(resultCode == 10001){
                setResult(RESULT_OK);
                finish();
            }

        } else if (requestCode == 19) {
            if(resultCode == 10003){
                setResult(10003);
            }else {
                setResult(RESULT_OK);
            }
            finish();
        } else if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                try {
                    if (data != null) {
                        String dataString = data.getStringExtra("AddressData");
                        selectedAddress = new JSONObject(dataString);
                        // Stored in Manager.cartAddress so a return through the edit-meal flow can
                        // restore the address in loadDetails.
                        Manager.getInstance().cartAddress =selectedAddress;
                        showSelectedAddress();

                    }
                    // performClick re-runs the checkout checks even when no data came back. With
                    // an address set and a start date applied, it goes straight on to loading
                    // payment providers, so picking an address resumes checkout without a second
                    // tap.
                    checkoutButton.performClick();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (resultCode == 202) {
                setResult(202);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {

        // The keyboard is hidden for every click handled here, so it is already closed when the
        // promo code is read or a dialog opens.
        KeyboardUtils.hideKeyboard(this);
        switch (v.getId()) {
            case R.id.back_icon_img:
                finish();
                break;
            case R.id.subscription_start_date_tv:
            case R.id.subscription_start_date_lbl_tv:
                showDatePicker();
                break;
            case R.id.edit_iv:
                editSubscription();
                break;
            case R.id.clear_cart_img:
            case R.id.clear_cart_tv:
                // Each dialog label uses the Manager's server-provided text when it is non-empty
                // and the bundled string resource otherwise; the same fallback is repeated for
                // every message on this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(cartClearMessage.isEmpty() ? getString(R.string.cart_clear_alert_message) : cartClearMessage)
                        .setPositiveButton(Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                removeFromCart();
                            }
                        })
                        .setNegativeButton(Manager.getInstance().cancelLabel.isEmpty() ? getString(R.string.cancel) : Manager.getInstance().cancelLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                builder.create().show();
                break;
            case R.id.promo_add_tv:

                // The code is trimmed, so input made only of spaces counts as empty and only shows
                // the select-coupon toast.
                String voucher = promoCodeEdit.getText().toString().trim();

                if (voucher.isEmpty()) {
                    Toast.makeText(MyCartActivity.this, selectCouponMessage.isEmpty() ? getString(R.string.please_select_coupon_code) : selectCouponMessage, Toast.LENGTH_SHORT).show();
                } else {
                    applyCoupon(voucher);
                }

                break;
            case R.id.cash_box_amount_tv:
            case R.id.redeem_label_tv:
            case R.id.redeem_cash_box_lbl_tv:
                // cashBoxApplied from the latest loadDetails decides the action: if not applied,
                // fetch the redeem figures and show showCashBoxDialog; if applied, confirm and
                // then call removeCashBoxRedeem.
                if (!cashBoxApplied) {
                    loadCashBoxDetails();

                } else {

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(MyCartActivity.this);
                    builder2.setMessage(Manager.getInstance().cashBoxRedeemClearAlertLabel.isEmpty() ? getString(R.string.cash_box_redeem_clear_alert_message) : Manager.getInstance().cashBoxRedeemClearAlertLabel)
                            .setPositiveButton((Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    removeCashBoxRedeem();
                                }
                            })
                            .setNegativeButton(Manager.getInstance().cancelLabel.isEmpty() ? getString(R.string.cancel) : Manager.getInstance().cancelLabel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder2.create().show();
                }
                break;
            case R.id.cash_box_history_label_tv:
                startActivity(new Intent(this, CashBoxHistoryListingActivity.class));
                break;
            case R.id.pay_tv:
                // The pay panel closes before the confirmation dialog. Cancelling the dialog
                // therefore leaves no panel open, and the user must tap checkout again to reload
                // the providers.
                ViewAnimations.pushDownOut(this, payOptionPanel);
                payOptionPanel.setVisibility(View.GONE);
                // Both branches end in verifyAndPay and differ only in the confirmation message
                // shown.
                if (paymentProviderId == 3) {
                    //COD
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                    builder2.setMessage(codMessage.isEmpty() ? getString(R.string.cod_selection_message_txt) : codMessage)
                            .setPositiveButton((Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    verifyAndPay();
                                }
                            })
                            .setNegativeButton(Manager.getInstance().cancelLabel.isEmpty() ? getString(R.string.cancel) : Manager.getInstance().cancelLabel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder2.create().show();
                } else {


                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                    builder2.setMessage(onlinePaymentMessage.isEmpty() ? getString(R.string.alert_message_for_online_payment_txt) : onlinePaymentMessage)
                            .setPositiveButton((Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    verifyAndPay();
                                }
                            })
                            .setNegativeButton(Manager.getInstance().cancelLabel.isEmpty() ? getString(R.string.cancel) : Manager.getInstance().cancelLabel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder2.create().show();
                }
                break;
            case R.id.checkout_tv:
                // Checks run in order: a missing address is reported first, then a missing start
                // date, and only when both are set are payment providers requested.
                if (addressId == 0) {
                    Toast.makeText(MyCartActivity.this, selectAddressMessage.isEmpty() ? getString(R.string.please_select_your_delivery_address) : selectAddressMessage, Toast.LENGTH_SHORT).show();
                } else if (!startDateApplied) {
                    Toast.makeText(MyCartActivity.this, startDateMessage.isEmpty() ? getString(R.string.please_select_your_subscription_pref_date) : startDateMessage, Toast.LENGTH_SHORT).show();

                } else {
                    loadPaymentProviders();
                }

                break;
            case R.id.select_address_tv:

                Intent intent = new Intent(this, AddressListingActivity.class);
                intent.putExtra("INTENT_FROM", 1202);
                // The address listing opens for a result as request 7, handled in
                // onActivityResult.
                startActivityForResult(intent, 7);
                break;
            case R.id.cancel_panel_image:
                // Closing the promo panel discards any typed or picked code, so a reopened panel
                // starts empty.
                promoCodeEdit.setText("");
                ViewAnimations.pushDownOut(MyCartActivity.this, promoPanel);
                promoPanel.setVisibility(View.GONE);
                break;
            case R.id.add_promo_code_lbl_tv:
                // The label doubles as a toggle: with a coupon applied a tap removes it at once,
                // with no confirmation; otherwise it loads the coupon list and opens the panel.
                if (voucherApplied) {
                    removeCoupon();
                } else {
                    loadVouchers();
                }
                break;
            case R.id.cancel_pay_option_panel_image:
                ViewAnimations.pushDownOut(MyCartActivity.this, payOptionPanel);
                payOptionPanel.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Reverts an applied cash box amount on the server for userCashBoxDetailId. Success reloads
     * the whole cart through loadDetails, which restores the unapplied cash box row and the total.
     */
    private void removeCashBoxRedeem() {
        JSONObject data = new JSONObject();

        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("SubscriptionDetailID", subscriptionId);
            data.put("UserCashBoxDetailID", userCashBoxDetailId);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request id, flags and wait label are passed through unchanged; the callback receives
        // an ApiResponse whose success, message, errorCode and data drive the screen.
        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/checkout/removeutilizecashboxamount", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    loadDetails(true);
                } else {
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    // A session-expired error clears all stored preferences and returns 202 so the
                    // calling screen can react; any other failure only shows the message.
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        });

        task.execute(data);
    }

    /**
     * Applies the cash box balance to this subscription. It is called only from the dialog's apply
     * button, so loadCashBoxDetails always comes first, and success redraws the cart through
     * loadDetails.
     */
    private void utilizeCashBox() {

        JSONObject data = new JSONObject();

        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("SubscriptionDetailID", subscriptionId);
            data.put("UserCashBoxDetailID", userCashBoxDetailId);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/checkout/utilizecashboxamount", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    loadDetails(true);
                } else {
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        });

        task.execute(data);
    }


    /**
     * Fetches the cart and redraws every total, row and label from the response. It is the common
     * refresh after coupon and cash box changes, and it also refreshes voucherApplied,
     * cashBoxApplied, userCashBoxDetailId, cashBoxAvailable, totalAmount and weekends, which the
     * rest of the screen relies on.
     */
    private void loadDetails(boolean progress) {

        JSONObject data = new JSONObject();


        try {
            // DeviceID is the Firebase token when push is enabled in the stored preferences, and
            // otherwise the literal text "NULL", not a JSON null.
            data.put("DeviceID", (Manager.getInstance().getPrefsStore().isPushEnabled() ? FirebaseInstanceId.getInstance().getToken() : "NULL"));
            data.put("LanguageCode", Manager.getSavedLocale());
            // This request sends Manager's subscriptionDetailId as SubscriptionDetailID, where the other
            // requests send the subscriptionId read from the intent. removeFromCart resets
            // subscriptionDetailId to 0.
            data.put("SubscriptionDetailID", Manager.getInstance().subscriptionDetailId);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // progress is forwarded to RequestTask in the slot where every other request here passes
        // true; all calls in this file also pass true.
        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/checkout/details", progress, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {

                    try {
                        // The cart fields sit under "Details", while Weekends, CustomHolidays and
                        // CashBoxAvailableAmount are read from the top level of the response. Any
                        // missing key throws and skips every later UI update in this block.
                        JSONObject viewModel = ((JSONObject) response.data).getJSONObject("Details");

                        weekends =  ((JSONObject) response.data).getJSONArray("Weekends");
                        customHolidays =  ((JSONObject) response.data).getJSONArray("CustomHolidays");
                        cartLabel.setText((Manager.getInstance().orderNoLabel.isEmpty() ? getString(R.string.order_number_lbl) : Manager.getInstance().orderNoLabel) + " " + viewModel.getString("OrderNumber"));
                        category.setText(viewModel.getString("FoodCategory"));
                        foodType.setText(viewModel.getString("FoodCategoryType") + " / " + viewModel.getString("MealType") + " / " + viewModel.getString("CusineType"));
                        mealType.setText(viewModel.getString("MealType"));
                        cuisineType.setText(viewModel.getString("CusineType"));
                        subTotal.setText(viewModel.getString("SubTotal"));
                        tiffinBoxCharge.setText(viewModel.getString("PackageBoxTotal"));
                        deliveryCharge.setText(viewModel.getString("DeliveryCharges"));
                        // An empty VoucherTotal makes the voucher amount INVISIBLE, which keeps
                        // its space in the layout, unlike GONE.
                        if (viewModel.getString("VoucherTotal").isEmpty()) {
                            voucherText.setVisibility(View.INVISIBLE);
                        } else {
                            voucherText.setVisibility(View.VISIBLE);
                        }

                        // PackageBoxID 1 labels the box charge with the tiffin box text; any other
                        // id uses the disposal box text.
                        if (viewModel.getInt("PackageBoxID") == 1) {
                            ((TextView) findViewById(R.id.tiffin_box_charge_label_tv)).setText(tiffinBoxText.isEmpty() ? getString(R.string.tiffinbox) : tiffinBoxText);
                        } else {
                            ((TextView) findViewById(R.id.tiffin_box_charge_label_tv)).setText(disposalBoxText.isEmpty() ? getString(R.string.disposal_box) : disposalBoxText);
                        }

                        voucherText.setText(viewModel.getString("VoucherTotal"));
                        totalAmount = viewModel.getString("TotalPayment");
                        voucherApplied = viewModel.getBoolean("IsVoucherApplied");
                        cashBoxApplied = viewModel.getBoolean("IsCashBoxAmountApplied");
                        // These three values are kept for the click handlers: the two flags choose
                        // what the coupon and cash box taps do, and the id is sent back by the
                        // redeem and revert calls.
                        userCashBoxDetailId = viewModel.getInt("UserCashBoxDetailID");
                        cashBoxAvailable = ((JSONObject) response.data).getDouble("CashBoxAvailableAmount");

                        String cashBoxAppliedAmount = viewModel.getString("CashBoxAppliedAmount");

                        // The double is concatenated as is, so an available amount of 5 shows as
                        // "5.0 KD". The applied branch below replaces it with the server's
                        // CashBoxAppliedAmount string.
                        cashBoxAmount.setText(cashBoxAvailable + " KD");

                        // The not-applied look (wallet icon, green amount, "have balance" and
                        // "redeem now" texts) is set first, and the applied branch overwrites it.
                        // This order matters because the same views are reused after a revert.
                        redeemCashBoxLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.ic_account_balance_wallet_black_24dp,0);

                        cashBoxAmount.setTextColor(getResources().getColor(R.color.tiffin_8_green));
                        redeemLabel.setTextColor(getResources().getColor(R.color.darkYellow3));
                        redeemCashBoxLabel.setText(Manager.getInstance().haveCashBoxBalanceLabel.isEmpty() ? getString(R.string.i_have_cashbox_balance) : Manager.getInstance().haveCashBoxBalanceLabel);
                        redeemLabel.setText(Manager.getInstance().redeemNowLabel.isEmpty() ? getString(R.string.redeem_now) : Manager.getInstance().redeemNowLabel);

                        // Coupon and cash box are shown as alternatives. With a voucher applied
                        // the cash box row is hidden; with the cash box applied the voucher row is
                        // hidden; with neither, the voucher row shows and the cash box row shows
                        // only when cashBoxAvailable is above 0.
                        if (voucherApplied) {
                            findViewById(R.id.sep_1_4_view).setVisibility(View.GONE);
                            findViewById(R.id.cash_box_layout).setVisibility(View.GONE);
                            findViewById(R.id.sep_1_5_view).setVisibility(View.VISIBLE);
                            findViewById(R.id.voucher_layout).setVisibility(View.VISIBLE);
                        } else {
                            if (cashBoxApplied) {
                                findViewById(R.id.sep_1_4_view).setVisibility(View.VISIBLE);
                                findViewById(R.id.cash_box_layout).setVisibility(View.VISIBLE);
                                findViewById(R.id.sep_1_5_view).setVisibility(View.GONE);
                                findViewById(R.id.voucher_layout).setVisibility(View.GONE);

                                redeemCashBoxLabel.setText(Manager.getInstance().revertCashBoxAmountLabel.isEmpty() ? getString(R.string.revert_cashbox_amount):Manager.getInstance().revertCashBoxAmountLabel);
                                // The applied state shows the amount actually used in red with a
                                // cancel icon, so the next tap on the row offers to revert it.
                                redeemLabel.setText(Manager.getInstance().redeemedLabel.isEmpty() ? getString(R.string.redeemed) : Manager.getInstance().redeemedLabel);                                cashBoxAmount.setText(cashBoxAppliedAmount + " KD");
                                cashBoxAmount.setTextColor(getResources().getColor(R.color.red));
                                redeemLabel.setTextColor(getResources().getColor(R.color.tiffin_8_green));
                                redeemCashBoxLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.ic_cancel_red_24dp,0);
                            } else {
                                if(cashBoxAvailable > 0 ){
                                    findViewById(R.id.sep_1_4_view).setVisibility(View.VISIBLE);
                                    findViewById(R.id.cash_box_layout).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.sep_1_4_view).setVisibility(View.GONE);
                                    findViewById(R.id.cash_box_layout).setVisibility(View.GONE);
                                }

                                findViewById(R.id.sep_1_5_view).setVisibility(View.VISIBLE);
                                findViewById(R.id.voucher_layout).setVisibility(View.VISIBLE);
                            }
                        }
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addPromoCodeLabel.getLayoutParams();

                        // Without a voucher the label reverts to the add-promo text and icon, so
                        // it also updates correctly after removeCoupon triggers a reload.
                        if (voucherApplied) {
                            addPromoCodeLabel.setText(couponAppliedText.isEmpty() ? getString(R.string.coupon_code_applied) : couponAppliedText);
                            addPromoCodeLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_cancel_red_24dp, 0);
                        } else {
                            addPromoCodeLabel.setText(addPromoCodeText.isEmpty() ? getString(R.string.add_promo_code) : addPromoCodeText);
                            addPromoCodeLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.add_promo_code_icon, 0);
                        }

                        totalPayment.setText(totalAmount);
                        // The food image is loaded through Universal Image Loader's shared
                        // instance from the URL the server returns.
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(viewModel.getString("FoodCategoryImageUrl"), foodImage);

                        // When the edit-meal flow opened this screen, the address stored in
                        // Manager.cartAddress is restored after every reload. This keeps addressId
                        // set after coupon or cash box changes.
                        if(cameFromEditMeal) {
                            selectedAddress = Manager.getInstance().cartAddress;
                            showSelectedAddress();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // On failure the previous totals stay on screen and only the message is shown,
                    // unless the session expired.
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        });

        task.execute(data);
    }

    /**
     * Fetches the redeem breakdown (wallet, subscription, usable, billable and remaining amounts)
     * and shows it in showCashBoxDialog. Nothing changes on the server until the user taps apply
     * there.
     */
    private void loadCashBoxDetails() {

        JSONObject data = new JSONObject();


        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("SubscriptionDetailID", subscriptionId);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/checkout/getcashboxamountdetails", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {

                    showCashBoxDialog((JSONObject) response.data);
                } else {
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        });

        task.execute(data);
    }

    /**
     * Loads the subscription's editable details and leaves the cart with them. EDIT_MODE, the id
     * and the raw response JSON as "DATA" travel in one intent, either as result 10002 for a
     * caller marked 1200 or as the start intent of SelectMealActivity. The screen finishes in both
     * cases.
     */
    public void editSubscription() {

        JSONObject data = new JSONObject();

        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("SubscriptionDetailID", subscriptionId);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/subscription/editdetails", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("EDIT_MODE", true);
                    returnIntent.putExtra("SubscriptionDetailID", subscriptionId);
                    returnIntent.putExtra("DATA", ((JSONObject) response.data).toString());

                    if (fromScreen == 1200) {
                        setResult(10002, returnIntent);
                    } else {
                        // setClass turns the same result intent into an explicit start intent, so
                        // both paths carry identical extras.
                        returnIntent.setClass(MyCartActivity.this, SelectMealActivity.class);
                        startActivity(returnIntent);
                    }
                    finish();
                } else {
                    // Failures here only show the message; unlike the other requests, a
                    // session-expired error is not handled.
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                }
            }
        });

        task.execute(data);
    }

    /**
     * Loads the available coupons into a new PromoCodeAdapter and slides the promo panel in. The
     * panel opens on success and on failure alike, so a code can still be typed by hand.
     */
    public void loadVouchers() {

        JSONObject data = new JSONObject();

        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("SubscriptionDetailID", subscriptionId);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/checkout/getcouponcode", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    try {
                        JSONArray jArray = ((JSONObject) response.data).getJSONArray("Vouchers");
                        vouchers.clear();
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject categoryItem = jArray.getJSONObject(i);
                            // Every coupon starts unselected; the flag lives inside the shared
                            // JSONObject that the adapter receives.
                            categoryItem.put("IsSelected", false);
                            vouchers.add(categoryItem);
                        }

                        voucherAdapter = new PromoCodeAdapter(promoCodeRecycler, MyCartActivity.this, vouchers);
                        promoCodeRecycler.setAdapter(voucherAdapter);


                        // The "available promo codes" title shows only when at least one coupon
                        // came back.
                        if (vouchers.isEmpty()) {
                            findViewById(R.id.promo_code_list_title_tv).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.promo_code_list_title_tv).setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failure with an empty message shows no toast; the list title and the
                    // placeholder item are hidden so only the manual entry remains.
                    if (!response.message.isEmpty()) {
                        Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    }
                    findViewById(R.id.promo_code_list_title_tv).setVisibility(View.GONE);
                    findViewById(R.id.promo_item_dummy_layout).setVisibility(View.GONE);
                }

                ViewAnimations.pushUpIn(MyCartActivity.this, promoPanel);
                promoPanel.setVisibility(View.VISIBLE);
            }
        });

        task.execute(data);
    }

    /**
     * Shows a date picker limited to one year of selectable days. It starts on the first
     * non-weekend day after today, with every weekday listed in weekends greyed out. The chosen
     * date is shown as dd-MMM-yyyy and sent to applyStartDate as MM/dd/yyyy.
     */
    public void showDatePicker() {

        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                // monthOfYear is zero-based, so month 2 and day 5 become "03/05/" followed by the
                // year; the parser below then reads it back and the formatter shows "05-Mar-" with
                // the year.
                String date = String.format("%02d", (monthOfYear + 1)) + "/" + String.format("%02d", (dayOfMonth)) + "/" + year;

                try {
                    // Both formats use the device's default locale, so the month abbreviation
                    // follows the system language.
                    SimpleDateFormat parser = new SimpleDateFormat("MM/dd/yyyy");
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
                    Date extractedDate = parser.parse(date);

                    String displayDate = formatter.format(extractedDate);

                    // The text changes before the server answers; applyStartDate puts
                    // selectDateLabel back if the server rejects the date.
                    startDateText.setText(displayDate);
                    applyStartDate(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dpd.setVersion(DatePickerDialog.Version.VERSION_1);
            dpd.setAccentColor(getResources().getColor(R.color.tiffin_8_green));

        // Scanning starts tomorrow, so today can never become the minimum date.
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.DATE, 1);

        List<Calendar> blockedDays = new ArrayList<>();
        try {

            boolean noDayMarked = true;

            List<Integer> weekEndDays = new ArrayList<Integer>();

            // weekends comes from the last loadDetails. Before that response arrives it is an
            // empty array, so no days are blocked and tomorrow becomes the minimum.
            for (int i = 0; i < weekends.length(); i++) {

                JSONObject tempObj = weekends.getJSONObject(i);
                int weekDay = tempObj.getInt("WeekendDay");

                weekEndDays.add(weekDay);
            }

            // 372 days cover the 365-day range even when the minimum lands up to six days after
            // tomorrow. With weekend days 5 and 6 and today a Thursday, Friday (index 5) and
            // Saturday (6) are blocked, Sunday becomes the minimum, and its date plus 365 is the
            // maximum.
            for (int i = 0; i < 372; i++) {

                if (i > 0) {
                    startDate.add(Calendar.DATE, 1);
                }
                // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7; subtracting 1 gives the 0 to
                // 6 scale compared against WeekendDay.
                int day = startDate.get(Calendar.DAY_OF_WEEK) - 1;

                DebugLogger.log("MyCart", "day : " + day);

                // A new Calendar copies only year, month and day from startDate, because startDate
                // itself keeps moving forward on each pass.
                if (weekEndDays.contains(day)) {
                    //Disable Weekends
                    Calendar blockedDay = Calendar.getInstance();
                    blockedDay.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
                    blockedDay.set(Calendar.MONTH, startDate.get(Calendar.MONTH));
                    blockedDay.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH));
                    blockedDay.set(Calendar.HOUR, 0);
                    blockedDay.set(Calendar.MINUTE, 0);
                    blockedDay.set(Calendar.SECOND, 0);
                    blockedDays.add(blockedDay);
                } else if (noDayMarked) {
                    // first non-weekend day starts the selectable range of one year
                    dpd.setMinDate(startDate);
                    noDayMarked = false;
                {
                        // The maximum is built on a separate Calendar copied through millis, so
                        // adding 365 days does not move startDate, which the loop keeps advancing.
                        Calendar maxDate = Calendar.getInstance();
                        maxDate.setTimeInMillis(startDate.getTimeInMillis());
                        maxDate.add(Calendar.DATE, (365));
                        dpd.setMaxDate(maxDate);
                    }
                }

            }
            DebugLogger.log("MyCart", "blockedDays : " + blockedDays);
            // Blocked days are only collected within the scanned span; dates past the loop fall
            // outside the maximum anyway.
            Calendar[] days = blockedDays.toArray(new Calendar[0]);

            DebugLogger.log("MyCart", "days : " + days.length);
            dpd.setDisabledDays(days);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        dpd.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Sends the chosen MM/dd/yyyy date for this subscription. The server's answer alone decides
     * startDateApplied, and the message is shown whether it succeeds or fails.
     */
    public void applyStartDate(String date) {

        JSONObject data = new JSONObject();


        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("SubscriptionDetailID", subscriptionId);
            data.put("StartDate", date);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/checkout/applystartdate", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    startDateApplied = true;
                    // The time of a successful save goes into preferences; onResume compares its
                    // calendar day with today to decide whether the date must be picked again.
                    Manager.getInstance().getPrefsStore().setSubscriptionDate(System.currentTimeMillis());

                } else {
                    // A rejected date restores the placeholder text and keeps checkout blocked
                    // until a valid date is accepted.
                    startDateText.setText(selectDateLabel);
                    startDateApplied = false;
                }
                Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
            }
        });

        task.execute(data);
    }

    /**
     * Removes the applied coupon without confirmation; success reloads the cart so the label,
     * voucher row and total return to their uncoupled state.
     */
    private void removeCoupon() {

        JSONObject data = new JSONObject();


        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("SubscriptionDetailID", subscriptionId);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/checkout/removecouponcode", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    loadDetails(true);
                } else {
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        });

        task.execute(data);
    }

    /**
     * Success resets Manager.subscriptionDetailId, returns 10003 and closes the screen. A failure only shows
     * the message and keeps the cart.
     */
    public void removeFromCart() {

        JSONObject data = new JSONObject();


        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("SubscriptionDetailID", subscriptionId);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/checkout/removefromcart", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    Manager.getInstance().subscriptionDetailId = 0;
                    setResult(10003);
                    finish();
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                }
            }
        });

        task.execute(data);
    }

    /**
     * Sends the typed code to the server. On success the panel closes, the voucher amount and
     * total update at once from the response, and a full loadDetails then redraws the rest.
     */
    private void applyCoupon(String code) {
        JSONObject data = new JSONObject();
        // The payload takes the code from the edit field again; the click handler passes the same
        // trimmed text as code, so both match.
        final String voucherCode = promoCodeEdit.getText().toString().trim();

        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("SubscriptionDetailID", subscriptionId);
            data.put("VoucherCode", voucherCode);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/checkout/applycouponcode", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {

                    // The panel closes and the field is cleared only on success; a rejected code
                    // stays in the field for correction.
                    ViewAnimations.pushDownOut(MyCartActivity.this, promoPanel);
                    promoPanel.setVisibility(View.GONE);
                    JSONObject data = (JSONObject) response.data;
                    promoCodeEdit.setText("");

                    try {
                        // MealsLabel and TotalPayment give an immediate update; totalAmount is
                        // replaced too, so payment would use the discounted figure even before the
                        // reload finishes.
                        voucherText.setText(data.getString("MealsLabel"));

                        totalAmount = data.getString("TotalPayment");
                        totalPayment.setText(totalAmount);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    // The label briefly shows the code joined to the applied text; the reload that
                    // follows sets it again from IsVoucherApplied without the code.
                    addPromoCodeLabel.setText(code + (couponAppliedText.isEmpty() ? getString(R.string.coupon_code_applied) : couponAppliedText));

                    loadDetails(true);
                } else {
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        });

        task.execute(data);
    }

    /**
     * Loads the payment options for this subscription into a new PaymentOptionAdapter and slides
     * the options panel in. Selecting an option is expected to reach showPayButton, which reveals
     * the pay button.
     */
    private void loadPaymentProviders() {
        JSONObject data = new JSONObject();

        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("SubscriptionDetailID", subscriptionId);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/payment/providers", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {


                    try {
                        JSONArray jArray = ((JSONObject) response.data).getJSONArray("Items");
                        payProviders.clear();
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject categoryItem = jArray.getJSONObject(i);

                            // Every provider starts unselected, so reopening the panel clears any
                            // earlier highlight, although paymentProviderId keeps the last chosen
                            // id.
                            categoryItem.put("IsSelected", false);
                            payProviders.add(categoryItem);
                        }

                        payOptionAdapter = new PaymentOptionAdapter(payOptionRecycler, MyCartActivity.this, payProviders);
                        payOptionRecycler.setAdapter(payOptionAdapter);
                        ViewAnimations.pushUpIn(MyCartActivity.this, payOptionPanel);
                        payOptionPanel.setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        });

        task.execute(data);
    }

    /**
     * The single entry point used by both pay confirmations; it starts the chain
     * verifySubscriptions, then updateCashStatus, then the provider-specific step.
     */
    private void verifyAndPay() {
        verifySubscriptions();
    }

    /**
     * Asks the server to verify the subscription before any payment state changes; only success
     * moves on to updateCashStatus. The payload carries only the language code and the
     * subscription id.
     */
    private void verifySubscriptions() {
        JSONObject data = new JSONObject();


        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("SubscriptionDetailID", subscriptionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/checkout/verifysubscriptions", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {

                    updateCashStatus();
                } else {
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        });

        task.execute(data);
    }

    /**
     * Sends the chosen address and provider to the server, then dispatches on paymentProviderId. A
     * provider id other than 1, 2 or 3 finishes the chain with no further step.
     */
    private void updateCashStatus() {
        JSONObject data = new JSONObject();

        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("AddressID", addressId);
            data.put("PaymentProviderID", paymentProviderId);
            data.put("SubscriptionDetailID", subscriptionId);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4001, "https://shop-api.example/whitelabel/api/checkout/cashstatusupdation", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {

                    // Cash on delivery needs no gateway: the server message is shown and
                    // PaymentResultActivity opens directly as request 18, the same path a
                    // successful online payment reaches.
                    if (paymentProviderId == 3) {
                        Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(MyCartActivity.this, PaymentResultActivity.class);
                        intent.putExtra("SubscriptionDetailID", subscriptionId);
                        intent.putExtra("IntentFrom", 1202);
                        intent.putExtra("isCod", paymentProviderId == 3);
                        startActivityForResult(intent, 18);

                    } else if (paymentProviderId == 2) {
                        proceedVisaPayment();

                    } else if (paymentProviderId == 1) {
                        proceedKnetPayment();
                    }
                } else {
                    Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        });

        task.execute(data);
    }

    /**
     * Requests a knet payment session for totalAmount and opens PaymentActivity with the returned
     * URL and PaymentID. The result comes back to onActivityResult as request 9.
     */
    private void proceedKnetPayment() {
        JSONObject data = new JSONObject();
        try {
            // totalAmount must start with the number, then a space and the currency: "12.500 KD"
            // splits to "12.500" and parses to 12.5. A total that does not start with a number
            // ends this method without sending a request.
            double amount = Double.parseDouble(totalAmount.trim().split(" ")[0].trim());
            // Contact number, email, payment type, subscription id as Udf1 and the return and
            // error addresses are all fixed in the payload; only the amount, subscription and
            // kitchen vary.
            data.put("ContactNumber", "9999999999");
            data.put("Amt", amount);
            data.put("Email", "customer@shop.example");
            data.put("PaymentType", "knet");
            data.put("Udf1", subscriptionId);
            data.put("errorUrl", "https://www.shop-api.example/whitelabel/knetResponse/knetWebResponse");
            data.put("returnUrl", "https://www.shop-api.example/whitelabel/knetResponse/knetWebResponse");
            data.put("KitchenID", Manager.getInstance().kitchenId);


            // The full request body is written to the verbose log under the tag "TAG".
            Log.v("TAG", "Request :" + data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4018, "https://www.shop-api.example/whitelabel/api/subscription/process", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                try {
                    if (response.success) {


                        JSONObject address = (JSONObject) response.data;

                        // The PaymentID is kept in paymentId as well as passed in the intent.
                        paymentId = address.getString("PaymentID");

                        Intent intent = new Intent(MyCartActivity.this, PaymentActivity.class);
                        // The card extras are sent as empty strings and IsVISA false, so
                        // PaymentActivity gets only the gateway URL, PaymentID, amount and
                        // subscription id.
                        intent.putExtra("IsVISA", false);
                        intent.putExtra("nameOnCard", "");
                        intent.putExtra("cardNumber", "");
                        intent.putExtra("expMonth", "");
                        intent.putExtra("expYear", "");
                        intent.putExtra("expYear", "");
                        intent.putExtra("URL", address.getString("URL"));
                        intent.putExtra("PaymentID", address.getString("PaymentID"));
                        intent.putExtra("Amount", totalAmount);
                        intent.putExtra("SubscriptionDetailID", subscriptionId);
                        startActivityForResult(intent, 9);


                    } else {

                        // A failed gateway request shows the message and stays on the cart; there
                        // is no session-expired handling on this path.
                        Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        task.execute(data);
    }

    /**
     * Requests a visa payment session and opens PaymentActivity with IsVISA true, also as request
     * 9. Unlike the knet path it sends no "Amount" extra and does not store paymentId.
     */
    private void proceedVisaPayment() {
        JSONObject data = new JSONObject();
        try {
            // Parsing follows the knet path: the text before the first space must be a number, or
            // the method returns without sending.
            double amount = Double.parseDouble(totalAmount.trim().split(" ")[0].trim());
            data.put("ContactNumber", "9999999999");
            // The parsed amount is multiplied by 1000 before it is sent, so "12.500 KD" parses to
            // 12.5 and goes out as 12500.0.
            data.put("Amt", amount * 1000);
            data.put("Email", "customer@shop.example");
            data.put("PaymentType", "visa");
            data.put("Udf1", subscriptionId);
            data.put("returnUrl", "https://www.shop-api.example/testapi/VisaResponse");
            data.put("KitchenID", Manager.getInstance().kitchenId);

            Log.v("TAG", "Request :" + data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        RequestTask task = new RequestTask(MyCartActivity.this, 4018, "https://www.shop-api.example/testapi/Gateway", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                try {
                    if (response.success) {


                        JSONObject address = (JSONObject) response.data;


                        Intent intent = new Intent(MyCartActivity.this, PaymentActivity.class);
                        intent.putExtra("IsVISA", true);
                        intent.putExtra("nameOnCard", "");
                        intent.putExtra("cardNumber", "");
                        intent.putExtra("expMonth", "");
                        intent.putExtra("expYear", "");
                        intent.putExtra("expYear", "");
                        intent.putExtra("URL", address.getString("URL"));
                        intent.putExtra("PaymentID", address.getString("PaymentID"));
                        intent.putExtra("SubscriptionDetailID", subscriptionId);
                        startActivityForResult(intent, 9);


                    } else {

                        Toast.makeText(MyCartActivity.this, response.message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        task.execute(data);
    }

    /**
     * Copies server-provided texts for this screen from the stored label master data into views
     * and into the message fields. It runs once from onCreate, before any server call.
     */
    private void applyLabels() {

        // With no master data every message field stays empty, so each use falls back to its
        // string resource.
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }

        try {
            JSONArray screens = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            for (int i = 0; i < screens.length(); i++) {
                JSONObject viewModel = screens.getJSONObject(i);
                // The first block whose FormName is "MobileMyCartScreen" wins; with no such block
                // labels stays an empty array and no text changes.
                if (viewModel.getString("FormName").equals("MobileMyCartScreen")) {
                    labels = screens.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            for (int j = 0; j < labels.length(); j++) {

                JSONObject label = labels.getJSONObject(j);
                String lang;
                // Each label stores one text per language, keyed by the saved locale code. A label
                // without that key throws here and the catch below skips all remaining labels.
                lang = Manager.getSavedLocale();

                if (label.getString("LabelKey").equals("my_cart")) {
                    String resource;
                    resource = label.getString(lang);
                    TextView tv = findViewById(R.id.title_tv);
                    tv.setText(resource);
                }

                if (label.getString("LabelKey").equals("create_select_address")) {
                    String resource;
                    resource = label.getString(lang);
                    TextView tv = findViewById(R.id.select_address_tv);
                    tv.setText(resource);
                }

                if (label.getString("LabelKey").equals("subtotal")) {
                    String resource;
                    resource = label.getString(lang);
                    TextView tv = findViewById(R.id.sub_total_label_tv);
                    tv.setText(resource);
                }

                if (label.getString("LabelKey").equals("delivery_charges")) {
                    String resource;
                    resource = label.getString(lang);
                    TextView tv = findViewById(R.id.delivery_charge_label_tv);
                    tv.setText(resource);
                }

                if (label.getString("LabelKey").equals("voucher")) {
                    String resource;
                    resource = label.getString(lang);
                    TextView tv = findViewById(R.id.voucher_label_tv);
                    tv.setText(resource);
                }

                if (label.getString("LabelKey").equals("total_payment")) {
                    String resource;
                    resource = label.getString(lang);
                    TextView tv = findViewById(R.id.total_payment_label_tv);
                    tv.setText(resource);
                }

                if (label.getString("LabelKey").equals("checkout")) {
                    String resource;
                    resource = label.getString(lang);
                    checkoutButton.setText(resource);
                }

                if (label.getString("LabelKey").equals("add_promo_code")) {
                    String resource;
                    resource = label.getString(lang);
                    addPromoCodeText = resource;
                    TextView tv = findViewById(R.id.add_promo_code_lbl_tv);
                    tv.setText(resource);

                    TextView tv2 = findViewById(R.id.add_promocode_lbl_tv);
                    tv2.setText(resource);
                }

                if (label.getString("LabelKey").equals("enter_a_promo_code")) {
                    String resource;
                    resource = label.getString(lang);
                    EditText tv = findViewById(R.id.promo_code_etv);
                    tv.setHint(resource);
                }

                if (label.getString("LabelKey").equals("available_promo_codes")) {
                    String resource;
                    resource = label.getString(lang);
                    TextView tv = findViewById(R.id.promo_code_list_title_tv);
                    tv.setText(resource);
                }


                // "pay_using" is matched twice: here it titles the options panel, and below it
                // becomes payByLabel, the prefix of the pay button text.
                if (label.getString("LabelKey").equals("pay_using")) {
                    String resource;
                    resource = label.getString(lang);
                    TextView tv = findViewById(R.id.pay_option_title_lbl_tv);
                    tv.setText(resource);
                }

                if (label.getString("LabelKey").equals("coupon_code_applied")) {
                    String resource;
                    resource = label.getString(lang);
                    couponAppliedText = resource;
                }

                if (label.getString("LabelKey").equals("please_select_your_delivery_address")) {
                    String resource;
                    resource = label.getString(lang);
                    selectAddressMessage = resource;
                }
                if (label.getString("LabelKey").equals("please_select_your_subscription_pref_date")) {
                    String resource;
                    resource = label.getString(lang);
                    startDateMessage = resource;
                }
                if (label.getString("LabelKey").equals("pay_using")) {
                    String resource;
                    resource = label.getString(lang);
                    payByLabel = resource;
                }
                if (label.getString("LabelKey").equals("please_select_coupon_code")) {
                    String resource;
                    resource = label.getString(lang);
                    selectCouponMessage = resource;
                }

                if (label.getString("LabelKey").equals("cod_selection_message_txt")) {
                    String resource;
                    resource = label.getString(lang);
                    codMessage = resource;
                }

                if (label.getString("LabelKey").equals("alert_message_for_online_payment_txt")) {
                    String resource;
                    resource = label.getString(lang);
                    onlinePaymentMessage = resource;
                }

                if (label.getString("LabelKey").equals("cart_clear_alert_message")) {
                    String resource;
                    resource = label.getString(lang);
                    cartClearMessage = resource;
                }

                if (label.getString("LabelKey").equals("add")) {
                    String resource;
                    resource = label.getString(lang);
                    addLabel = resource;
                    promoAddButton.setText(addLabel);
                }
                if (label.getString("LabelKey").equals("schedule_start_date")) {
                    String resource;
                    resource = label.getString(lang);
                    TextView tv = findViewById(R.id.subscription_start_date_lbl_tv);
                    tv.setText(resource);
                }
                if (label.getString("LabelKey").equals("select_date")) {
                    String resource;
                    resource = label.getString(lang);
                    selectDateLabel = resource;
                    // The placeholder is also written into startDateText, and applyStartDate and
                    // onResume put it back when a date is rejected or expires.
                    startDateText.setText(selectDateLabel);
                }
                if (label.getString("LabelKey").equals("tiffinbox")) {
                    String resource;
                    resource = label.getString(lang);
                    tiffinBoxText = resource;
                }
                if (label.getString("LabelKey").equals("disposal_box")) {
                    String resource;
                    resource = label.getString(lang);
                    disposalBoxText = resource;
                }
                if (label.getString("LabelKey").equals("cash_box_redeem_clear_alert_message")) {
                    String resource;
                    resource = label.getString(lang);
                }

                if (label.getString("LabelKey").equals("i_have_cashbox_balance")) {
                    String resource;
                    resource = label.getString(lang);
                }

                if (label.getString("LabelKey").equals("redeem_now")) {
                    String resource;
                    resource = label.getString(lang);
                }

                if (label.getString("LabelKey").equals("revert_cashbox_amount")) {
                    String resource;
                    resource = label.getString(lang);
                }

                if (label.getString("LabelKey").equals("redeemed")) {
                    String resource;
                    resource = label.getString(lang);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Always three decimal places with at least one integer digit, so 2.5 shows as "2.500" and
     * 0.25 as "0.250".
     */
    NumberFormat amountFormat = new DecimalFormat("#0.000");

    /**
     * Shows the redeem breakdown fetched by loadCashBoxDetails: wallet total, subscription total,
     * the usable amount as a deduction, the amount left to pay and the balance after redeeming.
     * The apply button dismisses the dialog and calls utilizeCashBox.
     */
    public void showCashBoxDialog(JSONObject viewModel) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_cash_number_redeem_ask_view);
        TextView applyNow = dialog.findViewById(R.id.apply_now_tv);

        TextView walletAmount = dialog.findViewById(R.id.wallet_amount_tv);
        TextView actualAmount = dialog.findViewById(R.id.actual_amount_tv);
        TextView redeemAmount = dialog.findViewById(R.id.redeem_amount_tv);
        TextView billableAmount = dialog.findViewById(R.id.billable_amount_tv);
        TextView balanceAmount = dialog.findViewById(R.id.balance_amount_lbl_tv);

        try {
            // A missing key stops filling at that point, so later amounts in the dialog keep their
            // layout defaults while the dialog still opens.
            walletAmount.setText(amountFormat.format(viewModel.getDouble("CashBoxTotalAmount")) + " KD");
            actualAmount.setText(amountFormat.format(viewModel.getDouble("SubscriptionTotalAmount")) + " KD");
            redeemAmount.setText("- " + amountFormat.format(viewModel.getDouble("UsableCashBoxAmount")) + " KD");
            billableAmount.setText(amountFormat.format(viewModel.getDouble("SubscriptionUpdateAmount")) + " KD");
            balanceAmount.setText("After redeem your CashBox balance will be  " + amountFormat.format(viewModel.getDouble("CashboxBoxUpdatedAmount")) + " KD");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        applyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                utilizeCashBox();
            }
        });
        dialog.show();
    }

    /**
     * Fills the promo field with the picked voucher's code and keeps it in voucherCode. Nothing is
     * sent until the user taps add, which then goes through applyCoupon.
     */
    public void applyVoucher(JSONObject voucher)
    {
        try{
            String voucherId = voucher.getString("VoucherID");
            voucherCode = voucher.getString("VoucherCode");
            promoCodeEdit.setText(voucherCode);
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Records the chosen payment option: the button text becomes the pay prefix plus the
     * upper-cased Name, the button is shown, and paymentProviderId is taken from "ID" for
     * updateCashStatus.
     */
    public void showPayButton(JSONObject selectedPaymentOption) {

        try {
            payButton.setText((payByLabel.isEmpty() ? getString(R.string.pay_by) : payByLabel)+" " + selectedPaymentOption.getString("Name").toUpperCase());
            payButton.setVisibility(View.VISIBLE);
            paymentProviderId = selectedPaymentOption.getInt("ID");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the chosen address into addressId and the address views. A null address returns at
     * once, which happens when the edit-meal flow has no stored Manager.cartAddress.
     */
    private void showSelectedAddress() {

        if(selectedAddress ==null){
            return;
        }

        try {
            // addressId is set before the text fields are read, so checkout can pass its address
            // check even when a later field is missing and throws.
            addressId = selectedAddress.getInt("AddressID");
            checkoutButton.setVisibility(View.VISIBLE);
            selectAddressText.setBackgroundColor(getResources().getColor(R.color.gray_6));
            checkoutButton.setBackgroundColor(getResources().getColor(R.color.tiffin_8_green));
            // The info text lists area, address name and extra directions, while the button text
            // shows address name, area, block and street.
            selectedAddressInfo.setText("Delivery Address : \n" + selectedAddress.getString("AreaName") + ", " + selectedAddress.getString("AddressName") + ", " + selectedAddress.getString("ExtraDirection"));

            selectAddressText.setText(selectedAddress.getString("AddressName") + " : " + selectedAddress.getString("AreaName") + " , " + selectedAddress.getString("BlockNo") + " , " + selectedAddress.getString("StreetNo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (startDateApplied) {

            // The saved time is written only by a successful applyStartDate, so it belongs to the
            // date now shown. A date applied at 23:50 and checked at 00:10 is cleared even though
            // only twenty minutes have passed.
            long savedTime  =  Manager.getInstance().getPrefsStore().getSubscriptionDate();
            long diffInMillisec = (System.currentTimeMillis()-savedTime);
            long diffInMin = diffInMillisec/(1000*60) ;
            long diffInHours = diffInMillisec/(1000*60*60) ;
            long diffInDays = diffInMillisec/(1000*60*60*24) ;

            // a start date chosen on an earlier day has to be picked again
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(savedTime);
            Calendar now = Calendar.getInstance();
            // Compares the year and day-of-year of the saved time with today's. Any difference
            // clears the date, so checkout asks for it again.
            if(cal.get(Calendar.YEAR) != now.get(Calendar.YEAR) || cal.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
                startDateText.setText(selectDateLabel);
                startDateApplied = false;
            }
        }
    }
}
