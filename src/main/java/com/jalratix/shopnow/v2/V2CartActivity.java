/*
 * Shows the cart held on the server and lets the user pick a delivery address, apply or remove a
 * promo code or cashbox amount, remove orders, and go on to payment. Each change (removing an
 * order, applying or removing a promo code or the cashbox) is a server request whose success
 * callback calls loadCart. loadCart re-reads the whole cart, then rebuilds the totals, the panels
 * and the list, and refreshes the flags and ids that later clicks depend on. An address from
 * V2AddressListingActivity goes through validateLocation, then showSelectedAddress, then loadCart
 * with the new addressId. Checkout can start only once addressId is nonzero.
 */
package com.jalratix.shopnow.v2;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.ViewAnimations;
import com.jalratix.shopnow.util.PermissionUtils;
import com.jalratix.shopnow.v2.adapter.CartAdapter;
import com.venmo.view.TooltipView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2CartActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the cart order rows, not addresses; updateCartAdapter gives it a new CartAdapter after
     * every successful cart load.
     */
    private RecyclerView addressRecyclerView;
    private LinearLayoutManager addressLayoutManager;
    /**
     * The "Orders" array from the latest cartlist response. Its length sets the item count shown
     * in the checkout label.
     */
    private JSONArray orderList = new JSONArray();
    /**
     * Row objects copied from orderList; the list is cleared and refilled on each update and
     * handed to CartAdapter.
     */
    private List<JSONObject> cartItems = new ArrayList<>();
    private CartAdapter cartAdapter;
    private FirebaseAnalytics analytics;
    /**
     * Read from the launch extra "IntentFrom" and 0 if absent. The value 7000 stops a map place
     * pick from opening LandingDashboardActivity before this screen closes.
     */
    private int intentFrom = 0;
    private TooltipView addressTooltip;
    /**
     * 0 means no address is chosen yet. The value is sent with every cartlist request, checked by
     * checkoutClick and onResume, and set only in showSelectedAddress.
     */
    private int addressId = 0;
    private String addressLabel = "";
    private TextView subTotalText, deliveryChargeText, totalPaymentText;
    private TextView couponText, walletText;
    private TextView discountText;
    /**
     * The flags, ids and amounts below mirror the latest cartlist response. The applied flags
     * decide whether the coupon and wallet clicks remove something or offer to apply it.
     */
    private boolean voucherApplied = false;
    private double cashBoxAvailableAmount = 0;
    private boolean cashBoxApplied = false, cashBackApplied = false;
    /**
     * checkoutId is the server's UserCheckOutID. It stays 0 until the first successful loadCart
     * and is sent with every promo and cashbox request and to the payment screen.
     */
    private int cashBoxDetailId = 0, checkoutId = 0;
    private String cashBoxAppliedAmount = "", voucherCode = "";
    private TextView addressChangeText;
    private TextView addressText;
    private LinearLayout slidingPanelLayout;
    private ImageView cancelPanelImage;
    private TextView checkoutText;
    private EditText promoCodeEditText;
    private RecyclerView promoCodeRecyclerView;
    private LinearLayoutManager promoLayoutManager;
    private TextView promoAddText;
    /**
     * Server strings shown as sent, except deliveryCharges. totalPayment is passed on as PayAmount
     * at checkout.
     */
    private String subTotal = "", totalPayment = "", deliveryCharges = "", voucherAppliedAmount = "";
    /**
     * Always three decimals and at least one integer digit: 2.5 becomes "2.500" and 0.1234 becomes
     * "0.123".
     */
    private NumberFormat priceFormat = new DecimalFormat("#0.000");
    /**
     * Set as soon as the address listing returns. Manager's cartAddress takes it only after
     * validateLocation succeeds.
     */
    private JSONObject selectedAddress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_cart);
        analytics = FirebaseAnalytics.getInstance(this);
        addressTooltip = (TooltipView) findViewById(R.id.address_tooltipview);
        TextView cashboxAmountTv = (TextView) findViewById(R.id.cashbox_amount_tv);
        discountText = (TextView) findViewById(R.id.discount_tv);
        subTotalText = (TextView) findViewById(R.id.sub_total_tv);
        deliveryChargeText = (TextView) findViewById(R.id.delivery_charge_tv);
        totalPaymentText = (TextView) findViewById(R.id.total_payment_tv);
        walletText = (TextView) findViewById(R.id.wallet_tv);
        // The wallet icon toggles. With no cashbox applied it fetches the redeem details and shows
        // their dialog. With cashbox applied it asks for confirmation, and only the positive
        // button removes it.
        findViewById(R.id.wallet_click_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cashBoxApplied == false) {
                    fetchCashBoxDetails();
                } else {
                    Dialog dialog = new Dialog(V2CartActivity.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(V2CartActivity.this);
                    // Labels in Manager win over the bundled string resources whenever they are
                    // non-empty; the same pattern supplies every "please wait" label below.
                    builder.setMessage(Manager.getInstance().cashBoxRedeemClearAlertLabel.isEmpty() ? getString(R.string.cash_box_redeem_clear_alert_message) : Manager.getInstance().cashBoxRedeemClearAlertLabel)
                            .setPositiveButton(Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    removeCashBoxAmount();
                                }
                            })
                            .setNegativeButton(Manager.getInstance().cancelLabel.isEmpty() ? getString(R.string.cancel) : Manager.getInstance().cancelLabel, new DialogInterface.OnClickListener() {
                                // The negative button just lets the dialog close; nothing changes.
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog dialog1 = builder.create();
                    dialog1.show();
                }
            }
        });
        couponText = (TextView) findViewById(R.id.coupon_tv);
        checkoutText = (TextView) findViewById(R.id.checkout_done_tv);
        addressChangeText = (TextView) findViewById(R.id.address_change_tv);
        addressText = (TextView) findViewById(R.id.address_tv);
        slidingPanelLayout = (LinearLayout) findViewById(R.id.sliding_layout_panel);
        // The promo panel starts hidden; a successful promo apply and the cancel icon hide it
        // again.
        slidingPanelLayout.setVisibility(View.GONE);

        cancelPanelImage = (ImageView) findViewById(R.id.cancel_panel_image);
        cancelPanelImage.setOnClickListener(this);

        promoCodeEditText = (EditText) findViewById(R.id.promo_code_etv);

        promoAddText = (TextView) findViewById(R.id.promo_add_tv);
        promoAddText.setOnClickListener(this);

        promoCodeRecyclerView = (RecyclerView) findViewById(R.id.promo_code_recycler_view);
        // Promo codes scroll sideways; the address list below uses the default vertical layout.
        promoLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        promoCodeRecyclerView.setLayoutManager(promoLayoutManager);
        addressRecyclerView = (RecyclerView) findViewById(R.id.address_rcv);
        addressLayoutManager = new LinearLayoutManager(this);
        addressRecyclerView.setLayoutManager(addressLayoutManager);

        if (getIntent().hasExtra("IntentFrom")) {
            intentFrom = getIntent().getIntExtra("IntentFrom", 0);
        }
        // The first load runs with addressId 0, so the server prices the cart without an address.
        loadCart();
        // Both the address text and the change link open the same listing with request code 7;
        // onActivityResult handles the pick.
        addressText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(V2CartActivity.this, V2AddressListingActivity.class);
                i.putExtra("INTENT_FROM", 1202);
                startActivityForResult(i, 7);
            }
        });
        addressChangeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(V2CartActivity.this, V2AddressListingActivity.class);
                i.putExtra("INTENT_FROM", 1202);
                startActivityForResult(i, 7);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 100 comes from openMap. A grant of either fine or coarse location
            // opens the map.
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (PermissionUtils.anyGranted(grantResults)) {
                    // Uses the same request code 1233 as openMap, so a place picked after a
                    // permission grant takes the same path in onActivityResult.
                    startActivityForResult(new Intent(V2CartActivity.this, V2MapsActivity.class), 1233);
                }
                // Any other request code is ignored.
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen returns to the front. Address validation finishes
        // asynchronously, so showSelectedAddress also sets the label itself.
        if (addressId == 0) {
            addressText.setText("Select an address");
            addressTooltip.setVisibility(View.VISIBLE);
            addressChangeText.setVisibility(View.INVISIBLE);
        } else {
            addressText.setText(addressLabel);
            addressTooltip.setVisibility(View.GONE);
            addressChangeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for permission only when neither fine nor coarse location is granted. If either is
     * already granted, the map opens at once.
     */
    public void openMap(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                ) {
            // The answer arrives in onRequestPermissionsResult under request code 100.
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    100);
        } else {
            startActivityForResult(new Intent(V2CartActivity.this, V2MapsActivity.class), 1233);
        }
    }

    /**
     * Deletes one order from the cart on the server. Success reloads the whole cart, and that
     * reload closes the screen if no orders remain.
     */
    public void removeCartOrder(int orderId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("OrderID", orderId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/dashboard/removecartorder", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    loadCart();
                }
                // The server's message is shown whether the removal succeeded or not.
                Toast.makeText(V2CartActivity.this, response.message, Toast.LENGTH_LONG).show();
            }
        });
        task.execute(jsonObject);
    }

    // Get Place from Map
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three request codes arrive here: 1233 from the map, 7 from the address listing and 2000
        // from the offer listing.
        if (requestCode == 1233 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("PLACE_DATA")) {
                try {
                    JSONObject jsonObject = new JSONObject(data.getStringExtra("PLACE_DATA"));
                    // AreaName is the city, or the state when the city is empty, then a comma and
                    // the country. For example city "", state "S", country "C" gives "S,C".
                    jsonObject.put("AreaName", (jsonObject.getString("city").isEmpty() ? jsonObject.getString("state") : jsonObject.getString("city")) + "," + jsonObject.getString("country"));
                    Manager.getInstance().getPrefsStore().setUserPlaceInfo(jsonObject.toString());
                    // The cart closes after any accepted place. LandingDashboardActivity opens
                    // first unless the launch extra was 7000.
                    if (intentFrom != 7000) {
                        startActivity(new Intent(V2CartActivity.this, LandingDashboardActivity.class));
                    }
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        // The address is only held here; validateLocation decides whether it is
                        // adopted.
                        selectedAddress = new JSONObject(data.getStringExtra("AddressData"));
                        validateLocation();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 2000 && resultCode == RESULT_OK) {
            if (data != null) {
                int VoucherID = data.getIntExtra("VoucherID", 0);
                // The chosen code is shown in the promo field and applied at once, without waiting
                // for a tap on the add button.
                voucherCode = data.getStringExtra("VoucherCode");
                promoCodeEditText.setText(voucherCode);
                applyPromoCode(voucherCode);
            }
        }

    }

    public void backPress(View v) {
        finish();
    }

    /**
     * Applies a code to the checkout identified by checkoutId. On success the panel closes, the
     * field clears and loadCart picks up the new flags and totals.
     */
    private void applyPromoCode(String voucherCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("UserCheckOutID", checkoutId);
            jsonObject.put("VoucherCode", voucherCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/checkout/applypromocode", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    ViewAnimations.pushDownOut(V2CartActivity.this, slidingPanelLayout);
                    slidingPanelLayout.setVisibility(View.GONE);
                    JSONObject jsonObject = (JSONObject) response.data;
                    promoCodeEditText.setText("");
                    Toast.makeText(V2CartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    loadCart();
                } else {
                    Toast.makeText(V2CartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    // On an expired session, stored prefs are cleared and result 202 is returned
                    // to the caller before closing.
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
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
     * Fetches the cart for this device and addressId and rebuilds the screen from the response.
     * Every successful change elsewhere comes back through here.
     */
    public void loadCart() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("DeviceID", Manager.getInstance().getAndroidId());
            jsonObject.put("AddressID", addressId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/dashboard/cartlist", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    try {
                        // A missing "Orders" key, or the literal string "null", counts as an empty
                        // cart. finish() only schedules closing, so the code below still runs;
                        // getJSONArray then throws, and the catch below handles it.
                        if (!((JSONObject) response.data).has("Orders") || ((JSONObject) response.data).getString("Orders").equalsIgnoreCase("null")) {
                            Toast.makeText(V2CartActivity.this, "Cart is empty!", Toast.LENGTH_SHORT).show();
                            Manager.getInstance().resetSyncState();
                            finish();
                        }
                        // Checked even when the request succeeded; this branch logs out and closes
                        // without opening the login screen.
                        if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                            Manager.getInstance().getPrefsStore().clearAll();
                            Manager.getInstance().getPrefsStore().setLoginStatus(false);
                            Manager.getInstance().getPrefsStore().clearAll();
                            Manager.getInstance().logoutUser();
                            finish();
                        }

                        // The cart body stays hidden until a successful response arrives.
                        findViewById(R.id.body_layout).setVisibility(View.VISIBLE);
                        orderList = ((JSONObject) response.data).getJSONArray("Orders");
                        String couponMessage = ((JSONObject) response.data).getString("CouponMessage");

                        // These flags drive the panels below and the later coupon, wallet and
                        // checkout clicks.
                        voucherApplied = ((JSONObject) response.data).getBoolean("IsVoucherApplied");
                        cashBoxApplied = ((JSONObject) response.data).getBoolean("IsCashBoxAmountApplied");
                        cashBackApplied = ((JSONObject) response.data).getBoolean("IsCashBackApplied");
                        cashBoxDetailId = ((JSONObject) response.data).getInt("UserCashBoxDetailID");
                        cashBoxAvailableAmount = ((JSONObject) response.data).getDouble("CashBoxAvailableAmount");
                        cashBoxAppliedAmount = ((JSONObject) response.data).getString("CashBoxAppliedAmount");
                        voucherAppliedAmount = ((JSONObject) response.data).getString("VoucherAppliedAmount");
                        if (((JSONObject) response.data).has("CashBackAppliedAmount")) {
                            String CashBackAppliedAmount = ((JSONObject) response.data).getString("CashBackAppliedAmount");
                        }

                        // Total Payment Panel
                        checkoutId = ((JSONObject) response.data).getInt("UserCheckOutID");
                        // Subtotal and total are shown as the server formats them; only the
                        // delivery charge is reformatted.
                        subTotal = ((JSONObject) response.data).getString("SubTotal");
                        totalPayment = ((JSONObject) response.data).getString("TotalPayment");
                        deliveryCharges = ((JSONObject) response.data).getString("DeliveryCharges");

                        // A first pass on the cashbox row: shown if cashbox is applied or the
                        // balance is positive. The block further down recomputes this visibility.
                        if (cashBoxApplied) {
                            findViewById(R.id.cashboax_layout).setVisibility(View.VISIBLE);
                        } else {
                            if (cashBoxAvailableAmount > 0) {
                                findViewById(R.id.cashboax_layout).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.cashboax_layout).setVisibility(View.GONE);
                            }
                        }
                        subTotalText.setText(subTotal);
                        // Only the exact string "0.0" takes the fixed text. Other values are
                        // parsed and formatted, so "1.5" becomes "1.500 KD" and "0" becomes "0.000
                        // KD".
                        if (deliveryCharges.equalsIgnoreCase("0.0")) {
                            deliveryCharges = "0.000 KD";
                            deliveryChargeText.setText(deliveryCharges);
                        } else {
                            deliveryChargeText.setText(priceFormat.format(Double.parseDouble(deliveryCharges)) + " KD");
                        }
                        totalPaymentText.setText(totalPayment);
                        StringBuilder builder = new StringBuilder();
                        builder.append("Checkout").append(" ");
                        // For 3 orders and TotalPayment "4.500" the label reads "Checkout 3 Items
                        // @4.500"; one order or none uses "Item".
                        if (orderList.length() > 1) {
                            builder.append(orderList.length()).append(" Items ");
                        } else {
                            builder.append(orderList.length()).append(" Item ");
                        }
                        builder.append(" ").append("@").append(((JSONObject) response.data).getString("TotalPayment"));

                        checkoutText.setText(builder.toString());
                        // With a voucher or cashback applied the row shows the server message and
                        // a cancel icon, and applyCoupon then removes the code rather than opening
                        // offers.
                        if (voucherApplied || cashBackApplied) {
                            couponText.setText(couponMessage);
                            ((ImageView) findViewById(R.id.coupon_click_icon)).setImageResource(R.drawable.ic_cancel_red_24dp);
                        } else {
                            couponText.setText(getString(R.string.add_promo_code));
                            ((ImageView) findViewById(R.id.coupon_click_icon)).setImageResource(R.drawable.add_promo_code_icon);
                        }

                        // The wallet row also shows CouponMessage when cashbox is applied.
                        if (cashBoxApplied) {
                            walletText.setText(couponMessage);
                            ((ImageView) findViewById(R.id.wallet_click_icon)).setImageResource(R.drawable.ic_cancel_red_24dp);
                        } else {
                            if (cashBoxAvailableAmount > 0) {
                                // A balance of 2.5 shows "Apply Cashbox." then "2.500 KD" on a
                                // second line.
                                walletText.setText("Apply Cashbox.\n" + priceFormat.format(cashBoxAvailableAmount) + " KD");
                            } else {
                                walletText.setText("Apply Cashbox.");
                            }
                            ((ImageView) findViewById(R.id.wallet_click_icon)).setImageResource(R.drawable.add_promo_code_icon);
                        }
                        discountText.setText("0.000 KD");
                        // Overrides the earlier cashbox visibility. A voucher or cashback hides
                        // the cashbox row, an applied cashbox hides the coupon row, and with
                        // neither the coupon row shows while the cashbox row needs a positive
                        // balance.
                        if (voucherApplied || cashBackApplied) {
                            findViewById(R.id.cashboax_layout).setVisibility(View.GONE);
                            findViewById(R.id.coupon_apply_layout).setVisibility(View.VISIBLE);
                        } else {
                            if (cashBoxApplied) {
                                findViewById(R.id.cashboax_layout).setVisibility(View.VISIBLE);
                                findViewById(R.id.coupon_apply_layout).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.coupon_apply_layout).setVisibility(View.VISIBLE);
                                if (cashBoxAvailableAmount > 0) {
                                    findViewById(R.id.cashboax_layout).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.cashboax_layout).setVisibility(View.GONE);
                                }
                            }
                        }

                        // The discount row stays hidden unless one flag is set. If both are set,
                        // the cashbox amount and label win because they are written last.
                        findViewById(R.id.discount_layout).setVisibility(View.GONE);
                        TextView discountTextLabel = (TextView) findViewById(R.id.discount_label_tv);
                        if (((JSONObject) response.data).getBoolean("IsVoucherApplied")) {
                            discountText.setText(voucherAppliedAmount);
                            discountTextLabel.setText("Discount Amount");
                            findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
                        }
                        if (((JSONObject) response.data).getBoolean("IsCashBoxAmountApplied")) {
                            discountText.setText(cashBoxAppliedAmount);
                            discountTextLabel.setText("CashBox Amount");
                            findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
                        }

                        // The list is rebuilt only after every JSON read above has succeeded; an
                        // exception skips it and the analytics event.
                        updateCartAdapter();
                        Bundle bundle = new Bundle();
                        bundle.putString("PAGE_NAME", "CARD DETAILS");
                        // The event carries the full response, the stored user id, the device
                        // details and the app version.
                        bundle.putString("DATA", ((JSONObject) response.data).toString());
                        bundle.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
                        bundle.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion());
                        bundle.putString("APP_VERSION", Manager.getInstance().getAppVersionName());
                        analytics.logEvent("USER_LANDED_ON", bundle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any failure shows the message and closes the screen. An expired session also
                    // logs out, resets the sync time and opens V2LoginActivity first.
                    Toast.makeText(V2CartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        Manager.getInstance().getPrefsStore().setLoginStatus(false);
                        Manager.getInstance().getPrefsStore().clearAll();
                        Manager.getInstance().logoutUser();
                        Manager.getInstance().lastSyncTime = 0;
                        Intent intent = new Intent(V2CartActivity.this, V2LoginActivity.class);
                        startActivityForResult(intent, 3);
                    }
                    finish();
                }
            }
        });
        task.execute(jsonObject);
    }

    /**
     * Removes the applied code when either flag from the last load is set. Otherwise it opens the
     * offer listing with checkoutId, and the pick comes back under request code 2000.
     */
    public void applyCoupon(View v) {
        if (voucherApplied || cashBackApplied) {
            removePromoCode();
        } else {
            Intent intent = new Intent(V2CartActivity.this, V2OfferListingActivity.class).putExtra("IntentFrom", 6).putExtra("UserCheckOutID", checkoutId);
            startActivityForResult(intent, 2000);
        }
    }

    /**
     * Only fills the promo field from "VoucherCode"; nothing is applied. A missing key stops it at
     * that key and is only logged.
     */
    public void restoreVoucher(JSONObject data) {
        try {
            int VoucherID = data.getInt("VoucherID");
            voucherCode = data.getString("VoucherCode");
            promoCodeEditText.setText(voucherCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the voucher for checkoutId. Success reloads the cart without a toast.
     */
    private void removePromoCode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("UserCheckOutID", checkoutId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/checkout/removepromocode", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    loadCart();
                } else {
                    Toast.makeText(V2CartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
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
     * Asks the server what redeeming cashbox would do for this checkout and kitchen; success opens
     * showCashBoxDialog with that data.
     */
    private void fetchCashBoxDetails() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("UserCheckOutID", checkoutId);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/checkout/getcashboxamountdetails", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    showCashBoxDialog((JSONObject) response.data);
                } else {
                    Toast.makeText(V2CartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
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
     * Shows the server's preview: wallet total, cart total, the deduction, the new amount to pay
     * and the remaining balance. Nothing is applied unless the button is tapped.
     */
    public void showCashBoxDialog(JSONObject jsonObject) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_cash_number_redeem_ask_view);
        TextView dialogPositiveButton = (TextView) dialog.findViewById(R.id.apply_now_tv);
        TextView walletAmountText = (TextView) dialog.findViewById(R.id.wallet_amount_tv);
        TextView actualAmountText = (TextView) dialog.findViewById(R.id.actual_amount_tv);
        TextView redeemAmountText = (TextView) dialog.findViewById(R.id.redeem_amount_tv);
        TextView billableMessage = (TextView) dialog.findViewById(R.id.billable_amount_tv);
        TextView balanceAmountText = (TextView) dialog.findViewById(R.id.balance_amount_lbl_tv);
        // A missing key stops filling at that field, leaving the later fields at their layout
        // text; the dialog still shows.
        try {
            walletAmountText.setText(priceFormat.format(jsonObject.getDouble("CashBoxTotalAmount")) + " KD");
            actualAmountText.setText(priceFormat.format(jsonObject.getDouble("CheckoutTotalAmount")) + " KD");
            redeemAmountText.setText("- " + priceFormat.format(jsonObject.getDouble("UsableCashBoxAmount")) + " KD");
            billableMessage.setText(priceFormat.format(jsonObject.getDouble("CheckoutUpdateAmount")) + " KD");
            balanceAmountText.setText("After redeem your CashBox balance will be  " + priceFormat.format(jsonObject.getDouble("CashboxBoxUpdatedAmount")) + " KD");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Closes the dialog before the request so it cannot be tapped twice while the apply
        // request runs.
        dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                applyCashBoxAmount();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before either action.
        KeyboardUtils.hideKeyboard(V2CartActivity.this);
        switch (v.getId()) {
            case R.id.promo_add_tv:
                // Whitespace-only input counts as empty and is not sent.
                String promoCode = promoCodeEditText.getText().toString().trim();
                if (promoCode.isEmpty()) {
                    Toast.makeText(V2CartActivity.this, getString(R.string.please_select_coupon_code), Toast.LENGTH_SHORT).show();
                } else {
                    applyPromoCode(promoCode);
                }
                break;
            // Cancelling drops the typed code and hides the panel with the same animation as a
            // successful apply.
            case R.id.cancel_panel_image:
                promoCodeEditText.setText("");
                ViewAnimations.pushDownOut(V2CartActivity.this, slidingPanelLayout);
                slidingPanelLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Copies each order object into cartItems and sets a new adapter rather than updating the old
     * one. A bad element stops the copy and leaves the previous adapter in place.
     */
    private void updateCartAdapter() {
        try {
            Manager.getInstance().getPrefsStore().getCartItems();
            cartItems.clear();
            for (int i = 0; i < orderList.length(); i++) {
                JSONObject jsonObject = orderList.getJSONObject(i);
                cartItems.add(jsonObject);
            }
            // The adapter receives this activity and the shared cartItems list.
            cartAdapter = new CartAdapter(addressRecyclerView, this, cartItems);
            addressRecyclerView.setAdapter(cartAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends no amount; the server chooses how much cashbox to use, as previewed in the dialog.
     */
    private void applyCashBoxAmount() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("UserCheckOutID", checkoutId);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/checkout/utilizecashboxamount", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    loadCart();
                } else {
                    Toast.makeText(V2CartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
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
     * Needs cashBoxDetailId from the latest cart load to say which redemption to undo.
     */
    private void removeCashBoxAmount() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("UserCheckOutID", checkoutId);
            jsonObject.put("UserCashBoxDetailID", cashBoxDetailId);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask task = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/checkout/removeutilizecashboxamount", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    loadCart();
                } else {
                    Toast.makeText(V2CartActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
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
     * Blocks checkout until an address is adopted. It then passes the address id, the total string
     * from the last load and checkoutId, resets Manager's checkoutState to 0 and closes the cart.
     */
    public void checkoutClick(View view) {
        if (addressId == 0) {
            Toast.makeText(V2CartActivity.this, "Please select an address!", Toast.LENGTH_SHORT).show();
        } else {
            startActivity(new Intent(V2CartActivity.this, V2PaymentOptionsActivity.class).putExtra("AddressID", addressId).putExtra("PayAmount", totalPayment).putExtra("UserCheckOutID", checkoutId));
            Manager.getInstance().checkoutState = 0;
            finish();
        }
    }

    /**
     * The picked address is adopted only after the server confirms the location. On a failed
     * check, addressId, cartAddress and the cart stay as they were. A missing "AddressID" throws
     * before any request is sent.
     */
    private void validateLocation() {
        try {
            // The address id goes in the query string and the body is an empty JSON object. Unlike
            // the other requests, it runs on AsyncTask's thread pool and always shows the bundled
            // "please wait" text.
            RequestTask task = new RequestTask(this, 4000, "https://shop.example/whitelabel/api/location/islocationexists?addressId=" + selectedAddress.getInt("AddressID"), true, false, getString(R.string.please_wait), new TaskResultCallback() {
                @Override
                public void onTaskResult(ApiResponse response) {
                    if (response.success) {
                        // Manager keeps the confirmed address for other screens.
                        Manager.getInstance().cartAddress = selectedAddress;
                        showSelectedAddress();
                    } else {
                        Toast.makeText(V2CartActivity.this, response.message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early if no address was picked.
     */
    private void showSelectedAddress() {
        if (selectedAddress == null)
            return;
        try {
            // addressId changes first, so if a later key is missing the id still updates while the
            // label stays as it was.
            addressId = selectedAddress.getInt("AddressID");
            // Example: AddressName "Home", AreaName "A1", BlockNo "5", StreetNo "12" gives "Home :
            // A1 , 5 , 12".
            addressLabel = selectedAddress.getString("AddressName") + " : " + selectedAddress.getString("AreaName") + " , " + selectedAddress.getString("BlockNo") + " , " + selectedAddress.getString("StreetNo");
            addressText.setText(addressLabel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reloads even if parsing failed, so the cart is re-priced with whatever addressId now
        // holds.
        loadCart();
        addressTooltip.setVisibility(View.GONE);
    }
}
