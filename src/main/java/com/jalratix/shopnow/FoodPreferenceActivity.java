/*
 * Shows and edits the food choices for one subscription. onCreate reads the subscription, kitchen
 * and order IDs from the Intent and applies localized labels from stored master data. It then
 * requests the preference details, whose callback fills in the subscription name and chains into
 * loadSubscriptionPreferences; that call sets the veg/non-veg switch, the approval message and the
 * category list. Flipping the switch asks for confirmation and posts the change through
 * saveCategoryType, and the shared userInitiated flag keeps code-driven flips from reopening that
 * dialog. Save sends the item IDs gathered by updateSelectedIds, and every request failure shows
 * the server message as a toast.
 */
package com.jalratix.shopnow;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.suke.widget.SwitchButton;
import com.jalratix.shopnow.adapter.FoodCategoryAdapter;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.LocaleUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodPreferenceActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backIconView;
    private TextView subscriptionsNameView, saveView, messageView, vegLabelView, nonVegLabelView;
    private SwitchButton categorySwitch;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FoodCategoryAdapter adapter;

    /**
     * Subscriptions from the details response, searched by SubscriptionDetailID to find the
     * display name and order number.
     */
    private JSONArray subscriptions = new JSONArray();
    /**
     * Category groups from the last subscription response; it is replaced only when a new response
     * carries a usable Preferences value.
     */
    private JSONArray preferences = new JSONArray();
    /**
     * The subset of preferences handed to the adapter: only groups whose Items array is non-empty.
     */
    private List<JSONObject> items = new ArrayList<>();
    /**
     * All three stay 0 when the Intent has no SubscriptionDetailID extra; subscriptionDetailId can
     * later be replaced by onActivityResult.
     */
    private int subscriptionDetailId = 0, kitchenId = 0, OrderNumber = 0;
    /**
     * Item IDs sent by savePreferences, maintained by updateSelectedIds.
     */
    private List<Integer> mSelectedMealIds = new ArrayList<>();

    private JSONArray labels = new JSONArray();

    private String changeCategoryAlertText = "";
    /**
     * IsApproved holds the raw server boolean; approved is what enables the switch, and it is also
     * true when the server sends null.
     */
    private boolean IsApproved = false, approved = false;
    private String pendingApprovalMessage = "";

    private int categoryTypeId = 0;
    private JSONArray categoryTypes = new JSONArray();
    /**
     * Set just before code changes the switch so its listener skips the confirmation dialog; the
     * listener resets it to false.
     */
    private boolean userInitiated = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_preference);
        // This replaces the default handler for every thread in the process, not just for this
        // screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        backIconView = (ImageView) findViewById(R.id.back_icon_img);
        backIconView.setOnClickListener(this);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An RTL locale swaps in the mirrored back icon.
        boolean isLocaleRtl = LocaleUtils.isRtlLanguage(mPrefs.getString("locale_settings", ""));

        if (isLocaleRtl) {
            backIconView.setImageResource(R.drawable.back_icon_black_reverse);
        }

        vegLabelView = (TextView) findViewById(R.id.veg_label_tv);
        nonVegLabelView = (TextView) findViewById(R.id.non_veg_label_tv);

        categorySwitch = (SwitchButton) findViewById(R.id.category_switch);
        messageView = (TextView) findViewById(R.id.message_tv);

        subscriptionsNameView = (TextView) findViewById(R.id.subscriptions_name_tv);
        subscriptionsNameView.setOnClickListener(this);

        saveView = (TextView) findViewById(R.id.save_tv);
        saveView.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The other two extras are read only when this one is present, so a caller must pass
        // SubscriptionDetailID for KitchenID and OrderNumber to take effect.
        if (getIntent().hasExtra("SubscriptionDetailID")) {
            subscriptionDetailId = getIntent().getIntExtra("SubscriptionDetailID", 0);
            kitchenId = getIntent().getIntExtra("KitchenID", 0);
            OrderNumber = getIntent().getIntExtra("OrderNumber", 0);
        }

        // Kitchen ID 2 hides the veg/non-veg row and its separator, so the category switch can't
        // be reached there.
        if (kitchenId == 2) {
            findViewById(R.id.veg_non_veg_layout).setVisibility(View.GONE);
            findViewById(R.id.sep_5_0_view).setVisibility(View.GONE);
        }

        categorySwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final SwitchButton view, final boolean isChecked) {
                // Changes made in code set the flag beforehand; consume it without asking the user.
                if (userInitiated) {
                    userInitiated = false;
                    return;
                }

                // Cancel restores the switch, and the dialog can't be dismissed any other way, so
                // every flip ends either in a save or in a restore.
                Dialog dialog = new Dialog(FoodPreferenceActivity.this);
                AlertDialog.Builder builder = new AlertDialog.Builder(FoodPreferenceActivity.this);
                // A server-supplied alert text wins over the bundled string resource; the button
                // labels follow the same empty-means-fallback rule.
                builder.setMessage(!changeCategoryAlertText.isEmpty() ? changeCategoryAlertText :
                        getString(R.string.chnage_food_category_alert_text)
                ).setPositiveButton(Manager.getInstance().okLabel.isEmpty() ?
                        getString(R.string.ok) : Manager.getInstance().okLabel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The request body holds only locale, subscription and kitchen
                                // IDs; the switch state itself isn't sent.
                                saveCategoryType(subscriptionDetailId);
                            }
                        }).setNegativeButton(Manager.getInstance().cancelLabel.isEmpty() ?
                        getString(R.string.cancel) :
                        Manager.getInstance().cancelLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Raise the flag first so the programmatic flip back is consumed by the
                        // listener and doesn't open another dialog.
                        userInitiated = true;
                        categorySwitch.setChecked(!categorySwitch.isChecked());
                    }
                });
                dialog = builder.create();

                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        });

        // Labels are applied before the request so the title and save text are localized while the
        // first request is pending.
        loadLabels();

        loadPreferenceDetails();

        // The check runs after the details request has already started; this activity stays
        // underneath the connectivity screen.
        if (!NetworkUtils.isNetworkConnected(FoodPreferenceActivity.this)) {
            startActivity(new Intent(FoodPreferenceActivity.this, InternetIssueActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.back_icon_img:
                // Back arrow and system back both finish with the same result code 10004.
                setResult(10004);
                finish();

                break;
            case R.id.save_tv:
                // Sends whatever IDs updateSelectedIds has collected so far; the list may be
                // empty.
                savePreferences();

                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 23 with RESULT_OK and data is handled; the returned ID replaces the
        // current subscription and its preferences are reloaded.
        if (requestCode == 23 && resultCode == RESULT_OK && data != null) {
            String subscriptionName = data.getStringExtra("Name");
            subscriptionDetailId = data.getIntExtra("SubscriptionDetailID", 0);

            loadSubscriptionPreferences(subscriptionDetailId);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(10004);
        finish();
    }

    private void loadLabels() {
        // With no stored master data, the screen keeps its built-in string resources.
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }

        try {
            JSONArray array = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            // Uses the first form named MobileFoodPreferenceScreen; if none matches, labels stays
            // empty and the next loop does nothing.
            for (int i = 0; i < array.length(); i++) {
                JSONObject formObj = array.getJSONObject(i);
                if (formObj.getString("FormName").equals("MobileFoodPreferenceScreen")) {
                    labels = formObj.getJSONArray("Labels");

                    break;
                }
            }

            for (int i = 0; i < labels.length(); i++) {
                JSONObject labelObj = labels.getJSONObject(i);

                // Each label object is keyed by language code; if a key is missing, getString
                // throws, and the catch below stops processing of the remaining labels.
                String languageCode = Manager.getSavedLocale();

                if (labelObj.getString("LabelKey").equals("tell_us_your_favourites")) {
                    String label = labelObj.getString(languageCode);

                    TextView titleView = (TextView) findViewById(R.id.title_tv);
                    titleView.setText(label);
                }

                if (labelObj.getString("LabelKey").equals("save_amp_schedule")) {
                    String label = labelObj.getString(languageCode);

                    saveView.setText(label);
                }

                if (labelObj.getString("LabelKey").equals("please_select_food_for_all_type")) {
                    String message = labelObj.getString(languageCode);
                }

                if (labelObj.getString("LabelKey").equals("select_subscription_txt")) {
                    String pleaseSelectSubscriptionMessage = labelObj.getString(languageCode);
                }

                if (labelObj.getString("LabelKey").equals("chnage_food_category_alert_text")) {
                    // Kept in a field for the switch dialog, which shows it instead of the
                    // resource when it is not empty.
                    changeCategoryAlertText = labelObj.getString(languageCode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadPreferenceDetails() {
        JSONObject jsonObject = new JSONObject();
        try {
            // If a put fails, the request still goes out with whatever fields were added before
            // the failure.
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("KitchenID", kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TaskResultCallback callback = new TaskResultCallback() {
            @Override
            public void onTaskResult(final ApiResponse apiResponse) {
                if (apiResponse.success) {
                    JSONObject dataObj = (JSONObject) apiResponse.data;
                    try {
                        subscriptions = dataObj.getJSONArray("Subscriptions");

                        // Finds the entry for the current subscription, e.g. OrderNumber 12 and
                        // Name "Lunch" give "12 : Lunch"; with no match, the name view and the
                        // Intent's OrderNumber stay as they were.
                        for (int i = 0; i < subscriptions.length(); i++) {
                            if (subscriptions.getJSONObject(i).getInt("SubscriptionDetailID") ==
                                    subscriptionDetailId) {
                                OrderNumber = subscriptions.getJSONObject(i).getInt("OrderNumber");
                                subscriptionsNameView.setText(
                                        OrderNumber + " : " + subscriptions.getJSONObject(i).getString("Name")
                                );

                                break;
                            }
                        }

                        // Runs whether or not a matching subscription was found, using the current
                        // subscriptionDetailId.
                        loadSubscriptionPreferences(subscriptionDetailId);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(FoodPreferenceActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
                    // Error 1807 clears the stored prefs and closes the screen with result 202.
                    // The same error in the two reload paths below does the same.
                    if (apiResponse.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        };

        // All four requests use the same constructor arguments apart from the URL and the
        // callback; the progress text falls back to the string resource when the shared label is
        // empty.
        RequestTask requestTask = new RequestTask(
                FoodPreferenceActivity.this,
                4001,
                "https://api.example/whitelabel/api/preference/details",
                true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) :
                        Manager.getInstance().pleaseWaitLabel,
                callback);
        requestTask.execute(jsonObject);
    }

    private void loadSubscriptionPreferences(int subscriptionDetailId) {
        KeyboardUtils.hideKeyboard(FoodPreferenceActivity.this);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("SubscriptionDetailID", subscriptionDetailId);
            jsonObject.put("KitchenID", kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TaskResultCallback callback = new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                if (apiResponse.success) {
                    JSONObject dataObj = (JSONObject) apiResponse.data;
                    try {
                        categoryTypes = dataObj.getJSONArray("CategoryTypes");
                        // Preferences may be absent, empty, or a JSON null (getString yields
                        // "null"); in those cases the array from an earlier load is kept.
                        if (dataObj.has("Preferences") && !dataObj.getString("Preferences").
                                isEmpty() && !dataObj.getString("Preferences").
                                equalsIgnoreCase("null")) {
                            preferences = dataObj.getJSONArray("Preferences");
                        }

                        categoryTypeId = dataObj.getInt("CategoryTypeID");

                        // Entry ID 1 relabels the veg text and ID 2 the non-veg text.
                        for (int i = 0; i < categoryTypes.length(); i++) {
                            if (categoryTypes.getJSONObject(i).getInt("ID") ==
                                    1) {
                                vegLabelView.setText(
                                        categoryTypes.getJSONObject(i).getString("Name")
                                );
                            }

                            if (categoryTypes.getJSONObject(i).getInt("ID") ==
                                    2) {
                                nonVegLabelView.setText(
                                        categoryTypes.getJSONObject(i).getString("Name")
                                );
                            }
                        }

                        // Category type 1 means unchecked; any other value means checked. The flag
                        // is raised only when the state will actually change. For example, type 2
                        // with the switch off sets the flag, setChecked(true) fires the listener,
                        // and the listener consumes the flag without a dialog.
                        if (categoryTypeId == 1) {
                            if (categorySwitch.isChecked()) {
                                userInitiated = true;
                            }

                            categorySwitch.setChecked(false);
                        } else {
                            if (!categorySwitch.isChecked()) {
                                userInitiated = true;
                            }

                            categorySwitch.setChecked(true);
                        }

                        // Overwrites the order number taken from the details response or the
                        // Intent.
                        OrderNumber = dataObj.getInt("OrderNumber");
                        pendingApprovalMessage = dataObj.getString("PendingApprovalMessage");
                        messageView.setText(pendingApprovalMessage);

                        // A JSON null for IsApproved reads as approved; any other value must parse
                        // as a boolean or the whole update stops at the catch.
                        if (dataObj.getString("IsApproved").equalsIgnoreCase("null")) {
                            approved = true;
                        } else {
                            IsApproved = dataObj.getBoolean("IsApproved");
                            approved = IsApproved;
                        }

                        // When not approved, the switch is locked, leaving the pending-approval
                        // message as the only feedback.
                        if (approved == true) {
                            categorySwitch.setEnabled(true);
                            categorySwitch.setClickable(true);
                        } else {
                            categorySwitch.setEnabled(false);
                            categorySwitch.setClickable(false);
                        }

                        // Rebuilt on every load; groups with an empty Items array are left out, so
                        // the adapter never gets an empty group.
                        items.clear();

                        for (int i = 0; i < preferences.length(); i++) {
                            JSONObject item = preferences.getJSONObject(i);

                            if (item.getJSONArray("Items").length() != 0) {
                                items.add(item);
                            }
                        }

                        // A fresh adapter is created each time instead of notifying the old one,
                        // so its state comes only from the new items list.
                        adapter = new FoodCategoryAdapter(recyclerView, FoodPreferenceActivity.this, items);
                        recyclerView.setAdapter(adapter);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(FoodPreferenceActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
                    if (apiResponse.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        };

        RequestTask requestTask = new RequestTask(
                FoodPreferenceActivity.this,
                4001,
                "https://api.example/whitelabel/api/preference/subscriptionpreferences",
                true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) :
                        Manager.getInstance().pleaseWaitLabel,
                callback);
        requestTask.execute(jsonObject);
    }

    private void savePreferences() {
        DebugLogger.log("FoodPreferenceActivity",
                "mSelectedMealIds.size() : " + mSelectedMealIds.size() + "\t mItemList.size() : " + items.size());
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Copies the current selection into the body; the order follows mSelectedMealIds,
            // which is not sorted.
            for (int i = 0; i < mSelectedMealIds.size(); i++) {
                jsonArray.put(mSelectedMealIds.get(i).intValue());
            }

            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("SubscriptionDetailID", subscriptionDetailId);
            jsonObject.put("ItemIDs", jsonArray);
            jsonObject.put("KitchenID", kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TaskResultCallback callback = new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                if (apiResponse.success) {
                    // On success, a modal dialog shows the server message; only its OK button
                    // finishes the screen, with RESULT_OK.
                    Dialog dialog = new Dialog(FoodPreferenceActivity.this);
                    dialog.setCancelable(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(FoodPreferenceActivity.this);
                    builder.setMessage(apiResponse.message).
                            setPositiveButton(Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) :
                                            Manager.getInstance().okLabel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                            );
                    dialog = builder.create();
                    dialog.setCancelable(false);

                    dialog.show();
                } else {
                    Toast.makeText(FoodPreferenceActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
                    if (apiResponse.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        };

        RequestTask requestTask = new RequestTask(
                FoodPreferenceActivity.this,
                4001,
                "https://api.example/whitelabel/api/preference/savedetails",
                true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) :
                        Manager.getInstance().pleaseWaitLabel,
                callback);
        requestTask.execute(jsonObject);
    }

    /**
     * The parameter shadows the field of the same name, but the success path reloads using the
     * field.
     */
    private void saveCategoryType(int subscriptionDetailId) {
        KeyboardUtils.hideKeyboard(FoodPreferenceActivity.this);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("SubscriptionDetailID", subscriptionDetailId);
            jsonObject.put("KitchenID", kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TaskResultCallback callback = new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                if (apiResponse.success) {
                    Toast.makeText(FoodPreferenceActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();

                    // Reloading re-reads CategoryTypeID, so the switch ends in the state the
                    // server now reports.
                    loadSubscriptionPreferences(FoodPreferenceActivity.this.subscriptionDetailId);
                } else {
                    Toast.makeText(FoodPreferenceActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
                    // The change was not saved, so the switch returns to its previous state.
                    userInitiated = true;
                    categorySwitch.setChecked(!categorySwitch.isChecked());
                    if (apiResponse.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        Manager.getInstance().getPrefsStore().clearAll();
                        setResult(202);
                        finish();
                    }
                }
            }
        };

        RequestTask requestTask = new RequestTask(
                FoodPreferenceActivity.this,
                4001,
                "https://api.example/whitelabel/api/preference/savechangecategorytype",
                true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) :
                        Manager.getInstance().pleaseWaitLabel,
                callback);
        requestTask.execute(jsonObject);
    }

    /**
     * Merges one list of item states into mSelectedMealIds. Each item needs an integer ID and a
     * boolean Selected. Selected IDs are appended, and unselected ones are then removed. The list
     * is deduplicated at the end.
     */
    public void updateSelectedIds(final List<JSONObject> items) {
        try {
            List<Integer> unSelectedIds = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                JSONObject object = items.get(i);
                int id = object.getInt("ID");

                boolean selected = object.getBoolean("Selected");
                if (selected) {
                    mSelectedMealIds.add(id);
                } else {
                    unSelectedIds.add(id);
                }
            }

            for (int i = 0; i < unSelectedIds.size(); i++) {
                if (mSelectedMealIds.contains(unSelectedIds.get(i))) {
                    // The argument is an Integer, so remove(Object) runs and removes by value, not
                    // by index; it removes only the first occurrence, and the HashSet pass below
                    // clears any remaining duplicates.
                    mSelectedMealIds.remove(unSelectedIds.get(i));
                }
            }

            // Example: selection [3, 5] with items {5 false, 7 true, 3 true} becomes [3, 5, 7, 3],
            // then [3, 7, 3], then the set {3, 7}; after this step the order follows HashSet
            // iteration, not insertion order.
            HashSet<Integer> hashSet = new HashSet<Integer>();
            hashSet.addAll(mSelectedMealIds);

            mSelectedMealIds.clear();
            mSelectedMealIds.addAll(hashSet);

            DebugLogger.log("FoodPreferenceActivity : savePreference", mSelectedMealIds + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
