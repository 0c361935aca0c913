/*
 * Shows a paged list of single-meal orders for the current kitchen. Orders are fetched ten at a
 * time and appended to an OrderListingAdapter on a RecyclerView. onCreate wires the list, the back
 * button and a PaginationScrollListener, applies the localized labels, then requests page 1.
 * loadOrders sends the shared page counter and appends the returned orders in its callback. An
 * empty page sets endReached, and after that no loading-more row is added. The page, loading and
 * endReached fields are shared by the scroll listener, the network callback and onActivityResult,
 * which resets them before it reloads.
 */
package com.jalratix.shopnow.singlemeal;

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

import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.adapter2.OrderListingAdapter;
import com.jalratix.shopnow.paging.PaginationScrollListener;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMealOrderListingActivity extends AppCompatActivity {

    /**
     * Handed to the adapter at construction. New orders then reach the adapter through addItem,
     * not through this list.
     */
    private List<JSONObject> orders = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private OrderListingAdapter adapter;
    /**
     * Holds the Labels array of the MobileOrderHistoryScreen form once loadLabels finds it. It
     * stays empty if the stored master data has no such form.
     */
    private JSONArray labels = new JSONArray();

    private boolean loading = false;
    private boolean endReached = false;

    private ImageView backIcon;
    /**
     * A 1-based page index sent as CurrentPage. loadMore advances it, and a failed request steps
     * it back.
     */
    private int page = 1;


    /**
     * Reads the label master data JSON from prefs and picks the form whose FormName is
     * MobileOrderHistoryScreen. From each label it takes the column for the saved locale to set
     * the title and empty-view texts. An empty stored string keeps the layout's own texts. A label
     * that lacks the current language key throws JSONException, which ends the scan there and is
     * only printed.
     */
    private void loadLabels() {
        String labelJsons = Manager.getInstance().getPrefsStore().getLabelsMasterData();
        if (labelJsons.isEmpty()) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(labelJsons);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.getString("FormName").equals("MobileOrderHistoryScreen")) {
                    labels = obj.getJSONArray("Labels");
                    // The first matching form wins, and any later entries with the same FormName
                    // are ignored.
                    break;
                }
            }

            for (int j = 0; j < labels.length(); j++) {
                JSONObject obj = labels.getJSONObject(j);
                String langCode = Manager.getSavedLocale();
                if (obj.getString("LabelKey").equals("order_history")) {
                    String msg = obj.getString(langCode);
                    TextView title = findViewById(R.id.title_tv);
                    title.setText(msg);
                }

                if (obj.getString("LabelKey").equals("no_order_found")) {
                    String msg = obj.getString(langCode);
                    TextView title = findViewById(R.id.empty_view);
                    title.setText(msg);
                }

                if (obj.getString("LabelKey").equals("qty")) {
                    String qty = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("total")) {
                    String total = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("order_number")) {
                    String order_number = obj.getString(langCode);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 18 clears the adapter and resets the paging state before page 1 is
        // reloaded with the progress dialog. All other results are ignored.
        if (requestCode != 13 && requestCode == 18) {
            adapter.clearItems();
            loading = false;
            endReached = false;
            page = 1;
            loadOrders(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_listing);

        recyclerView = findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new OrderListingAdapter(recyclerView, SingleMealOrderListingActivity.this, orders);
        recyclerView.setAdapter(adapter);

        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            public boolean isLoading() {
                return endReached;
            }

            @Override
            public boolean isLastPage() {
                return loading;
            }

            @Override
            protected void loadMore() {
                // Advances to the next page before requesting it. The failure branch in loadOrders
                // undoes this increment.
                page++;
                loading = false;
                loadOrders(false);
            }
        });


        // Labels are applied first, so the empty view already carries its localized text if page 1
        // comes back empty.
        loadLabels();
        loadOrders(true);
        // The request has already started even when offline. This check only opens
        // InternetIssueActivity on top of the list.
        if(!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Posts the current page with a fixed page size of 10, plus the kitchen id and the saved
     * locale. showProgressDialog is true for the first load and for reloads, and false for
     * scroll-triggered pages.
     */
    private void loadOrders(boolean showProgressDialog) {
        JSONObject data = new JSONObject();

        try {
            data.put("LanguageCode", Manager.getSavedLocale());
            data.put("CurrentPage", page);
            data.put("PageSize", 10);
            data.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set before the request starts and cleared first thing in the callback, whatever the
        // outcome.
        loading = true;

        // From page 2 on, the trailing loading-more row left by the previous page is removed
        // before new rows arrive. Posting runs the removal on the view's message queue instead of
        // inside the current scroll callback.
        if (page != 1) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.removeLoadingMore();
                }
            });
        }

        // The dialog text is the stored pleaseWaitLabel if there is one, otherwise the bundled
        // please_wait string.
        String dialogMsg = "";
        // A non-empty pleaseWaitLabel replaces the default wait message.
        if (Manager.getInstance().pleaseWaitLabel.isEmpty()) {
            dialogMsg = getString(R.string.please_wait);
        } else {
            dialogMsg = Manager.getInstance().pleaseWaitLabel;
        }

        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(SingleMealOrderListingActivity.this, 4001, "https://api.example/whitelabel/api/singlemeal/orders",
                showProgressDialog,
                false, dialogMsg,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse result) {
                        loading = false;
                        if (result.success) {
                            try {
                                JSONObject jsonObject = (JSONObject) result.data;
                                JSONArray array = jsonObject.getJSONArray("SingleMeals");
                                List<JSONObject> newItems = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    // Each order gets TYPE set to 1 before it is passed to the
                                    // adapter.
                                    object.put("TYPE", 1);
                                    newItems.add(object);
                                    adapter.addItem(object);
                                }


                                // Only a page with no orders counts as the end. For example, with
                                // 23 orders, pages 1 to 3 return 10, 10 and 3 rows, and only the
                                // empty page 4 sets endReached.
                                if (array.length() == 0) {
                                    endReached = true;
                                }

                                // Checks the adapter's row count before the loading-more row is
                                // added, so an empty first page shows the empty view.
                                if (adapter.getItemCount() == 0) {
                                    findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                                }

                                if (!endReached) {
                                    adapter.showLoadingMore();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Undoes the increment from loadMore so the same page is requested
                            // again. Page 1 never drops below 1.
                            if (page > 1) {
                                page--;
                            }
                            Toast.makeText(SingleMealOrderListingActivity.this, result.message, Toast.LENGTH_LONG).show();
                            // An expired session wipes all stored prefs and closes the screen with
                            // result code 202 for the caller.
                            if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                Manager.getInstance().getPrefsStore().clearAll();
                                setResult(202);
                                finish();
                            }

                        }
                    }
                });
        task.execute(data);
    }
}
