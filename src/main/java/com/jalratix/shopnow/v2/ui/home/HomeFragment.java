/*
 * Builds the home screen's scrolling list from a dashboard JSON response and lets the user filter
 * it by tag, jump to a category, and open the cart, offer or location screens. A dashboard reaches
 * applyDashboard either from the cached copy read in onCreateView or from HomeViewModel's
 * LiveData, which onResume and the tag filter trigger. applyDashboard stores the response's arrays
 * in fields and calls populateHome, which flattens them into typed rows for PackageAdapter. Tag
 * choices live in selectedTags, which is shared with FilterAdapter and read by both populateHome
 * and the reload requests. Scrolling updates currentCategory and the category bar from the row
 * whose index the scroll listener reports.
 */
package com.jalratix.shopnow.v2.ui.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.BooleanCallback;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.utils.view.AppUpdateDialogFragment;
import com.jalratix.shopnow.v2.V2CartActivity;
import com.jalratix.shopnow.v2.V2LoginActivity;
import com.jalratix.shopnow.v2.V2OfferListingActivity;
import com.jalratix.shopnow.v2.V2SetCurrentLocationActivity;
import com.jalratix.shopnow.v2.adapter.CategoryAdapter;
import com.jalratix.shopnow.v2.adapter.FilterAdapter;
import com.jalratix.shopnow.v2.adapter.PackageAdapter;
import com.jalratix.shopnow.v2.pagination.EndlessScrollListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private HomeViewModel viewModel;
    private RecyclerView packageRecycler;
    private PackageAdapter packageAdapter;
    private WebView messageWebView;
    private TextView cartCountText;
    private RelativeLayout cartLayout;
    private BottomSheetBehavior bottomSheetBehavior;
    private View bottomSheetView;
    private RecyclerView filterRecycler;
    private TextView locationText;
    private RelativeLayout filterLayout;
    private TextView clearText;
    private TextView searchText;
    private LinearLayout offerLayout;
    private FilterAdapter filterAdapter;
    /**
     * These arrays and the messages object start empty and are replaced as a whole by
     * applyDashboard; while messagesObject is still empty, populateHome throws at Message1 and
     * leaves the list unchanged.
     */
    private JSONArray tagsArray = new JSONArray();
    private JSONArray categoriesArray = new JSONArray();
    private JSONArray bannersArray = new JSONArray();
    private JSONArray subCategoriesArray = new JSONArray();
    private JSONObject messagesObject = new JSONObject();
    /**
     * Holds tag objects from tagsArray, each with an added Selected flag; the list is handed to
     * FilterAdapter and swapped for its items on each toggle, and an empty list means no tag
     * filter.
     */
    private List<JSONObject> selectedTags = new ArrayList<>();
    private ImageView filterImage;
    private LinearLayoutManager packageLayoutManager;
    private FirebaseAnalytics analytics;

    /**
     * Set when the cart is tapped while logged out, so that returning from login opens the cart
     * once.
     */
    private boolean pendingCartOpen = false;

    private void startLogin() {
        Intent startLoginIntent = new Intent(getActivity(), V2LoginActivity.class);
        // Request code 3 ties the login result back to onActivityResult.
        startActivityForResult(startLoginIntent, 3);
    }

    @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 3){
                // Only result 201 for request 3 continues; clearing the flag before starting the
                // cart stops a later login result from opening it again.
                if (resultCode == 201){
                    if (pendingCartOpen){
                        pendingCartOpen = false;
                        Intent cartIntent = new Intent(getActivity(), V2CartActivity.class);
                        startActivity(cartIntent);
                    }
                }
            }
        }

    private void populateHome(){
        try {
            // cartCount holds CartCountTotal from the last dashboard. For example, 1 gives "1
            // Item in Cart" and 3 gives "3 Items in Cart". The bar is hidden when the count is 0
            // or on first launch.
            if (Manager.getInstance().cartCount == 0 || Manager.getInstance().clearTempCarts){
                cartLayout.setVisibility(View.GONE);
            }else {
                cartLayout.setVisibility(View.VISIBLE);
                String itemInCart = Manager.getInstance().cartCount == 1 ? "1 Item in Cart" : Manager.getInstance().cartCount + " Items in Cart";
                cartCountText.setText(itemInCart);
            }
            // Message1 is read first, so if Messages lacks it the JSONException skips everything
            // below and the list is not rebuilt.
            String msgOne = messagesObject.getString("Message1");
            byte[] data = msgOne.getBytes("UTF-8");
            // Encoding the UTF-8 bytes as Base64 and declaring the base64 encoding lets loadData
            // take the HTML bytes unchanged, with non-ASCII text intact.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            messageWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            messageWebView.setVisibility(View.VISIBLE);
            // A server value of the text null, in any case, hides the view again right after it
            // was made visible.
            if (msgOne.equalsIgnoreCase("null")){
                messageWebView.setVisibility(View.GONE);
            }
            List<JSONObject> items = new ArrayList<>();
            JSONObject hallOfFameItem = new JSONObject();
            List<Integer> selectedTagIds = new ArrayList<>();
            // Only tags whose Selected flag is true count, and has() guards tags that never got
            // the flag; for example, tags 2 and 5 selected give selectedTagIds [2, 5].
            for (int i = 0; i < selectedTags.size(); i++){
                if (selectedTags.get(i).has("Selected") && selectedTags.get(i).getBoolean("Selected")){
                    selectedTagIds.add(selectedTags.get(i).getInt("TagID"));
                }
            }
            // Row 0 is always this Type 4 header carrying the banners and messages, and the scroll
            // listener treats index 0 as the top of the list.
            hallOfFameItem.put("data", bannersArray);
            hallOfFameItem.put("Messages", messagesObject);
            hallOfFameItem.put("Type", 4);
            items.add(hallOfFameItem);
            boolean currentCategorySet = false;
            // Each included subcategory becomes a Type 0 header row followed by its package rows;
            // a selectedCategoryId of 0 includes every subcategory, otherwise only the one with a
            // matching CategoryID.
            for (int i = 0; i < subCategoriesArray.length(); i++){
                JSONObject categoryItem = new JSONObject();
                if (selectedCategoryId == 0 || selectedCategoryId == subCategoriesArray.getJSONObject(i).getInt("CategoryID")){
                    // CategoryID is stored as a string here, and showCategoryDialog reads it back
                    // with getInt, which org.json parses from the string.
                    categoryItem.put("CategoryID", subCategoriesArray.getJSONObject(i).getString("CategoryID"));
                    categoryItem.put("Name", subCategoriesArray.getJSONObject(i).getString("Name"));
                    categoryItem.put("category_name", subCategoriesArray.getJSONObject(i).getString("Name"));
                    categoryItem.put("Type", 0);

                    // Get the count
                    for (int count = 0; count < categoriesArray.length(); count++){
                        if (categoriesArray.getJSONObject(count).getInt("CategoryID") == subCategoriesArray.getJSONObject(i).getInt("CategoryID")){
                            categoryItem.put("Count", categoriesArray.getJSONObject(count).getString("PackageCount"));
                            break;
                        }
                    }
                    items.add(categoryItem);

                    // currentCategory starts as the first header of this rebuild until the scroll
                    // listener replaces it.
                    if (!currentCategorySet){
                        currentCategory = categoryItem;
                        currentCategorySet = true;
                    }

                    for (int p = 0; p < subCategoriesArray.getJSONObject(i).getJSONArray("Packages").length(); p++){
                        JSONObject packageObj = subCategoriesArray.getJSONObject(i).getJSONArray("Packages").getJSONObject(p);
                        // category_name is put on every package, banners included, before the type
                        // check, and the scroll listener uses it to label the category bar; these
                        // objects live inside subCategoriesArray, so the change stays across
                        // rebuilds.
                        packageObj.put("category_name", subCategoriesArray.getJSONObject(i).getString("Name"));

                        if (!(packageObj.getBoolean("IsAdvertisementBanner"))){
                            // This is a valid product, now check if tagfilter is enabled and it contains selected tag.
                            boolean display = false;
                            if (!selectedTagIds.isEmpty()){
                                // A package is shown when any one of its tags is selected; with
                                // selectedTagIds [2, 5], tags [5, 9] show it, while tags [7] or no
                                // tags hide it.
                                for (int d = 0; d < packageObj.getJSONArray("Tags").length(); d++){
                                    if (selectedTagIds.contains(packageObj.getJSONArray("Tags").getJSONObject(d).getInt("TagID"))){
                                        display = true;
                                    }
                                }
                            }else {
                                display = true; // By default display items if no filter selected.
                            }
                            if (display){
                                packageObj.put("Type", 1);
                                items.add(packageObj);
                            }
                        }else if (packageObj.getBoolean("IsAdvertisementBanner")){
                            packageObj.put("Type", 3);
                            items.add(packageObj);
                        }
                    }
                }
            }

            // A new PackageAdapter over the fresh rows is set on every rebuild; showCategoryDialog
            // and the scroll listener read these rows back through getItems.
            packageAdapter = new PackageAdapter(getActivity(), this, packageRecycler, items);
            packageRecycler.setAdapter(packageAdapter);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Holds the category row currently shown; populateHome and the scroll listener both replace
     * it.
     */
    public JSONObject currentCategory = new JSONObject();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The ViewModel is scoped to this fragment, so its LiveData outlives each view created
        // here.
        viewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // A USER_LANDED_ON event with page, user, device and app version is logged each time the
        // view is created.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("PAGE_NAME", "HOME");
        bundle.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
        String deviceInfo = Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion();
        bundle.putString("DEVICE_INFO", deviceInfo);
        bundle.putString("APP_VERSION", Manager.getInstance().getAppVersionName());
        analytics.logEvent("USER_LANDED_ON", bundle);

        messageWebView = root.findViewById(R.id.msg_1_sec_1_wv);
        locationText = root.findViewById(R.id.location_info_tv);
        filterLayout = root.findViewById(R.id.filter_layout);
        categoryNameText = root.findViewById(R.id.category_name_tv);
        categoryBrowseText = root.findViewById(R.id.category_browse_tv);
        // The category name and the browse label both open the same category picker.
        categoryBrowseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCategoryDialog();
            }
        });

        categoryNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCategoryDialog();
            }
        });
        clearText = root.findViewById(R.id.clear_lbl_tv);
        searchText = root.findViewById(R.id.search_now_tv);
        // Search closes the sheet and rebuilds the list locally from the current selectedTags
        // without sending a request.
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                populateHome();
            }
        });
        // Clear empties selectedTags, so the rebuild shows every package and the next showFilter
        // reseeds the list with all tags unselected.
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                selectedTags.clear();
                populateHome();
            }
        });
        filterRecycler = root.findViewById(R.id.filter_recycler_view);
        // Filter items are laid out three per row.
        filterRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        final TextView textView = root.findViewById(R.id.sec_2_tv);
        offerLayout = root.findViewById(R.id.action_offer_layout);
        offerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent offerIntent = new Intent(getActivity(), V2OfferListingActivity.class);
                startActivity(offerIntent);
            }
        });
        filterImage = root.findViewById(R.id.filter_action_imv);
        filterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilter();
            }
        });
        cartLayout = root.findViewById(R.id.cart_layout);
        // The cart bar stays hidden until populateHome finds a non-zero count.
        cartLayout.setVisibility(View.GONE);
        cartCountText = root.findViewById(R.id.count_info_tv);
        packageRecycler = root.findViewById(R.id.package_rcv);
        packageLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        packageRecycler.setLayoutManager(packageLayoutManager);

        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-out user is sent to login with pendingCartOpen set, and
                // onActivityResult then opens the cart.
                if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
                    pendingCartOpen = true;
                    startLogin();
                }else{
                    Intent cartIntent = new Intent(getActivity(), V2CartActivity.class);
                    startActivity(cartIntent);
                }
            }
        });

        // Binding to the view's lifecycle owner stops delivery once this view is destroyed, and a
        // new view's observer is handed the latest reply at once.
        viewModel.getResponse().observe(getViewLifecycleOwner(), new Observer<ApiResponse>() {
            @Override
            public void onChanged(ApiResponse response) {
                if (response.success) {
                    // Success data is cast to JSONObject and applied the same way as the cached
                    // copy.
                    JSONObject responseObject = (JSONObject) response.data;
                    applyDashboard(responseObject);
                }else{
                    Toast.makeText(getActivity(), response.message, Toast.LENGTH_LONG).show();
                    // A failure always shows the server message; the connectivity screen opens
                    // only when the device has no network.
                    if (!NetworkUtils.isNetworkConnected(getActivity())){
                        startActivity(new Intent(getActivity(), InternetIssueActivity.class));
                    }
                }
            }
        });

        packageRecycler.addOnScrollListener(new EndlessScrollListener(packageLayoutManager) {
            @Override
            public void onPageChanged(int page) {
                System.out.println("Top : " + page);
                // Index 0 is the Type 4 header, so the category bar hides at the top of the list.
                if (page == 0){
                    filterLayout.setVisibility(View.GONE);
                }else {
                    try {
                        // The reported index is used directly as a row in the adapter's items, and
                        // that row becomes currentCategory even when the checks below return
                        // early.
                        currentCategory = packageAdapter.getItems().get(page);
                        // Empty rows and rows without category_name leave the bar as it is.
                        if (currentCategory.toString().equals("{}")){
                            return;
                        }
                        if (!currentCategory.has("category_name")){
                            return;
                        }
                        categoryNameText.setText(currentCategory.getString("category_name"));
                        filterLayout.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void loadMoreItems() {
            }

            @Override
            public boolean isLastPage() {
                return false;
            }

            @Override
            public boolean isLoading() {
                return false;
            }
        });

        CoordinatorLayout coordinatorLayout = root.findViewById(R.id.coordinator);
        bottomSheetView = coordinatorLayout.findViewById(R.id.bottomsheet);
        // BottomSheetBehavior.from requires the sheet to be a direct child of a CoordinatorLayout.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }
        });
        // The filter sheet starts hidden and is expanded only by showFilter.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The location screen is told where it was opened from through the IntentFrom
                // extra.
                startActivity(new Intent(getActivity(), V2SetCurrentLocationActivity.class).putExtra("IntentFrom", 7000));
            }
        });

        // A cached dashboard is applied before any network reply so the list has content at once;
        // an empty cache is skipped, and one that fails to parse is only logged.
        if (!(Manager.getInstance().getPrefsStore().getDashboardScreenCache().isEmpty())){
            try {
                JSONObject responseObject = new JSONObject(Manager.getInstance().getPrefsStore().getDashboardScreenCache());
                applyDashboard(responseObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cartLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The category bar is hidden on each resume until the scroll listener shows it again.
        filterLayout.setVisibility(View.GONE);

        // Selected tag IDs are rebuilt from selectedTags; an object without Selected throws inside
        // its own try, so only that object is skipped.
        JSONArray tags = new JSONArray();
        for (int i = 0; i < selectedTags.size(); i++){
            try {
                if (selectedTags.get(i).getBoolean("Selected")){
                    tags.put(selectedTags.get(i).getInt("TagID"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The ViewModel may skip the request under its one-minute throttle, and populateHome then
        // redraws from the data already held, so the list shows the last dashboard while any reply
        // is pending.
        viewModel.loadDashboard(getActivity(), tags, Manager.getInstance().clearTempCarts);
        populateHome();

        // An empty saved area name leaves the location text as the layout set it.
        if (!(Manager.getInstance().getPrefsStore().getAreaName().isEmpty())){
            locationText.setText(Manager.getInstance().getPrefsStore().getAreaName());
        }
    }

    /**
     * A value of 0 means all categories; the category picker sets it back to 0 and populateHome
     * reads it.
     */
    private int selectedCategoryId = 0;
    private TextView categoryNameText;
    private TextView categoryBrowseText;
    /**
     * Expands the filter sheet and binds a new FilterAdapter to selectedTags.
     */
    public void showFilter(){
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        try {
            // Tags are seeded only when the list is empty, so earlier choices survive a reopen;
            // the seeded objects are the ones inside tagsArray, and Selected false is added to
            // them in place.
            if (selectedTags.isEmpty()){
                for(int i = 0; i < tagsArray.length(); i++){
                    JSONObject tagInfo = tagsArray.getJSONObject(i);
                    tagInfo.put("Selected", false);
                    selectedTags.add(tagInfo);
                }
            }

            filterAdapter = new FilterAdapter(getActivity(), filterRecycler, selectedTags, new JsonStatusCallback() {
                @Override
                public void onJsonResult(JSONObject jsonObject, int position) {
                    // Each toggle adopts the adapter's list and requests a dashboard with the
                    // selected IDs; the list itself is rebuilt only by Search, Clear or the
                    // arriving response.
                    selectedTags = filterAdapter.getItems();
                    JSONArray tags = new JSONArray();
                    for (int i = 0; i < selectedTags.size(); i++){
                        try {
                            if (selectedTags.get(i).getBoolean("Selected")){
                                tags.put(selectedTags.get(i).getInt("TagID"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    viewModel.loadDashboard(getActivity(), tags, Manager.getInstance().clearTempCarts);
                }
            });
            filterRecycler.setAdapter(filterAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showCategoryDialog(){
        // The list first jumps to its last row, so a later scrollToPosition to an earlier row
        // brings that row in from above and aligns it at the top.
        packageRecycler.getLayoutManager().scrollToPosition(packageRecycler.getAdapter().getItemCount() - 1);

        final Dialog cDialog = new Dialog(getActivity());
        cDialog.setContentView(R.layout.category_list_view);
        cDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        List<JSONObject> items = new ArrayList<>();
        RecyclerView subCategoryRecycler = cDialog.findViewById(R.id.category_rcv);
        // The picker puts an ALL entry with CategoryID 0 ahead of every dashboard category, so
        // picker position n maps to categoriesArray index n - 1.
        JSONObject allOption = new JSONObject();
        try {
            allOption.put("Name", "ALL");
            allOption.put("CategoryID", 0);
            items.add(allOption);
            for (int i = 0; i < categoriesArray.length(); i++){
                items.add(categoriesArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        subCategoryRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        CategoryAdapter subCategoryAdapter = new CategoryAdapter(subCategoryRecycler, getActivity(), items, new JsonStatusCallback() {
            @Override
            public void onJsonResult(JSONObject jsonObject, int position) {
                cDialog.dismiss();

                try {
                    // The "ALL" entry's CategoryID 0 matches no category row, so the list is
                    // returned to the top.
                    if (position == 0){
                        selectedCategoryId = 0;
                        packageRecycler.getLayoutManager().scrollToPosition(0);
                    }

                    // For other picks, the list scrolls to the first Type 0 header with the same
                    // CategoryID; a category with no subcategory rows leaves the list at its last
                    // row.
                    List<JSONObject> items = packageAdapter.getItems();
                    for (int i = 0; i < items.size(); i++){
                        if (items.get(i).getInt("Type") == 0){
                            if (jsonObject.getInt("CategoryID") == items.get(i).getInt("CategoryID")){
                                packageRecycler.getLayoutManager().scrollToPosition(i);
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        subCategoryRecycler.setAdapter(subCategoryAdapter);

        DebugLogger.log("height", "Size : " + KeyboardUtils.getScreenHeight(getActivity()));
        // Dialog margins are fixed shares of the screen, 5% and 25% of the width and 17% and 35%
        // of the height, so a 1080 by 1920 screen gives 54, 326, 270 and 672 pixels.
        int screenHeight = KeyboardUtils.getScreenHeight(getActivity());
        int screenWidth = KeyboardUtils.getScreenWidth(getActivity());
        KeyboardUtils.applyDialogMargins(cDialog, (screenWidth * 5) / 100, (screenHeight * 17) / 100, (screenWidth * 25) / 100, (screenHeight * 35) / 100);
        cDialog.show();
    }

    private void applyDashboard(final JSONObject responseObject) {
        try {
            // When IsAppVersion is false, only the update dialog is shown and nothing from the
            // response is applied to the screen.
            if (!responseObject.getBoolean("IsAppVersion")){
                // The package info is read only to put this app's package name into the store
                // link.
                final PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                AppUpdateDialogFragment
                        .newInstance(responseObject.getString("Message"), "Download now!", "Cancel", new BooleanCallback() {
                            @Override
                            public void onResult(boolean confirmed) {
                                // Confirming opens the store page, and declining finishes the
                                // hosting activity.
                                if (confirmed) {
                                    Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                                    updateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + info.packageName));
                                    startActivity(updateIntent);
                                } else {
                                    //Exit the app
                                    getActivity().finish();
                                }
                            }
                        }).show(getActivity().getSupportFragmentManager(), "APP_UPDATE");
            }else {
                // Fields are replaced in this order, so a key missing partway through leaves the
                // earlier fields updated and skips populateHome.
                tagsArray = responseObject.getJSONArray("Tags");
                categoriesArray = responseObject.getJSONArray("Categories");
                bannersArray = responseObject.getJSONArray("Banners");
                subCategoriesArray = responseObject.getJSONArray("SubCategories");
                // This shared cart count is what populateHome shows in the cart bar.
                Manager.getInstance().cartCount = responseObject.getInt("CartCountTotal");
                messagesObject = responseObject.getJSONObject("Messages");
                populateHome();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
