/*
 * Shows a searchable, expandable list of governorates and their areas, built from the location
 * master JSON held in the preferences cache, and closes with a result when the user picks or
 * searches. onCreate wires the views and listeners, applies this screen's labels from stored label
 * data, then calls loadLocations, which draws any cached data at once and requests a fresh
 * listing. Every redraw goes through filterAreas, which rebuilds the shared governorates list and
 * attaches a new adapter. The screen closes in several ways. saveLocation stores the pick and
 * returns RESULT_OK. A submitted search with no matching area returns code 0 with the typed text.
 * Back navigation returns code 70001 with the city line unless FROM was 1200.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.adapter.SetLocationExpandableAdapter;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.model.Item;
import com.jalratix.shopnow.model.ItemBatch;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetLocationActivity extends AppCompatActivity {
    private SetLocationExpandableAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private EditText searchInput;
    private TextView searchButton;
    private ImageView backIcon;
    private TextView addressView, cityView;
    /**
     * Shared list that each filterAreas call clears and refills, then hands to the new adapter;
     * each entry is one governorate with the areas that passed the current filter.
     */
    private List<ItemBatch> governorates =  new ArrayList<ItemBatch>();
    /**
     * Set from the "FROM" intent extra; when it equals 1200, back navigation closes without
     * setting a result, otherwise it returns code 70001.
     */
    private int fromScreen = -1;
    /**
     * Created on the first filterAreas call, bound to the thread that makes it; later calls use it
     * only to drop a pending returnResultRunnable.
     */
    private Handler handler;
    /**
     * Returns result code 0 with the raw search text under "address" and closes, the same exit
     * filterAreas takes when a submitted search finds no area.
     */
    private Runnable returnResultRunnable = new Runnable() {
        @Override
        public void run() {
            setResult(0, new Intent().putExtra("address", searchInput.getText().toString()));
            finish();
        }
    };
    /**
     * Stays an empty array unless applyLabels finds this screen's entry, in which case the label
     * loop has something to apply.
     */
    private JSONArray labels = new JSONArray();
    private void loadLocations() {
        // With cached data the list is drawn at once and the request runs without a progress
        // dialog; only a load with an empty cache shows one.
        boolean showProgress = true;

        if (!Manager.getInstance().getPrefsStore().getLocationMasterCache().isEmpty()) {
            showProgress = false;
            filterAreas("", false);
        }

        KeyboardUtils.hideKeyboard(this);
        JSONObject request = new JSONObject();

        try {
            // The request body carries the saved locale and Manager's kitchenId under the key
            // KitchenID.
            request.put("LanguageCode", Manager.getSavedLocale());
            request.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(
                SetLocationActivity.this,
                4013,
                "https://shop-backend.example/whitelabel/api/location/listing",
                showProgress,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        if (response.success) {
                            // Success redraws from the preferences cache with no filter, so the
                            // list shows every group whatever is typed in the search box.
                            filterAreas("", false);
                        } else {
                            Toast.makeText(SetLocationActivity.this, response.message, Toast.LENGTH_LONG).show();
                            // On session expiry the stored preferences are cleared and the screen
                            // closes after the toast.
                            if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                Manager.getInstance().getPrefsStore().clearAll();
                                finish();
                            }
                        }
                    }
                }
        );
        task.execute(request);
    }

    private void loadCurrentLocation() {

        Manager.getInstance().fetchLocation(SetLocationActivity.this, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                // Only a JSONObject payload is used; any other payload, including null, leaves
                // both views unchanged.
                if(response.data instanceof JSONObject) {
                    JSONObject addressInfo = (JSONObject) response.data;
                    try {
                        // The city line reads "city, state", e.g. city "A" and state "B" give "A,
                        // B"; if "address" is missing, the city line is already set when the
                        // exception is caught.
                        cityView.setText(addressInfo.getString("city") + ", " + addressInfo.getString("state"));
                        addressView.setText(addressInfo.getString("address"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        },false);
    }
    private void applyLabels() {

            // Without stored label data the layout's default texts stay.
            if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
                return;

            JSONArray labelsArr = null;
            try {
                labelsArr = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());

                // Only the first form entry named MobileSetLocationScreen is taken.
                for (int i = 0; i < labelsArr.length(); i++) {
                    if (labelsArr.getJSONObject(i).getString("FormName").equals("MobileSetLocationScreen")) {
                        labels = labelsArr.getJSONObject(i).getJSONArray("Labels");
                        break;
                    }
                }

                for (int i = 0; i < labels.length(); i++) {

                    JSONObject labelObj = labels.getJSONObject(i);
                    // The saved locale is the key into each label object; a label lacking that key
                    // throws, and the catch skips all labels after it.
                    String lang = Manager.getSavedLocale();

                    if (labelObj.getString("LabelKey").equals("select_your_area")) {
                        String selectArea = labelObj.getString(lang);
                        ((TextView)findViewById(R.id.title_tv)).setText(selectArea);
                    }

                    if (labelObj.getString("LabelKey").equals("search_location_txt")) {
                        String searchHint = labelObj.getString(lang);
                        searchInput.setHint(searchHint);
                    }
                    if (labelObj.getString("LabelKey").equals("search")) {
                        String searchTxt = labelObj.getString(lang);
                        searchButton.setText(searchTxt);
                    }
                    if (labelObj.getString("LabelKey").equals("location_set_successfully")) {
                        String successMsg = labelObj.getString(lang);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

    }

    @Override
    public void onBackPressed() {
        if(fromScreen == 1200)
            finish();
        else {
            // Returns code 70001 with the trimmed city line so the caller gets the displayed
            // location.
            setResult(70001, new Intent().putExtra("address", cityView.getText().toString().trim()));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_location);

        // Replaces the process-wide default handler, so an uncaught exception on any thread from
        // now on goes to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        if(getIntent().hasExtra("FROM")) {
            fromScreen = getIntent().getIntExtra("FROM", -1);
        }

        searchButton = findViewById(R.id.search_tv);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyword = searchInput.getText().toString().trim();

                // A button press passes doWithResult true, so a non-empty search that finds no
                // area closes the screen with the typed text; an empty box just shows every group.
                if(!keyword.isEmpty())
                    filterAreas(keyword, true);
                else
                    filterAreas("", false);
            }
        });

        recyclerView = findViewById(R.id.location_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        RelativeLayout locationLayout = findViewById(R.id.location_layout);
        LinearLayout historyLayout = findViewById(R.id.history_layout);
        searchInput = findViewById(R.id.search_etv);
        addressView = findViewById(R.id.location_address_name_tv);
        cityView = findViewById(R.id.location_address_city_tv);
        backIcon = findViewById(R.id.back_icon_img);

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fromScreen == 1200)
                    finish();
                else {
                    // Returns code 70001 with the city line as shown, without trimming.
                    setResult(70001, new Intent().putExtra("address", cityView.getText().toString()));
                    finish();
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString().trim();

                // Live filtering starts at three trimmed characters; one or two characters leave
                // the current list, clearing the box restores all groups, and typing never closes
                // the screen because doWithResult is false.
                if(keyword.length() >= 3)
                    filterAreas(keyword, false);
                else if(keyword.isEmpty())
                    filterAreas("", false);
            }
        });

        applyLabels();
        loadLocations();

        // The offline screen opens on top of this one, which stays in the back stack.
        if(!NetworkUtils.isNetworkConnected(this))
            startActivity(new Intent(SetLocationActivity.this, InternetIssueActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 is handled, and only a grant of the first permission triggers
        // loadCurrentLocation.
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadCurrentLocation();
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the chosen area as JSON: state goes under noApprovedSubscriptionLabel and city under childName. It then
     * returns RESULT_OK and closes. If building the JSON throws, nothing is stored and the screen
     * stays open.
     */
    public void saveLocation(int parentId, int childId, String state, String city) {
        JSONObject locObj = new JSONObject();

        try {
            locObj.put("groupId", parentId);
            locObj.put("childId", childId);
            // The state name is stored under groupName and the city under childName, beside the
            // two ids.
            locObj.put("groupName", state);
            locObj.put("childName", city);

            // Stored as a JSON string, e.g. parentId 3 and childId 12 give
            // {"groupId":3,"childId":12,...}.
            Manager.getInstance().getPrefsStore().setCurrentSelectedLocation(locObj.toString());


            Toast.makeText(SetLocationActivity.this, R.string.location_set_successfully, Toast.LENGTH_SHORT).show();

            // RESULT_OK carries no intent, unlike the other exits, which put "address".
            setResult(RESULT_OK);

            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void filterAreas(String keyword, boolean doWithResult) {
        // Removing the runnable first means a result queued by an earlier call cannot close the
        // screen after this redraw.
        if(handler != null) {
            handler.removeCallbacks(returnResultRunnable);
        } else {
            handler = new Handler();
        }


        boolean isFilterActive = !keyword.isEmpty();

        try {
            if(governorates != null)
                governorates.clear();

            // Expects Governorates, each with ID, GovernorateName and Areas holding ID and
            // AreaName; invalid cache or a missing key throws and is caught after governorates was
            // cleared, so no new adapter is set.
            JSONObject locObj = new JSONObject(Manager.getInstance().getPrefsStore().getLocationMasterCache());
            JSONArray groupsJsonArray = locObj.getJSONArray("Governorates");
            int totalChildren = 0;

            for(int i = 0; i < groupsJsonArray.length(); i++) {
                JSONObject groupJsonObject = groupsJsonArray.getJSONObject(i);
                JSONArray innerItemJsonArray = groupJsonObject.getJSONArray("Areas");
                List<Item> items = new ArrayList<>();

                for(int j = 0; j < innerItemJsonArray.length(); j++) {
                    JSONObject innerItemJsonObject = innerItemJsonArray.getJSONObject(j);

                    // Apply filter only if query is not empty
                    if (!keyword.isEmpty()) {
                        DebugLogger.log("TAG", "AreaName : " + innerItemJsonObject.getString("AreaName"));
                        DebugLogger.log("TAG", j + " : innerItemJsonObject.getString(\"AreaName\").toLowerCase().contains(query.toLowerCase()) : " + innerItemJsonObject.getString("AreaName").toLowerCase().contains(keyword.toLowerCase()));
                        // Matching is a case-insensitive substring test, e.g. keyword "par" keeps
                        // "Park Road" but not "Hill".
                        if (innerItemJsonObject.getString("AreaName").toLowerCase().contains(keyword.toLowerCase()))
                            items.add(new Item(
                                    innerItemJsonObject.getInt("ID"),
                                    innerItemJsonObject.getString("AreaName")
                            ));
                    } else {
                        items.add(new Item(
                                innerItemJsonObject.getInt("ID"),
                                innerItemJsonObject.getString("AreaName")
                        ));
                    }
                }

                if(!items.isEmpty()) {
                    ItemBatch itemBatch = new ItemBatch(
                            groupJsonObject.getInt("ID"),
                            groupJsonObject.getString("GovernorateName"),
                            items
                    );

                    governorates.add(itemBatch);
                } else {
                    // To add empty groups
                    if(!keyword.isEmpty()) {
                        // Apply filter only if query is not empty
                        if(groupJsonObject.getString("GovernorateName").toLowerCase().contains(keyword.toLowerCase())) {
                            ItemBatch itemBatch = new ItemBatch(
                                    groupJsonObject.getInt("ID"),
                                    groupJsonObject.getString("GovernorateName"),
                                    items
                            );

                            governorates.add(itemBatch);
                        }
                    } else {
                        ItemBatch itemBatch = new ItemBatch(
                                groupJsonObject.getInt("ID"),
                                groupJsonObject.getString("GovernorateName"),
                                items
                        );

                        governorates.add(itemBatch);
                    }
                }

                // Counts matched areas across groups, e.g. groups with 2 and 0 matches give 2; it
                // stays 0 when only governorate names matched.
                totalChildren += items.size();
            }


            DebugLogger.log("TAG", governorates + "");
            // A new adapter is built on every call and is told whether a filter is active.
            adapter = new SetLocationExpandableAdapter(recyclerView, this, governorates, isFilterActive);

            recyclerView.setAdapter(adapter);

            if(isFilterActive) {
                // With a filter, walks indices from last to first and collapses each group the
                // adapter reports as non-empty.
                for(int i = adapter.getItems().size() - 1; i >= 0; i--) {
                    if(!adapter.isGroupEmpty(i))
                        adapter.collapseGroup(i);
                    else
                        continue;
                }
            }

            if(governorates.isEmpty()) {
                findViewById(R.id.empty_tv).setVisibility(View.VISIBLE);

                // Only a submitted search closes the screen here; it returns code 0 with the
                // untrimmed search text under "address".
                if(!keyword.isEmpty() && doWithResult) {
                    setResult(0, new Intent().putExtra("address", searchInput.getText().toString()));
                    finish();
                }
            } else {
                findViewById(R.id.empty_tv).setVisibility(View.GONE);

                // Groups can be listed yet hold no areas when only governorate names matched, e.g.
                // a keyword found in one governorate name; a submitted search then also returns
                // the typed text.
                if(!keyword.isEmpty() && totalChildren == 0 && doWithResult) {
                    setResult(0, new Intent().putExtra("address", searchInput.getText().toString()));
                    finish();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
