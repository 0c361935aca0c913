/*
 * Runs a screen where the user builds a meal subscription by choosing, row by row, a category tab,
 * category type, meal type, cuisine type, number of meals and box type, all read from one nested
 * Categories array fetched when the screen starts. Each row's tap handler stores its id, clears
 * the ids and rows below it, builds the next row from the chosen entry's nested JSON, and calls
 * loadPriceDetails, which sends a price request only once every required id is nonzero. Buy now
 * saves the choice and opens the cart for a result, and that result decides whether the screen
 * finishes, restarts or replays a saved selection in edit mode. When kitchenId is 2, the category
 * type, cuisine and box rows are hidden and the cascade skips or auto-fills them.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalratix.shopnow.adapter.MealTabAdapter;
import com.jalratix.shopnow.adapter.RoundTagAdapter;
import com.jalratix.shopnow.callback.JsonStatusCallback;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back, location, info, daily menu and buy now views that
 * onCreate wires to it.
 */
public class SelectMealActivity extends AppCompatActivity implements View.OnClickListener {

  private NestedScrollView scrollView;
  private ImageView backIconImage, imageView;
  private TextView dailyMenuLabel;
  private TextView locationNameView;
  private TextView messageLabel, validLabel, descriptionTopView;
  private RecyclerView tabRecyclerView, categoryRecyclerView, mealTypeRecyclerView, cusineTypeRecyclerView,
  numberOfMealsRecyclerView, boxTypeRecyclerView;
  private LinearLayoutManager tabLayoutManager, categoryLayoutManager, mealTypeLayoutManager, cusineTypeLayoutManager,
  numberOfMealsLayoutManager, boxTypeLayoutManager;
  private MealTabAdapter tabAdapter;
  private RelativeLayout priceLayout;
  private DisplayImageOptions imageOptions;
  private TextView discountedPriceView, actualPriceView, savedPriceView, discountDescriptionView, buyNowButton;
  /**
   * An empty actualPriceValue means no price has arrived for the current choice, and
   * saveSubscription refuses to send while it is empty.
   */
  private String actualPriceValue = "", discountedPriceValue = "", savedPriceValue = "", discountMessage;
  /**
   * Kept current by the tab list's scroll listener, and used to offset the smooth-scroll target
   * when a tab is tapped.
   */
  private int lastVisibleTabPosition = 0, firstVisibleTabPosition = 0;
  /**
   * categories holds the server's Categories array, and every row builder reads from it; its
   * nested objects also carry the Active flags the adapters show. labels holds the label group for
   * this screen taken from the cached master data.
   */
  private JSONArray categories = new JSONArray(), labels = new JSONArray();
  /**
   * Each id is 0 until its row is chosen, and loadPriceDetails treats 0 as not chosen.
   * selectedCategoryIndex indexes categories, and numberOfDays comes from the price response and
   * is sent on save.
   */
  private int selectedCategoryIndex = 0, foodCategoryId = 0, foodCategoryTypeId = 0, foodCategoryTypeMapId = 0, mealTypeId = 0,
  cusineTypeId = 0, numberOfMeals = 0, numberOfDays = 0, packageBoxId = 0, locationId = 0, subscriptionDetailId = 0;
  private RoundTagAdapter categoryAdapter, mealTypeAdapter, cusineTypeAdapter, numberOfMealsAdapter, boxTypeAdapter;
  /**
   * Filled by applyLabels; each place that shows one of these texts falls back to a string
   * resource while it is empty.
   */
  private String youSaveText = "", pleaseSelectMealMessage = "", validityText = "";
  /**
   * Read from the subscription details response and shown as toasts when box id 1 is tapped in
   * setupBoxTypes.
   */
  public String tiffinUnavailableMessage = "", tiffinChargeMessage = "";
  /**
   * Sent as SubscriptionDetailID on save; it stays 0 unless an edit started from an intent extra
   * or from a cart result.
   */
  private int editSubscriptionId = 0;
  private JSONObject subscriptionDetails = new JSONObject();
  /**
   * In edit mode this holds the saved subscription from the DATA extra, and restoreSavedSelection
   * replays it after the details load.
   */
  private JSONObject savedSubscriptionData = new JSONObject();
  private boolean editMode = false;
  /**
   * Copied from kitchenId in onCreate and used only to choose which page id the info views open.
   */
  private int kitchenMode = 0;

  public SelectMealActivity() {
    // Builds one set of display options for the category image with memory and disk caching, EXIF
    // orientation and RGB_565 bitmaps, which use 2 bytes per pixel instead of 4 for ARGB_8888.
    DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
    optionsBuilder.cacheInMemory(true);
    optionsBuilder.cacheOnDisk(true);
    optionsBuilder.considerExifParams(true);
    optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
    imageOptions = optionsBuilder.build();
  }

  /**
   * Hides the price panel and blanks the stored price strings. Because actualPriceValue becomes
   * empty, buy now is blocked again until a fresh price arrives for the changed selection. Every
   * row builder calls this, so any change of choice drops the shown price.
   */
  private void resetPriceUi() {
    priceLayout.setVisibility(View.GONE);
    actualPriceValue = "";
    discountedPriceValue = "";
    savedPriceValue = "";
    discountMessage = "";
    numberOfDays = 0;
    actualPriceView.setText(actualPriceValue);
    discountedPriceView.setText(discountedPriceValue);
    savedPriceView.setText(savedPriceValue);
    discountDescriptionView.setText(discountMessage);
    messageLabel.setText("");
    // validityText comes from the labels; until applyLabels finds one, the string resource is
    // shown.
    if (validityText.isEmpty())
      validLabel.setText(getString(R.string.validity_0_days));
    else
      validLabel.setText(validityText);
  }

