/*
 * Shows a kitchen's single-meal menu as horizontal category tabs above a vertical item list, with
 * a slide-in tag filter panel and a cart shortcut. fetchProductListing posts the language and
 * kitchen to the listing endpoint. Its callback stores categories, tags, cart count and purchase
 * limit, then runs refreshCategories and refreshProducts to rebuild both lists. Selected filter
 * tag IDs live in the shared Manager singleton, so refreshProducts and the filter panel read the
 * same list, and onDestroy empties it. Addon and cart screens are opened for a result, and a
 * successful return reloads the listing from the server.
 */
package com.jalratix.shopnow.singlemeal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.adapter.MealTabAdapter;
import com.jalratix.shopnow.adapter2.FilterTagAdapter;
import com.jalratix.shopnow.adapter2.MenuItemAdapter;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.LocaleUtils;
import com.jalratix.shopnow.util.ViewAnimations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMealMenuActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backIconImg;
    private FloatingActionButton cartFab;
    private RecyclerView recyclerView;
    private FilterTagAdapter filterTagAdapter;
    private LinearLayoutManager productListLayoutManager;
    private MenuItemAdapter productListingAdapter;
    private TextView emptyView, cartCountTv;
    private RecyclerView tabRecyclerView;
    private MealTabAdapter mealTabAdapter;
    private LinearLayoutManager tabLayoutManager;
    /**
     * Tab positions updated by the tab list's scroll listener. Their difference is added as an
     * offset to the target index whenever the tab strip is scrolled.
     */
    private int lastVisiblePosition = 0, firstVisiblePosition = 0;

    private List<JSONObject> productItemsArrayList = new ArrayList<>();
    /**
     * Index into productCategories of the tab whose items are listed. It is set from the intent's
     * category on the first pass and by tab taps afterwards.
     */
    private int selectedCategoryIndex = 0;
    private JSONArray productCategories = new JSONArray();
    private int cartItemCount = 0;
    /**
     * Limit taken from the listing response and copied as MaxPurchaseItemCount into the data
     * handed to the addon screen.
     */
    public int maxProductCount = 0;

    /**
     * Every tag from the last listing response; the filter panel is rebuilt from it each time it
     * opens.
     */
    private JSONArray productTagsArray = new JSONArray();

    private RelativeLayout filterPanel;
    private TextView doneTv, resetTv;
    private RecyclerView filterRecyclerView;
    private List<JSONObject> filterTagsArrList = new ArrayList<>();
    private LinearLayoutManager filterLayoutManager;
    /**
     * initialCategoryId comes from the ProductCategoryID intent extra and is honoured only on the
     * first refreshCategories pass. initialCategoryIndex is the tab it matched, used for the
     * delayed first scroll.
     */
    private int initialCategoryId = 0, initialCategoryIndex = 0;

    private JSONArray labels = new JSONArray();
    /**
     * Localized texts filled by loadLabels. Each stays empty when the master data or its key is
     * missing.
     */
    public String title = "", filterLabel = "", emptyLabel = "",
            comingSoonLabel = "", preorderLabel = "", resetLabel = "";

    private TextView filterActionTv;
    private ImageView filterIconImg;
    private RelativeLayout cartCountLayout;

    public SingleMealMenuActivity() {
        // image display options are built here, the result is not kept
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder.build();
    }

    private void openCart() {
        Intent openCart = new Intent(SingleMealMenuActivity.this, SingleMealCartActivity.class);
        // Request code 28 ties the cart's result to onActivityResult: RESULT_OK reloads the
        // listing, and 10001 closes this screen too.
        startActivityForResult(openCart, 28);
    }

    /**
     * Fills the screen's texts from cached label master data, in the saved language.
     */
    private void loadLabels() {

        // Without cached label master data, the texts from the layout stay in place.
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
            return;

        try {

            // Finds this screen's label block by FormName. If none matches, labels stays empty and
            // the second loop does nothing.
            JSONArray jsonArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("FormName").equals("MobileSingleMealMenuActivityScreen")) {
                    labels = jsonObject.getJSONArray("Labels");
                    break;
                }
            }

            for (int i = 0; i < labels.length(); i++) {

                JSONObject jsonObject = labels.getJSONObject(i);
                // Each label object holds one text per language, keyed by the saved locale code.
                // getString throws if that key is absent, which ends the loop and leaves later
                // labels unset.
                String currentLanguage = Manager.getSavedLocale();

                doneTv.setText(Manager.getInstance().doneLabel);
                if (jsonObject.getString("LabelKey").equals("sm_menu")) {
                    title = jsonObject.getString(currentLanguage);
                    ((TextView) findViewById(R.id.title_tv)).setText(title);
                }

                if (jsonObject.getString("LabelKey").equals("sm_filter")) {
                    filterLabel = jsonObject.getString(currentLanguage);
                    ((TextView) findViewById(R.id.filter_action_tv)).setText(filterLabel);
                    ((TextView) findViewById(R.id.filter_title_lbl_tv)).setText(filterLabel);
                }

                if (jsonObject.getString("LabelKey").equals("sm_item_not_found")) {
                    emptyLabel = jsonObject.getString(currentLanguage);
                    ((TextView) findViewById(R.id.empty_view)).setText(emptyLabel);
                }

                if (jsonObject.getString("LabelKey").equals("sm_coming_soon")) {
                    comingSoonLabel = jsonObject.getString(currentLanguage);
                }

                if (jsonObject.getString("LabelKey").equals("sm_preorder")) {
                    preorderLabel = jsonObject.getString(currentLanguage);
                }

                if (jsonObject.getString("LabelKey").equals("sm_reset_filter")) {
                    resetLabel = jsonObject.getString(currentLanguage);
                    ((TextView) findViewById(R.id.reset_options_tv)).setText(resetLabel);
                }

                if (jsonObject.getString("LabelKey").equals("sm_available_filter")) {
                    jsonObject.getString(currentLanguage);
                }

                if (jsonObject.getString("LabelKey").equals("sm_addto_cartr")) {
                    jsonObject.getString(currentLanguage);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks which tab is active and hands the tabs to the adapter, creating the adapter and its
     * tap handler on first use.
     */
    private void refreshCategories() {

        try {

            // Category objects are changed in place: Name and Active are written into the same
            // objects that productCategories holds, and the tab adapter gets them in a new list.
            JSONArray categoriesArr = productCategories;
            List<JSONObject> tabTextArrayList = new ArrayList<>();

            for (int i = 0; i < categoriesArr.length(); i++) {

                JSONObject jsonObject = categoriesArr.getJSONObject(i);

                jsonObject.put("Name", categoriesArr.getJSONObject(i)
                        .getString("CategoryName"));

                // First-pass selection: the tab whose CategoryID equals the ProductCategoryID
                // extra becomes active and selected. If none matches, no tab is active and
                // selectedCategoryIndex keeps its earlier value.
                if (initialCategoryId > 0) {
                    if (getIntent().getIntExtra("ProductCategoryID", 0) ==
                            categoriesArr.getJSONObject(i).getInt("CategoryID")) {
                        jsonObject.put("Active", true);
                        selectedCategoryIndex = i;
                        categoriesArr.getJSONObject(i).getInt("CategoryID");
                        initialCategoryIndex = i;
                    } else {
                        jsonObject.put("Active", false);
                    }
                } else {

                    // On later passes, only the tab at selectedCategoryIndex is marked active.
                    if (i == selectedCategoryIndex) {
                        jsonObject.put("Active", true);
                        categoriesArr.getJSONObject(i).getInt("CategoryID");
                    } else {
                        jsonObject.put("Active", false);
                    }
                }

                tabTextArrayList.add(jsonObject);
            }

            // Cleared after one pass, so tab taps rather than the intent decide the selection from
            // then on.
            initialCategoryId = 0;

            // The adapter is made once; later calls only swap its items.
            if (mealTabAdapter != null) {
                mealTabAdapter.setItems(tabTextArrayList);
            } else {

                mealTabAdapter = new MealTabAdapter(tabRecyclerView, this,
                        tabTextArrayList, new JsonStatusCallback() {
                    @Override
                    public void onJsonResult(JSONObject jsonObject,
                                             int mIndex) {

                        // A tab tap re-marks the active tab and rebuilds the item list for that
                        // category before scrolling.
                        selectedCategoryIndex = mIndex;
                        refreshCategories();
                        refreshProducts();

                        // The target is the tapped index plus last completely visible minus first
                        // visible. For example, tapping tab 2 while tabs 1 to 4 are in view gives
                        // 2 + (4 - 1) = 5, so the strip scrolls until position 5 is reached.
                        tabRecyclerView.getLayoutManager().smoothScrollToPosition(tabRecyclerView,
                                new RecyclerView.State(), mIndex + (lastVisiblePosition -
                                        firstVisiblePosition));
                    }
                });
                tabRecyclerView.setAdapter(mealTabAdapter);

                // Runs only when the adapter is first created. The 600 ms delay gives the new tabs
                // time to be laid out before scrolling to the intent's category with the same
                // offset rule.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        tabRecyclerView.getLayoutManager().smoothScrollToPosition(tabRecyclerView,
                                new RecyclerView.State(), initialCategoryIndex +
                                        (lastVisiblePosition - firstVisiblePosition));
                    }
                }, 600);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the visible item list from productCategories, selectedCategoryIndex and the shared
     * filter tags, without making a request.
     */
    private void refreshProducts() {

        try {

            // The same list instance is reused and given to the adapter on every call.
            productItemsArrayList.clear();

            for (int i = 0; i < productCategories.length(); i++) {

                // Only the selected category's items are considered.
                if (selectedCategoryIndex == i) {

                    JSONArray productItemsArray = productCategories.getJSONObject(i).getJSONArray("ProductItems");
                    for (int j = 0; j < productItemsArray.length(); j++) {

                        JSONObject itemObject = productItemsArray.getJSONObject(j);

                        // Tag IDs are compared as strings; getString turns numeric IDs in the
                        // response into their text form.
                        JSONArray productTagIDsArray = itemObject.getJSONArray("ProductTagIDs");
                        List<String> tagIds = new ArrayList<>();

                        for (int k = 0; k < productTagIDsArray.length(); k++) {
                            tagIds.add(productTagIDsArray.getString(k));
                        }

                        // an item is shown only if it carries every selected filter tag
                        boolean contains = true;
                        // With filters 3 and 5, an item tagged 3, 5 and 7 is kept and one tagged
                        // only 3 is dropped. An empty filter list keeps every item.
                        if (!Manager.getInstance().filterTagIds.isEmpty()) {
                            contains = true;

                            for (int m = 0; m < Manager.getInstance().filterTagIds.size(); m++) {
                                if (!tagIds.contains(Manager.getInstance().filterTagIds.get(m))) {
                                    contains = false;
                                    break;
                                }
                            }

                        }

                        if (contains) {
                            productItemsArrayList.add(productItemsArray.getJSONObject(j));
                        }
                    }

                }
            }

            // The empty view covers both a category with no items and a filter that excludes all
            // of them.
            if (productItemsArrayList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            if (productListingAdapter == null) {
                productListingAdapter = new MenuItemAdapter(recyclerView, this,
                        productItemsArrayList);
                recyclerView.setAdapter(productListingAdapter);
            } else {
                productListingAdapter.setItems(productItemsArrayList);
            }

            // The filter text is green while any tag is selected and gray otherwise.
            if (Manager.getInstance().filterTagIds.isEmpty()) {
                filterActionTv.setTextColor(getResources().getColor(R.color.gray_4));
            } else {
                filterActionTv.setTextColor(getResources().getColor(R.color.tiffin_8_green));
            }

        } catch (JSONException e) {
            // A missing key such as ProductItems or ProductTagIDs stops the rebuild partway, so
            // the empty view and filter colour are not updated.
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 29 is the addon screen and 28 the cart. A successful return from either reloads
        // the listing so counts and cart state match the server. Cart result 10001 finishes this
        // screen with RESULT_OK as well, and request 31 only rebuilds the list from data already
        // held.
        if (requestCode == 29 && resultCode == RESULT_OK) {
            fetchProductListing(true);
        } else if (requestCode == 28 && resultCode == RESULT_OK) {
            fetchProductListing(true);
        } else if (requestCode == 28 && resultCode == 10001) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 31 && resultCode == RESULT_OK) {
            refreshProducts();
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open filter panel; only a later press leaves the screen.
        if (filterPanel.getVisibility() == View.VISIBLE) {
            ViewAnimations.pushDownOut(this, filterPanel);
            filterPanel.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_icon_img: {
                finish();
            }
            break;

            case R.id.cart_count_layout:
            case R.id.cart_fab: {
                openCart();
            }
            break;

            case R.id.done_tv: {

                // Manager takes the adapter's list by reference, so both hold one list. The null
                // check covers done being tapped before the panel was ever opened.
                if (filterTagAdapter != null)
                    Manager.getInstance().filterTagIds = filterTagAdapter.filterIds;
                ViewAnimations.slideOutRight(this, filterPanel);
                filterPanel.setVisibility(View.GONE);

                if (Manager.getInstance().filterTagIds.isEmpty()) {
                    filterActionTv.setTextColor(getResources().getColor(R.color.gray_4));
                } else {
                    filterActionTv.setTextColor(getResources().getColor(R.color.tiffin_8_green));
                }

                refreshProducts();
            }
            break;

            case R.id.reset_options_tv: {

                // Clears the shared selection and closes the panel, so the check below picks gray
                // here.
                Manager.getInstance().filterTagIds.clear();
                ViewAnimations.slideOutRight(this, filterPanel);
                filterPanel.setVisibility(View.GONE);

                if (Manager.getInstance().filterTagIds.isEmpty()) {
                    filterActionTv.setTextColor(getResources().getColor(R.color.gray_4));
                } else {
                    filterActionTv.setTextColor(getResources().getColor(R.color.tiffin_8_green));
                }

                refreshProducts();
            }
            break;

            case R.id.filter_action_tv:
            case R.id.filter_icon_img: {
                try {

                    // Rebuilt on every opening: each tag gets IsSelected from the current shared
                    // selection, and a new adapter replaces the old one.
                    filterTagsArrList.clear();

                    for (int i = 0; i < productTagsArray.length(); i++) {

                        JSONObject jsonObject = productTagsArray.getJSONObject(i);
                        if (Manager.getInstance().filterTagIds.contains(jsonObject
                                .getString("TagID"))) {
                            jsonObject.put("IsSelected", true);
                        } else {
                            jsonObject.put("IsSelected", false);
                        }

                        filterTagsArrList.add(jsonObject);
                    }

                    filterTagAdapter = new FilterTagAdapter(filterRecyclerView,
                            this,
                            filterTagsArrList);
                    filterRecyclerView.setAdapter(filterTagAdapter);

                    ViewAnimations.slideInRight(this, filterPanel);
                    filterPanel.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_meal_menu);

        backIconImg = (ImageView) findViewById(R.id.back_icon_img);
        backIconImg.setOnClickListener(this);

        // An RTL locale setting swaps the back arrow for a mirrored image.
        String localeString = PreferenceManager.getDefaultSharedPreferences(this).getString("locale_settings",
                "");
        boolean isRtlLanguage = LocaleUtils.isRtlLanguage(localeString);
        if (isRtlLanguage) {
            backIconImg.setImageResource(R.drawable.back_icon_black_reverse);
        }

        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        emptyView = (TextView) findViewById(R.id.empty_view);
        cartFab = (FloatingActionButton) findViewById(R.id.cart_fab);
        cartFab.setOnClickListener(this);
        filterPanel = (RelativeLayout) findViewById(R.id.filter_sliding_layout_panel);
        TextView filterTitleLblTv = (TextView) findViewById(R.id.filter_title_lbl_tv);
        doneTv = (TextView) findViewById(R.id.done_tv);
        doneTv.setOnClickListener(this);
        resetTv = (TextView) findViewById(R.id.reset_options_tv);
        resetTv.setOnClickListener(this);
        filterRecyclerView = (RecyclerView) findViewById(R.id.filter_recycler_view);
        filterLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        filterRecyclerView.setLayoutManager(filterLayoutManager);
        tabRecyclerView = (RecyclerView) findViewById(R.id.tab_recycler_view);
        tabLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        tabRecyclerView.setLayoutManager(tabLayoutManager);
        // Keeps the visible tab positions current for the scroll offset used in refreshCategories.
        tabRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                lastVisiblePosition = tabLayoutManager.findLastCompletelyVisibleItemPosition();
                firstVisiblePosition = tabLayoutManager.findFirstVisibleItemPosition();
            }
        });

        filterActionTv = (TextView) findViewById(R.id.filter_action_tv);
        filterActionTv.setOnClickListener(this);
        filterIconImg = (ImageView) findViewById(R.id.filter_icon_img);
        filterIconImg.setOnClickListener(this);
        cartCountLayout = (RelativeLayout) findViewById(R.id.cart_count_layout);
        cartCountLayout.setOnClickListener(this);
        cartCountTv = (TextView) findViewById(R.id.cart_count_tv);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        productListLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(productListLayoutManager);

        // Cart controls start hidden when the service is unavailable; the listing callback checks
        // this again.
        if (!Manager.getInstance().singleMealServiceAvailable) {
            cartCountLayout.setVisibility(View.GONE);
            cartFab.setVisibility(View.GONE);
        }

        // Must be set before fetchProductListing, because its callback runs refreshCategories,
        // which reads this value.
        if (getIntent().hasExtra("ProductCategoryID")) {
            initialCategoryId = getIntent().getIntExtra("ProductCategoryID", 0);
        }

        // Asynchronous: the lists are filled later in the request callback, not before onCreate
        // returns.
        fetchProductListing(true);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Runs after every view is bound, since it writes texts into them, including doneTv.
        loadLabels();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The filter selection lives in the Manager singleton, so clearing it here means the next
        // menu screen starts unfiltered.
        Manager.getInstance().filterTagIds.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads categories, tags, cart count and purchase limit for the current kitchen and redraws
     * the screen from them.
     */
    private void fetchProductListing(boolean showProgress) {

        // The request body carries only the language and kitchen. A failure to build it is logged,
        // and the request is still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 4001 and the two booleans are passed straight to RequestTask. The progress text falls
        // back to the app string when no localized please-wait label is loaded.
        new RequestTask(this, 4001,
                "https://api.example/whitelabel/api/singlemeal/productlisting",
                showProgress, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait): Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        // Nothing is updated on failure, so the screen keeps its last data.
                        if (response.success) {

                            try {

                                JSONObject mJsonObject = ((JSONObject) response.data);
                                productCategories = mJsonObject.getJSONArray("ProductCategories");
                                cartItemCount = mJsonObject.getInt("TotalItemsInCart");
                                maxProductCount = mJsonObject.getInt("MaxProductCount");

                                productTagsArray = mJsonObject.getJSONArray("ProductTags");

                                cartCountTv.setText(cartItemCount + "");

                                // Cart controls show only when the cart has items and the service
                                // is available. A count of 0 hides them even when the service is
                                // on.
                                if (cartItemCount <= 0) {
                                    cartCountLayout.setVisibility(View.GONE);
                                    cartFab.setVisibility(View.GONE);
                                } else {

                                    if (!Manager.getInstance().singleMealServiceAvailable) {
                                        cartCountLayout.setVisibility(View.GONE);
                                        cartFab.setVisibility(View.GONE);
                                    } else {
                                        cartCountLayout.setVisibility(View.VISIBLE);
                                        cartFab.setVisibility(View.VISIBLE);
                                    }
                                }

                                // Tabs go first, so selectedCategoryIndex is settled before items
                                // are picked.
                                refreshCategories();
                                refreshProducts();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }).execute(jsonObject);
    }

    /**
     * Opens the addon screen for an item, passing the item with the purchase limit added as a JSON
     * string extra.
     */
    public void openItemAddons(JSONObject itemJsonObject, int itemPosition) {

        try {

            DebugLogger.log("itemJsonObject", itemJsonObject.toString());
            // Writes back the same value. getInt throws if TotalCartItemCount is missing or not
            // numeric, and then the addon screen is not opened.
            itemJsonObject.put("TotalCartItemCount", itemJsonObject.getInt("TotalCartItemCount"));
            itemJsonObject.put("MaxPurchaseItemCount", maxProductCount);

            Intent openAddons = new Intent(this, SingleMealAddonListingActivity.class);
            openAddons.putExtra("Data", itemJsonObject.toString());

            // Request 29: a successful result reloads the listing.
            startActivityForResult(openAddons, 29);

            DebugLogger.log("itemJsonObject", itemJsonObject.toString());

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void openAddonListing(JSONObject jsonObject) {
        try {
            // Unlike openItemAddons, a JSON failure here is only logged and the addon screen still
            // opens.
            jsonObject.put("MaxPurchaseItemCount", maxProductCount);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        Intent openAddons = new Intent(this, SingleMealAddonListingActivity.class);
        openAddons.putExtra("Data", jsonObject.toString());

        startActivityForResult(openAddons, 29);
    }

    /**
     * Sends the new quantity for one item and its chosen addons as a one-entry Items array to the
     * update endpoint.
     */
    public void updateCartItem(JSONObject itemObject, int quantity) {

        JSONObject jsonObject = new JSONObject();
        try {

            JSONArray itemsArray = new JSONArray();
            JSONObject cartObject = new JSONObject();
            cartObject.put("ItemID", itemObject.getInt("ItemID"));
            cartObject.put("TotalNumber", quantity);

            JSONArray addonsArray = new JSONArray();
            JSONArray addonsCategoriesArray = itemObject.getJSONArray("AddOnCategories");
            for (int i = 0; i < addonsCategoriesArray.length(); i++) {

                JSONArray addonsArr = addonsCategoriesArray.getJSONObject(i).
                        getJSONArray("AddOnItems");
                for (int j = 0; j < addonsArr.length(); j++) {

                    // Only addons flagged IsAddedToCart true are sent, each with the item's
                    // quantity. For example, quantity 2 with two flagged addons gives two addon
                    // entries, each with TotalNumber 2.
                    if (addonsArr.getJSONObject(j).has("IsAddedToCart")) {

                        if (addonsArr.getJSONObject(j).getBoolean("IsAddedToCart")) {
                            JSONObject addonObject = new JSONObject();
                            addonObject.put("AddOnItemID", addonsArr.getJSONObject(j)
                                    .getInt("AddOnCategoryItemID"));
                            addonObject.put("TotalNumber", quantity);
                            addonsArray.put(addonObject);
                        }
                    }

                }
            }

            cartObject.put("AddOnItems", addonsArray);
            itemsArray.put(cartObject);

            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            // Needs "ItemID", "CartID" and "AddOnCategories" on the item. If any is missing, no
            // request is sent.
            jsonObject.put("CartID", itemObject.getInt("CartID"));
            jsonObject.put("Items", itemsArray);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new RequestTask(this, 4001,
                "https://api.example/whitelabel/api/singlemeal/updatecart", true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait): Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {

                // The server message is shown whether or not the update succeeded. Only success
                // triggers a reload, which also refreshes the cart count and cart controls.
                Toast.makeText(SingleMealMenuActivity.this, response.message, Toast.LENGTH_SHORT).show();

                if (response.success) {
                    fetchProductListing(true);
                }
            }
        }).execute(jsonObject);

    }
}
