/*
 * Shows the user's order history in one RecyclerView split into two tabs, and selectedTab decides
 * which load runs and which network results are kept. The subscription tab fetches its whole list
 * in one request. It flattens the date groups into header rows (TYPE 0) and order rows (TYPE 1),
 * then installs a fresh adapter. The single-meal tab fetches pages of 10 and appends them to a
 * separate adapter when the scroll listener asks for more, tracked by currentPage, loading and
 * allLoaded. Both adapters are built over the shared orders list. On a session-expired error
 * either load clears the stored preferences, sets result 202 and finishes.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.adapter.OrderListingAdapter;
import com.jalratix.shopnow.paging.PaginationScrollListener;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Backing list handed to whichever adapter is built; it is cleared before each subscription
     * refill and whenever the single-meal tab is selected.
     */
    private List<JSONObject> orders;
    private OrderListingAdapter subscriptionAdapter;
    private com.jalratix.shopnow.adapter2.OrderListingAdapter singleMealAdapter;
    private ImageView backIcon;
    /**
     * Taken from the INTENT_FROM extra; 1208 makes onCreate open on the single-meal tab, and any
     * other value opens the subscription tab.
     */
    private int fromScreen;
    /**
     * Holds the Labels array of the MobileOrderHistoryScreen form; if no form matches it stays the
     * empty array, and the label loop in applyLabels does nothing.
     */
    private JSONArray labels;
    private TextView singleMealTab;
    private TextView subscriptionTab;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * True while a single-meal page request is in flight, so the scroll listener does not ask for
     * the same page twice.
     */
    private boolean loading;
    /**
     * Set once a single-meal page comes back with fewer than 10 rows; the scroll listener then
     * reports the last page.
     */
    private boolean allLoaded;
    /**
     * One-based page number sent as CurrentPage; reset to 1 on every switch to the single-meal
     * tab.
     */
    private int currentPage;
    // 1 = subscription tab, 2 = single meal tab
    private int selectedTab;

    /**
     * selectedTab starts at 0, which matches no tab, until onCreate picks one and calls
     * showSelectedTab.
     */
    public OrderListingActivity() {
        orders = new ArrayList<JSONObject>();
        subscriptionAdapter = null;
        singleMealAdapter = null;
        labels = new JSONArray();
        fromScreen = 0;
        loading = false;
        allLoaded = false;
        currentPage = 1;
        selectedTab = 0;
    }

    /**
     * Requests every subscription order in one call with a progress dialog, then rebuilds the list
     * and the adapter from scratch in the callback.
     */
    private void loadSubscriptionOrders() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);

        } catch (JSONException e) {
            // A failed put is only printed, so the request is still sent with whatever fields were
            // set.
            e.printStackTrace();
        }

        AsyncTask<JSONObject, Void, ApiResponse> request = new RequestTask(
                this,
                4001,
                "https://store.example/whitelabel/api/subscription/orders",
                true,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse apiResult) {
                        // Drops a response that arrives after the user has switched to the
                        // single-meal tab, so stale subscription rows cannot replace that tab's
                        // list.
                        if (selectedTab != 1) {
                            return;
                        }
                        if (apiResult.success) {
                            try {
                                // Example: two date groups holding 3 and 0 orders give 5 rows: a
                                // header, three orders, then a header with nothing under it.
                                JSONArray dateGroup = ((JSONObject) apiResult.data).getJSONArray("DateGroup");
                                orders.clear();
                                for (int i = 0; i < dateGroup.length(); i++) {
                                    JSONArray jsonArray = dateGroup.getJSONObject(i).getJSONArray("Orders");
                                    // TYPE 0 is a date header row, TYPE 1 an order row
                                    JSONObject dateJson = new JSONObject();
                                    dateJson.put("Date", dateGroup.getJSONObject(i).getString("Date"));
                                    dateJson.put("TYPE", 0);
                                    orders.add(dateJson);
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                                        // The server's order objects are tagged in place, and the
                                        // adapter tells row kinds apart by TYPE.
                                        jsonObject.put("TYPE", 1);
                                        orders.add(jsonObject);
                                    }
                                }
                                // A header is added for every group, even an empty one, so the
                                // empty view shows only when DateGroup itself has no entries.
                                if(orders.isEmpty()){
                                    findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                                }
                                // A new adapter is built on every successful load instead of
                                // notifying the old one.
                                subscriptionAdapter = new OrderListingAdapter(recyclerView,OrderListingActivity.this,orders);
                                recyclerView.setAdapter(subscriptionAdapter);
                            } catch (JSONException e) {
                                // On a parse failure orders may be half refilled, while the
                                // adapter and the empty view are left as they were.
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(OrderListingActivity.this, apiResult.message, Toast.LENGTH_LONG).show();
                            // A session-expired error wipes the stored preferences and returns 202
                            // to the caller before closing.
                            if (apiResult.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                Manager.getInstance().getPrefsStore().clearAll();
                                setResult(202);
                                finish();
                            }
                        }
                    }
                });

        request.execute(new JSONObject[]{jsonObject});
    }

    /**
     * Looks up this screen's labels in the cached master-data JSON and sets the title and
     * empty-view text in the saved locale. It returns early when nothing is cached.
     */
    private void applyLabels() {

        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }

        try {

            JSONArray jsonArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());

            for (int i = 0; i < jsonArray.length(); i++) {

                // The first form whose FormName matches wins, because of the break.
                if (jsonArray.getJSONObject(i).getString("FormName").equals("MobileOrderHistoryScreen")) {

                    labels = jsonArray.getJSONObject(i).getJSONArray("Labels");
                    break;

                }

            }

            for (int i = 0; i < labels.length(); i++) {

                JSONObject jsonObject = labels.getJSONObject(i);

                String languageCode = Manager.getSavedLocale();


                if (jsonObject.getString("LabelKey").equals("order_history")) {

                    // Each label object is keyed by language code. A missing code throws
                    // JSONException, which ends the loop and skips the labels that follow.
                    String label = jsonObject.getString(languageCode);

                    TextView textView = (TextView) findViewById(R.id.title_tv);
                    textView.setText(label);

                }

                if (jsonObject.getString("LabelKey").equals("no_order_found")) {

                    String label = jsonObject.getString(languageCode);

                    TextView textView = (TextView) findViewById(R.id.empty_view);
                    textView.setText(label);

                }

                if (jsonObject.getString("LabelKey").equals("qty")) {

                    jsonObject.getString(languageCode);

                }

                if (jsonObject.getString("LabelKey").equals("total")) {

                    jsonObject.getString(languageCode);

                }

                if (jsonObject.getString("LabelKey").equals("order_number")) {

                    jsonObject.getString(languageCode);

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Styles the two tabs, detaches the current adapter and starts the load for selectedTab; any
     * value other than 1 or 2 does nothing.
     */
    private void showSelectedTab(){
        if(selectedTab == 1){

            subscriptionTab.setTextColor(getResources().getColor(R.color.white));
            subscriptionTab.setBackgroundColor(getResources().getColor(R.color.tiffin_8_green));
            singleMealTab.setTextColor(getResources().getColor(R.color.gray_6));
            singleMealTab.setBackgroundColor(getResources().getColor(R.color.gray_1));
            // Detaching first clears the old tab's rows from the screen while the subscription
            // request runs.
            recyclerView.setAdapter(null);
            loadSubscriptionOrders();

        }else if(selectedTab == 2){
            recyclerView.setAdapter(null);
            // The list is cleared before the new adapter is built, so the single-meal tab starts
            // empty and then fills page by page.
            orders.clear();
            singleMealAdapter = new com.jalratix.shopnow.adapter2.OrderListingAdapter(recyclerView,OrderListingActivity.this,orders);
            recyclerView.setAdapter(singleMealAdapter);
            subscriptionTab.setTextColor(getResources().getColor(R.color.gray_6));
            subscriptionTab.setBackgroundColor(getResources().getColor(R.color.gray_1));
            singleMealTab.setTextColor(getResources().getColor(R.color.white));
            singleMealTab.setBackgroundColor(getResources().getColor(R.color.tiffin_8_green));
            // Paging state is reset so the first request asks for page 1 with a progress dialog,
            // and the scroll listener is free to page again.
            currentPage = 1;
            loading = false;
            allLoaded = false;
            loadSingleMealOrders(true);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 13) {

        } else if (requestCode == 18) {
            // Result 10003 from request 18 reloads the subscription list. This does not check the
            // tab, but the callback drops the response unless tab 1 is selected.
            if(resultCode == 10003){
                loadSubscriptionOrders();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_icon_img:
                finish();
                break;
            case R.id.subscription_tab_tv:
                // Tapping the tab that is already selected also reloads it from scratch.
                selectedTab = 1;
                showSelectedTab();
                break;
            case R.id.single_meal_tab_tv:
                selectedTab = 2;
                showSelectedTab();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_listing);
        // Installs the crash reporter as the default handler for the whole process, not only for
        // this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        subscriptionTab = (TextView) findViewById(R.id.subscription_tab_tv);
        subscriptionTab.setOnClickListener(this);
        singleMealTab = (TextView) findViewById(R.id.single_meal_tab_tv);
        singleMealTab.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);

        if (getIntent().hasExtra("INTENT_FROM")) {
            fromScreen = getIntent().getIntExtra("INTENT_FROM", 0);
        }

        // Labels are applied before the first load starts, so the empty view already has its text
        // when a load reveals it.
        applyLabels();

        // The paging scroll listener serves the single-meal tab on every path.
        recyclerView.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            public boolean isLastPage() {
                // Reports the last page on any tab except single meal, so the listener never pages
                // the subscription list.
                return selectedTab != 2 || allLoaded;
            }

            @Override
            public boolean isLoading() {
                return loading;
            }

            @Override
            protected void loadMore() {
                // Example: after page 1 returns 10 rows, scrolling near the end asks for page 2;
                // loadSingleMealOrders sets loading back to true before sending.
                currentPage += 1;
                loading = false;
                loadSingleMealOrders(false);
            }
        });

        // INTENT_FROM 1208 opens on the single-meal tab.
        if(fromScreen == 1208){

            // This adapter is replaced at once by showSelectedTab, which clears orders and builds
            // another for tab 2.
            singleMealAdapter = new com.jalratix.shopnow.adapter2.OrderListingAdapter(recyclerView,OrderListingActivity.this,orders);
            recyclerView.setAdapter(singleMealAdapter);

            selectedTab = 2;
            showSelectedTab();

        }else{
            selectedTab = 1;
            showSelectedTab();
        }

        // The connectivity check runs after the first load has already been sent; it only opens
        // the internet-issue screen on top.
        if (!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends one page request of 10 rows for currentPage. showProgress is true only for the first
     * page started from showSelectedTab; scroll-triggered pages load without a dialog.
     */
    private void loadSingleMealOrders(boolean showProgress){

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("CurrentPage", currentPage);
            jsonObject.put("PageSize",10);
            jsonObject.put("KitchenID",Manager.getInstance().kitchenId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set before sending, so scroll events that arrive while the request is out do not start a
        // second request.
        loading = true;

        if(currentPage != 1) {

            // For pages after the first, the loading-more footer is removed through post, so the
            // adapter change runs after the current scroll or layout pass rather than inside it.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    singleMealAdapter.removeLoadingMore();
                }
            });
        }

        AsyncTask<JSONObject, Void, ApiResponse> request = new RequestTask(
                this,
                4001,
                "https://store.example/whitelabel/api/singlemeal/orders",
                showProgress,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse apiResult) {
                        // Ignores a page that arrives after the user has left the single-meal tab.
                        if (selectedTab != 2) {
                            return;
                        }
                        loading = false;
                        if (apiResult.success) {
                            try {
                                JSONArray jsonArray = ((JSONObject)apiResult.data).getJSONArray("SingleMeals");
                                DebugLogger.log("jsonArray",jsonArray.toString());
                                List<JSONObject> mSingleMealOrderList = new ArrayList<JSONObject>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    jsonObject.put("TYPE", 1);
                                    mSingleMealOrderList.add(jsonObject);
                                    // Rows are appended to the adapter one by one, after the rows
                                    // already shown.
                                    singleMealAdapter.addItem(jsonObject);
                                }
                                DebugLogger.log("mSingleMealOrderListingAdapter"," after add : "+singleMealAdapter.getItemCount());
                                // A short page means the server has nothing further. Example: 7
                                // rows set allLoaded, while exactly 10 rows lead to one more
                                // request, which may come back empty.
                                if(jsonArray.length() == 0 || jsonArray.length() < 10){
                                    allLoaded = true;
                                }
                                // The count is read before the footer is toggled, so it reflects
                                // the rows just added.
                                if(singleMealAdapter.getItemCount() == 0){
                                    findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                                }
                                // The footer stays only while more pages may remain.
                                if(!allLoaded)
                                    singleMealAdapter.showLoadingMore();
                                else
                                    singleMealAdapter.removeLoadingMore();
                                DebugLogger.log("mSingleMealOrderListingAdapter"," : "+singleMealAdapter.getItemCount());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // On failure the page number steps back so the next scroll retries the
                            // same page. Example: if page 3 fails, currentPage returns to 2 and
                            // the next loadMore asks for 3 again; page 1 stays 1.
                            if (currentPage > 1) {
                                currentPage -= 1;
                            }
                            Toast.makeText(OrderListingActivity.this, apiResult.message, Toast.LENGTH_LONG).show();
                            if (apiResult.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                Manager.getInstance().getPrefsStore().clearAll();
                                setResult(202);
                                finish();
                            }
                        }

                    }
                });

        request.execute(new JSONObject[]{jsonObject});

    }
}
