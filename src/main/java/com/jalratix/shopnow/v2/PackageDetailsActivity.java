/*
 * Shows one subscription package and lets the user configure it and add it to the cart. onCreate
 * reads the package JSON from the intent and calls loadPackageDetails. That response fills shared
 * fields, which bindDetails turns into selectable lists for food category, meal type, day count,
 * preferences and schedule dates. loadSchedules then fetches per-date menus using the current
 * category, curry data and selected dates, and choosing another option or toggling a date runs it
 * again. selectYourMenu and reopenForEdit switch the page between option editing and menu picking,
 * and addToCart sends all selections in one request and closes the screen on any response.
 */
package com.jalratix.shopnow.v2;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.v2.adapter.MenuDateAdapter;
import com.jalratix.shopnow.v2.adapter.PreferenceCategoryAdapter;
import com.jalratix.shopnow.v2.adapter.ScheduleAdapter;
import com.jalratix.shopnow.v2.adapter.TypeAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back, plus, minus, add-to-cart and buy-now views registered
 * in onCreate; other buttons reach public methods that take a View, such as selectYourMenu and
 * saveMenu.
 */
public class PackageDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backIcon;
    private TextView itemNameText, itemDescText, itemPriceText, itemMainPriceText, offerInfoText, addToCartText, buyNowText, counterText, plusText, minusText;
    private RecyclerView mealTypeList, categoryTypeList, packageTypeList, preferenceList, scheduleList, menuList, addOnList, menuDateList;
    private ImageView productImage;
    /**
     * Holds the Details object from the package details response; it is null until that response
     * arrives.
     */
    public JSONObject productDetails;
    /**
     * Parsed from the intent's "data" extra in onCreate; only its PackageID is read here.
     */
    private JSONObject packageData = new JSONObject();
    /**
     * days, mealTypes and the other lists are replaced from the details response; schedules holds
     * the schedule entries of the currently chosen day option, each with an IsSubscriptionDate
     * flag that marks it as picked.
     */
    private JSONArray days = new JSONArray(), mealTypes = new JSONArray(), schedules = new JSONArray();
    private JSONArray addOnItems;
    private JSONArray preferenceCategories = new JSONArray();
    private boolean isAddedToCart;
    /**
     * An id of 0 means nothing has been chosen yet; bindDetails uses foodCategoryTypeId == 0 to
     * fall back to the first category.
     */
    private int quantity = 1, mealTypeId = 0, dayMapId = 0, packageId = 0, foodCategoryTypeId = 0;

    private TypeAdapter mealTypeAdapter, packageTypeAdapter, categoryAdapter;
    private PreferenceCategoryAdapter preferenceAdapter;
    private ScheduleAdapter scheduleAdapter;

    /**
     * Each list backs the adapter built for it, so it is cleared and refilled before a new adapter
     * is set rather than appended to.
     */
    private List<JSONObject> mealTypeItems = new ArrayList<>(), dayItems = new ArrayList<>(), preferenceItems = new ArrayList<>(), visiblePreferences = new ArrayList<>();
    private List<JSONObject> addOnItemCache = new ArrayList<>();
    private List<JSONObject> scheduleItems = new ArrayList<>(), categoryItems = new ArrayList<>();
    private boolean loading;
    /**
     * Always prints three decimals, so 2.5 is shown as "2.500".
     */
    private NumberFormat priceFormat = new DecimalFormat("#0.000");

    private BottomSheetBehavior sheetBehavior;
    private List<JSONObject> menuItems = new ArrayList<>();
    private View bottomSheetView;

    /**
     * Copied from the details response and sent with every loadSchedules request.
     */
    private int curryCount = 0, nonCurryCount = 0;
    private JSONArray curryTypeIds = new JSONArray(), foodCategories = new JSONArray();
    /**
     * The number of dates the chosen day option requires; both addToCart and selectYourMenu refuse
     * to continue unless exactly this many schedule dates are picked.
     */
    private int requiredDays = 0;

    private FirebaseAnalytics analytics;
    /**
     * True while the menu-picking view is shown; it makes the back icon return to editing instead
     * of closing the screen.
     */
    private boolean menuSelecting = false;
    private MenuDateAdapter menuAdapter;

    /**
     * Per-date menu data from the getschedules response; saveMenu writes the user's picks into it
     * and addToCart reads them back.
     */
    private JSONArray menuSchedules = new JSONArray();
    /**
     * Index into menuSchedules that saveMenu writes to; it is set by the date adapter callback and
     * reset to 0 when the menu panel closes.
     */
    private int selectedScheduleIndex = 0;

    /**
     * Builds the add-to-cart request from the current fields and sends it asynchronously;
     * validation runs first and may stop the call.
     */
    private void addToCart() {
        JSONObject requestBodyJson = new JSONObject();
        JSONArray subscriptionAddOnItemIds = new JSONArray(), preferenceItemIds = new JSONArray();
        try {
            // Reads the categories back from the preference adapter so that any selections made in
            // the list are included.
            List<JSONObject> preferenceItems = preferenceAdapter.getItems();
            DebugLogger.log("preferenceItems", "" + preferenceItems);
            int count = 0;
            for (int i = 0; i < schedules.length(); i++) {
                boolean isBookable = schedules.getJSONObject(i).getBoolean("IsSubscriptionDate");
                if (isBookable) {
                    count++;
                }
            }

            // For example, with requiredDays 5 and 4 dates picked, the user gets a toast and
            // returns to the editing view without sending a request.
            if (requiredDays != count) {
                Toast.makeText(PackageDetailsActivity.this, "Kindly select " + requiredDays + " days!", Toast.LENGTH_SHORT).show();
                reopenForEdit(null);
                return;

            }

            // Gathers the PreferenceItemID of each preference whose Selected flag is present and
            // true; the has check keeps items that never had the key from throwing.
            for (int i = 0; i < preferenceItems.size(); i++) {
                for (int j = 0; j < preferenceItems.get(i).getJSONArray("Preferences").length(); j++) {
                    if (preferenceItems.get(i).getJSONArray("Preferences").getJSONObject(j).has("Selected") && preferenceItems.get(i).getJSONArray("Preferences").getJSONObject(j).getBoolean("Selected")) {
                        JSONObject item = new JSONObject();
                        item.put("PreferenceItemID", preferenceItems.get(i).getJSONArray("Preferences").getJSONObject(j).getInt("PreferenceItemID"));
                        preferenceItemIds.put(item);
                    }
                }

            }

            // The same Android id is sent as both DeviceID and UDID.
            requestBodyJson.put("LanguageCode", Manager.getSavedLocale());
            requestBodyJson.put("DeviceID", Manager.getInstance().getAndroidId());
            requestBodyJson.put("UDID", Manager.getInstance().getAndroidId());
            requestBodyJson.put("MealTypeID", mealTypeId);
            requestBodyJson.put("DayMapID", dayMapId);
            requestBodyJson.put("PackageID", packageId);
            requestBodyJson.put("FoodCategoryTypeID", foodCategoryTypeId);
            requestBodyJson.put("PreferenceItemIds", preferenceItemIds);
            requestBodyJson.put("SubscriptionAddOnItemIds", subscriptionAddOnItemIds);
            // Sends every schedule entry of the chosen day option, picked or not; the server can
            // tell them apart by IsSubscriptionDate.
            requestBodyJson.put("Schedules", schedules);
            JSONArray menuSchedulesRequest = new JSONArray();
            // Each menu date becomes an object with its ScheduledID, its Date sent as
            // ScheduleModifiedDate, and only the MenuItemIDs whose IsMenuSelected is true.
            for (int i = 0; i < menuSchedules.length(); i++) {
                JSONObject temp = new JSONObject();
                temp.put("ScheduledID", menuSchedules.getJSONObject(i).getInt("ScheduledID"));
                temp.put("ScheduleModifiedDate", menuSchedules.getJSONObject(i).getString("Date"));
                JSONArray menuitems = new JSONArray();
                for (int j = 0; j < menuSchedules.getJSONObject(i).getJSONArray("MenuScheduledItems").length(); j++) {
                    if (menuSchedules.getJSONObject(i).getJSONArray("MenuScheduledItems").getJSONObject(j).getBoolean("IsMenuSelected")) {
                        menuitems.put(menuSchedules.getJSONObject(i).getJSONArray("MenuScheduledItems").getJSONObject(j).getInt("MenuItemID"));

                    }

                }

                temp.put("MenuItemIDs", menuitems);
                menuSchedulesRequest.put(temp);
            }
            requestBodyJson.put("UserMenuScheduled", menuSchedulesRequest);

        } catch (JSONException e) {
            // A JSON error is only logged, and the request below is still sent with whatever
            // fields were put before the error.
            e.printStackTrace();
        }

        // The loading label falls back to the please_wait string resource when the shared label is
        // empty; the same pattern is used for every request here.
        RequestTask requestTask = new RequestTask(PackageDetailsActivity.this,
                4001,
                "https://shop.example/whitelabel/api/dashboard/addtocart",
                true,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        if (response.success) {
                            Toast.makeText(PackageDetailsActivity.this, response.message, Toast.LENGTH_SHORT).show();
                            // On success the shared Manager state is updated: cartCount goes up by
                            // one and lastSyncTime is reset to 0, presumably so other screens see
                            // the new cart.
                            Manager.getInstance().clearTempCarts = false;
                            Manager.getInstance().cartCount = Manager.getInstance().cartCount + 1;
                            Manager.getInstance().lastSyncTime = 0;
                            finish();

                        } else {
                            Toast.makeText(PackageDetailsActivity.this, response.message, Toast.LENGTH_SHORT).show();
                            // A failed add also closes the screen after showing the server
                            // message.
                            finish();

                        }
                    }
                }
        );
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestBodyJson);


    }

    /**
     * Expands the sheet only from the collapsed state; from any other state, including hidden, it
     * steps through collapsed to hidden, so a hidden sheet stays hidden.
     */
    public void ExpandBottomSheet(View view) {
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

    }

    /**
     * Hides the menu panel without saving; the next save will target the first date unless a date
     * is tapped again.
     */
    public void closeMenuPanel(View view) {
        findViewById(R.id.sliding_layout_panel_menu).setVisibility(View.GONE);
        selectedScheduleIndex = 0;

    }

    /**
     * Requests per-date menus for the currently picked dates and rebuilds the date list from the
     * response.
     */
    public void loadSchedules() {
        JSONObject requestBodyJson = new JSONObject();
        // A local list of ScheduledDate strings that shadows the schedules field; only dates with
        // IsSubscriptionDate true are included, so with no dates picked an empty array is sent.
        JSONArray schedules = new JSONArray();
        try {
            for (int i = 0; i < this.schedules.length(); i++) {
                boolean isBookable = this.schedules.getJSONObject(i).getBoolean("IsSubscriptionDate");
                if (isBookable) {
                    schedules.put(this.schedules.getJSONObject(i).getString("ScheduledDate"));
                }


            }
            requestBodyJson.put("LanguageCode", Manager.getSavedLocale());
            requestBodyJson.put("DeviceID", Manager.getInstance().getAndroidId());
            requestBodyJson.put("OrderID", 0);
            requestBodyJson.put("CurryCount", curryCount);
            requestBodyJson.put("CurryTypeIDs", curryTypeIds);
            requestBodyJson.put("FoodCategoryTypeID", foodCategoryTypeId);
            requestBodyJson.put("Schedules", schedules);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask requestTask = new RequestTask(PackageDetailsActivity.this,
                4001,
                "https://shop.example/whitelabel/api/scheduleMenu/getschedules",
                false,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        loading = false;
                        if (response.success) {
                            try {
                                // The whole Data array replaces menuSchedules, so menu picks saved
                                // into the earlier array are discarded whenever this request runs
                                // again.
                                menuSchedules = ((JSONObject) response.data).getJSONArray("Data");
                                menuItems.clear();
                                for (int i = 0; i < menuSchedules.length(); i++) {

                                    menuItems.add(menuSchedules.getJSONObject(i));

                                }

                                // A new adapter is created on every response instead of updating
                                // the old one, and saveMenu reads from whichever adapter is
                                // current.
                                menuAdapter = new MenuDateAdapter(
                                        PackageDetailsActivity.this,
                                        menuDateList,
                                        menuItems,
                                        new JsonStatusCallback() {
                                            // Tapping a menu date saves that date's own items at
                                            // the tapped position.
                                            @Override
                                            public void onJsonResult(JSONObject itemJson, int position) {
                                                selectedScheduleIndex = position;
                                                saveMenu(null);
                                            }
                                        }
                                );

                                menuDateList.setAdapter(menuAdapter);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        } else {
                            Toast.makeText(PackageDetailsActivity.this, response.message, Toast.LENGTH_SHORT).show();
                            // A failed menu request closes the whole screen, not just the menu
                            // list.
                            finish();
                        }
                    }
                }
        );
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestBodyJson);

    }


    /**
     * Closes the layers one at a time: an open bottom sheet first, then menu-picking mode, and
     * only then the screen.
     */
    @Override
    public void onBackPressed() {
        // Anything other than collapsed or hidden counts as open, including expanded and settling
        // states.
        if (sheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED && sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        } else {
            // The option body is gone only while menus are being picked, so back returns to
            // editing.
            if (findViewById(R.id.body_layout_ll).getVisibility() == View.GONE) {
                reopenForEdit(null);
            } else {
                finish();

            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_icon_img:
                // reopenForEdit already clears menuSelecting, so the reset below has no further
                // effect.
                if (menuSelecting) {
                    reopenForEdit(null);
                    menuSelecting = false;
                } else {
                    finish();

                }
                break;

            case R.id.minus_tv:
                changeCount(-1);
                break;

            case R.id.plus_tv:
                changeCount(1);

                break;
            case R.id.add_to_cart_tv:
                addToCart();

                break;

            // Buy now hides the bottom sheet the same way as back does and then runs the same
            // add-to-cart path as the cart button.
            case R.id.add_to_cart_now_tv:
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                addToCart();
                break;


        }

    }

    /**
     * Binds views and layout managers, starts the details request from the intent data, and sets
     * up the bottom sheet hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_details);

        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        analytics = FirebaseAnalytics.getInstance(this);
        menuDateList = (RecyclerView) findViewById(R.id.menu_date_list_rcv);
        menuDateList.setLayoutManager(new LinearLayoutManager(PackageDetailsActivity.this, RecyclerView.VERTICAL, false));
        // The menu-picking layout starts hidden; selectYourMenu shows it.
        findViewById(R.id.menu_layout_temp).setVisibility(View.GONE);

        itemNameText = (TextView) findViewById(R.id.item_name_tv);
        itemDescText = (TextView) findViewById(R.id.item_desc_tv);


        itemPriceText = (TextView) findViewById(R.id.item_price_tv);
        itemMainPriceText = (TextView) findViewById(R.id.item_main_price_tv);
        offerInfoText = (TextView) findViewById(R.id.offer_info_tv);
        addToCartText = (TextView) findViewById(R.id.add_to_cart_tv);
        buyNowText = (TextView) findViewById(R.id.add_to_cart_now_tv);
        counterText = (TextView) findViewById(R.id.counter_tv);
        plusText = (TextView) findViewById(R.id.plus_tv);
        minusText = (TextView) findViewById(R.id.minus_tv);
        mealTypeList = (RecyclerView) findViewById(R.id.meal_type_rcv);
        packageTypeList = (RecyclerView) findViewById(R.id.package_type_rcv);
        preferenceList = (RecyclerView) findViewById(R.id.preference_rcv);
        scheduleList = (RecyclerView) findViewById(R.id.schedule_rcv);
        addOnList = (RecyclerView) findViewById(R.id.add_on_recycler_view);
        menuList = (RecyclerView) findViewById(R.id.menu_rcv);
        categoryTypeList = (RecyclerView) findViewById(R.id.cat_type_rcv);
        categoryTypeList.setLayoutManager(new LinearLayoutManager(PackageDetailsActivity.this, RecyclerView.HORIZONTAL, false));
        mealTypeList.setLayoutManager(new LinearLayoutManager(PackageDetailsActivity.this, RecyclerView.HORIZONTAL, false));
        packageTypeList.setLayoutManager(new LinearLayoutManager(PackageDetailsActivity.this, RecyclerView.HORIZONTAL, false));
        preferenceList.setLayoutManager(new LinearLayoutManager(PackageDetailsActivity.this, RecyclerView.VERTICAL, false));
        // Schedule dates are laid out five per row and menu items three per row.
        scheduleList.setLayoutManager(new GridLayoutManager(PackageDetailsActivity.this, 5));
        addOnList.setLayoutManager(new LinearLayoutManager(PackageDetailsActivity.this, RecyclerView.HORIZONTAL, false));
        menuList.setLayoutManager(new GridLayoutManager(PackageDetailsActivity.this, 3));
        backIcon.setOnClickListener(this);
        plusText.setOnClickListener(this);
        minusText.setOnClickListener(this);
        addToCartText.setOnClickListener(this);
        buyNowText.setOnClickListener(this);
        productImage = (ImageView) findViewById(R.id.image_img);
        try {
            // The intent must carry a JSON string under "data" with an integer PackageID;
            // otherwise the JSONException branch below closes the screen.
            packageData = new JSONObject(getIntent().getStringExtra("data"));
            packageId = packageData.getInt("PackageID");

            Bundle bundle = new Bundle();
            bundle.putString("PAGE_NAME", "PACKAGE DETAILS");
            bundle.putInt("PACKAGE_ID", packageId);
            bundle.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
            bundle.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion());
            bundle.putString("APP_VERSION", Manager.getInstance().getAppVersionName());

            // Logs a landing event to Firebase Analytics with page name, package id, user id,
            // device details and app version.
            analytics.logEvent("USER_LANDED_ON", bundle);

            // The details request runs asynchronously, so the bottom sheet setup below finishes
            // before any data is bound.
            loadPackageDetails(packageId);
        } catch (JSONException e) {
            e.printStackTrace();
            // finish does not return from onCreate, so the bottom sheet is still set up after a
            // parse error.
            finish();
            Toast.makeText(PackageDetailsActivity.this, "Ooops... Something went wrong!!!", Toast.LENGTH_SHORT).show();

        }

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);

        bottomSheetView = coordinatorLayout.findViewById(R.id.bottomsheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheetView);

        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // The sheet starts hidden and is only opened by ExpandBottomSheet.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

    }

    /**
     * Switches the page back to option editing, the reverse of selectYourMenu; the view argument
     * is ignored, so it is called with null from code.
     */
    public void reopenForEdit(View view) {
        ((NestedScrollView) findViewById(R.id.body_layout)).fullScroll(View.FOCUS_UP);
        ((NestedScrollView) findViewById(R.id.body_layout)).scrollTo(0, 0);

        findViewById(R.id.cancel_menu_layout).setVisibility(View.GONE);
        findViewById(R.id.select_menu_tv).setVisibility(View.VISIBLE);
        findViewById(R.id.body_layout_ll).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_layout_temp).setVisibility(View.GONE);
        // The add-to-cart button is shown only in menu-picking mode, so cart requests come only
        // after dates and menus have been reviewed.
        addToCartText.setVisibility(View.GONE);
        findViewById(R.id.menu_desc_tv).setVisibility(View.GONE);
        findViewById(R.id.item_desc_tv).setVisibility(View.VISIBLE);
        menuSelecting = false;
    }

    /**
     * Stores the adapter's current menu items into the selected date of menuSchedules and, if at
     * least one is picked, closes the panel and refreshes the date list.
     */
    public void saveMenu(View view) {
        // getLastNestedItems supplies the items shown for the date being edited, including
        // unpicked ones.
        List<JSONObject> menuItems = menuAdapter.getLastNestedItems();

        JSONArray menuScheduledItems = new JSONArray();
        int count = 0;

        try {
            for (int i = 0; i < menuItems.size(); i++) {
                if (menuItems.get(i).getBoolean("IsMenuSelected")) {
                    int type = menuItems.get(i).getInt("MenuItemTypeID");
                    count++;
                }


                // Every item is stored, not just picked ones, so addToCart can filter on
                // IsMenuSelected later.
                menuScheduledItems.put(menuItems.get(i));

            }

            // The write happens before the count check, so the date's items are updated even when
            // the user is told to pick something.
            menuSchedules.getJSONObject(selectedScheduleIndex).put("MenuScheduledItems", menuScheduledItems);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no picked items, for example all IsMenuSelected false, the toast is shown and the
        // panel stays open.
        if (count == 0) {
            Toast.makeText(PackageDetailsActivity.this, "Please select your menu item!", Toast.LENGTH_SHORT).show();
            return;
        }

        findViewById(R.id.sliding_layout_panel_menu).setVisibility(View.GONE);

        // Rebuilds the shared menuItems list from menuSchedules so the date adapter reflects the
        // saved picks.
        this.menuItems.clear();
        for (int i = 0; i < menuSchedules.length(); i++) {
            try {

                this.menuItems.add(menuSchedules.getJSONObject(i));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        menuAdapter.setItems(this.menuItems);


    }

    /**
     * Enters menu-picking mode, but only when exactly requiredDays dates are picked.
     */
    public void selectYourMenu(View view) {
        // Scrolls the date list to position 1, which needs a list with at least two dates to move.
        menuDateList.getLayoutManager().smoothScrollToPosition(menuDateList, new RecyclerView.State(), 1);

        ((NestedScrollView) findViewById(R.id.body_layout)).fullScroll(View.FOCUS_UP);
        ((NestedScrollView) findViewById(R.id.body_layout)).scrollTo(0, 0);

        DebugLogger.log("selectYourMenu", "" + menuItems.size());


        int count = 0;
        try {
            for (int i = 0; i < schedules.length(); i++) {
                boolean isBookable = schedules.getJSONObject(i).getBoolean("IsSubscriptionDate");
                if (isBookable) {
                    count++;
                }


            }

            if (requiredDays != count) {
                Toast.makeText(PackageDetailsActivity.this, "Kindly Select " + requiredDays + " Meal Days!", Toast.LENGTH_SHORT).show();
                reopenForEdit(null);
                return;

            }
            findViewById(R.id.cancel_menu_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.body_layout_ll).setVisibility(View.GONE);
            findViewById(R.id.menu_layout_temp).setVisibility(View.VISIBLE);
            addToCartText.setVisibility(View.VISIBLE);
            findViewById(R.id.menu_desc_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.item_desc_tv).setVisibility(View.GONE);
            // Hides the tapped button itself, so this method needs the non-null view passed from
            // the layout, unlike reopenForEdit.
            view.setVisibility(View.INVISIBLE);
            menuSelecting = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Adds i to quantity; only zero is caught, so with steps of plus or minus one the count never
     * drops below 1, e.g. 1 plus -1 gives 0, which is reset to 1 with a toast.
     */
    private void changeCount(int i) {
        quantity = quantity + i;
        if (quantity == 0) {
            Toast.makeText(PackageDetailsActivity.this, "Count can't be zero!", Toast.LENGTH_SHORT).show();
            quantity = 1;
        }
        counterText.setText(String.valueOf(quantity));

    }

    /**
     * Fetches the package details, stores their parts in fields, binds the views and then fetches
     * menus.
     */
    public void loadPackageDetails(int packageId) {
        JSONObject requestBodyJson = new JSONObject();
        try {

            requestBodyJson.put("LanguageCode", Manager.getSavedLocale());
            requestBodyJson.put("DeviceID", Manager.getInstance().getAndroidId());
            requestBodyJson.put("PackageID", packageId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask requestTask = new RequestTask(PackageDetailsActivity.this,
                4001,
                "https://shop.example/whitelabel/api/dashboard/packagedetails",
                true,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        if (response.success) {
                            // The body is revealed only after a successful response, so a failed
                            // request shows nothing before the screen closes.
                            findViewById(R.id.body_layout).setVisibility(View.VISIBLE);
                            try {
                                productDetails = ((JSONObject) response.data).getJSONObject("Details");

                                curryCount = productDetails.getInt("CurryCount");
                                nonCurryCount = productDetails.getInt("NonCurryCount");
                                curryTypeIds = productDetails.getJSONArray("CurryTypeIDs");
                                foodCategories = productDetails.getJSONArray("FoodCategories");

                                days = productDetails.getJSONArray("Days");
                                mealTypes = productDetails.getJSONArray("MealTypes");
                                preferenceCategories = productDetails.getJSONArray("PreferenceCategories");
                                addOnItems = productDetails.getJSONArray("AddOnItems");
                                isAddedToCart = productDetails.getBoolean("IsAddedToCart");


                                // bindDetails must run before loadSchedules, because it sets
                                // foodCategoryTypeId, requiredDays and schedules from the first
                                // options, which the menu request reads.
                                bindDetails(productDetails);

                                loadSchedules();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(PackageDetailsActivity.this, response.message, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }
        );
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestBodyJson);
    }

    /**
     * Fills the header and builds the category, meal type, day option and preference lists,
     * choosing defaults and wiring each choice to refresh menus.
     */
    private void bindDetails(JSONObject productDetails) {
        try {


            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(productDetails.getString("ImageURL"), productImage, Manager.getInstance().imageConfig);

            itemNameText.setText(productDetails.getString("Name"));
            itemDescText.setText(productDetails.getString("ShortDescription"));

            categoryItems.clear();
            for (int i = 0; i < foodCategories.length(); i++) {
                JSONObject item = foodCategories.getJSONObject(i);
                DebugLogger.log("mFoodCategories", item.toString());
                // Marks the category matching the current id; on first load the id is 0, so the
                // block below chooses the first category instead.
                if (item.getInt("FoodCategoryTypeID") == foodCategoryTypeId) {
                    item.put("Selected", true);
                } else {
                    item.put("Selected", false);
                }
                categoryItems.add(item);
            }
            if (foodCategoryTypeId == 0) {
                foodCategoryTypeId = categoryItems.get(0).getInt("FoodCategoryTypeID");
                categoryItems.get(0).put("Selected", true);
            }
            // Picking a category only updates the id and refetches menus; the category list itself
            // is not rebuilt here.
            categoryAdapter = new TypeAdapter(PackageDetailsActivity.this, categoryTypeList, categoryItems, new JsonStatusCallback() {
                @Override
                public void onJsonResult(JSONObject itemJson, int position) {
                    try {
                        foodCategoryTypeId = itemJson.getInt("FoodCategoryTypeID");
                        loadSchedules();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });

            categoryTypeList.setAdapter(categoryAdapter);

            mealTypeItems.clear();

            for (int i = 0; i < mealTypes.length(); i++) {
                JSONObject item = mealTypes.getJSONObject(i);
                // The first meal type is selected by default, and its id is what the cart request
                // sends unless the user picks another.
                if (i == 0) {
                    item.put("Selected", true);
                    mealTypeId = item.getInt("MealTypeID");

                } else {
                    item.put("Selected", false);
                }
                mealTypeItems.add(item);

            }
            mealTypeAdapter = new TypeAdapter(PackageDetailsActivity.this, mealTypeList, mealTypeItems, new JsonStatusCallback() {
                @Override
                public void onJsonResult(JSONObject itemJson, int position) {
                    try {
                        mealTypeId = itemJson.getInt("MealTypeID");
                        loadSchedules();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });

            mealTypeList.setAdapter(mealTypeAdapter);


            dayItems.clear();


            for (int i = 0; i < days.length(); i++) {
                JSONObject item = days.getJSONObject(i);
                // Builds the label from NoOfMeals, so an option with 20 meals is shown as "20
                // Days".
                item.put("Name", item.getString("NoOfMeals") + " Days");
                // The first day option sets the initial dayMapId, requiredDays, schedules and
                // pricing.
                if (i == 0) {
                    item.put("Selected", true);

                    dayMapId = item.getInt("DayMapID");
                    requiredDays = item.getInt("NoOfMeals");

                    schedules = item.getJSONArray("Scheudles");
                    bindPricing(item);
                } else {
                    item.put("Selected", false);
                }
                dayItems.add(item);

            }
            // Choosing a day option swaps in its schedule entries and required count, so dates
            // picked under the previous option no longer count.
            packageTypeAdapter = new TypeAdapter(PackageDetailsActivity.this, packageTypeList, dayItems, new JsonStatusCallback() {
                @Override
                public void onJsonResult(JSONObject itemJson, int position) {
                    try {
                        dayMapId = itemJson.getInt("DayMapID");
                        requiredDays = itemJson.getInt("NoOfMeals");

                        schedules = itemJson.getJSONArray("Scheudles");
                        bindPricing(itemJson);
                        loadSchedules();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            packageTypeList.setAdapter(packageTypeAdapter);

            visiblePreferences.clear();
            for (int i = 0; i < preferenceCategories.length(); i++) {
                JSONObject cat = preferenceCategories.getJSONObject(i);
                // Categories with an empty Preferences array are left out of the list entirely.
                if (cat.getJSONArray("Preferences").length() != 0) {

                    visiblePreferences.add(cat);


                }

            }

            preferenceAdapter = new PreferenceCategoryAdapter(PackageDetailsActivity.this, preferenceList, visiblePreferences, new JsonStatusCallback() {
                @Override
                public void onJsonResult(JSONObject itemJson, int position) {

                }
            });
            preferenceList.setAdapter(preferenceAdapter);

            // With no visible categories the preference section and its separator are hidden and
            // the empty view is shown instead.
            if (visiblePreferences.isEmpty()) {
                findViewById(R.id.empty_preference).setVisibility(View.VISIBLE);
                findViewById(R.id.preference_layout).setVisibility(View.GONE);
                findViewById(R.id.sep_13_view).setVisibility(View.GONE);


            } else {
                findViewById(R.id.empty_preference).setVisibility(View.GONE);
                findViewById(R.id.preference_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.sep_13_view).setVisibility(View.VISIBLE);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Shows the special and main prices with an offer line, then rebuilds the schedule date grid
     * from the schedules field.
     */
    private void bindPricing(JSONObject itemJson) {
        try {
            String special = itemJson.getString("SpecialPrice");
            String main = itemJson.getString("Price");

            // An empty special price falls back to the main price, which makes the computed offer
            // 0 and hides the struck-through price.
            if (special.isEmpty()) {
                special = main;
            }


            double specialNumber = 0;
            double mainNumber = 0;
            // A price already ending in "KD" is shown as given and parsed from the text before it,
            // so "12.500 KD" becomes 12.5; a bare number such as "12.5" is formatted to "12.500
            // KD".
            if(special.contains("KD")) {
                specialNumber = Double.parseDouble(special.split("KD")[0].trim());
                itemPriceText.setText(special);


            }else{
                specialNumber = Double.parseDouble(special.trim());
                itemPriceText.setText(String.format("%s KD",priceFormat.format(specialNumber)));
            }

            if(main.contains("KD")) {
                mainNumber = Double.parseDouble(main.split("KD")[0].trim());
                itemMainPriceText.setText(main);


            }else{
                mainNumber = Double.parseDouble(main.trim());
                itemMainPriceText.setText(String.format("%s KD",priceFormat.format(mainNumber)));
            }

            itemMainPriceText.setPaintFlags(itemMainPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // For example, main 10.000 and special 8.000 give (10 - 8) * 100 / 10 = 20, shown as
            // "20% OFF"; a main price of 0 gives a non-positive or NaN result, which takes the
            // else branch.
            double offerPercentage = (mainNumber - specialNumber) * 100 / mainNumber;

            if (offerPercentage > 0) {

                offerInfoText.setText(String.format("%s%% OFF", (int) offerPercentage));
                itemMainPriceText.setVisibility(View.VISIBLE);
            } else {
                offerInfoText.setText("");
                itemMainPriceText.setVisibility(View.GONE);
            }

            DebugLogger.log("Offer", itemJson.getString("Offer").toString());

            // A JSON null Offer reads as the string "null" here; when present, the offer's
            // Description replaces the percentage text set above.
            if(itemJson.getString("Offer").equalsIgnoreCase("null") || itemJson.getJSONObject("Offer").getString("Description").equalsIgnoreCase("null")){
                offerInfoText.setVisibility(View.GONE);
            }else{
                offerInfoText.setVisibility(View.VISIBLE);
                offerInfoText.setText(itemJson.getJSONObject("Offer").getString("Description"));

            }

            scheduleItems.clear();
            // Each schedule entry gets Day, Month and Year fields from its Date, which must use
            // the MM/dd/yyyy pattern, or the ParseException branch stops the rebuild.
            for (int i = 0; i < schedules.length(); i++) {
                JSONObject item = schedules.getJSONObject(i);
                String date = item.getString("Date");
                // The formatters use the device's default locale, so the abbreviated month name
                // follows it.
                SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy");
                Date dateStr = inputFormat.parse(date);
                String day = new SimpleDateFormat("dd").format(dateStr);
                String month = new SimpleDateFormat("MMM").format(dateStr);
                String year = new SimpleDateFormat("yyyy").format(dateStr);
                item.put("Day", day);
                item.put("Month", month);
                item.put("Year", year);

                scheduleItems.add(item);

            }
            // Tapping a date flips its IsSubscriptionDate flag at the same position in schedules,
            // which matches the grid because scheduleItems is built from schedules in order.
            scheduleAdapter = new ScheduleAdapter(PackageDetailsActivity.this, scheduleList, scheduleItems, new JsonStatusCallback() {
                @Override
                public void onJsonResult(JSONObject scheduleJson, int position) {
                    try {
                        boolean checked = !scheduleJson.getBoolean("IsSubscriptionDate");

                        // Unpicking a date is always allowed.
                        if (!checked) {
                            schedules.getJSONObject(position).put("IsSubscriptionDate", checked);
                        } else {
                            // A date can only be added while fewer than the required days are selected
                            int count = 0;
                            for (int i = 0; i < schedules.length(); i++) {
                                if (schedules.getJSONObject(i).getBoolean("IsSubscriptionDate")) {
                                    count++;
                                }

                            }

                            DebugLogger.log("count", "" + count);
                            DebugLogger.log("mMaxDays", "" + requiredDays);
                            // With requiredDays 5, a sixth date is refused while five are already
                            // picked.
                            if (count < requiredDays) {
                                schedules.getJSONObject(position).put("IsSubscriptionDate", checked);
                            } else {
                                Toast.makeText(PackageDetailsActivity.this, "You Can Select Only " + requiredDays + " Meal Days!", Toast.LENGTH_SHORT).show();

                            }


                        }


                        // itemJson is the day option passed to this bindPricing call, so each
                        // toggle rebuilds the prices and grid for the same option and then
                        // refetches menus for the new date set.
                        bindPricing(itemJson);
                        loadSchedules();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            scheduleList.setAdapter(scheduleAdapter);


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


}
