/*
 * Shows one checkout fetched from the server by the UserCheckOutID intent extra: totals, payment,
 * refund, discount, status colour and the list of its orders. It also runs three edit flows for an
 * order JSON that callers pass in: subscription days, menu items per date, and preferences. Each
 * flow copies fields from that JSON into shared fields (orderId, orderJson, schedules, the curry
 * counts) and opens a sliding panel. Its save method validates and posts the data. Saving days
 * calls refreshOrder, which fetches the menu schedules and shows a date list in place of the body
 * until saveEditMenu posts them. The pendingEdit flag makes the back icon leave that date list
 * instead of closing the screen.
 */
package com.jalratix.shopnow.v2;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.LocaleUtils;
import com.jalratix.shopnow.util.ViewAnimations;
import com.jalratix.shopnow.v2.adapter.MenuDateAdapter;
import com.jalratix.shopnow.v2.adapter.MenuEditItemAdapter;
import com.jalratix.shopnow.v2.adapter.OrderItemAdapter;
import com.jalratix.shopnow.v2.adapter.PreferenceCategoryAdapter;
import com.jalratix.shopnow.v2.adapter.ScheduleAdapter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2OrderDetailsActivity extends AppCompatActivity {
    private ImageView backIcon;
    private RecyclerView payOptionRecycler;
    private LinearLayoutManager payOptionLayoutManager;
    private OrderItemAdapter orderItemAdapter;
    private TextView subTotalText, deliveryChargeText, totalPaymentText, orderIdText;
    private TextView deliveryToText,discountText;
    private TextView orderStatusText,orderDateText;
    private TextView paymentTypeText;
    private TextView paymentStatusText;
    /**
     * Filled from the Orders array of each details response and cleared first, so a reload
     * replaces the rows rather than adding to them; the item adapter is built over this same list.
     */
    private List<JSONObject> orders = new ArrayList<>();
    private DecimalFormat df = new DecimalFormat("#0.000");

    private RecyclerView scheduleRecycler,preferenceRecycler,menuRecycler,menuDateRecycler;
    /**
     * selectedMenuItems holds the items of the date open in the menu panel, and menuDateList holds
     * one row per menu date for MenuDateAdapter; both are cleared and refilled in place.
     */
    private List<JSONObject> selectedMenuItems=new ArrayList<>(),menuDateList=new ArrayList<>();
    /**
     * Holds the payment details object only when PaymentType is knet or T-Pay, and null otherwise;
     * openKnetInfo reads it only under the same payment type check.
     */
    private JSONObject knetDetails=null;

    private ScheduleAdapter scheduleAdapter;
    private MenuEditItemAdapter menuAdapter;
    private MenuDateAdapter menuDateAdapter;
    private PreferenceCategoryAdapter preferenceAdapter;

    private TextView discountHintText;

    /**
     * maxDays is the exact number of days that saveSchedule requires to be selected, taken from
     * NumberOfMeals; curryCount and nonCurryCount are the exact item counts that saveMenu enforces
     * for one date.
     */
    private int maxDays=0,curryCount=0,nonCurryCount=0;
    private JSONArray curryTypeIdsArr=new JSONArray();
    private List<JSONObject> preferenceCategories=new ArrayList<>();
    private List<JSONObject> scheduleDays=new ArrayList<>();
    /**
     * The days being edited. showDaysEditPanel stores a copy here, while refreshOrder stores the
     * order's own array; closeDaysEditPanel resets it to empty, which makes saveSchedule return
     * without posting.
     */
    private JSONArray schedules =new JSONArray();

    /**
     * The order that the open panel acts on and that the save requests send; each close method
     * resets it to 0.
     */
    private int orderId=0;
    /**
     * The order JSON last passed to showDaysEditPanel or refreshOrder; closeMenuPanel and the
     * schedule save read it again, so one of those must have run first.
     */
    private JSONObject orderJson;

    /**
     * The Data array from the menu schedule response, one object per date, each with its
     * MenuScheduledItems; saveMenu edits it in place and submitScheduleMenu sends every date from
     * it.
     */
    private JSONArray menuSchedules = new JSONArray();
    /**
     * Index into menuSchedules of the date shown in the menu panel, set by a tap on a date row and
     * reset to 0 when the panel is closed.
     */
    private int selectedMenuDateIndex=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_order_details);

        // Thread.setDefaultUncaughtExceptionHandler is static, so this handler takes over uncaught
        // exceptions on every thread of the process, not only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(V2OrderDetailsActivity.this));

        discountHintText=findViewById(R.id.discount_hint_label_tv);


        menuDateRecycler=findViewById(R.id.menu_date_list_rcv);
        menuDateRecycler.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));

        menuRecycler=findViewById(R.id.menu_rcv);
        // Menu items are laid out three per row; the schedule days below use five per row.
        menuRecycler.setLayoutManager(new GridLayoutManager(this,3));

        preferenceRecycler=findViewById(R.id.preference_rcv);
        scheduleRecycler=findViewById(R.id.schedule_rcv);

        preferenceRecycler.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        scheduleRecycler.setLayoutManager(new GridLayoutManager(this,5));




        discountText = findViewById(R.id.discount_tv);
        subTotalText = findViewById(R.id.sub_total_tv);
        deliveryChargeText = findViewById(R.id.delivery_charge_tv);
        totalPaymentText = findViewById(R.id.total_payment_tv);
        paymentStatusText = findViewById(R.id.payment_status_tv);
        paymentTypeText = findViewById(R.id.payment_type_tv);
        orderStatusText = findViewById(R.id.order_status_tv);
        orderDateText= findViewById(R.id.order_date_to_tv);
        orderIdText = findViewById(R.id.order_id_tv);
        deliveryToText = findViewById(R.id.delivery_to_tv);
        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While pendingEdit is set, the menu date view is shown in place of the body, so
                // back returns to the body and clears the flag; a second back then finishes the
                // activity.
                if(pendingEdit){
                    reopenForEdit(null);
                    pendingEdit=false;
                } else {
                    finish();
                }
            }
        });
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String savedLocale = sharedPreferences.getString("locale_settings", "");
        // Right-to-left locales get a mirrored back arrow so it points the way the layout reads.
        if(LocaleUtils.isRtlLanguage(savedLocale)) {
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);

        }

        payOptionRecycler = findViewById(R.id.pay_option_recycler_view);
        payOptionLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        payOptionRecycler.setLayoutManager(payOptionLayoutManager);

        // The request starts before the connectivity check; the check only opens an info screen on
        // top of this one and does not cancel the request.
        loadOrderDetails();

        if (!NetworkUtils.isNetworkConnected(V2OrderDetailsActivity.this)) {
            Intent intent = new Intent(V2OrderDetailsActivity.this, InternetIssueActivity.class);
            startActivity(intent);
        }

    }

    public void onHelpClick(View view) {
        //open help page
        Intent intent = new Intent(this, V2HelpActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Acts only when the shown payment type text is knet or T-Pay, ignoring case. That text comes
     * from PaymentType, the same value that decides whether knetDetails is set. If any of the
     * seven keys is missing, getString throws before dialog.show, so no dialog appears and the
     * exception is only printed.
     */
    public void openKnetInfo(View view) {
        try {
            if(paymentTypeText.getText().toString().equalsIgnoreCase("knet")||paymentTypeText.getText().toString().equalsIgnoreCase("T-Pay")){
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.kent_info_dialog_view);
                // A transparent window background lets the dialog layout's own shape show without
                // the default frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView referenceIdTv=dialog.findViewById(R.id.reference_id_tv);
                TextView transactionIdTv=dialog.findViewById(R.id.transaction_id_tv);
                TextView payIdTv=dialog.findViewById(R.id.pay_id_tv);
                TextView trackIdTv=dialog.findViewById(R.id.track_id_tv);
                TextView dateTv=dialog.findViewById(R.id.date_tv);
                TextView amountTv=dialog.findViewById(R.id.amount_tv);
                TextView messageTv=dialog.findViewById(R.id.message_tv);

                ImageView cancel=dialog.findViewById(R.id.cancel_img);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                referenceIdTv.setText(knetDetails.getString("ReferenceID"));
                transactionIdTv.setText(knetDetails.getString("TransactionID"));
                payIdTv.setText(knetDetails.getString("PayId"));
                trackIdTv.setText(knetDetails.getString("TrackId"));
                dateTv.setText(knetDetails.getString("Date"));
                amountTv.setText(knetDetails.getString("Amount"));
                messageTv.setText(knetDetails.getString("Message"));

                dialog.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // status IDs start at 1
    private String statusLabel(int orderStatusId) {
        // The label is taken at index id minus one, so the valid ids are 1 to 12; for example, id
        // 6 gives "Approved" and id 12 gives "Expired".
        return (new String[]{"Processing", "Payment Active", "Payment Failed", "Payment Cancelled", "Cash Processing",
                "Approved", "Rejected", "Paused/Started", "Completed changed to Delivered", "Order Cancelled",
                "Refunded", "Expired"})[orderStatusId - 1];
    }


    /**
     * Posts the locale and the UserCheckOutID extra, which is 0 when the extra is absent, and
     * fills the screen from the reply. It runs from onCreate and again after a preference or
     * schedule save succeeds, so every view it sets is overwritten on each reload.
     */
    private void loadOrderDetails() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("UserCheckOutID",getIntent().getIntExtra("UserCheckOutID",0));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The progress text falls back to please_wait when pleaseWaitLabel is empty.
        RequestTask requestTask = new RequestTask(this,4001, "https://shop.example/whitelabel/api/order/details",true,false,Manager.getInstance().pleaseWaitLabel.isEmpty()?getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        if (response.success) {
                            findViewById(R.id.body_layout).setVisibility(View.VISIBLE);
                            try {
                               // For knet or T-Pay, KnetDetails must be present or getJSONObject
                               // throws and the rest of the views stay unfilled; for other types
                               // the field is cleared to null.
                               knetDetails= ((JSONObject)response.data).getString("PaymentType").equalsIgnoreCase("knet")||((JSONObject)response.data).getString("PaymentType").equalsIgnoreCase("T-Pay")?((JSONObject)response.data).getJSONObject("KnetDetails"):null;

                                // Only the other payment types reach the else branch, which
                                // removes the drawables from the payment type text; knet and T-Pay
                                // keep those set in the layout.
                                if(((JSONObject)response.data).getString("PaymentType").equalsIgnoreCase("knet")||((JSONObject)response.data).getString("PaymentType").equalsIgnoreCase("T-Pay")){
                                }else {
                                    paymentTypeText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,0);
                                }
                                orderIdText.setText(String.format("# %s",((JSONObject)response.data).getString("CheckOutNumber")));

                                deliveryToText.setText(((JSONObject)response.data).getString("Address"));

                                String refundedAmt=((JSONObject)response.data).getString("RefundedAmount");
                                // org.json returns the text "null" from getString for a JSON null,
                                // so both that text and an empty string hide the refund row.
                                if(refundedAmt.equalsIgnoreCase("null")||refundedAmt.isEmpty()){
                                    findViewById(R.id.refund_payment_layout).setVisibility(View.GONE);
                                } else {
                                    TextView refundLabelTv=findViewById(R.id.refund_tv);
                                    refundLabelTv.setText(refundedAmt);
                                    findViewById(R.id.refund_payment_layout).setVisibility(View.VISIBLE);

                                }

                                String totalAmt = ((JSONObject)response.data).getString("SubTotal");
                                String totalPayment = ((JSONObject)response.data).getString("TotalPayment");
                                String deliveryCharge = ((JSONObject)response.data).getString("DeliveryCharges");

                                String couponMessage=((JSONObject)response.data).getString("CouponMessage");
                                // The coupon hint follows the same rule as the refund: it shows
                                // only for a value that is neither empty nor a JSON null read as
                                // "null".
                                if(!couponMessage.isEmpty()&&!couponMessage.equalsIgnoreCase("null")) {
                                    discountHintText.setText(couponMessage);
                                    discountHintText.setVisibility(View.VISIBLE);
                                } else{
                                    discountHintText.setVisibility(View.GONE);
                                }


                                String voucherAmt = ((JSONObject)response.data).getString("VoucherAppliedAmount");
                                String cashboxAmt = ((JSONObject)response.data).getString("CashBoxAppliedAmount");
                                String cashbackAmt = ((JSONObject)response.data).getString("CashBackAppliedAmount");

                                paymentTypeText.setText(((JSONObject)response.data).getString("PaymentType"));
                                orderDateText.setText(((JSONObject)response.data).getString("OrderDate"));

                                subTotalText.setText(totalAmt);
                                TextView discountLabel=findViewById(R.id.discount_label_tv);

                                // The discount row is hidden first and then shown by whichever
                                // flag is set. If both flags are true, the cash box block runs
                                // second and its amount and label replace the voucher ones.
                                findViewById(R.id.discount_layout).setVisibility(View.GONE);
                                if(((JSONObject)response.data).getBoolean("IsVoucherApplied")) {
                                    discountText.setText(voucherAmt);
                                    discountLabel.setText("Discount Amount");
                                    findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);

                                }

                                if(((JSONObject)response.data).getBoolean("IsCashBoxAmountApplied")) {
                                    discountText.setText(cashboxAmt);
                                    discountLabel.setText("CashBox Amount");
                                    findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
                                }
                                // Only the exact text "0.0" is rewritten as "0.000 KD"; other zero
                                // forms such as "0" or "0.00" are shown as the server sent them.
                                if(deliveryCharge.equalsIgnoreCase("0.0")){
                                    deliveryChargeText.setText("0.000 KD");
                                } else {
                                    deliveryChargeText.setText(deliveryCharge);
                                }
                                totalPaymentText.setText(totalPayment);
                                int orderStatusId = 0;
                                JSONArray orderArr = ((JSONObject)response.data).getJSONArray("Orders");
                                orders.clear();
                                for (int i = 0; i < orderArr.length(); i++) {
                                    JSONObject order = orderArr.getJSONObject(i);
                                    orders.add(order);
                                }
                                // A CheckOutStatusID passed in the intent takes priority; only
                                // when it is absent or 0 is StatusID from the reply used.
                                orderStatusId = getIntent().getIntExtra("CheckOutStatusID",0);

                                if(orderStatusId==0){
                                    orderStatusId = ((JSONObject)response.data).getInt("StatusID");
                                }

                                paymentStatusText.setText(statusLabel(orderStatusId));
                                // Colours by status: 1 and 5 orange, 2 and 6 green, 3, 4 and 7
                                // red, 8 light grey, 10 to 12 darker grey. Status 9 and any other
                                // id leave the order id text colour unchanged.
                                switch (orderStatusId) {
                                    case 5:
                                    case 1:
                                        orderIdText.setTextColor(getResources().getColor(R.color.orange2));

                                        break;
                                    case 6:
                                    case 2:
                                        orderIdText.setTextColor(getResources().getColor(R.color.v2_green));

                                        break;
                                    case 3:
                                    case 4:
                                    case 7:
                                        orderIdText.setTextColor(getResources().getColor(R.color.red));

                                        break;
                                    case 8:
                                        orderIdText.setTextColor(getResources().getColor(R.color.gray_3));

                                        break;
                                    case 10:
                                    case 11:
                                    case 12:
                                        orderIdText.setTextColor(getResources().getColor(R.color.gray_6));

                                        break;

                                    default:

                                        break;
                                }
                                orderStatusText.setText("Done!");

                                // A new adapter is built on every load over the same orders list,
                                // which was refilled above.
                                orderItemAdapter = new OrderItemAdapter(payOptionRecycler, V2OrderDetailsActivity.this, orders);
                                payOptionRecycler.setAdapter(orderItemAdapter);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(V2OrderDetailsActivity.this,
                                    response.message, Toast.LENGTH_LONG).show();
                            // When the session has expired, the stored data is cleared, the login
                            // flag is set to false, the user is logged out and this screen closes.
                            if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                Manager.getInstance().getPrefsStore().clearAll();
                                Manager.getInstance().getPrefsStore().setLoginStatus(false);
                                Manager.getInstance().getPrefsStore().clearAll();
                                Manager.getInstance().logoutUser();
                                finish();
                            }

                            // After a failed request, the info screen opens as well if there is no
                            // connection, on top of the toast above.
                            if (!NetworkUtils.isNetworkConnected(V2OrderDetailsActivity.this)) {
                                Intent intent = new Intent(V2OrderDetailsActivity.this, InternetIssueActivity.class);
                                startActivity(intent);
                            }
                        }
                    }
                });
        requestTask.execute(jsonObject);
    }

    /**
     * Rebuilds scheduleDays from schedules. Each Date is parsed as month/day/year, and Day
     * (two-digit day of month), Month (short month name in the default locale) and Year (four
     * digits) are added for the adapter. A date that does not parse stops the loop and skips the
     * adapter update, so the grid keeps its previous adapter.
     */
    private void loadScheduleDays() {
        try {
            scheduleDays.clear();
            for (int i = 0; i < schedules.length(); i++) {
                JSONObject jsonObject=schedules.getJSONObject(i);

                String givenDateString = jsonObject.getString("Date");
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                Date mDate = sdf.parse(givenDateString);
                String days = new SimpleDateFormat("dd").format(mDate);
                String month = new SimpleDateFormat("MMM").format(mDate);
                String year = new SimpleDateFormat("yyyy").format(mDate);

                // Day, Month and Year are added onto the schedule objects themselves, which are
                // those of schedules, the days panel's copy of the order's array.
                jsonObject.put("Day", days);
                jsonObject.put("Month", month);
                jsonObject.put("Year", year);
                scheduleDays.add(jsonObject);
            }

            scheduleAdapter = new ScheduleAdapter(V2OrderDetailsActivity.this, scheduleRecycler, scheduleDays, new JsonStatusCallback() {
                @Override
                public void onJsonResult(JSONObject jsonObject, int position) {
                    try {
                        // isSubscribed holds the value the tapped day would change to, which is
                        // the opposite of its current IsSubscriptionDate.
                        boolean isSubscribed = !jsonObject.getBoolean("IsSubscriptionDate");

                        if(isSubscribed) {
                            // Turning a day on is allowed only while fewer than maxDays days are
                            // on. For example, with maxDays 5 and five days already on, the toast
                            // is shown and nothing changes; turning a day off is always allowed.
                            int count=0;
                            for (int i = 0; i < schedules.length(); i++) {
                                if(schedules.getJSONObject(i).getBoolean("IsSubscriptionDate")) {
                                    count++;
                                }
                            }
                            DebugLogger.log("count",""+count);
                            DebugLogger.log("mMaxDays",""+maxDays);

                            if(count>=maxDays) {
                                Toast.makeText(V2OrderDetailsActivity.this, "You can select max " + maxDays + " Days.", Toast.LENGTH_SHORT).show();
                            } else {
                                // position is used as an index into schedules, which lines up with
                                // the grid because scheduleDays was filled from schedules in the
                                // same order.
                                schedules.getJSONObject(position).put("IsSubscriptionDate", isSubscribed);
                            }
                        } else {
                            schedules.getJSONObject(position).put("IsSubscriptionDate", isSubscribed);
                        }

                        // The whole list and adapter are rebuilt after each tap so the grid shows
                        // the new flag.
                        loadScheduleDays();
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    }
            });

            scheduleRecycler.setAdapter(scheduleAdapter);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        }

    /**
     * Hides the days panel without posting anything and resets the fields the days flow uses;
     * because schedules is now empty, a later saveSchedule returns at once until a panel is opened
     * again.
     */
    public void closeDaysEditPanel(View view) {
        ViewAnimations.pushDownOut(V2OrderDetailsActivity.this, findViewById(R.id.sliding_layout_panel_days));
        findViewById(R.id.sliding_layout_panel_days).setVisibility(View.GONE);
        maxDays=0;
        schedules=new JSONArray();
        orderId=0;
    }

    /**
     * Hides the menu panel without keeping its edits and asks the server for the schedules of
     * orderJson again, with no progress dialog. The reply replaces menuSchedules, so date choices
     * stored by saveMenu but not yet sent with saveEditMenu are dropped.
     */
    public void closeMenuPanel(View view) {
       findViewById(R.id.sliding_layout_panel_menu).setVisibility(View.GONE);
       selectedMenuDateIndex=0;
       loadMenuSchedules(orderJson,false);
    }
    /**
     * Closing the preference panel posts nothing and resets orderId.
     */
    public void closePrefEditPanel(View view) {
        ViewAnimations.pushDownOut(V2OrderDetailsActivity.this, findViewById(R.id.sliding_layout_panel_pref));
       findViewById(R.id.sliding_layout_panel_pref).setVisibility(View.GONE);
        orderId=0;
    }


    /**
     * Builds one UserMenuScheduled entry per date in menuSchedules: its ScheduledID, its Date sent
     * as ScheduleModifiedDate, and the MenuItemIDs of items whose IsMenuSelected is true. For
     * example, a date with items 4 (selected), 7 (not selected) and 9 (selected) sends [4, 9]. The
     * reply handler runs the same way on success and failure: it shows the message, returns to the
     * body and clears pendingEdit.
     */
    public void submitScheduleMenu() {
        JSONObject jsonObject = new JSONObject();

        JSONArray userMenuScheduled=new JSONArray();


        try {
            for (int j = 0; j < menuSchedules.length(); j++) {

                JSONObject json=new JSONObject();

                json.put("ScheduledID",menuSchedules.getJSONObject(j).getInt("ScheduledID"));
                json.put("ScheduleModifiedDate",menuSchedules.getJSONObject(j).getString("Date"));


                JSONArray menuItemIds=new JSONArray();
                for (int i = 0; i < menuSchedules.getJSONObject(j).getJSONArray("MenuScheduledItems").length(); i++) {
                    if ( menuSchedules.getJSONObject(j).getJSONArray("MenuScheduledItems").getJSONObject(i).getBoolean("IsMenuSelected")) {

                        menuItemIds.put(menuSchedules.getJSONObject(j).getJSONArray("MenuScheduledItems").getJSONObject(i).getInt("MenuItemID"));
                    }
                }
                json.put("MenuItemIDs",menuItemIds);
                userMenuScheduled.put(json);
            }

            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("DeviceID", Manager.getInstance().getAndroidId());
            jsonObject.put("OrderID", orderId);
            jsonObject.put("UserMenuScheduled", userMenuScheduled);

            DebugLogger.log("jsonObject",jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask requestTask = new RequestTask(this,4001, "https://shop.example/whitelabel/api/order/updateschedulemenu", true,false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {

                    @Override
                    public void onTaskResult(ApiResponse response) {

                        Toast.makeText(V2OrderDetailsActivity.this, response.message, Toast.LENGTH_SHORT).show();
                        findViewById(R.id.menu_layout_temp).setVisibility(View.GONE);
                        findViewById(R.id.body_layout_ll).setVisibility(View.VISIBLE);
                        pendingEdit = false;

                    }
                });

        requestTask.execute(jsonObject);

    }

    /**
     * Opens the panel for the date at selectedMenuDateIndex, copies its items into
     * selectedMenuItems and notes whether any item is of type 1 (curry) or type 2 (non-curry) to
     * build the hint.
     */
    public void showMenuPanel() {
        try {
            ViewAnimations.pushUpIn(V2OrderDetailsActivity.this, findViewById(R.id.sliding_layout_panel_menu));
            findViewById(R.id.sliding_layout_panel_menu).setVisibility(View.VISIBLE);

            TextView menuDateNameTv = findViewById(R.id.menu_date_label_tv);
            TextView menuHintTv = findViewById(R.id.menu_hint_label_tv);

            // menuSchedules must already hold a date at this index; the index comes from a tap on
            // a date row, or is 0 after the panel closes.
            final JSONObject dataJsonObject= menuSchedules.getJSONObject(selectedMenuDateIndex);
            DebugLogger.log("dataJsonObject",dataJsonObject.toString());

            selectedMenuItems.clear();
            boolean isCurry=false,isNonCurry=false;
            for (int i = 0; i < dataJsonObject.getJSONArray("MenuScheduledItems").length(); i++) {
                selectedMenuItems.add(dataJsonObject.getJSONArray("MenuScheduledItems").getJSONObject(i));
                if( dataJsonObject.getJSONArray("MenuScheduledItems").getJSONObject(i).getInt("MenuItemTypeID")==1){
                    isCurry=true;
                }
                if( dataJsonObject.getJSONArray("MenuScheduledItems").getJSONObject(i).getInt("MenuItemTypeID")==2){
                    isNonCurry=true;
                }
            }

            String hintText="";
            // With curryCount 2 and nonCurryCount 3 and items of both types, the hint reads "Max
            // allowed, Curry Count - 2 or Non Curry Count - 3"; when neither type is present, the
            // hint is empty.
            if(isCurry&&isNonCurry) {
                hintText=String.format("Max allowed, Curry Count - %d or Non Curry Count - %d",curryCount,nonCurryCount);
            } else if(isCurry) {
                hintText=String.format("Max allowed, Curry Count - %d",curryCount);

            } else if(isNonCurry) {
                hintText=String.format("Max allowed, Non Curry Count - %d",nonCurryCount);
            }


            menuDateNameTv.setText(String.format("%s %s %s",dataJsonObject.getString("DateDay"),dataJsonObject.getString("DateMonth"),dataJsonObject.getString("DateWeekDay")));
            menuHintTv.setText(hintText);

            // Sorts only the list shown in the panel, by MenuItemTypeID ascending, so type 1 items
            // come before type 2. The order of MenuScheduledItems in menuSchedules stays as it was
            // until saveMenu writes the list back. Subtracting the type ids is safe here because
            // they are small numbers.
            Collections.sort(selectedMenuItems, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    int result = 0;
                    int lhsProductNo = 0, rhsProductNo = 0;
                    try {
                        lhsProductNo = lhs.getInt("MenuItemTypeID");
                        rhsProductNo = rhs.getInt("MenuItemTypeID");

                        result = lhsProductNo - rhsProductNo;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return result;
                }
            });

            // The adapter is created once per order, as refreshOrder clears it; later openings only
            // pass new items, so the curry and non-curry counts given here stay those of that order.
            if (menuAdapter == null) {

                menuAdapter = new MenuEditItemAdapter(V2OrderDetailsActivity.this, menuRecycler, selectedMenuItems, true, curryCount,nonCurryCount, new JsonStatusCallback() {
                    @Override
                    public void onJsonResult(JSONObject jsonObject, int position) {


                    }
                });

                menuRecycler.setAdapter(menuAdapter);
            } else {
                menuAdapter.setItems(selectedMenuItems);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void workInProgress(View view) {
        Toast.makeText(this, "work in progress...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets orderId and shows only the preference categories that have at least one entry in
     * Preferences. Each kept category is copied through a toString round trip, so choices made in
     * the panel do not change the caller's JSON.
     */
    public void showPreferenceEditPanel(JSONObject jsonObject) {
        try {
            orderId=jsonObject.getInt("OrderID");
            preferenceCategories.clear();
            for (int i = 0; i < jsonObject.getJSONArray("PreferenceCategories").length(); i++) {

                JSONObject preferenceCatObj = jsonObject.getJSONArray("PreferenceCategories").getJSONObject(i);
                if(preferenceCatObj.getJSONArray("Preferences").length()!=0){
                    preferenceCategories.add(new JSONObject(preferenceCatObj.toString()));
                }
            }
            preferenceAdapter= new PreferenceCategoryAdapter(this,preferenceRecycler,preferenceCategories, new JsonStatusCallback() {
                @Override
                public void onJsonResult(JSONObject jsonObject, int position) {

                }
            });

            preferenceRecycler.setAdapter(preferenceAdapter);

            ViewAnimations.pushUpIn(V2OrderDetailsActivity.this, findViewById(R.id.sliding_layout_panel_pref));
            findViewById(R.id.sliding_layout_panel_pref).setVisibility(View.VISIBLE);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the order and its meal count, then copies its Schedules through a toString round
     * trip. Day toggles therefore change only the copy, and orderJson receives them only when
     * saveSchedule succeeds.
     */
    public void showDaysEditPanel(JSONObject jsonObject) {
        try {
            orderJson = jsonObject;
            orderId=jsonObject.getInt("OrderID");
            maxDays=jsonObject.getInt("NumberOfMeals");
            schedules=new JSONArray(jsonObject.getJSONArray("Schedules").toString());
            loadScheduleDays();

            ViewAnimations.pushUpIn(V2OrderDetailsActivity.this, findViewById(R.id.sliding_layout_panel_days));
            findViewById(R.id.sliding_layout_panel_days).setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the full edit state of an order: its id, meal count and curry limits, and its own
     * Schedules array, not a copy. It drops the menu adapter so the next opening builds one with
     * these limits. It then fetches the menu schedules with a progress dialog and sets pendingEdit
     * so the back icon returns to the body.
     */
    public void refreshOrder(JSONObject jsonObject) {
        try {
            orderJson = jsonObject;

            orderId = jsonObject.getInt("OrderID");
            maxDays = jsonObject.getInt("NumberOfMeals");
            schedules = jsonObject.getJSONArray("Schedules");
            curryCount = jsonObject.getInt("CurryCount");
            nonCurryCount = jsonObject.getInt("NonCurryCount");
            curryTypeIdsArr = jsonObject.getJSONArray("CurryTypeIDs");
            menuAdapter = null;

            loadMenuSchedules(orderJson,true);
            pendingEdit = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True from refreshOrder until the menu edits are submitted or the back icon leaves the date
     * list.
     */
    private boolean pendingEdit=false;

    /**
     * Posts the ScheduledDate of each schedule that is a subscription date and has not passed,
     * with the order's id, curry count, curry type ids and food category. For example, if the
     * first of three schedules has passed, the second is subscribed and the third is not, one date
     * is sent. A success replaces menuSchedules and shows the date list in place of the body; a
     * failure closes the activity.
     */
    public void loadMenuSchedules(JSONObject jsonObject,final boolean showProgress) {

        JSONObject jsonObject2=new JSONObject();

        // This local array holds only the dates to send and is separate from the schedules field,
        // which is not changed here.
        JSONArray schedules =new JSONArray();

        try {
            DebugLogger.log("selectedJsonObject",jsonObject.toString());

            for (int i = 0; i < jsonObject.getJSONArray("Schedules").length(); i++) {
                if(jsonObject.getJSONArray("Schedules").getJSONObject(i).getBoolean("IsSubscriptionDate")&&!jsonObject.getJSONArray("Schedules").getJSONObject(i).getBoolean("IsPassedDate")) {
                    schedules.put(jsonObject.getJSONArray("Schedules").getJSONObject(i).getString("ScheduledDate"));
                }
            }
            jsonObject2.put("LanguageCode", Manager.getSavedLocale());
            jsonObject2.put("DeviceID", Manager.getInstance().getAndroidId());

            jsonObject2.put("OrderID", jsonObject.getInt("OrderID"));
            jsonObject2.put("CurryCount", jsonObject.getInt("CurryCount"));
            jsonObject2.put("CurryTypeIDs", jsonObject.getJSONArray("CurryTypeIDs"));
            jsonObject2.put("FoodCategoryTypeID", jsonObject.getInt("FoodCategoryTypeID"));
            jsonObject2.put("Schedules", schedules);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask requestTask = new RequestTask(this, 4001, "https://shop.example/whitelabel/api/scheduleMenu/getschedules", showProgress,false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {

                    @Override
                    public void onTaskResult(ApiResponse response) {

                        if (response.success) {
                            try {
                                menuSchedules = ((JSONObject) response.data).getJSONArray("Data");

                                menuDateList.clear();
                                for (int i = 0; i < menuSchedules.length(); i++) {
                                    menuDateList.add(menuSchedules.getJSONObject(i));
                                }

                                // The date adapter is rebuilt on each reply; a tap stores the
                                // date's index and opens the menu panel for it.
                                menuDateAdapter = new MenuDateAdapter(V2OrderDetailsActivity.this, menuDateRecycler, menuDateList, new JsonStatusCallback() {
                                    @Override
                                    public void onJsonResult(JSONObject jsonObject, int position) {
                                        selectedMenuDateIndex=position;
                                        showMenuPanel();
                                    }
                                });
                                menuDateRecycler.setAdapter(menuDateAdapter);

                                findViewById(R.id.menu_layout_temp).setVisibility(View.VISIBLE);
                                findViewById(R.id.body_layout_ll).setVisibility(View.GONE);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(V2OrderDetailsActivity.this, response.message, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });

        requestTask.execute(jsonObject2);

    }

    /**
     * Writes every item from the panel, selected or not, back into the current date before
     * validating. Flags from a rejected save therefore stay in menuSchedules. menuAdapter must
     * exist, which means showMenuPanel must have run for this order.
     */
    public void saveMenu(View view) {

        List<JSONObject> list=menuAdapter.getItems();
        JSONArray jsonArray = new JSONArray();

        // These locals copy the curry limits from the fields below; curryTypeId ends as the type
        // of the last selected item in list order.
        int itemCount=0,curryTypeId=0,curryCount=0,nonCurryCount=0;
        try {
            curryCount = this.curryCount;
            nonCurryCount = this.nonCurryCount;

            for (int i = 0; i < list.size(); i++) {

                if(list.get(i).getBoolean("IsMenuSelected")) {
                    curryTypeId = list.get(i).getInt("MenuItemTypeID");
                    itemCount++;
                }
                jsonArray.put(list.get(i));
            }

            menuSchedules.getJSONObject(selectedMenuDateIndex).put("MenuScheduledItems",jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(itemCount==0) {
            Toast.makeText(V2OrderDetailsActivity.this, "Please select your menu item!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The count is checked against the limit for that last selected type. For example, with
        // curryCount 2 and three items selected, the last of type 1, the toast asks for 2 items
        // and the panel stays open. Types other than 1 and 2 pass without a count check.
        if(curryTypeId==1) {
            if(itemCount!=curryCount){
                Toast.makeText(V2OrderDetailsActivity.this, "Please select " + curryCount + " curry type menu item!", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if(curryTypeId==2) {
            if(itemCount!=nonCurryCount){
                Toast.makeText(V2OrderDetailsActivity.this, "Please select " + nonCurryCount + " non curry type menu item!", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Once the checks pass, the panel closes and the date list is rebuilt from menuSchedules
        // so its rows show the saved choices; nothing is sent until saveEditMenu.
        findViewById(R.id.sliding_layout_panel_menu).setVisibility(View.GONE);


        menuDateList.clear();
        for (int i = 0; i < menuSchedules.length(); i++) {
            try {
                menuDateList.add(menuSchedules.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        menuDateAdapter = new MenuDateAdapter(V2OrderDetailsActivity.this, menuDateRecycler, menuDateList, new JsonStatusCallback() {
            @Override
            public void onJsonResult(JSONObject jsonObject, int position) {
                selectedMenuDateIndex=position;
                showMenuPanel();
            }
        });
        menuDateRecycler.setAdapter(menuDateAdapter);

    }

    /**
     * Returns from the menu date list to the order body without sending menu changes; the back
     * icon calls this with a null view.
     */
    public void reopenForEdit(View view) {
        findViewById(R.id.menu_layout_temp).setVisibility(View.GONE);
        findViewById(R.id.body_layout_ll).setVisibility(View.VISIBLE);

    }
    /**
     * Sends the menu choices of every date at once.
     */
    public void saveEditMenu(View view) {
        submitScheduleMenu();
    }

    /**
     * Collects the PreferenceItemID of each preference whose Selected is true; entries with no
     * Selected key are skipped. A success closes the panel, which resets orderId, and reloads the
     * details; a failure leaves the panel open with its choices.
     */
    public void savePreference(View view) {
        try {
            JSONArray jsonArray = new JSONArray();

            List<JSONObject> list=preferenceAdapter.getItems();

            DebugLogger.log("preferenceItems",""+list);

            for (int i = 0; i < list.size(); i++) {

                for (int j = 0; j < list.get(i).getJSONArray("Preferences").length(); j++) {

                    if (list.get(i).getJSONArray("Preferences").getJSONObject(j).has("Selected")) {

                        if (list.get(i).getJSONArray("Preferences").getJSONObject(j).getBoolean("Selected")) {
                            JSONObject json = new JSONObject();
                            json.put("PreferenceItemID", list.get(i).getJSONArray("Preferences").getJSONObject(j).getInt("PreferenceItemID"));
                            jsonArray.put(json);
                        }
                    }
                }
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("LanguageCode", Manager.getSavedLocale());
                jsonObject.put("DeviceID", Manager.getInstance().getAndroidId());

                jsonObject.put("OrderID", orderId);
                jsonObject.put("PreferenceItemIds", jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }

           RequestTask requestTask = new RequestTask(this,4001, "https://shop.example/whitelabel/api/order/updateorderpreference", true,false,
                    Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                    new TaskResultCallback() {
                        @Override
                        public void onTaskResult(ApiResponse response) {
                            if (response.success) {
                                Toast.makeText(V2OrderDetailsActivity.this, "Preference Saved Successfully!", Toast.LENGTH_SHORT).show();
                                closePrefEditPanel(null);
                                loadOrderDetails();
                            } else {

                                Toast.makeText(V2OrderDetailsActivity.this, response.message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            requestTask.execute(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        }

    /**
     * Requires exactly maxDays subscribed days. For example, with maxDays 5 and four days on, a
     * toast asks for 5 and nothing is posted. The whole schedules array, including days that are
     * off, is sent with the order id.
     */
    public void saveSchedule(View view) {
        if(schedules.length()==0)
            return;

        JSONObject jsonObject = new JSONObject();
        try {
            int count=0;
            for (int i = 0; i < schedules.length(); i++) {
                if(schedules.getJSONObject(i).getBoolean("IsSubscriptionDate")) {
                    count++;
                }
            }

            if(maxDays!=count) {
                Toast.makeText(V2OrderDetailsActivity.this, "Kindly select " + maxDays + " days!", Toast.LENGTH_SHORT).show();
                return;
            }

            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("DeviceID", Manager.getInstance().getAndroidId());

            jsonObject.put("OrderID", orderId);
            jsonObject.put("Schedules", schedules);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask requestTask = new RequestTask(this,4001, "https://shop.example/whitelabel/api/order/updateorderschedule", true,false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        if (response.success) {
                            Toast.makeText(V2OrderDetailsActivity.this, "Schedule Saved Successfully!", Toast.LENGTH_SHORT).show();
                            try {
                                // This must run before closeDaysEditPanel, which points the field
                                // at a new empty array; the edited array stored in orderJson is
                                // not affected by that.
                                orderJson.put("Schedules", schedules);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            closeDaysEditPanel(null);

                            loadOrderDetails();
                            // closeDaysEditPanel has just cleared schedules, maxDays and orderId,
                            // so this restores them from orderJson. Its Schedules array was just
                            // replaced with the edited copy, so the refreshed menu request sees
                            // the newly saved days.
                            refreshOrder(orderJson);
                        } else {

                            Toast.makeText(V2OrderDetailsActivity.this, response.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        requestTask.execute(jsonObject);

    }
}