  /**
   * Fetches the full category tree for this kitchen. On success, handleSubscriptionResponse builds
   * the tabs and the cascade under the selected tab first, and only then, in edit mode, does
   * restoreSavedSelection run, because it reads tabAdapter and categories as that call left them.
   */
  private void loadSubscriptionDetails() {
    KeyboardUtils.hideKeyboard(this);
    JSONObject requestParams = new JSONObject();
    try {
      requestParams.put("LanguageCode", Manager.getSavedLocale());
      // The Firebase token is sent only when push is enabled in the stored prefs; otherwise the
      // literal text NULL is sent as the device id.
      requestParams.put("DeviceID", Manager.getInstance().getPrefsStore().isPushEnabled() ? FirebaseInstanceId.getInstance().getToken() : "NULL");
      requestParams.put("KitchenID", Manager.getInstance().kitchenId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // The progress text is the manager's pleaseWaitLabel, or the string resource when that label
    // is empty; each request in this class builds it the same way.
    RequestTask getWhatsAppTask = new RequestTask(this, 4001, "https://api.mealservice.example/whitelabel/api/subscription/details", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
      @Override
      public void onTaskResult(ApiResponse response) {
        if (response.success) {
          subscriptionDetails = (JSONObject) response.data;
          handleSubscriptionResponse(subscriptionDetails);
          if (editMode) {
            restoreSavedSelection();
          }
        } else {
          Toast.makeText(SelectMealActivity.this, response.message, Toast.LENGTH_LONG).show();
          // Only a session-expired error clears all stored prefs and closes the screen; any other
          // failure just shows the server message.
          if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
            Manager.getInstance().getPrefsStore().clearAll();
            finish();
          }
        }
      }
    });
    getWhatsAppTask.execute(requestParams);
  }

