/*
 * Shows the single-meal cart from the server and leads the user through checkout in a fixed order.
 * The user picks a required date, which the server checks against the cart items, then a delivery
 * type from a sliding panel, then either a company or a personal address. A personal address is
 * only accepted after a place lookup and a server delivery check. The fields selectedDate,
 * deliveryTypeId, isCompanyDelivery, companyId, addressId and addressValid carry this progress,
 * and updateSectionVisibility reads them to reveal each section. checkout sends the cart to the
 * payment screen, and results from the address, add-on and payment screens return through
 * onActivityResult.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.adapter2.CartAdapter;
import com.jalratix.shopnow.adapter2.DeliveryTypeAdapter;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.LocaleUtils;
import com.jalratix.shopnow.util.ViewAnimations;
import com.jalratix.shopnow.location.PlaceUrlClient;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every server call goes through RequestTask with a TaskResultCallback, and the callbacks write
 * the shared selection fields directly. Any step that changes those fields should end with
 * updateSectionVisibility so the screen matches the state.
 */
public class SingleMealCartActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Taken from the cart response's MaxProductCount and passed to the add-on screen as
     * MaxPurchaseItemCount; it stays 0 until a cart load succeeds.
     */
    public int maxProductCount = 0;
    /**
     * These label strings start empty and are filled by loadLabels. clearAlertMessage falls back
     * to a string resource while it is empty, and itemsLabel is appended to the item count even
     * when empty.
     */
    public String deliveryAtLabel = "";
    public String myCartTitle = "";
    public String checkoutLabel = "";
    public String selectDateLabel = "";
    public String requiredDateLabel = "";
    public String orderTypeLabel = "";
    public String emptyCartLabel = "";
    public String deliveryTypeTitleLabel = "";
    public String tapToCustomizeLabel = "";
    public String clearAlertMessage = "";
    public String itemsLabel = "";
    public String subtotalLabel = "";

    private ImageView backIcon;
    private ImageView clearIcon;
    private RecyclerView cartRecyclerView;
    private LinearLayoutManager cartLayoutManager;
    private CartAdapter cartAdapter;
    /**
     * Rebuilt from CartData on each successful loadCart; checkItemAvailable and checkout read the
     * item ids and counts from these objects.
     */
    private List<JSONObject> cartItems = new ArrayList<>();
    /**
     * Read from the first CartData row only; an empty cart response leaves the previous value, so
     * deleteCart and checkout may send 0 before any successful load.
     */
    private int cartId = 0;
    private TextView dateText;
    private TextView checkoutHintsTv;
    private TextView checkoutTv;
    private TextView payAmountTv;
    private TextView dateHelperTv;
    private TextView setDeliveryOptionsTv;
    /**
     * The DeliveryTypes array from the last cart load; showDeliveryOptions builds the panel from
     * it.
     */
    private JSONArray deliveryTypes = new JSONArray();
    /**
     * Holds the picked date as MM/dd/yyyy, but only after the server confirmed availability; an
     * empty string means no date and hides the later sections.
     */
    private String selectedDate = "";
    private RecyclerView deliveryOptionRecycler;
    private LinearLayoutManager deliveryOptionLayoutManager;
    private DeliveryTypeAdapter deliveryOptionAdapter;
    /**
     * Holds the same JSONObject instances as deliveryTypes, so the IsSelected flag written for the
     * adapter also lands in deliveryTypes.
     */
    private List<JSONObject> deliveryOptions = new ArrayList<>();
    /**
     * 0 when the cart response has no SingleMealID; sent as is at checkout.
     */
    private int singleMealId = 0;
    /**
     * 0 means no delivery type chosen. It hides the location section and blocks checkout, and a
     * failed date check sets it back to 0.
     */
    private int deliveryTypeId = 0;
    /**
     * Decides whether companyId or addressId (with addressValid) counts as the chosen location.
     * Both in updateSectionVisibility and in checkout.
     */
    private boolean isCompanyDelivery = false;
    /**
     * resetDeliveryLabel clears both ids. selectCompany and selectAddress each set one and zero
     * the other, so at most one is nonzero after a selection.
     */
    private int addressId = 0;
    private int companyId = 0;
    /**
     * Set together with selectedDate by checkItemAvailable: true on an available date, false
     * otherwise.
     */
    private boolean dateSelected;
    private TextView deliveryInfoTv;
    /**
     * Replaced by the Companies array of each successful company list call; a failed call keeps
     * the old array.
     */
    private JSONArray companies = new JSONArray();


    /**
     * True only after a delivery check succeeds for the personal address, either passed in as a
     * check result or from checkDeliveryPlace. A personal address without it keeps the footer
     * hidden and checkout refused.
     */
    private boolean addressValid = false;
    /**
     * Comes from the chosen company, from an address check result, or from the delivery check
     * response; sent as AreaID at checkout.
     */
    private int areaId = 0;

    /**
     * A new task is created for each personal address chosen without a check result.
     */
    PlaceLookupTask placeLookupTask;


    /**
     * Always three decimals, e.g. 4.25 is shown as 4.250 and 12 as 12.000.
     */
    NumberFormat priceFormat = new DecimalFormat("#0.000");

    private LinearLayout deliveryTypePanel;
    private ImageView cancelPanelImage;
    private TextView qtyLabelTv;
    private TextView deliveryInfoLabelTv;
    private TextView orderTypeTv;

    /**
     * Removes the whole cart on the server by CartID. On success it returns RESULT_OK to the
     * caller and closes.
     */
    private void deleteCart() {
        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getSavedLocale());
            params.put("CartID", cartId);

            params.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask;
        (requestTask = new RequestTask(this, 4001, "https://api.example/whitelabel/api/singlemeal/deletecart", true, false,
                !Manager.getInstance().pleaseWaitLabel.isEmpty() ? Manager.getInstance().pleaseWaitLabel : getString(R.string.please_wait), new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse ar) {
                if (ar.success) {
                    // The result is set before finish so the caller receives RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                }
                // The server message is shown on both success and failure.
                Toast.makeText(SingleMealCartActivity.this, ar.message, Toast.LENGTH_SHORT).show();
            }
        })).execute(params);
    }

    /**
     * Returns the location row to its prompt and forgets any chosen company or address. Callers
     * set their new id after calling this, because it zeroes both ids. In company mode it also
     * reloads the company list.
     */
    private void resetDeliveryLabel() {
        if (isCompanyDelivery) {
            deliveryInfoTv.setText(getString(R.string.sm_select_company));
            loadCompanies();
        } else {
            deliveryInfoTv.setText(getString(R.string.sm_select_address));
        }
        addressId = 0;
        companyId = 0;
    }

    /**
     * Reveals the sections in stages. A date shows the date and order-type sections, a delivery
     * type shows the location section, and a complete location shows the footer.
     */
    private void updateSectionVisibility() {
        if (!selectedDate.isEmpty()) {
            findViewById(R.id.sep_0_2).setVisibility(View.VISIBLE);
            findViewById(R.id.order_type_section_laout).setVisibility(View.VISIBLE);
            findViewById(R.id.date_helper_tv).setVisibility(View.GONE);
            findViewById(R.id.sep_0_1).setVisibility(View.VISIBLE);
            findViewById(R.id.date_section_laout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.date_helper_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.sep_0_1).setVisibility(View.GONE);
            findViewById(R.id.date_section_laout).setVisibility(View.GONE);
            findViewById(R.id.sep_0_2).setVisibility(View.GONE);
            findViewById(R.id.order_type_section_laout).setVisibility(View.GONE);
        }
        // Checked separately from the date, so a delivery type left from before still shows the
        // location section.
        if (deliveryTypeId > 0) {
            findViewById(R.id.sep_0_3).setVisibility(View.VISIBLE);
            findViewById(R.id.delivery_location_section_laout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sep_0_3).setVisibility(View.GONE);
            findViewById(R.id.delivery_location_section_laout).setVisibility(View.GONE);
        }

        // The footer depends only on the location. A company with companyId 5 shows it. A personal
        // address with addressId 12 shows it only once addressValid is true.
        if ((isCompanyDelivery && companyId > 0) || (!isCompanyDelivery && addressId > 0 && addressValid)) {

            findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.footer_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Applies the labels cached for this screen's form name to the title, subtotal, date,
     * checkout, empty-cart, delivery-type, order-type and delivery-at views. It must run after the
     * views are looked up in onCreate, because it writes checkoutTv directly. With no cached data,
     * or no entry for this form, nothing changes.
     */
    private void loadLabels() {
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }
        try {
            JSONArray binArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            JSONArray lblArray = new JSONArray();
            // Only the first entry whose FormName matches is used; with no match lblArray stays
            // empty and the label loop does nothing.
            for (int r_i = 0; r_i < binArray.length(); r_i++) {
                if (binArray.getJSONObject(r_i).getString("FormName").equals("MobileSingleMealCartActivityScreen")) {
                    lblArray = binArray.getJSONObject(r_i).getJSONArray("Labels");
                    break;
                }
            }
            for (int l_ = 0; l_ < lblArray.length(); l_++) {
                JSONObject l = lblArray.getJSONObject(l_);
                // Each label object keeps its text under a key equal to the saved locale code.
                String code = Manager.getSavedLocale();
                // A label that lacks the locale key throws JSONException. That ends the loop, so
                // labels after it keep their defaults, even for keys whose text is read but not
                // stored.
                if (l.getString("LabelKey").equals("sm_my_cart")) {
                    myCartTitle = l.getString(code);
                    ((TextView) findViewById(R.id.title_tv)).setText(myCartTitle);
                }
                if (l.getString("LabelKey").equals("sm_subtotal")) {
                    subtotalLabel = l.getString(code);
                    ((TextView) findViewById(R.id.pay_amount_label_tv)).setText(subtotalLabel);
                }
                if (l.getString("LabelKey").equals("sm_Items")) {
                    itemsLabel = l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_required_date")) {
                    requiredDateLabel = l.getString(code);
                    ((TextView) findViewById(R.id.date_lbl_tv)).setText(requiredDateLabel);
                }
                if (l.getString("LabelKey").equals("sm_select_date")) {
                    selectDateLabel = l.getString(code);
                    ((TextView) findViewById(R.id.date_tv)).setText(selectDateLabel);
                    ((TextView) findViewById(R.id.date_helper_tv)).setText(selectDateLabel);
                }
                if (l.getString("LabelKey").equals("sm_checkout")) {
                    checkoutLabel = l.getString(code);
                    checkoutTv.setText(checkoutLabel);
                }
                if (l.getString("LabelKey").equals("sm_corporate")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_select_company")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_empty_cart")) {
                    emptyCartLabel = l.getString(code);
                    ((TextView) findViewById(R.id.empty_view)).setText(emptyCartLabel);
                }
                if (l.getString("LabelKey").equals("sm_select_delivery_type")) {
                    deliveryTypeTitleLabel = l.getString(code);
                    ((TextView) findViewById(R.id.delivery_type_title_lbl_tv)).setText(deliveryTypeTitleLabel);
                }
                if (l.getString("LabelKey").equals("sm_set_now")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_personal")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_date_empty_validation_text")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_delivery_type_selection_validation_text")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_company_select_validation_text")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_address_selection_validation_text")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_valid_address_text")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_select_address")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_shoose_delivery_type_title")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_tap_to_customize")) {
                    tapToCustomizeLabel = l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_cart_clear_alert_message")) {
                    clearAlertMessage = l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_order_delivery_confirmation")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_choose_address")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_deliver_here")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_register_new_company")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_deliver_address_confirmation")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_delete_address_confirmation")) {
                    l.getString(code);
                }
                if (l.getString("LabelKey").equals("sm_order_type")) {
                    orderTypeLabel = l.getString(code);
                    ((TextView) findViewById(R.id.order_type_label_tv)).setText(orderTypeLabel);
                }
                if (l.getString("LabelKey").equals("sm_delivery_at")) {
                    deliveryAtLabel = l.getString(code);
                    ((TextView) findViewById(R.id.delivery_info_label_tv)).setText(deliveryAtLabel);
                }
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Fetches the kitchen's company list, stores the raw response in the prefs store, and keeps
     * its Companies array. It runs after every cart load and on each reset in company mode.
     */
    private void loadCompanies() {
        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getSavedLocale());
            params.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask;
        (requestTask = new RequestTask(this, 4001, "https://api.example/whitelabel/api/singlemeal/companylist", false, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse ar) {
                if (ar.success) {

                    JSONObject rb = (JSONObject) ar.data;
                    // Caches the whole response body before parsing, so the cache is written even
                    // if Companies is missing.
                    Manager.getInstance().getPrefsStore().setSmCompanyCache(rb.toString());
                    try {
                        companies = rb.getJSONArray("Companies");
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        })).execute(params);
    }

    /**
     * Opens the delivery-type panel with the current choice marked. Each type gets IsSelected true
     * only when its ID equals deliveryTypeId. For example, with deliveryTypeId 2 and types 1 and
     * 2, only type 2 is marked; with 0 none is. A new adapter is built on every opening.
     */
    private void showDeliveryOptions() {
        try {
            deliveryOptions.clear();
            for (int g_ = 0; g_ < deliveryTypes.length(); g_++) {
                JSONObject g = deliveryTypes.getJSONObject(g_);

                if (g.getInt("ID") == deliveryTypeId) {
                    g.put("IsSelected", true);
                } else {
                    g.put("IsSelected", false);
                }
                deliveryOptions.add(g);
            }

            deliveryOptionAdapter = new DeliveryTypeAdapter(deliveryOptionRecycler, this, deliveryOptions);
            deliveryOptionRecycler.setAdapter(deliveryOptionAdapter);
            // The slide-in animation starts before the panel is made visible; onBackPressed and
            // the cancel and confirm buttons reverse both.
            ViewAnimations.pushUpIn(this, deliveryTypePanel);
            deliveryTypePanel.setVisibility(View.VISIBLE);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Opens a date picker that starts on today's date but only allows tomorrow onward. The picked
     * date is sent for an availability check, and selectedDate changes only if that check
     * succeeds.
     */
    public void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                // The picker's month is zero-based, so month index 0 with day 5 becomes "01/05/"
                // followed by the year. This MM/dd/yyyy string is what the server receives.
                String date = String.format("%02d", (monthOfYear + 1)) + "/" + String.format("%02d", dayOfMonth) + "/" + year;

                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                    SimpleDateFormat spf = new SimpleDateFormat("MM/dd/yyyy");
                    // Re-formats the same date as dd-MMM-yyyy for display only; the server still
                    // gets the MM/dd/yyyy string.
                    String k = sdf.format(spf.parse(date));
                    dateText.setText(k);
                    checkItemAvailable(date);
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_1);
        datePickerDialog.setAccentColor(getResources().getColor(R.color.tiffin_8_green));
        // Earliest selectable date is tomorrow
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        datePickerDialog.setMinDate(cal);
        datePickerDialog.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Handles results by request code. Code 7 comes from the address and company listing, 30 from
     * payment, and 29 from the add-on listing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(data.getStringExtra("AddressData"));
                        // isPersonal defaults to false, so a result without the flag is treated as
                        // a company.
                        boolean isPersonal = data.getBooleanExtra("isPersonal", false);
                        if (!isPersonal) {
                            selectCompany(jo);
                            updateSectionVisibility();
                        } else {
                            JSONObject d = null;
                            // A present check result means the address was already validated
                            // elsewhere, so selectAddress can mark it valid without another
                            // lookup.
                            if (data.hasExtra("AddressCheckResultData")) {
                                d = new JSONObject(data.getStringExtra("AddressCheckResultData"));
                            }
                            // No visibility update here; selectAddress updates the sections itself
                            // once the address is known to be valid.
                            selectAddress(d, jo);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 30) {
            if (resultCode == RESULT_OK) {
                // After a successful payment the caller receives result code 10001 instead of
                // RESULT_OK.
                setResult(10001);
                finish();
            }
        } else if (requestCode == 29) {
            if (resultCode == RESULT_OK) {
                // Add-on changes are saved elsewhere, so the cart is reloaded to pick up new items
                // and totals.
                loadCart(true);
            }
        }
    }

    // Image display options are built here, the result is not kept
    {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.cacheInMemory(true);
        b.cacheOnDisk(true);
        b.considerExifParams(true);
        b.bitmapConfig(Bitmap.Config.ARGB_8888);
        b.build();
    }

    /**
     * Back first closes the open delivery-type panel; only a second press leaves the screen with
     * RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (deliveryTypePanel.getVisibility() == View.VISIBLE) {
            ViewAnimations.pushDownOut(this, deliveryTypePanel);
            deliveryTypePanel.setVisibility(View.GONE);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before every click is handled.
        KeyboardUtils.hideKeyboard(this);
        switch (v.getId()) {
            case R.id.back_icon_img:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.date_helper_tv:
            case R.id.date_lbl_tv:
            case R.id.date_tv:
                showDatePicker();
                break;
            case R.id.order_type_tv:
                showDeliveryOptions();
                break;
            case R.id.delivery_info_tv:
                // The listing opens on the tab for the current mode, 2 for companies and 1 for
                // personal addresses; its choice comes back under request code 7.
                Intent i = new Intent(SingleMealCartActivity.this, AddressCorporateListingActivity.class);
                i.putExtra("INTENT_FROM", 1202);
                i.putExtra("TAB_TYPE", isCompanyDelivery ? 2 : 1);
                startActivityForResult(i, 7);
                break;
            // Confirms the delivery type and applies a default location. In company mode
            // singleMealCompany is used as the company. Otherwise singleMealAddress is used as the personal
            // address, and when it is null the address list opens instead.
            case R.id.set_delivery_options_tv:
                if (isCompanyDelivery) {
                    selectCompany(Manager.getInstance().singleMealCompany);
                } else {
                    if (Manager.getInstance().singleMealAddress == null) {
                        // Opens the address listing through the delivery_info_tv case; the panel
                        // still closes below while addressId stays 0.
                        deliveryInfoTv.performClick();
                    } else {
                        selectAddress(null, Manager.getInstance().singleMealAddress);
                    }
                }
                // Runs even when nothing was applied, e.g. selectCompany returns at once when
                // singleMealCompany is null.
                updateSectionVisibility();
                ViewAnimations.pushDownOut(SingleMealCartActivity.this, deliveryTypePanel);
                deliveryTypePanel.setVisibility(View.GONE);
                break;
            case R.id.cancel_delivery_type_option_panel_image:
                ViewAnimations.pushDownOut(SingleMealCartActivity.this, deliveryTypePanel);
                deliveryTypePanel.setVisibility(View.GONE);
                break;
            case R.id.checkout_tv:
                // checkout runs its own checks and shows a toast for the first missing step.
                checkout(true);
                break;
            case R.id.clear_icon_img:
                // Asks before clearing the cart. Only the positive button calls deleteCart, and
                // the negative one just closes the dialog.
                Dialog alertDialog = new Dialog(SingleMealCartActivity.this);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SingleMealCartActivity.this);
                alertDialogBuilder.setMessage(clearAlertMessage.isEmpty() ? getString(R.string.sm_cart_clear_alert_message) : clearAlertMessage)
                        .setPositiveButton(Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteCart();
                            }
                        })
                        .setNegativeButton(Manager.getInstance().cancelLabel.isEmpty() ? getString(R.string.cancel) : Manager.getInstance().cancelLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById call, including those in
        // resetDeliveryLabel, loadCart's callback and loadLabels.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_meal_cart);
        backIcon = ((ImageView) findViewById(R.id.back_icon_img));
        backIcon.setOnClickListener(this);
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String loc = sharedPref.getString("locale_settings", "");
        // Right-to-left locales get the mirrored back arrow.
        if (LocaleUtils.isRtlLanguage(loc)) {
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }

        checkoutHintsTv = (TextView) findViewById(R.id.checkout_disable_hints_tv);
        checkoutTv = (TextView) findViewById(R.id.checkout_tv);
        checkoutTv.setOnClickListener(this);

        clearIcon = (ImageView) findViewById(R.id.clear_icon_img);
        clearIcon.setOnClickListener(this);

        payAmountTv = (TextView) findViewById(R.id.pay_amount_tv);
        qtyLabelTv = (TextView) findViewById(R.id.qty_label_tv);

        dateHelperTv = (TextView) findViewById(R.id.date_helper_tv);
        dateHelperTv.setOnClickListener(this);

        dateText = (TextView) findViewById(R.id.date_tv);
        dateText.setOnClickListener(this);

        cartRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        cartLayoutManager = new LinearLayoutManager(this);
        cartRecyclerView.setLayoutManager(cartLayoutManager);


        // Both stay hidden until a cart load and a complete location reveal them.
        findViewById(R.id.more_info_layout).setVisibility(View.GONE);
        findViewById(R.id.footer_layout).setVisibility(View.GONE);


        deliveryTypePanel = (LinearLayout) findViewById(R.id.delivery_type_sliding_layout_panel);
        TextView deliveryTypeTitleTv = (TextView) findViewById(R.id.delivery_type_title_lbl_tv);
        setDeliveryOptionsTv = (TextView) findViewById(R.id.set_delivery_options_tv);
        setDeliveryOptionsTv.setOnClickListener(this);
        // The confirm button stays hidden until selectDeliveryOption records a type.
        setDeliveryOptionsTv.setVisibility(View.GONE);
        deliveryTypePanel.setVisibility(View.GONE);
        cancelPanelImage = (ImageView) findViewById(R.id.cancel_delivery_type_option_panel_image);
        cancelPanelImage.setOnClickListener(this);

        deliveryOptionRecycler = (RecyclerView) findViewById(R.id.delivery_option_recycler_view);
        deliveryOptionLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        deliveryOptionRecycler.setLayoutManager(deliveryOptionLayoutManager);


        // A company picked on the corporate screen (singleMealCompany) starts the screen in company
        // mode. It must be set before resetDeliveryLabel so the matching prompt shows and
        // companies are loaded.
        if (Manager.getInstance().singleMealCompany != null) {
            isCompanyDelivery = true;
        }
        deliveryInfoLabelTv = (TextView) findViewById(R.id.delivery_info_label_tv);
        deliveryInfoLabelTv.setOnClickListener(this);
        deliveryInfoTv = (TextView) findViewById(R.id.delivery_info_tv);
        deliveryInfoTv.setOnClickListener(this);
        // Shows the company or address prompt for the mode chosen above, and in company mode
        // starts a company list load.
        resetDeliveryLabel();

        orderTypeTv = (TextView) findViewById(R.id.order_type_tv);
        orderTypeTv.setOnClickListener(this);

        // The cart arrives asynchronously; the immediate visibility update below sees no date yet,
        // so all later sections start hidden.
        loadCart(true);

        updateSectionVisibility();

        // Runs last because it writes text into views looked up above.
        loadLabels();
    }

    /**
     * Reloads the cart and refreshes totals, item count, validation hint, clear icon and item
     * list. The boolean is forwarded to RequestTask as is. The company list is reloaded after
     * every response, success or failure.
     */
    private void loadCart(boolean loadDefaultAddress) {
        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getSavedLocale());
            params.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask;
        (requestTask = new RequestTask(this, 4001, "https://api.example/whitelabel/api/singlemeal/cartlist", loadDefaultAddress, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse ar) {
                if (ar.success) {
                    try {
                        JSONObject rb = (JSONObject) ar.data;
                        // These fields are read with getInt and getJSONArray. If one is missing,
                        // the JSONException skips the rest of this update, but loadCompanies below
                        // still runs.
                        maxProductCount = rb.getInt("MaxProductCount");
                        singleMealId = rb.has("SingleMealID") ? rb.getInt("SingleMealID") : 0;
                        DebugLogger.log("SingleMealID", ": " + singleMealId);
                        deliveryTypes = rb.getJSONArray("DeliveryTypes");
                        // The clear icon is hidden with a zero or negative TotalItems and on any
                        // failed load.
                        if (rb.getInt("TotalItems") <= 0) {
                            clearIcon.setVisibility(View.INVISIBLE);
                        } else {
                            clearIcon.setVisibility(View.VISIBLE);
                        }
                        String hints = rb.getString("ValidationMessage");
                        checkoutHintsTv.setText(hints);
                        // When the server says the amount is not valid, its ValidationMessage
                        // stays visible and the date helper is disabled and greyed, so a date
                        // cannot be started from it.
                        if (rb.getBoolean("IsAmountValid")) {
                            checkoutHintsTv.setVisibility(View.GONE);
                            dateHelperTv.setEnabled(true);
                            dateHelperTv.setBackgroundColor(getResources().getColor(R.color.tiffin_8_green));
                        } else {
                            checkoutHintsTv.setVisibility(View.VISIBLE);
                            dateHelperTv.setEnabled(false);
                            dateHelperTv.setBackgroundColor(getResources().getColor(R.color.gray_3));
                        }
                        // TotalPrice 4.25 appears as 4.250 followed by the currency suffix.
                        payAmountTv.setText(priceFormat.format(rb.getDouble("TotalPrice")) + " KD");

                        JSONArray dArray = rb.getJSONArray("CartData");
                        // The list is cleared only after the header fields parsed, so a response
                        // that fails earlier keeps the previous items.
                        cartItems.clear();
                        for (int d_ = 0; d_ < dArray.length(); d_++) {
                            if (d_ == 0) {
                                cartId = dArray.getJSONObject(d_).getInt("CartID");
                            }
                            cartItems.add(dArray.getJSONObject(d_));
                        }
                        // itemsLabel is empty when no label was cached, leaving just the number
                        // and a space.
                        qtyLabelTv.setText(rb.getInt("TotalItems") + " " + itemsLabel);
                        // An empty cart shows only the empty view and hides totals, extra info and
                        // the checkout button.
                        if (cartItems.isEmpty()) {
                            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                            findViewById(R.id.more_info_layout).setVisibility(View.GONE);
                            findViewById(R.id.amount_info_layout).setVisibility(View.GONE);
                            checkoutTv.setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.empty_view).setVisibility(View.GONE);
                            findViewById(R.id.more_info_layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.amount_info_layout).setVisibility(View.VISIBLE);
                            checkoutTv.setVisibility(View.VISIBLE);
                        }
                        // A new adapter is created per load rather than notifying the old one.
                        cartAdapter = new CartAdapter(cartRecyclerView, SingleMealCartActivity.this, cartItems);
                        cartRecyclerView.setAdapter(cartAdapter);

                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                } else {
                    clearIcon.setVisibility(View.INVISIBLE);
                }
                loadCompanies();
            }
        })).execute(params);
    }

    /**
     * Sets a company as the delivery location and switches to company mode. A null company changes
     * nothing. resetDeliveryLabel runs first because it zeroes the ids; the company's id and area
     * are then stored, and its name and address shown on two lines. Callers update visibility
     * afterwards.
     */
    private void selectCompany(JSONObject jo) {
        if (jo == null) return;
        try {
            isCompanyDelivery = true;
            resetDeliveryLabel();
            companyId = jo.getInt("CompanyID");
            areaId = jo.getInt("AreaID");
            addressId = 0;
            deliveryInfoTv.setText(TextUtils.concat(Html.fromHtml("<font color=#00202A>" + jo.getString("CompanyName") + "</font>"), "\n" + jo.getString("Address")));
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Records the chosen delivery type and shows its type and description. It reveals the confirm
     * button but leaves the panel open; the confirm click applies the location and closes it.
     */
    public void selectDeliveryOption(JSONObject go) {
        try {

            setDeliveryOptionsTv.setVisibility(View.VISIBLE);
            deliveryTypeId = go.getInt("ID");
            orderTypeTv.setText(go.getString("Type") + "\n" + go.getString("Description"));
            updateSectionVisibility();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Sets a personal address as the delivery location and switches to personal mode. The address
     * starts invalid. A non-null d, a check result from the listing screen, makes it valid at once
     * and supplies the area. Without d, a place lookup runs and checkDeliveryPlace later decides
     * validity. jo must not be null, as its fields are read directly.
     */
    private void selectAddress(JSONObject d, JSONObject jo) {
        try {
            isCompanyDelivery = false;
            resetDeliveryLabel();
            addressValid = false;
            addressId = jo.getInt("AddressID");
            companyId = 0;
            deliveryInfoTv.setText(TextUtils.concat(Html.fromHtml("<font color=#00202A>" + jo.getString("AddressName") + "</font>"), "\n" + jo.getString("AreaName") + " , " + jo.getString("BlockNo") + " , " + jo.getString("StreetNo")));
            if (d != null) {
                try {
                    // If the check result lacks AreaID, areaId keeps its previous value while the
                    // address is still marked valid.
                    areaId = d.getInt("AreaID");
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                addressValid = true;
                deliveryInfoTv.setTextColor(getResources().getColor(R.color.tiffin_8_green));
                updateSectionVisibility();
            } else {
                // No check result yet: look up the area's place id and check delivery for it
                placeLookupTask = new PlaceLookupTask(2);
                // The area name plus a fixed region suffix forms the place query.
                String placeQuery = jo.getString("AreaName") + ",kuwait";
                String placeURl = PlaceUrlClient.buildPlaceIdUrl(placeQuery);
                // An empty lookup URL skips the check, so addressValid stays false and the footer
                // stays hidden.
                if (!placeURl.isEmpty()) {
                    placeLookupTask.execute(placeURl);
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Asks the server whether every cart item can be delivered on the given MM/dd/yyyy date. On
     * success the date is stored and the delivery-type panel opens by clicking orderTypeTv. On
     * failure the date, delivery type, address and address validity are cleared, and the server
     * message is shown.
     */
    private void checkItemAvailable(final String date) {
        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getSavedLocale());
            params.put("Date", date);
            JSONArray items = new JSONArray();
            for (int i_ = 0; i_ < cartItems.size(); i_++) {
                // Sends every product item id in the cart; an empty cart sends an empty array.
                items.put(cartItems.get(i_).getInt("ProductItemID"));
            }
            params.put("ProductItemIDs", items);
            params.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask;
        (requestTask = new RequestTask(this, 4001, "https://api.example/whitelabel/api/singlemeal/checkitemavailable", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse ar) {
                if (ar.success) {
                    dateSelected = true;
                    selectedDate = date;
                    updateSectionVisibility();
                    orderTypeTv.performClick();
                } else {
                    selectedDate = "";
                    dateSelected = false;
                    deliveryTypeId = 0;
                    addressId = 0;
                    addressValid = false;
                    updateSectionVisibility();
                    Dialog alertDialog = new Dialog(SingleMealCartActivity.this);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SingleMealCartActivity.this);
                    // The message is built from the shown date before dateText is cleared on the
                    // next lines.
                    alertDialogBuilder.setMessage(ar.message + " " + dateText.getText().toString().trim())
                            .setPositiveButton(Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    dateText.setText("");
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        })).execute(params);
    }

    /**
     * Validates the steps in order: date, delivery type, company or address, then address
     * validity, and stops at the first failure with a toast. It then sends the cart and chosen
     * options, and on success opens the payment screen with both the response and the request
     * JSON.
     */
    private void checkout(boolean loadDefaultAddress) {

        if (selectedDate.isEmpty()) {
            Toast.makeText(SingleMealCartActivity.this, getString(R.string.sm_date_empty_validation_text), Toast.LENGTH_SHORT).show();
            return;
        }
        if (deliveryTypeId == 0) {
            Toast.makeText(SingleMealCartActivity.this, getString(R.string.sm_delivery_type_selection_validation_text), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isCompanyDelivery && companyId == 0) {
            Toast.makeText(SingleMealCartActivity.this, getString(R.string.sm_company_select_validation_text), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isCompanyDelivery && addressId == 0) {
            Toast.makeText(SingleMealCartActivity.this, getString(R.string.sm_address_selection_validation_text), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isCompanyDelivery && !addressValid) {
            Toast.makeText(SingleMealCartActivity.this, getString(R.string.sm_valid_address_text), Toast.LENGTH_SHORT).show();
            return;
        }
        final JSONObject params = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (int i_ = 0; i_ < cartItems.size(); i_++) {
                JSONObject c = cartItems.get(i_);
                // Each item is sent with its cart count, and every add-on with a positive
                // TotalNumber is sent with the item's count, not its own. For example, an item
                // with TotalNumber 3 and an add-on with TotalNumber 1 sends the add-on with 3.
                int itemTotalNumber = c.getInt("TotalNumber");
                JSONObject item = new JSONObject();
                item.put("ItemID", c.getInt("ProductItemID"));
                item.put("TotalNumber", itemTotalNumber);
                JSONArray addonItems = new JSONArray();
                JSONArray addonCats = c.getJSONArray("AddOnCategories");
                for (int cat_ = 0; cat_ < addonCats.length(); cat_++) {
                    JSONArray addons = addonCats.getJSONObject(cat_).getJSONArray("AddOnItems");
                    for (int a_ = 0; a_ < addons.length(); a_++) {
                        // Add-ons without a TotalNumber field, or with 0, are left out.
                        if (addons.getJSONObject(a_).has("TotalNumber")) {
                            if (addons.getJSONObject(a_).getInt("TotalNumber") > 0) {
                                JSONObject o = new JSONObject();
                                o.put("AddOnItemID", addons.getJSONObject(a_).getInt("AddOnProductItemID"));
                                o.put("TotalNumber", itemTotalNumber);
                                addonItems.put(o);
                            }
                        }
                    }
                }
                item.put("AddOnItems", addonItems);
                items.put(item);
            }
            params.put("LanguageCode", Manager.getSavedLocale());
            params.put("SingleMealID", singleMealId);
            params.put("CartID", cartId);
            params.put("DeliveryTypeID", deliveryTypeId);
            params.put("RequiredDate", selectedDate);
            // Both UserAddressID and CompanyID are sent, with the one not in use set to 0 by
            // selectCompany or selectAddress.
            params.put("UserAddressID", addressId);
            params.put("IsCompanyAddress", isCompanyDelivery);
            params.put("CompanyID", companyId);
            params.put("Items", items);
            params.put("AreaID", areaId);
            params.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask;
        (requestTask = new RequestTask(this, 4001, "https://api.example/whitelabel/api/singlemeal/checkout", loadDefaultAddress, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse ar) {
                // The payment screen receives the checkout response as DATA and the request as
                // REQ_DATA; its RESULT_OK comes back under request code 30.
                if (ar.success) {
                    JSONObject rb = (JSONObject) ar.data;
                    try {
                        String message = ar.message + "\n\nOrder Amount : " + priceFormat.format(rb.getDouble("TotalAmount")) + " KD\n\n" + " For " + rb.getString("SelectedDate") + ", " + rb.getString("SelectedDay");
                        Toast.makeText(SingleMealCartActivity.this, ar.message, Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(SingleMealCartActivity.this, SingleMealPaymentActivity.class);
                        i.putExtra("INTENT_FROM", 1206);
                        i.putExtra("DATA", rb.toString());
                        i.putExtra("REQ_DATA", params.toString());
                        startActivityForResult(i, 30);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                } else {
                    Toast.makeText(SingleMealCartActivity.this, ar.message, Toast.LENGTH_SHORT).show();
                }
            }
        })).execute(params);
    }


    /**
     * Sends one cart item to the server with a new count, updateNo. The item and each of its
     * add-ons with a positive TotalNumber get that count. For example, updateNo 2 sends the item
     * with 2 and each chosen add-on with 2. The server message is always shown, and a success
     * reloads the cart. The item's own CartID is sent rather than the activity's cartId.
     */
    public void updateCartItem(final JSONObject c, final int updateNo) {
        JSONObject params = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("ItemID", c.getInt("ProductItemID"));
            item.put("TotalNumber", updateNo);
            JSONArray addonItems = new JSONArray();
            JSONArray addonCats = c.getJSONArray("AddOnCategories");
            for (int cat_ = 0; cat_ < addonCats.length(); cat_++) {
                JSONArray addons = addonCats.getJSONObject(cat_).getJSONArray("AddOnItems");
                for (int a_ = 0; a_ < addons.length(); a_++) {
                    if (addons.getJSONObject(a_).has("TotalNumber")) {
                        if (addons.getJSONObject(a_).getInt("TotalNumber") > 0) {
                            JSONObject o = new JSONObject();
                            o.put("AddOnItemID", addons.getJSONObject(a_).getInt("AddOnProductItemID"));
                            o.put("TotalNumber", updateNo);
                            addonItems.put(o);
                        }
                    }
                }
            }
            item.put("AddOnItems", addonItems);
            items.put(item);
            params.put("LanguageCode", Manager.getSavedLocale());
            params.put("CartID", c.getInt("CartID"));
            params.put("Items", items);
            params.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask;
        (requestTask = new RequestTask(this, 4001, "https://api.example/whitelabel/api/singlemeal/updatecart", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse ar) {
                Toast.makeText(SingleMealCartActivity.this, ar.message, Toast.LENGTH_SHORT).show();
                if (ar.success) {
                    loadCart(true);
                }
            }
        })).execute(params);
    }

    /**
     * Adds MaxPurchaseItemCount to the passed object itself before sending it to the add-on
     * screen; a RESULT_OK there reloads the cart.
     */
    public void openAddonListing(JSONObject p_) {
        try {
            p_.put("MaxPurchaseItemCount", maxProductCount);
            Intent i = new Intent(SingleMealCartActivity.this, SingleMealAddonListingActivity.class);
            i.putExtra("Data", p_.toString());
            i.putExtra("INTENT_FROM", 1206);
            startActivityForResult(i, 29);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    // Downloads the place lookup result and checks delivery for the first candidate
    private class PlaceLookupTask extends AsyncTask<String, Void, String> {
        /**
         * Only modes 0 and 2 act on the result; selectAddress uses 2, and any other mode downloads
         * and ignores it.
         */
        private int mode = 0;

        public PlaceLookupTask(int m) {
            mode = m;
        }

        @Override
        protected String doInBackground(String... url) {
            // Stays empty when the download throws; the empty string then fails to parse in
            // onPostExecute, so no delivery check runs.
            String d = "";
            try {
                d = PlaceUrlClient.downloadUrl(url[0]);
                DebugLogger.log("DownloadTask", url[0] + " : " + d);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return d;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (mode == 0 || mode == 2) {
                try {
                    JSONObject j = new JSONObject(s);
                    DebugLogger.log("PLACES_ID", s);
                    // Only the first candidate's place_id is checked. With no candidates nothing
                    // happens and the address stays invalid.
                    if (j.getJSONArray("candidates").length() > 0) {
                        String pid = j.getJSONArray("candidates").getJSONObject(0).getString("place_id");
                        checkDeliveryPlace(pid);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the server whether the place can be served for single meals. Success stores the
     * returned area, marks the address valid, colours it green and updates the sections. Failure
     * marks it invalid and red and shows the server message; only the OK button restores the
     * colour and clears the choice through resetDeliveryLabel.
     */
    private void checkDeliveryPlace(String pid) {
        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getSavedLocale());
            params.put("PlaceID", pid);
            params.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask;
        (requestTask = new RequestTask(this, 4001, "https://api.example/whitelabel/api/profile/checksinglemealdelivery", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse ar) {
                if (ar.success) {
                    JSONObject rb = (JSONObject) ar.data;
                    try {
                        // A missing AreaID keeps the previous areaId, but the address is still
                        // marked valid.
                        areaId = rb.getInt("AreaID");
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                    addressValid = true;
                    deliveryInfoTv.setTextColor(getResources().getColor(R.color.tiffin_8_green));
                    updateSectionVisibility();
                } else {
                    addressValid = false;
                    deliveryInfoTv.setTextColor(getResources().getColor(R.color.red3));
                    Dialog alertDialog = new Dialog(SingleMealCartActivity.this);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SingleMealCartActivity.this);
                    alertDialogBuilder.setMessage(ar.message)
                            .setPositiveButton(Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deliveryInfoTv.setTextColor(getResources().getColor(R.color.tiffin_8_green));
                                    resetDeliveryLabel();
                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

            }
        })).execute(params);
    }
}
