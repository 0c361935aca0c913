/*
 * Shows the address passed in, wraps it in a message built from server or bundled label text, and
 * lists the delivery areas read from a cached location master, next to a full-width navigation
 * drawer built from a cached menu. onCreate binds the views, then loadLabels fills label text and
 * shared Manager fields, and showLocations renders the areas; loadProfileMenu rebuilds the drawer
 * each time fetchMenu runs. Drawer items start RequestTask calls whose callbacks open other
 * activities. onActivityResult routes their results by request code, chaining the subscription
 * picker, schedule and food preference screens through the shared pendingAction and
 * selectedSubscriptionIds state. A location result under request code 4 finishes this screen.
 */
package com.jalratix.shopnow;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.DebugLogger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNoLocationActivity extends AppCompatActivity {

    private ImageView menuIconView;
    private TextView loginText;
    private TextView logoutText;
    private TextView languageText;
    private TextView nameText;
    private TextView numberText;
    /**
     * Which flow a subscription pick continues into: 2 (set by MenuID 13) opens food preference,
     * and 1 (set by MenuID 14) opens a schedule screen and also selects the schedule title. It
     * returns to 0 when the picker is cancelled.
     */
    private int pendingAction = 0;
    private LinearLayout menuContainer, locationContainer;
    private TextView locationName, comingSoonText, saveLocationText, deliverLocationsText, deliverMessage;
    private ImageView settingsIcon;
    /**
     * Server label texts used by showLocations; while they stay empty, showLocations falls back to
     * the bundled string resources.
     */
    String notAbleToDeliverText = "";
    String expandingSoonText = "";
    String deliverLocationsHeader = "";
    /**
     * Address shown on screen and sent by saveLocation. It comes from the launch intent's address
     * extra, or is empty, and is replaced when the location screen is cancelled with an address.
     */
    private String address = "";
    /**
     * The launch intent's FROM extra, or -1 when absent. The value 1200 is passed on to
     * SetLocationActivity and makes an OK location result finish with RESULT_OK instead of opening
     * HomeActivity.
     */
    private int fromScreen = -1;


    /**
     * Closes the start drawer only when it is open, so it can be called after any menu action
     * whether or not the drawer is showing.
     */
    private void closeDrawer() {
        // 8388611 is Gravity.START
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(8388611)) {
            drawerLayout.closeDrawer(8388611);
        }

    }

    /**
     * Labels of the MobileHomeNoLocationScreen form, filled by loadLabels; stays empty when that
     * form is absent from the cache.
     */
    private JSONArray screenLabels = new JSONArray();

    /**
     * Reads the cached labels master JSON, an array of forms each with FormName and Labels, and
     * takes each label's text from the entry keyed by the saved locale code. Common labels go into
     * Manager fields shared with other screens; this screen's labels go into views and into the
     * fields read by showLocations. It writes to loginText, logoutText, comingSoonText,
     * saveLocationText and deliverLocationsText, so it must run after onCreate binds them. With an
     * empty cache nothing changes.
     */
    private void loadLabels() {

        if (!Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            try {
                JSONArray languageArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
                // Starts empty, so a missing MobileCommonScreen form leaves the first label loop
                // with nothing to do.
                JSONArray mThisScreenLanguageArray = new JSONArray();
                for (int i = 0; i < languageArray.length(); i++) {
                    if (languageArray.getJSONObject(i).getString("FormName").equals("MobileCommonScreen")) {
                        mThisScreenLanguageArray = languageArray.getJSONObject(i).getJSONArray("Labels");
                        break;
                    }
                }

                for (int i = 0; i < mThisScreenLanguageArray.length(); i++) {
                    JSONObject singleObj = mThisScreenLanguageArray.getJSONObject(i);
                    // getString throws JSONException when a label has no entry for this locale.
                    // The catch sits outside all loops, so every label after that one, in either
                    // form, stays unset.
                    String currentLanguage = Manager.getSavedLocale();

                    if (singleObj.getString("LabelKey").equals("done")) {
                        Manager.getInstance().doneLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("yes")) {
                        Manager.getInstance().yesLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("no")) {
                        Manager.getInstance().noLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("please_wait")) {
                        Manager.getInstance().pleaseWaitLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("back")) {
                        Manager.getInstance().backLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("ok")) {
                        Manager.getInstance().okLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("cancel")) {
                        Manager.getInstance().cancelLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("save")) {
                        Manager.getInstance().saveLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("work_in_progress")) {
                        Manager.getInstance().workInProgressLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("navigation_drawer_open")) {
                        Manager.getInstance().drawerOpenLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("navigation_drawer_close")) {
                        Manager.getInstance().drawerCloseLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("no_nw_connection")) {
                        Manager.getInstance().noNetworkLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("logout")) {
                        Manager.getInstance().logoutLabel = singleObj.getString(currentLanguage);
                        // Unlike most common labels, the login and logout texts also update
                        // visible drawer views here.
                        logoutText.setText(Manager.getInstance().logoutLabel);
                    }
                    if (singleObj.getString("LabelKey").equals("login")) {
                        Manager.getInstance().loginLabel = singleObj.getString(currentLanguage);
                        loginText.setText(Manager.getInstance().loginLabel);
                    }
                    if (singleObj.getString("LabelKey").equals("setup")) {
                        Manager.getInstance().setupLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("Knet")) {
                        Manager.getInstance().knetLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("payment_in_progress")) {
                        Manager.getInstance().paymentInProgressLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("try_again")) {
                        Manager.getInstance().tryAgainLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("transaction_cancel")) {
                        Manager.getInstance().transactionCancelLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("card_name")) {
                        Manager.getInstance().cardNameLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("transaction_failed")) {
                        Manager.getInstance().transactionFailedLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("order_no")) {
                        Manager.getInstance().orderNoLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("payment_failed")) {
                        Manager.getInstance().paymentFailedLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("need_help")) {
                        Manager.getInstance().needHelpLabel = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("paymet_success")) {
                        Manager.getInstance().paymentSuccessLabel = singleObj.getString(currentLanguage);
                    }
                }

                // A second pass over the same forms finds this screen's own labels.
                for (int i = 0; i < languageArray.length(); i++) {
                    if (languageArray.getJSONObject(i).getString("FormName").equals("MobileHomeNoLocationScreen")) {
                        screenLabels = languageArray.getJSONObject(i).getJSONArray("Labels");
                        break;
                    }
                }
                DebugLogger.log("HomeActivity", "mThisScreenLanguageArray : " + screenLabels.toString());
                for (int i = 0; i < screenLabels.length(); i++) {
                    JSONObject singleObj = screenLabels.getJSONObject(i);
                    String txt = "";
                    String currentLanguage = Manager.getSavedLocale();
                    // The coming-soon and save texts go straight to views. The not-able and
                    // expanding texts are only stored, because showLocations joins them with the
                    // address.
                    if (singleObj.getString("LabelKey").equals("tiffin_home_is_coming_soon")) {
                        txt = singleObj.getString(currentLanguage);
                        comingSoonText.setText(txt);
                    }
                    if (singleObj.getString("LabelKey").equals("we_r_not_able_to_deliver_to")) {
                        notAbleToDeliverText = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("expanding_soon_let_us_know_txt")) {
                        expandingSoonText = singleObj.getString(currentLanguage);
                    }
                    if (singleObj.getString("LabelKey").equals("bring_tiffin_home_to_my_city")) {
                        txt = singleObj.getString(currentLanguage);
                        saveLocationText.setText(txt);
                    }
                    // The header is both shown and stored, because showLocations rewrites
                    // deliverLocationsText from the stored value.
                    if (singleObj.getString("LabelKey").equals("we_deliver_to_these_location_txt")) {
                        deliverLocationsHeader = singleObj.getString(currentLanguage);
                        deliverLocationsText.setText(deliverLocationsHeader);
                    }
                    // Stored on Manager because fetchSubscriptions reads it for its empty-list
                    // toast.
                    if (singleObj.getString("LabelKey").equals("no_approved_subscription_txt")) {
                        Manager.getInstance().noApprovedSubscriptionLabel = singleObj.getString(currentLanguage);
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Requests the approved subscriptions for the saved language. On success it stores them in the
     * subscriptions field and either toasts that there are none or opens
     * SelectSubscriptionActivity with the whole list under request code 23; onActivityResult then
     * continues into the flow chosen by pendingAction. A failed response does nothing.
     */
    private void fetchSubscriptions() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A JSONException here only leaves LanguageCode out; the request is still sent.
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask = new RequestTask(this, 4001, "https://api.shop.example/whitelabel/api/dashboard/getapprovedsubscriptions",
                true, false, getString(R.string.please_wait), new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                if (apiResponse.success) {

                    try {
                        JSONObject apiData = (JSONObject) apiResponse.data;
                        // A missing Subscriptions key throws JSONException, which is caught, so no
                        // picker opens and subscriptions keeps its old value.
                        subscriptions = apiData.getJSONArray("Subscriptions");
                        // An empty list only toasts, so no picker opens and pendingAction keeps
                        // its value.
                        if (subscriptions.length() == 0) {
                            // A server label in noApprovedSubscriptionLabel is used when present; otherwise the
                            // bundled resource string is used.
                            Toast.makeText(HomeNoLocationActivity.this, Manager.getInstance().noApprovedSubscriptionLabel.isEmpty() ?
                                    getString(R.string.no_approved_subscription_txt) : Manager.getInstance().noApprovedSubscriptionLabel, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(HomeNoLocationActivity.this, SelectSubscriptionActivity.class);
                            intent.putExtra("SUBSCRIPTION_LIST", subscriptions.toString());
                            intent.putExtra("SELECTED_SUBSCRIPTION_ID", 0);
                            // The title depends on pendingAction: 1 gives the schedule title,
                            // anything else the food preference title. Each uses the Manager label
                            // when it is non-empty, or else the bundled string.
                            intent.putExtra("Title", pendingAction == 1 ? Manager.getInstance().customizeScheduleTitleLabel.isEmpty() ?
                                    getString(R.string.customize_schedule_title_text) : Manager.getInstance().customizeScheduleTitleLabel : Manager.getInstance().customizeFoodPreferenceTitleLabel.isEmpty() ?
                                    getString(R.string.customize_food_preference_title_text) : Manager.getInstance().customizeFoodPreferenceTitleLabel);
                            startActivityForResult(intent, 23);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        requestTask.execute(jsonObject);
    }

    /**
     * Shows the cached drawer menu at once when there is one, then sends a menu request. On
     * success it calls loadProfileMenu again, which reads the prefs cache rather than
     * apiResponse.data. A failure leaves the drawer as it was.
     */
    private void fetchMenu() {
        // Skipping the call on an empty cache avoids parsing an empty string, which would throw
        // inside loadProfileMenu and be swallowed there.
        if (!Manager.getInstance().getPrefsStore().getDashboardMenuCache().isEmpty()) {
            loadProfileMenu();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask = new RequestTask(this, 4011, "https://api.shop.example/whitelabel/api/menu/details",
                false, false, getString(R.string.please_wait), new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                if (apiResponse.success) {
                    loadProfileMenu();
                }
            }
        });
        requestTask.execute(jsonObject);

    }

    /**
     * Requests form labels with an empty body and ends by finishing this activity with result code
     * 70002. After a success it first applies labels through loadLabels; after a failure it
     * retries itself up to two more times. Example: three failures in a row see retryCount 0, 1
     * and 2, sending three requests before finishing; a success on the second attempt resets
     * retryCount to 0.
     */
    private void fetchFormLabels() {
        JSONObject data = new JSONObject();

        RequestTask requestTask = new RequestTask(
                this,
                4004,
                "https://api.shop.example/whitelabel/api/FormLabels",
                true,
                false,
                getString(R.string.please_wait),
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse apiResponse) {
                        if (apiResponse.success) {
                            // Reset so that a later call gets its full set of retries again.
                            retryCount = 0;
                            loadLabels();
                            setResult(70002);
                            finish();
                        } else {
                            // retry
                            if (retryCount < 2) {
                                retryCount++;
                                fetchFormLabels();
                            } else {
                                setResult(70002);
                                finish();
                            }
                        }
                    }
                }
        );
        requestTask.execute(data);
    }

    /**
     * Failed fetchFormLabels attempts since the last success, capped at 2.
     */
    private int retryCount = 0;

    /**
     * Sends a logout request. On success it toasts, calls clearAll on the prefs store and
     * logoutUser on Manager, closes the drawer, then calls fetchFormLabels, which finishes this
     * activity. On failure it toasts the server message and clears nothing.
     */
    private void logout() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask = new RequestTask(this, 4001, "https://api.shop.example/whitelabel/api/user/logout",
                true, false, getString(R.string.please_wait), new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                if (apiResponse.success) {
                    Toast.makeText(HomeNoLocationActivity.this, R.string.logout_success, Toast.LENGTH_SHORT).show();
                    Manager.getInstance().getPrefsStore().clearAll();
                    Manager.getInstance().logoutUser();
                    closeDrawer();
                    fetchFormLabels();
                } else {
                    Toast.makeText(HomeNoLocationActivity.this, apiResponse.message, Toast.LENGTH_SHORT).show();
                }
            }
        });
        requestTask.execute(jsonObject);
    }

    /**
     * Latest approved subscriptions from fetchSubscriptions; showSubscriptionList flags these same
     * objects with SelectedOnce.
     */
    private JSONArray subscriptions = new JSONArray();

    private void openOrderListing() {
        startActivityForResult(new Intent(this, OrderListingActivity.class), 15);
    }


    /**
     * Reopens the subscription picker after a schedule or food preference screen returns. It
     * preselects the first subscription not yet picked in this activity and sets SelectedOnce on
     * every entry. Example: IDs 5, 8 and 9 with 5 already picked give SelectedOnce true, false,
     * false and a selectedId of 8. When every ID has been picked, or the list is empty, no picker
     * opens and the chain ends.
     */
    private void showSubscriptionList() {
        JSONArray newSubscriptions = new JSONArray();
        int selectedId = 0;
        boolean shouldShowSubscriptionList = false;
        try {
            for (int i = 0; i < subscriptions.length(); i++) {
                JSONObject jsonObject = subscriptions.getJSONObject(i);
                int subscriptionDetailId = jsonObject.getInt("SubscriptionDetailID");
                if (i == 0) {
                    selectedId = subscriptionDetailId;
                }
                if (!selectedSubscriptionIds.contains(subscriptionDetailId)) {
                    if (!shouldShowSubscriptionList) {
                        shouldShowSubscriptionList = true;
                        selectedId = subscriptionDetailId;
                    }
                    // put changes the object stored in subscriptions itself, so the flags also
                    // remain on the field's entries.
                    jsonObject.put("SelectedOnce", false);
                } else {
                    jsonObject.put("SelectedOnce", true);
                }
                newSubscriptions.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After a JSONException partway through, only the entries read before it are sent, and
        // only if one of them was unpicked.
        if (shouldShowSubscriptionList) {
            Intent intent = new Intent(this, SelectSubscriptionActivity.class);
            intent.putExtra("SUBSCRIPTION_LIST", newSubscriptions.toString());
            intent.putExtra("SELECTED_SUBSCRIPTION_ID", selectedId);
            intent.putExtra("Title", pendingAction == 1 ? Manager.getInstance().customizeScheduleTitleLabel.isEmpty() ?
                    getString(R.string.customize_schedule_title_text) : Manager.getInstance().customizeScheduleTitleLabel : Manager.getInstance().customizeFoodPreferenceTitleLabel.isEmpty() ?
                    getString(R.string.customize_food_preference_title_text) : Manager.getInstance().customizeFoodPreferenceTitleLabel);
            startActivityForResult(intent, 23);
        }
    }


    /**
     * Puts the address in the header and builds the message as the not-able text, a space, the
     * address, a space, then the expanding text. Each text is the server label or else the bundled
     * string, so for address Springfield the message reads: first text, Springfield, second text.
     * It then rebuilds the area list from the cached location master, one row per governorate.
     * When that cache is empty, the previous rows stay.
     */
    private void showLocations() {
        locationName.setText(address);
        deliverMessage.setText(""
                + (notAbleToDeliverText.isEmpty() ? getString(R.string.we_r_not_able_to_deliver_to) : notAbleToDeliverText)
                + " " + address
                + " " + (expandingSoonText.isEmpty() ? getString(R.string.expanding_soon_let_us_know_txt) : expandingSoonText));

        if (!Manager.getInstance().getPrefsStore().getLocationMasterCache().isEmpty()) {
            try {

                JSONObject jsonObject = new JSONObject(Manager.getInstance().getPrefsStore().getLocationMasterCache());
                JSONArray governates = jsonObject.getJSONArray("Governorates");
                // Clearing first keeps repeated calls, such as after a new address arrives from
                // the location screen, from stacking duplicate rows.
                locationContainer.removeAllViews();
                for (int i = 0; i < governates.length(); i++) {
                    JSONObject obj = governates.getJSONObject(i);
                    JSONArray areas = obj.getJSONArray("Areas");
                    View itemView = View.inflate(this, R.layout.no_location_avl_location_list_item, null);
                    TextView label1 = itemView.findViewById(R.id.label_1);
                    TextView label2 = itemView.findViewById(R.id.label_2);


                    String str = "";

                    // Area names are joined with a comma and a line break: areas A and B become A,
                    // then B on the next line.
                    for (int j = 0; j < areas.length(); j++) {
                        JSONObject item = areas.getJSONObject(j);
                        if (!str.isEmpty()) {
                            str = str + ",\n";
                        }
                        str = str + item.getString("AreaName");
                        label2.setText(str);
                    }
                    // A governorate with no areas never sets label2, so its row hides that view.
                    if (label2.getText().toString().trim().isEmpty()) {
                        label2.setVisibility(View.GONE);
                    }
                    locationContainer.addView(itemView);
                }
                // Rewrites the header from the stored server label, or the bundled string when
                // none was loaded.
                deliverLocationsText.setText("" +
                        (deliverLocationsHeader.isEmpty() ? getString(R.string.we_deliver_to_these_location_txt) : deliverLocationsHeader)
                        + "");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds the drawer from the cached dashboard menu. It shows the user's name and number (also
     * copied to Manager) and the current language's display name from the cached language list. It
     * sets login versus logout visibility from the login state, then adds one header row per
     * parent menu followed by one icon row per item. An empty cache or any missing key throws
     * JSONException, which is caught and stops the rebuild at that point, so a partly built drawer
     * can remain.
     */
    private void loadProfileMenu() {
        try {
            JSONObject menuObj = new JSONObject(Manager.getInstance().getPrefsStore().getDashboardMenuCache());

            String name = menuObj.getString("Name");
            nameText.setText(name);
            numberText.setText(menuObj.getString("MobileNumber"));
            Manager.getInstance().userName = name;
            Manager.getInstance().userMobileNumber = menuObj.getString("MobileNumber");
            if (!Manager.getInstance().getPrefsStore().getLanguageDataCache().isEmpty()) {
                JSONObject languageJson = new JSONObject(Manager.getInstance().getPrefsStore().getLanguageDataCache());
                if (languageJson.has("Languages")) {
                    JSONArray languagesArray = languageJson.getJSONArray("Languages");
                    for (int i = 0; i < languagesArray.length(); i++) {
                        JSONObject current = languagesArray.getJSONObject(i);
                        // Codes compare ignoring case, so a saved locale en matches a code EN.
                        if (current.getString("Code").equalsIgnoreCase(Manager.getSavedLocale())) {
                            languageText.setText(current.getString("Name"));
                            break;
                        }
                    }
                }
            }


            if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
                loginText.setVisibility(View.VISIBLE);
                nameText.setVisibility(View.GONE);
                numberText.setVisibility(View.GONE);
                logoutText.setVisibility(View.GONE);
            } else {
                loginText.setVisibility(View.GONE);
                nameText.setVisibility(View.VISIBLE);
                numberText.setVisibility(View.VISIBLE);
                logoutText.setVisibility(View.VISIBLE);
            }

            JSONArray menus = menuObj.getJSONArray("Menus");
            // Cleared before rebuilding because fetchMenu calls this repeatedly, twice per call
            // when the cache is non-empty.
            menuContainer.removeAllViews();
            for (int i = 0; i < menus.length(); i++) {
                JSONObject menuHeaderObj = menus.getJSONObject(i);
                View itemView = View.inflate(this, R.layout.menu_hdr_text_item_layout, null);
                TextView headerText = itemView.findViewById(R.id.text_tv);
                headerText.setText(menuHeaderObj.getString("ParentMenuName"));
                menuContainer.addView(itemView);
                JSONArray menuItems = menuHeaderObj.getJSONArray("MenuItems");
                for (int j = 0; j < menuItems.length(); j++) {
                    JSONObject menuItemObj = menuItems.getJSONObject(j);
                    View subMenuItemView = View.inflate(this, R.layout.menu_image_text_item_layout, null);
                    ImageView logoImg = subMenuItemView.findViewById(R.id.icon_img);
                    TextView menuText = subMenuItemView.findViewById(R.id.text_tv);
                    menuText.setText(menuItemObj.getString("MenuName"));
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(menuItemObj.getString("MenuIconURL"), logoImg);
                    // The item JSON travels in the view's tag, so the listener reads the MenuID of
                    // the row that was tapped.
                    menuText.setTag(menuItemObj);
                    // Dispatch on MenuID: 13 and 14 set pendingAction to 2 and 1 and fetch
                    // subscriptions; 15, 19, 20, 21 and 37 load a page through openCustomPage; 16
                    // opens the order list; 18 opens the contact screen; 48 shares a store link;
                    // 12 and 17 only close the drawer. Any other ID does nothing.
                    menuText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JSONObject object = (JSONObject) view.getTag();
                            Intent intent = new Intent();
                            try {
                                if (object.getInt("MenuID") == 12) {
                                    closeDrawer();
                                } else if (object.getInt("MenuID") == 13) {
                                    // pendingAction must be set before fetchSubscriptions, because
                                    // both the request callback and the later picker result read
                                    // it to choose the title and the next screen.
                                    pendingAction = 2;
                                    fetchSubscriptions();
                                    closeDrawer();
                                } else if (object.getInt("MenuID") == 14) {
                                    pendingAction = 1;
                                    fetchSubscriptions();
                                    closeDrawer();
                                } else if (object.getInt("MenuID") == 15) {
                                    openCustomPage(15);
                                    closeDrawer();
                                } else if (object.getInt("MenuID") == 16) {
                                    openOrderListing();
                                    closeDrawer();
                                } else if (object.getInt("MenuID") == 17) {
                                    closeDrawer();
                                    return;
                                } else if (object.getInt("MenuID") == 18) {
                                    intent.setClass(HomeNoLocationActivity.this, ContactUsActivity.class);
                                    startActivity(intent);
                                    closeDrawer();
                                } else if (object.getInt("MenuID") == 19) {
                                    openCustomPage(19);
                                    closeDrawer();
                                } else if (object.getInt("MenuID") == 20) {
                                    openCustomPage(20);
                                    closeDrawer();
                                } else if (object.getInt("MenuID") == 21) {
                                    openCustomPage(21);
                                    closeDrawer();
                                } else if (object.getInt("MenuID") == 37) {
                                    openCustomPage(37);
                                    closeDrawer();
                                } else if (object.getInt("MenuID") == 48) {
                                    try {
                                        // Builds a plain-text share message that appends this
                                        // app's package name to the store link, with the app name
                                        // as subject. If the package lookup fails, nothing is
                                        // shared but the drawer still closes.
                                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                        int versionCode = pInfo.versionCode;
                                        String versionName = pInfo.versionName;
                                        Intent shareIntent = new Intent();
                                        shareIntent.setAction(Intent.ACTION_SEND);
                                        shareIntent.setType("text/plain");
                                        String downloadLink = "Please install this app.\nhttps://play.google.com/store/apps/details?id="
                                                + pInfo.packageName;
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, downloadLink);
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                        startActivity(shareIntent);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    closeDrawer();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    menuContainer.addView(subMenuItemView);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes results by request code: 23 comes from the subscription picker, 13 from either
     * schedule screen, 12 from food preference, 3 from login and 4 from the location screen. Codes
     * 23, 13 and 12 form a loop: a pick opens the screen chosen by pendingAction, and its return
     * leads to showSubscriptionList, which reopens the picker. The loop stops when no unpicked
     * subscription is left, when the picker is cancelled, or when a schedule screen returns any
     * other result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 23) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String name = data.getStringExtra("Name");
                    // A result without the ID records 0 as picked.
                    int subscriptionDetailId = data.getIntExtra("SubscriptionDetailID", 0);
                    if (!selectedSubscriptionIds.contains(subscriptionDetailId)) {
                        selectedSubscriptionIds.add(subscriptionDetailId);
                    }
                    // pendingAction is not reset here, so later picks in the same loop go to the
                    // same flow until a cancel sets it to 0.
                    if (pendingAction == 2) {
                        openFoodPreference(subscriptionDetailId);
                    } else if (pendingAction == 1) {
                        openScheduleMeal(subscriptionDetailId);
                    }
                }
            } else {
                pendingAction = 0;
            }
        } else if (requestCode == 3) {
            // Only result code 201 from login refreshes the drawer; other login results are
            // ignored.
            if (resultCode == 201) {
                fetchMenu();
            }
        } else if (requestCode == 4) {
            // A cancelled location screen that still returns an address updates this screen, while
            // RESULT_OK leaves it.
            if (resultCode == RESULT_CANCELED) {
                if (data != null && data.hasExtra("address")) {
                    address = data.getStringExtra("address");
                    showLocations();
                }
            } else if (resultCode == RESULT_OK) {
                // A launch with FROM 1200 returns RESULT_OK to its caller, and any other launch
                // opens HomeActivity; in both cases this screen finishes.
                if (fromScreen == 1200) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    startActivity(new Intent(this, HomeActivity.class));
                    finish();
                }
            }
        } else if (requestCode == 13) {
            // A successful schedule result moves on to food preference for the returned
            // subscription, and that screen's result under code 12 then calls
            // showSubscriptionList.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(HomeNoLocationActivity.this, FoodPreferenceActivity.class);
                if (data != null) {
                    if (data.hasExtra("SubscriptionDetailID")) {
                        intent.putExtra("SubscriptionDetailID", data.getIntExtra("SubscriptionDetailID", 0));
                    }
                }
                startActivityForResult(intent, 12);
            } else if (resultCode == 10004) {
                // Result 10004 skips food preference and goes straight back to the picker.
                showSubscriptionList();
            }
        } else if (requestCode == 12) {
            // Any result from food preference, including a cancel, moves on to the next unpicked
            // subscription.
            showSubscriptionList();
        }
    }


    /**
     * Back first closes an open drawer and only leaves the screen when the drawer is already shut.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(8388611)) {
            drawerLayout.closeDrawer(8388611);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds views and listeners, sets up the drawer toggle, then renders labels and locations. A
     * missing network connection opens InternetIssueActivity on top of this screen without
     * finishing it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_no_location);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar's bar here because setSupportActionBar ran just
        // before.
        actionBar.setTitle("");

        if (getIntent().hasExtra("FROM")) {
            fromScreen = getIntent().getIntExtra("FROM", -1);
        }
        locationContainer = findViewById(R.id.location_container);
        address = getIntent().hasExtra("address") ? getIntent().getStringExtra("address") : "";
        comingSoonText = findViewById(R.id.label_1);
        deliverMessage = findViewById(R.id.label_2);
        deliverLocationsText = findViewById(R.id.label_3);
        saveLocationText = findViewById(R.id.save_location_for_service_tv);
        saveLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the address field at click time, so an address changed by the location
                // screen is the one that gets saved.
                saveLocation(address);
            }
        });
        locationName = findViewById(R.id.location_name);
        locationName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(HomeNoLocationActivity.this, SetLocationActivity.class);
                // Only the value 1200 is forwarded; other launches start the location screen
                // without a FROM extra.
                if (fromScreen == 1200) {
                    intent.putExtra("FROM", fromScreen);
                }
                startActivityForResult(intent, 4);
            }
        });
        settingsIcon = findViewById(R.id.settings_icon_img);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(HomeNoLocationActivity.this, AddressListingActivity.class);
                intent.putExtra("INTENT_FROM", 7000);
                startActivityForResult(intent, 7);
            }
        });
        logoutText = findViewById(R.id.logout_tv);
        logoutText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logout();
            }
        });
        loginText = findViewById(R.id.login_tv);
        loginText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNoLocationActivity.this, LoginActivity.class);
                // Login uses request code 3, whose result 201 makes onActivityResult refresh the
                // menu.
                startActivityForResult(intent, 3);
                closeDrawer();
            }
        });
        nameText = findViewById(R.id.name_tv);
        numberText = findViewById(R.id.number_tv);
        TextView emailText = findViewById(R.id.email_tv);
        languageText = findViewById(R.id.language_tv);
        languageText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNoLocationActivity.this, LanguageSettingsActivity.class);
                intent.putExtra("INTENT_FROM", 101);
                startActivity(intent);
                closeDrawer();
            }
        });
        menuContainer = findViewById(R.id.section_1_layout);
        menuIconView = findViewById(R.id.menu_icon_img);
        // Each tap toggles the drawer and also refreshes the menu, whether the drawer is opening
        // or closing.
        menuIconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                if (drawerLayout.isDrawerOpen(8388611)) {
                    drawerLayout.closeDrawer(8388611);
                } else {
                    drawerLayout.openDrawer(8388611);
                }
                fetchMenu();
            }
        });
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState sets the toggle's indicator to match the drawer's current open or closed
        // state.
        actionBarDrawerToggle.syncState();

        // The navigation drawer spans the full screen width
        NavigationView navigationView = findViewById(R.id.nav_view);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
        params.width = metrics.widthPixels;
        navigationView.setLayoutParams(params);

        ImageView closeIcon = findViewById(R.id.close_icon_img);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDrawer();
            }
        });

        // showLocations reads notAbleToDeliverText and the other stored labels, so loadLabels must
        // run first.
        loadLabels();
        showLocations();
        if (!NetworkUtils.isNetworkConnected(this)) {
            Intent intent = new Intent(this, InternetIssueActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Subscription IDs picked in this activity, in pick order and without duplicates;
     * showSubscriptionList uses it to find the next unpicked one.
     */
    private List<Integer> selectedSubscriptionIds = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opens food preference under request code 12, whose result leads back to
     * showSubscriptionList.
     */
    private void openFoodPreference(int subscriptionId) {
        Intent intent = new Intent(this, FoodPreferenceActivity.class);
        intent.putExtra("SubscriptionDetailID", subscriptionId);
        startActivityForResult(intent, 12);
    }

    /**
     * Fetches the page for the given MenuID in the saved language. On success it opens
     * CustomWebpageActivity with the response data as a JSON string; on failure it toasts the
     * server message. In both cases it then calls fetchMenu to refresh the drawer.
     */
    private void openCustomPage(int menuID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("MenuID", menuID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask = new RequestTask(this, 4001, "https://api.shop.example/whitelabel/api/page/get",
                true, false, getString(R.string.please_wait), new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                if (apiResponse.success) {
                    Intent intent = new Intent(HomeNoLocationActivity.this, CustomWebpageActivity.class);
                    intent.putExtra("data", ((JSONObject) apiResponse.data).toString());
                    startActivity(intent);
                } else {
                    Toast.makeText(HomeNoLocationActivity.this, apiResponse.message, Toast.LENGTH_SHORT).show();
                }
                fetchMenu();
            }
        });
        requestTask.execute(jsonObject);
    }

    /**
     * kitchenId 2 selects the alternate schedule screen. Both screens use request code 13, so
     * their results are handled the same way.
     */
    private void openScheduleMeal(int subscriptionId) {

        if (Manager.getInstance().kitchenId == 2) {

            Intent intent = new Intent(this, PhilipinesScheduleMealActivity.class);
            intent.putExtra("SubscriptionDetailID", subscriptionId);
            startActivityForResult(intent, 13);

        } else {
            Intent intent = new Intent(this, ScheduleMealActivity.class);
            intent.putExtra("SubscriptionDetailID", subscriptionId);
            startActivityForResult(intent, 13);
        }

    }

    /**
     * Sends the address as LocationName. On success it shows the server message in a dialog whose
     * OK button opens SetLocationActivity under request code 4, forwarding FROM only when it is
     * 1200. A failed request shows nothing.
     */
    private void saveLocation(String address) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("LocationName", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask = new RequestTask(this, 4001, "https://api.shop.example/whitelabel/api/location/newlocation",
                true, false, getString(R.string.please_wait), new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                if (apiResponse.success) {
                    Dialog dialog = new Dialog(HomeNoLocationActivity.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeNoLocationActivity.this);
                    builder.setMessage(apiResponse.message)
                            .setPositiveButton(Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(HomeNoLocationActivity.this, SetLocationActivity.class);
                                    if (fromScreen == 1200) {
                                        intent.putExtra("FROM", fromScreen);
                                    }
                                    startActivityForResult(intent, 4);
                                }
                            });
                    builder.create().show();
                }
            }
        });
        requestTask.execute(jsonObject);
    }


}