  /**
   * Returns silently until every required choice is nonzero. When kitchenId is 2, no category
   * type or box is needed, because those rows are hidden. Any parameter that fails to go in is
   * only logged, and the request is still sent.
   */
  private void loadPriceDetails() {

    if (Manager.getInstance().kitchenId == 2) {
      if (foodCategoryId == 0 || mealTypeId == 0 || cusineTypeId == 0 || numberOfMeals == 0)
        return;
    } else {
      if (foodCategoryId == 0 || foodCategoryTypeId == 0 || mealTypeId == 0 || cusineTypeId == 0 || numberOfMeals == 0 || packageBoxId == 0)
        return;
    }
    KeyboardUtils.hideKeyboard(this);
    JSONObject requestParams = new JSONObject();
    try {
      requestParams.put("LanguageCode", Manager.getSavedLocale());
      // locationId comes from loadLocation and is 0 if no location has been stored.
      requestParams.put("LocationID", locationId);
      requestParams.put("FoodCategoryID", foodCategoryId);
      // Unlike saveSubscription, this request sends the category type and box ids in every mode,
      // so with kitchenId 2 they go out with whatever values the fields hold.
      requestParams.put("FoodCategoryTypeID", foodCategoryTypeId);
      requestParams.put("MealTypeID", mealTypeId);
      requestParams.put("CusineTypeID", cusineTypeId);
      requestParams.put("NoOfMeals", numberOfMeals);
      requestParams.put("PackageBoxID", packageBoxId);
      requestParams.put("KitchenID", Manager.getInstance().kitchenId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    RequestTask getWhatsAppTask = new RequestTask(this, 4001, "https://api.mealservice.example/whitelabel/api/subscription/pricedetails", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
      @Override
      public void onTaskResult(ApiResponse response) {
        if (response.success) {
          priceLayout.setVisibility(View.VISIBLE);
          JSONObject jsonObject = (JSONObject) response.data;
          try {
            // Setting actualPriceValue to a nonempty value here is what lets saveSubscription go
            // ahead.
            actualPriceValue = jsonObject.getString("ActualPrice");
            discountedPriceValue = jsonObject.getString("DiscountedPrice");
            savedPriceValue = jsonObject.getString("SavedPrice");
            if (jsonObject.has("DiscountMessage")) {
              discountMessage = jsonObject.getString("DiscountMessage");
            } else {
              discountMessage = "";
            }
            // numberOfDays is taken only from this response, and saveSubscription sends it as
            // NumberOfDays.
            numberOfDays = jsonObject.getInt("NoOfDays");
            actualPriceView.setText(actualPriceValue);
            discountedPriceView.setText(discountedPriceValue);
            // The saved amount is prefixed with the localized you-save text and a space, falling
            // back to the string resource.
            savedPriceView.setText((youSaveText.isEmpty() ? getString(R.string.you_save) : youSaveText) + " " + savedPriceValue);
            discountDescriptionView.setText("" + discountMessage);
            messageLabel.setText(jsonObject.getString("PriceDetailMessage"));
            validLabel.setText("" + jsonObject.getString("ValidityCaption"));
            // The discount line is hidden when the message is empty or is the text null, which is
            // what getString gives for a JSON null value.
            if (discountMessage.isEmpty() || discountMessage.equalsIgnoreCase("null")) {
              discountDescriptionView.setVisibility(View.GONE);
            } else {
              discountDescriptionView.setVisibility(View.VISIBLE);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // The scroll to the bottom runs 400 ms later on the UI thread, after this callback has
          // returned, so the newly shown price panel and buy now button come into view.
          scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
              scrollView.fullScroll(View.FOCUS_DOWN);
            }
          }, 400);

        } else {
          Toast.makeText(SelectMealActivity.this, response.message, Toast.LENGTH_LONG).show();
          if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
            Manager.getInstance().getPrefsStore().clearAll();
            finish();
          }
        }
      }
    });
    getWhatsAppTask.execute(requestParams);
  }

  @Override
  public void onClick(View v) {
    // Both location views open the location picker, and both the daily menu label and the info
    // icon open the same content page.
    switch (v.getId()) {
      case R.id.location_drop_icon_img:
      case R.id.location_name:
        openSetLocation();
        break;
      case R.id.buy_now_tv:
        saveSubscription();
        break;
      case R.id.daily_menu_label_tv:
      case R.id.info_icon_img:
        // kitchenMode 2 asks for page id 7 and any other mode asks for 6; the id is passed to
        // openCustomPage as MenuID.
        openCustomPage(kitchenMode == 2 ? 7 : 6);
        break;
      case R.id.back_icon_img:
        finish();
        break;
    }
  }

  /**
   * Reads the cached labels master data, takes the first group whose FormName is
   * MobileSelectMealScreen, and applies each label whose LabelKey it knows, either to a view or to
   * a field used later. Each label object holds one text per language code, looked up by the saved
   * locale. If no group matches, labels stays empty and nothing changes. A JSONException, such as
   * a label missing the current locale key, stops the loop and leaves the later labels unapplied.
   */
  private void applyLabels() {
    if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
      return;
    try {
      JSONArray groups = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
      for (int i = 0; i < groups.length(); i++) {
        if (groups.getJSONObject(i).getString("FormName").equals("MobileSelectMealScreen")) {
          // break keeps the first matching group even if more groups share that form name.
          labels = groups.getJSONObject(i).getJSONArray("Labels");
          break;
        }
      }
      for (int i = 0; i < labels.length(); i++) {
        JSONObject jsonObject = labels.getJSONObject(i);
        String language = Manager.getSavedLocale();
        if (jsonObject.getString("LabelKey").equals("category")) {
          String label = jsonObject.getString(language);
          ((TextView) findViewById(R.id.category_label_tv)).setText(label);
        }
        if (jsonObject.getString("LabelKey").equals("meal_type")) {
          String label = jsonObject.getString(language);
          ((TextView) findViewById(R.id.meal_type_label_tv)).setText(label);
        }
        if (jsonObject.getString("LabelKey").equals("cusine_type")) {
          String label = jsonObject.getString(language);
          ((TextView) findViewById(R.id.cusine_type_label_tv)).setText(label);
        }
        if (jsonObject.getString("LabelKey").equals("number_of_meals")) {
          String label = jsonObject.getString(language);
          ((TextView) findViewById(R.id.number_of_meals_label_tv)).setText(label);
        }
        if (jsonObject.getString("LabelKey").equals("packing_box_type")) {
          String label = jsonObject.getString(language);
          ((TextView) findViewById(R.id.box_type_label_tv)).setText(label);
        }
        if (jsonObject.getString("LabelKey").equals("validity_0_days")) {
          // Kept in validityText as well, so resetPriceUi can put the localized text back after
          // each reset.
          validityText = jsonObject.getString(language);
          ((TextView) findViewById(R.id.valid_label_tv)).setText(validityText);
        }
        if (jsonObject.getString("LabelKey").equals("buy_now")) {
          String label = jsonObject.getString(language);
          buyNowButton.setText(label);
        }
        if (jsonObject.getString("LabelKey").equals("you_save")) {
          // Stored, not shown, because the saved price line is built only when a price arrives.
          youSaveText = jsonObject.getString(language);
        }
        if (jsonObject.getString("LabelKey").equals("please_select_your_meal_details_alert_text")) {
          // Used by saveSubscription for its toast when no price is loaded.
          pleaseSelectMealMessage = jsonObject.getString(language);
        }
      }
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  private void saveSubscription() {
    // Every row change clears actualPriceValue through resetPriceUi, so a partial or changed
    // selection cannot be bought until loadPriceDetails succeeds again.
    if (actualPriceValue.isEmpty()) {
      Toast.makeText(SelectMealActivity.this, pleaseSelectMealMessage.isEmpty() ? getString(R.string.please_select_your_meal_details_alert_text) : pleaseSelectMealMessage, Toast.LENGTH_SHORT).show();
      return;
    }
    JSONObject requestParams = new JSONObject();
    try {
      requestParams.put("LanguageCode", Manager.getSavedLocale());
      requestParams.put("LocationID", locationId);
      requestParams.put("FoodCategoryID", foodCategoryId);
      requestParams.put("MealTypeID", mealTypeId);
      requestParams.put("CusineTypeID", cusineTypeId);
      requestParams.put("NumberOfMeals", numberOfMeals);
      // numberOfDays is the value from the last successful price response and is 0 after any
      // reset.
      requestParams.put("NumberOfDays", numberOfDays);
      // Box and category type are left out when kitchenId is 2, because those rows are hidden in
      // that mode.
      if (Manager.getInstance().kitchenId != 2) {
        requestParams.put("PackageBoxID", packageBoxId);
        requestParams.put("FoodCategoryTypeID", foodCategoryTypeId);
      }
      // 0 for a new subscription; in edit mode it carries the id of the subscription being
      // changed.
      requestParams.put("SubscriptionDetailID", editSubscriptionId);
      requestParams.put("KitchenID", Manager.getInstance().kitchenId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    RequestTask getWhatsAppTask = new RequestTask(this, 4001, "https://api.mealservice.example/whitelabel/api/subscription/save", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
      @Override
      public void onTaskResult(ApiResponse response) {
        if (response.success) {
          priceLayout.setVisibility(View.VISIBLE);
          JSONObject jsonObject = (JSONObject) response.data;
          try {
            // The returned id is kept here and also in the Manager singleton, where other screens
            // can read it.
            subscriptionDetailId = jsonObject.getInt("SubscriptionDetailID");
            Manager.getInstance().subscriptionDetailId = subscriptionDetailId;
            Intent subscriptionOrderIntent = new Intent(SelectMealActivity.this, MyCartActivity.class);
            subscriptionOrderIntent.putExtra("SavedSubscriptionId", subscriptionDetailId);
            // FROM carries the same 1200 that openSetLocation and the location-result path send to
            // their screens.
            subscriptionOrderIntent.putExtra("FROM", 1200);
            // This flag is added only when editing an existing subscription.
            if (editSubscriptionId != 0)
              subscriptionOrderIntent.putExtra("CAME_FROM_EDIT_MEAL", true);
            // Request code 6 is handled in onActivityResult, where the cart's result code decides
            // whether this screen finishes, restarts or enters edit mode.
            startActivityForResult(subscriptionOrderIntent, 6);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          Toast.makeText(SelectMealActivity.this, response.message, Toast.LENGTH_LONG).show();
          if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
            Manager.getInstance().getPrefsStore().clearAll();
            finish();
          }
        }
      }
    });
    getWhatsAppTask.execute(requestParams);
  }

  /**
   * Rebuilds the box row from the selected category's PackageBoxes, with every box reset to
   * inactive and packageBoxId cleared. The objects given to the adapter are the ones held inside
   * categories, so the Active flags written here and by the adapter live in that shared array.
   */
  private void setupBoxTypes() {
    try {
      boxTypeRecyclerView.setAdapter(null);
      packageBoxId = 0;
      resetPriceUi();
      JSONObject jsonObject = categories.getJSONObject(selectedCategoryIndex);
      JSONArray packageBoxesJsonArray = jsonObject.getJSONArray("PackageBoxes");
      List<JSONObject> items = new ArrayList<JSONObject>();
      for (int i = 0; i < packageBoxesJsonArray.length(); i++) {
        JSONObject tagObj = packageBoxesJsonArray.getJSONObject(i);
        tagObj.put("Active", false);
        items.add(tagObj);
      }
      boxTypeAdapter = new RoundTagAdapter(boxTypeRecyclerView, this, items, new JsonStatusCallback() {
        @Override
        public void onJsonResult(JSONObject jsonObject, int position) {
          try {
            // Box id 1 is the only one checked for availability. When IsTiffinAvailable is false,
            // the unavailable message is shown, the tapped item is turned back to inactive and the
            // box id stays 0. When it is true, the charge message is shown and the choice goes
            // through.
            if (jsonObject.getInt("PackageBoxID") == 1) {
              if (!jsonObject.getBoolean("IsTiffinAvailable")) {
                Toast.makeText(SelectMealActivity.this, "" + tiffinUnavailableMessage, Toast.LENGTH_SHORT).show();
                boxTypeAdapter.getItems().get(position).put("Active", false);
                boxTypeAdapter.notifyDataSetChanged();
                packageBoxId = 0;
                resetPriceUi();
                return;
              } else {
                Toast.makeText(SelectMealActivity.this, "" + tiffinChargeMessage, Toast.LENGTH_SHORT).show();
              }
            }
            // With the box set, every required id can be nonzero, so this is the usual call that
            // sends the price request outside kitchenId 2.
            packageBoxId = jsonObject.getInt("PackageBoxID");
            loadPriceDetails();
            scrollView.postDelayed(new Runnable() {
              @Override
              public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
              }
            }, 400);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
      boxTypeRecyclerView.setAdapter(boxTypeAdapter);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the category type row for the selected category and clears meal type, cuisine, meal
   * count and box, with their rows. If the category has no CategoryTypes key, no new adapter is
   * made and the lower rows stay empty.
   */
  private void setupCategoryTypes() {
    try {
      mealTypeRecyclerView.setAdapter(null);
      cusineTypeRecyclerView.setAdapter(null);
      numberOfMealsRecyclerView.setAdapter(null);
      boxTypeRecyclerView.setAdapter(null);
      mealTypeId = 0;
      cusineTypeId = 0;
      numberOfMeals = 0;
      packageBoxId = 0;
      resetPriceUi();
      JSONObject jsonObject = categories.getJSONObject(selectedCategoryIndex);
      if (jsonObject.has("CategoryTypes")) {
        JSONArray categoryTypesJsonArray = jsonObject.getJSONArray("CategoryTypes");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < categoryTypesJsonArray.length(); i++) {
          JSONObject tagObj = categoryTypesJsonArray.getJSONObject(i);
          tagObj.put("Active", false);
          items.add(tagObj);
        }
        categoryAdapter = new RoundTagAdapter(categoryRecyclerView, this, items, new JsonStatusCallback() {
          @Override
          public void onJsonResult(JSONObject jsonObject, int position) {
            try {
              // Both ids are taken from the tapped item; the map id is the filter setupNoOfMeals
              // uses to pick which meal counts to show.
              foodCategoryTypeId = jsonObject.getInt("FoodCategoryTypeID");
              foodCategoryTypeMapId = jsonObject.getInt("FoodCategoryTypeMapID");
              // Choosing a category type rebuilds the meal type row, which clears the meal type
              // and every choice below it.
              setupMealTypes();
              if (mealTypeId != 0 && foodCategoryTypeId != 0) {
                setupCusineTypes();
              }
              loadPriceDetails();
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
        categoryRecyclerView.setAdapter(categoryAdapter);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Finds the entry in the selected category's MealTypes whose MealTypeID equals mealTypeId, then
   * builds the cuisine row from its CusineTypes and clears cuisine, meal count and box. If no
   * entry matches, mealTypeJSONObject stays a new empty object with no CusineTypes, so the cuisine
   * row stays cleared. A category without MealTypes throws here, and the exception is only
   * printed.
   */
  private void setupCusineTypes() {
    try {
      cusineTypeRecyclerView.setAdapter(null);
      numberOfMealsRecyclerView.setAdapter(null);
      boxTypeRecyclerView.setAdapter(null);
      cusineTypeId = 0;
      numberOfMeals = 0;
      packageBoxId = 0;
      resetPriceUi();
      JSONObject jsonObject = categories.getJSONObject(selectedCategoryIndex);
      JSONObject mealTypeJSONObject = new JSONObject();
      JSONArray mealTypesJsonArray = jsonObject.getJSONArray("MealTypes");
      for (int i = 0; i < mealTypesJsonArray.length(); i++) {
        JSONObject obj = mealTypesJsonArray.getJSONObject(i);
        if (obj.getInt("MealTypeID") == mealTypeId) {
          mealTypeJSONObject = mealTypesJsonArray.getJSONObject(i);
          break;
        }
      }
      if (mealTypeJSONObject.has("CusineTypes")) {
        JSONArray cusineTypesJsonArray = mealTypeJSONObject.getJSONArray("CusineTypes");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < cusineTypesJsonArray.length(); i++) {
          JSONObject tagObj = cusineTypesJsonArray.getJSONObject(i);
          tagObj.put("Active", false);
          items.add(tagObj);
          // When kitchenId is 2, onCreate hides the cuisine row, so the first cuisine is picked
          // automatically and its meal counts are built straight away. It is not marked Active.
          if (Manager.getInstance().kitchenId == 2) {
            if (i == 0) {
              cusineTypeId = tagObj.getInt("CusineTypeID");
              setupNoOfMeals(tagObj);
              loadPriceDetails();
              scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                  scrollView.fullScroll(View.FOCUS_DOWN);
                }
              }, 400);
            }
          }
        }
        cusineTypeAdapter = new RoundTagAdapter(cusineTypeRecyclerView, this, items, new JsonStatusCallback() {
          @Override
          public void onJsonResult(JSONObject jsonObject, int position) {
            try {
              // A tapped cuisine builds the meal count row from that cuisine's NoOfMeals; the
              // price call that follows returns early until a count is chosen.
              cusineTypeId = jsonObject.getInt("CusineTypeID");
              setupNoOfMeals(jsonObject);
              loadPriceDetails();
              scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                  scrollView.fullScroll(View.FOCUS_DOWN);
                }
              }, 400);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
        cusineTypeRecyclerView.setAdapter(cusineTypeAdapter);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Replays a saved subscription one row at a time. Each step first calls the row's setup method,
   * which builds the row and zeroes every id below it, then marks the saved item Active, copies
   * its id into the field and hands the list back with setItems. The order matters, because
   * running a setup after an id is restored would zero it again. Any missing key in
   * savedSubscriptionData throws, and the replay stops at that row with only the rows above it
   * restored.
   */
  private void restoreSavedSelection() {
    try {
      if (this.savedSubscriptionData != null) {
        DebugLogger.log("mSavedSubscriptionDataJsonObject", this.savedSubscriptionData.toString());
        List<JSONObject> items = tabAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
          // The saved category is found by FoodCategoryID among the tab items. On a match,
          // setupTabs marks that tab and starts its cascade; with no match, selectedCategoryIndex
          // keeps its value.
          if (items.get(i).getInt("FoodCategoryID") ==
          this.savedSubscriptionData.getJSONObject("Category").getInt("FoodCategoryID")) {
            selectedCategoryIndex = i;
            setupTabs(this.categories);
            break;
          }
        }
        // Called again so the category type row is freshly built for the chosen tab before its
        // items are matched.
        setupCategoryTypes();
        items = categoryAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
          // A category type matches only when both its type id and its map id equal the saved
          // ones; every other item is set inactive.
          if (items.get(i).getInt("FoodCategoryTypeID") ==
          this.savedSubscriptionData.getJSONObject("Category").getJSONObject("CategoryType").getInt("FoodCategoryTypeID") &&
          items.get(i).getInt("FoodCategoryTypeMapID") ==
          this.savedSubscriptionData.getJSONObject("Category").getInt("FoodCategoryTypeMapID")) {
            foodCategoryTypeId = items.get(i).getInt("FoodCategoryTypeID");
            foodCategoryTypeMapId = items.get(i).getInt("FoodCategoryTypeMapID");
            items.get(i).put("Active", true);
          } else {
            items.get(i).put("Active", false);
          }
        }
        categoryAdapter.setItems(items);
        // setupMealTypes does not reset foodCategoryTypeId or foodCategoryTypeMapId, so the values
        // restored just above survive the rebuild.
        setupMealTypes();
        items = mealTypeAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
          if (items.get(i).getInt("MealTypeID") ==
          this.savedSubscriptionData.getJSONObject("Category").getJSONObject("MealType").getInt("MealTypeID")) {
            mealTypeId = items.get(i).getInt("MealTypeID");
            items.get(i).put("Active", true);
          } else {
            items.get(i).put("Active", false);
          }
        }
        mealTypeAdapter.setItems(items);
        setupCusineTypes();
        items = cusineTypeAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
          if (items.get(i).getInt("CusineTypeID") ==
          this.savedSubscriptionData.getJSONObject("Category").getJSONObject("MealType").getJSONObject("CusineType").getInt("CusineTypeID")) {
            cusineTypeId = items.get(i).getInt("CusineTypeID");
            // The meal count row is built inside the loop from the matching cuisine, using the
            // restored map id as its filter, before numberOfMealsAdapter is read below.
            setupNoOfMeals(items.get(i));
            items.get(i).put("Active", true);
          } else {
            items.get(i).put("Active", false);
          }
        }
        cusineTypeAdapter.setItems(items);
        items = numberOfMealsAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
          // A meal count matches on both its Count and its FoodCategoryTypeMapID, the same filter
          // setupNoOfMeals used to build the list.
          if (items.get(i).getInt("Count") ==
          this.savedSubscriptionData.getJSONObject("Category").getJSONObject("MealType").getJSONObject("CusineType").getJSONObject("NoOfMeal").getInt("Count") &&
          items.get(i).getInt("FoodCategoryTypeMapID") == foodCategoryTypeMapId) {
            numberOfMeals = items.get(i).getInt("Count");
            items.get(i).put("Active", true);
          } else {
            items.get(i).put("Active", false);
          }
        }
        numberOfMealsAdapter.setItems(items);
        // setupBoxTypes clears packageBoxId and the price, so the saved box is matched only after
        // this call.
        setupBoxTypes();
        items = boxTypeAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
          if (items.get(i).getInt("PackageBoxID") ==
          this.savedSubscriptionData.getJSONObject("Category").getJSONObject("PackageBox").getInt("PackageBoxID")) {
            packageBoxId = items.get(i).getInt("PackageBoxID");
            items.get(i).put("Active", true);
          } else {
            items.get(i).put("Active", false);
          }
        }
        boxTypeAdapter.setItems(items);
        // With every id restored, this sends the price request, which shows the price panel and
        // allows buy now again.
        loadPriceDetails();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Request code 4 is handled in onActivityResult, which reloads the location on OK or may open
   * the no-location screen on cancel.
   */
  private void openSetLocation() {
    Intent locationIntent = new Intent(this, SetLocationActivity.class);
    locationIntent.putExtra("FROM", 1200);
    startActivityForResult(locationIntent, 4);
  }

  /**
   * Parses the stored current location JSON, shows its childName, and takes childId as locationId
   * for the price and save requests. An empty stored string leaves the label and locationId
   * unchanged, and a parse error is only printed.
   */
  private void loadLocation() {
    DebugLogger.log("Location", "Location : " + Manager.getInstance().getPrefsStore().getCurrentSelectedLocation());
    if (!Manager.getInstance().getPrefsStore().getCurrentSelectedLocation().isEmpty()) {
      JSONObject locationJsonObject = null;
      try {
        locationJsonObject = new JSONObject(Manager.getInstance().getPrefsStore().getCurrentSelectedLocation());
        locationNameView.setText(locationJsonObject.getString("childName"));
        locationJsonObject.getInt("groupId");
        locationId = locationJsonObject.getInt("childId");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Builds the meal type row from the selected category's MealTypes and clears meal type, cuisine,
   * meal count and box along with their rows. It leaves the category type ids untouched, which
   * restoreSavedSelection relies on.
   */
  private void setupMealTypes() {
    try {
      mealTypeRecyclerView.setAdapter(null);
      cusineTypeRecyclerView.setAdapter(null);
      numberOfMealsRecyclerView.setAdapter(null);
      boxTypeRecyclerView.setAdapter(null);
      mealTypeId = 0;
      cusineTypeId = 0;
      numberOfMeals = 0;
      packageBoxId = 0;
      resetPriceUi();
      JSONObject jsonObject = categories.getJSONObject(selectedCategoryIndex);
      if (jsonObject.has("MealTypes")) {
        JSONArray mealTypesJsonArray = jsonObject.getJSONArray("MealTypes");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < mealTypesJsonArray.length(); i++) {
          JSONObject tagObj = mealTypesJsonArray.getJSONObject(i);
          tagObj.put("Active", false);
          items.add(tagObj);
        }
        mealTypeAdapter = new RoundTagAdapter(mealTypeRecyclerView, this, items, new JsonStatusCallback() {
          @Override
          public void onJsonResult(JSONObject jsonObject, int position) {
            try {
              // The tapped item's id is kept before the cuisine row is built, because
              // setupCusineTypes looks up the meal type by mealTypeId.
              mealTypeId = jsonObject.getInt("MealTypeID");
              // When kitchenId is 2 there is no category type, so a meal type alone is enough to
              // build the cuisine row.
              if (Manager.getInstance().kitchenId == 2) {
                if (mealTypeId != 0) {
                  setupCusineTypes();
                }
              } else if (mealTypeId != 0 && foodCategoryTypeId != 0) {
                setupCusineTypes();
              }
              loadPriceDetails();
              scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                  scrollView.fullScroll(View.FOCUS_DOWN);
                }
              }, 400);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
        mealTypeRecyclerView.setAdapter(mealTypeAdapter);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 6 is the cart opened by saveSubscription. Results OK, 10004, 202 and
    // RESULT_CANCELED are passed back with setResult and close this screen; 10003 restarts it;
    // 10002 switches to editing the subscription the cart returned.
    if (requestCode == 6) {
      if (resultCode == RESULT_OK) {
        setResult(RESULT_OK);
        finish();
      } else if (resultCode == 10004) {
        setResult(10004);
        finish();
      } else if (resultCode == 10003) {
        //Refresh Case

        mealTypeRecyclerView.setAdapter(null);
        cusineTypeRecyclerView.setAdapter(null);
        numberOfMealsRecyclerView.setAdapter(null);
        boxTypeRecyclerView.setAdapter(null);
        mealTypeId = 0;
        cusineTypeId = 0;
        numberOfMeals = 0;
        packageBoxId = 0;
        resetPriceUi();
        recreate();

      } else if (resultCode == 202) {
        setResult(202);
        finish();
      } else if (resultCode == RESULT_CANCELED) {
        setResult(RESULT_CANCELED);
        finish();
      } else if (resultCode == 10002) {
        editMode = true;
        //Edit Subscription
        try {
          // Defaults to 0 when the extra is missing, which saveSubscription then sends as a new
          // subscription.
          editSubscriptionId = data.getIntExtra("SubscriptionDetailID", 0);
          savedSubscriptionData = new JSONObject(data.getStringExtra("DATA"));
          // A fresh details request is made, and its callback runs restoreSavedSelection because
          // editMode is already true.
          loadSubscriptionDetails();
        } catch (JSONException e) {
          e.printStackTrace();
        }


      }
    } else if (requestCode == 4) {
      if (resultCode == RESULT_OK) {
        loadLocation();
      } else if (resultCode == RESULT_CANCELED) {
        // The no-location screen opens only when the picker was cancelled but returned a nonempty
        // address; other cancels leave this screen as it is.
        if (data != null && data.hasExtra("address") && !data.getStringExtra("address").isEmpty()) {
          Intent intent = new Intent(SelectMealActivity.this, HomeNoLocationActivity.class);
          intent.putExtra("address", data.getStringExtra("address"));
          intent.putExtra("FROM", 1200);
          startActivityForResult(intent, 11);
        }
      }
    }
    // A separate if, not part of the chain above, handles the no-location screen opened at request
    // code 11: the location is reloaded on every result, and result 70002 also closes this screen.
    if (requestCode == 11) {
      loadLocation();
      if (resultCode == 70002) {
        finish();
      }
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_meal);
    // Installs a CrashReporter bound to this activity as the process-wide default handler for
    // uncaught exceptions on any thread.
    Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
    backIconImage = (ImageView) findViewById(R.id.back_icon_img);
    if (getIntent().hasExtra("INTENT_FROM")) {
      getIntent().getIntExtra("INTENT_FROM", 0);
    }
    backIconImage.setOnClickListener(this);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    String locale = preferences.getString("locale_settings", "");
    // For a right-to-left locale read from the default shared prefs, the back arrow is swapped for
    // its mirrored drawable.
    if (LocaleUtils.isRtlLanguage(locale)) {
      backIconImage.setImageResource(R.drawable.back_icon_black_reverse);
    }
    scrollView = (NestedScrollView) findViewById(R.id.scroll_main_layout);
    findViewById(R.id.location_drop_icon_img).setOnClickListener(SelectMealActivity.this);
    locationNameView = (TextView) findViewById(R.id.location_name);
    locationNameView.setOnClickListener(SelectMealActivity.this);
    findViewById(R.id.info_icon_img).setOnClickListener(SelectMealActivity.this);
    LinearLayout tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
    imageView = (ImageView) findViewById(R.id.image_img);
    descriptionTopView = (TextView) findViewById(R.id.description_top_tv);
    messageLabel = (TextView) findViewById(R.id.message_label_tv);
    validLabel = (TextView) findViewById(R.id.valid_label_tv);
    dailyMenuLabel = (TextView) findViewById(R.id.daily_menu_label_tv);
    dailyMenuLabel.setOnClickListener(this);
    priceLayout = (RelativeLayout) findViewById(R.id.price_layout);
    buyNowButton = (TextView) findViewById(R.id.buy_now_tv);
    buyNowButton.setOnClickListener(this);
    actualPriceView = (TextView) findViewById(R.id.actual_price_tv);
    discountedPriceView = (TextView) findViewById(R.id.discounted_price_tv);
    // The red_line drawable is drawn as a foreground over the original price text.
    actualPriceView.setForeground(getResources().getDrawable(R.drawable.red_line));
    savedPriceView = (TextView) findViewById(R.id.saved_price_tv);
    discountDescriptionView = (TextView) findViewById(R.id.discount_description_tv);
    tabRecyclerView = (RecyclerView) findViewById(R.id.tab_recycler_view);
    categoryRecyclerView = (RecyclerView) findViewById(R.id.category_recycler_view);
    mealTypeRecyclerView = (RecyclerView) findViewById(R.id.meal_type_recycler_view);
    cusineTypeRecyclerView = (RecyclerView) findViewById(R.id.cusine_type_recycler_view);
    numberOfMealsRecyclerView = (RecyclerView) findViewById(R.id.number_of_meals_recycler_view);
    boxTypeRecyclerView = (RecyclerView) findViewById(R.id.box_type_recycler_view);

    tabLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    tabRecyclerView.setLayoutManager(tabLayoutManager);
    // Only onScrolled does work: it records the first visible and last completely visible tab
    // positions, which the tab tap handler uses to pick its scroll target.
    tabRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        lastVisibleTabPosition = tabLayoutManager.findLastCompletelyVisibleItemPosition();
        firstVisibleTabPosition = tabLayoutManager.findFirstVisibleItemPosition();

      }
    });
    categoryLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    categoryRecyclerView.setLayoutManager(categoryLayoutManager);
    mealTypeLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    mealTypeRecyclerView.setLayoutManager(mealTypeLayoutManager);
    cusineTypeLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    cusineTypeRecyclerView.setLayoutManager(cusineTypeLayoutManager);
    numberOfMealsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    numberOfMealsRecyclerView.setLayoutManager(numberOfMealsLayoutManager);
    boxTypeLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    boxTypeRecyclerView.setLayoutManager(boxTypeLayoutManager);
    // The price panel stays hidden until a price request succeeds.
    priceLayout.setVisibility(View.GONE);
    // Labels are applied before any row is built, so youSaveText, validityText and the alert text
    // are ready for the first reset and price.
    applyLabels();
    kitchenMode = Manager.getInstance().kitchenId;
    // Only the id and saved data are stored here; the replay waits for the details response, since
    // the rows are built from it.
    if (getIntent().hasExtra("EDIT_MODE")) {
      editMode = true;
      try {
        editSubscriptionId = getIntent().getIntExtra("SubscriptionDetailID", 0);
        savedSubscriptionData = new JSONObject(getIntent().getStringExtra("DATA"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // With kitchenId 2, the category type, box and cuisine rows and their separators are hidden,
    // matching the cascade, which skips category types, auto-picks the first cuisine and never
    // builds boxes in that mode.
    if (Manager.getInstance().kitchenId == 2) {
      findViewById(R.id.category_container_layout).setVisibility(View.GONE);
      findViewById(R.id.sep_1_10).setVisibility(View.GONE);
      findViewById(R.id.box_type_container_layout).setVisibility(View.GONE);
      findViewById(R.id.sep_1_11).setVisibility(View.GONE);
      findViewById(R.id.cusine_type_container_layout).setVisibility(View.GONE);
      findViewById(R.id.sep_1_09).setVisibility(View.GONE);
    }
    // The location is loaded before the details request, so locationId is set before any price
    // request can be sent.
    loadLocation();
    loadSubscriptionDetails();
    // The connectivity check runs after the request has started and only opens the internet issue
    // screen on top; it does not stop this screen.
    if (!NetworkUtils.isNetworkConnected(this)) {
      Intent intent = new Intent(this, InternetIssueActivity.class);
      startActivity(intent);
    }

  }


  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Asks for the content page with the given menu id and, on success, opens CustomWebpageActivity
   * with the response object as a JSON string in the data extra.
   */
  private void openCustomPage(int menuId) {
    JSONObject requestParams = new JSONObject();
    try {
      requestParams.put("LanguageCode", Manager.getSavedLocale());
      requestParams.put("MenuID", menuId);
      requestParams.put("KitchenID", Manager.getInstance().kitchenId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    RequestTask requestTask = new RequestTask(this, 4001, "https://api.mealservice.example/whitelabel/api/page/get", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
      @Override
      public void onTaskResult(ApiResponse response) {
        if (response.success) {
          Intent intent = new Intent(SelectMealActivity.this, CustomWebpageActivity.class);
          intent.putExtra("data", ((JSONObject) response.data).toString());
          startActivity(intent);
        } else {
          Toast.makeText(SelectMealActivity.this, response.message, Toast.LENGTH_SHORT).show();
          if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
            Manager.getInstance().getPrefsStore().clearAll();
            finish();
          }
        }
      }
    });
    requestTask.execute(requestParams);
  }

  /**
   * Builds the meal count row from the cuisine's NoOfMeals, keeping only entries whose
   * FoodCategoryTypeMapID equals foodCategoryTypeMapId, and clears the meal count and box. For
   * example, with entries whose map ids are 3, 3 and 5, and a current map id of 3, two counts are
   * shown. Without a NoOfMeals key, no adapter is set and the row stays empty.
   */
  private void setupNoOfMeals(JSONObject cusineTypeJsonObject) {
    try {

      numberOfMealsRecyclerView.setAdapter(null);
      boxTypeRecyclerView.setAdapter(null);
      numberOfMeals = 0;
      packageBoxId = 0;
      resetPriceUi();
      if (cusineTypeJsonObject.has("NoOfMeals")) {
        JSONArray mealsJsonArray = cusineTypeJsonObject.getJSONArray("NoOfMeals");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < mealsJsonArray.length(); i++) {
          JSONObject tagObj = mealsJsonArray.getJSONObject(i);
          if (tagObj.getInt("FoodCategoryTypeMapID") == foodCategoryTypeMapId) {
            tagObj.put("Active", false);
            items.add(tagObj);
          }
        }
        numberOfMealsAdapter = new RoundTagAdapter(numberOfMealsRecyclerView, this, items, new JsonStatusCallback() {
          @Override
          public void onJsonResult(JSONObject jsonObject, int position) {
            try {
              // Count is the value sent as NoOfMeals in the price request and as NumberOfMeals on
              // save.
              numberOfMeals = jsonObject.getInt("Count");
              // The box row is hidden when kitchenId is 2, so box types are built only in the
              // other mode.
              if (Manager.getInstance().kitchenId != 2) {
                setupBoxTypes();
              }
              loadPriceDetails();
              scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                  scrollView.fullScroll(View.FOCUS_DOWN);
                }
              }, 400);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
        numberOfMealsRecyclerView.setAdapter(numberOfMealsAdapter);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  /**
   * Rebuilds the tab list with only selectedCategoryIndex marked Active. It takes foodCategoryId,
   * the description and the image from that entry, then starts the cascade below it. When
   * kitchenId is 2, the cascade starts at meal types, because the category type row is hidden.
   */
  private void setupTabs(JSONArray tagsJsonArray) {
    try {

      List<JSONObject> items = new ArrayList<JSONObject>();
      for (int i = 0; i < tagsJsonArray.length(); i++) {
        JSONObject tagObj = tagsJsonArray.getJSONObject(i);
        // The cascade for the selected tab starts inside this loop, so the lower rows are rebuilt
        // before the tab list itself is updated.
        if (i == selectedCategoryIndex) {
          tagObj.put("Active", true);
          foodCategoryId = tagsJsonArray.getJSONObject(i).getInt("FoodCategoryID");
          descriptionTopView.setText(tagsJsonArray.getJSONObject(i).getString("ShortDesc"));
          // The old image is cleared first, so the previous category's picture is not left showing
          // while the new one loads.
          imageView.setImageResource(0);
          ImageLoader.getInstance().displayImage(tagsJsonArray.getJSONObject(i).getString("ImageURL"), imageView, imageOptions);
          if (Manager.getInstance().kitchenId == 2) {
            setupMealTypes();
          } else {
            setupCategoryTypes();
          }
        } else {
          tagObj.put("Active", false);
        }
        items.add(tagObj);
      }
      // The adapter is created on the first call only; later calls hand it the new items, so its
      // tap handler is made once.
      if (tabAdapter != null) {
        tabAdapter.setItems(items);
      } else {
        tabAdapter = new MealTabAdapter(tabRecyclerView, this, items, new JsonStatusCallback() {
          @Override
          public void onJsonResult(JSONObject jsonObject, int position) {
            // A tapped tab becomes the selected index and the whole tab list is rebuilt from
            // categories, which restarts the cascade under it.
            selectedCategoryIndex = position;
            setupTabs(categories);
            // The target is the tapped position plus the width of the visible span. For example,
            // tapping position 2 with tabs 0 to 3 fully visible scrolls toward position 5, which
            // brings the next tabs into view.
            tabRecyclerView.getLayoutManager().smoothScrollToPosition(tabRecyclerView, new RecyclerView.State(), position + (lastVisibleTabPosition - firstVisibleTabPosition));
          }
        });
        tabRecyclerView.setAdapter(tabAdapter);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    loadPriceDetails();
  }

  /**
   * Replaces categories and rebuilds the tabs only when the response has a Categories key, keeping
   * the current selectedCategoryIndex, which is 0 on first load. Both tiffin messages are required
   * keys; if either is missing, the exception is printed and the messages keep their earlier
   * values.
   */
  private void handleSubscriptionResponse(JSONObject jsonObject) {
    try {
      if (jsonObject.has("Categories")) {
        categories = jsonObject.getJSONArray("Categories");
        setupTabs(categories);
      }
      tiffinUnavailableMessage = jsonObject.getString("TiffinUnAvailableMessage");
      tiffinChargeMessage = jsonObject.getString("TiffinBoxChargeMessage");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
