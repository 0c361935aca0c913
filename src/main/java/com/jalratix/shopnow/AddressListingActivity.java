/*
 * Shows the signed-in user's name, number and saved delivery addresses, loaded from the profile
 * details endpoint into a RecyclerView. Adding an address runs as a chain: onClick checks location
 * permission, openMapPicker starts request 1, and onActivityResult passes the picked place to
 * AddAddressActivity as request 8. A RESULT_OK there stores the returned AddressID and reloads the
 * profile; when the screen was opened with INTENT_FROM 1202, the reload hands that address back to
 * the caller instead of listing it. editAddress, returnAddress and confirmDelete each act on one
 * address object and end by opening a screen, finishing or reloading. Result code 202 marks an
 * expired session and is passed up to the caller.
 */
package com.jalratix.shopnow;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.adapter.AddressListAdapter;
import com.jalratix.shopnow.callback.FlagCallback;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.LocaleUtils;
import com.jalratix.shopnow.util.PermissionUtils;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.utils.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListingActivity extends AppCompatActivity implements
        View.OnClickListener {

    private RecyclerView recyclerView;
    private AddressListAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Rebuilt from the server response on every loadProfile, and shared with the adapter that
     * displays it.
     */
    private List<JSONObject> addresses = new ArrayList<>();
    private TextView nameView;
    private TextView numberView;
    private ImageView mapIcon;
    private TextView addAddressView;
    private ImageView backIcon;
    private TextView setPasswordView;
    private ImageView editIcon;
    /**
     * Seeded from the cached user details in onCreate and replaced by the server's Mobile value;
     * forwarded to the add-address, registration and password screens.
     */
    private String mobileNumber = "";
    /**
     * Never reassigned in this class; sent as COUNTRY_CODE alongside MOBILE.
     */
    private String countryCode = "965";
    /**
     * True only when INTENT_FROM is 7000; otherwise onCreate hides the edit icon and the
     * change-password text.
     */
    private boolean showEditControls = false;
    private JSONArray labels = new JSONArray();
    /**
     * Left empty unless the label master data supplies it, in which case confirmDelete falls back
     * to the string resource.
     */
    private String deleteConfirmMessage = "";
    /**
     * 0 unless the launching intent carries INTENT_FROM; 1202 makes loadProfile return a
     * just-saved address, and 7000 enables the edit controls.
     */
    private int intentFrom = 0;
    /**
     * Set from the AddressID returned by the add (8) or edit (10) screen, then matched against
     * each listed address on the next reload.
     */
    private String selectedAddressId = "";

    /**
     * Posts language and kitchen to the profile details endpoint, then refreshes the header and
     * the address list from the reply. A JSONException while building the body is only printed,
     * and the request is still sent.
     */
    private void loadProfile() {
        KeyboardUtils.hideKeyboard(this);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The wait text uses Manager's label when it is non-empty and the please_wait resource
        // otherwise.
        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(
                AddressListingActivity.this,
                4001,
                "https://api.example/whitelabel/api/profile/details",
                true,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        if (response.success) {
                            try {
                                JSONObject jsonObject = (JSONObject) response.data;

                                String name = jsonObject.getString("Name");
                                nameView.setText(name);
                                mobileNumber = jsonObject.getString("Mobile");
                                numberView.setText(mobileNumber);

                                JSONArray savedAddressesArray = jsonObject.getJSONArray("SavedAddresses");
                                // Cleared before refilling so that repeated reloads after add,
                                // edit or delete do not duplicate rows.
                                addresses.clear();
                                for (int i = 0; i < savedAddressesArray.length(); i++) {
                                    JSONObject object = savedAddressesArray.getJSONObject(i);
                                    // Hand the address just saved straight back to the caller instead of listing it
                                    if (object.getString("AddressID").equals(selectedAddressId)
                                            && intentFrom == 1202) {
                                        // Example: selectedAddressId "57" and intentFrom 1202,
                                        // with AddressID 57 third in the array: the first two are
                                        // added, then the third is returned as AddressData and the
                                        // loop stops. getString turns a numeric AddressID into its
                                        // text form, so "57" matches.
                                        Intent data = new Intent();
                                        data.putExtra("AddressData", object.toString());
                                        setResult(RESULT_OK, data);
                                        finish();
                                        break;
                                    } else {
                                        addresses.add(object);
                                    }
                                }

                                // The empty view reflects the rebuilt list, so it also reappears
                                // after the last address is deleted.
                                if (addresses.isEmpty()) {
                                    findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                                }
                                // A fresh adapter is built on each reload rather than the old one
                                // being notified.
                                adapter = new AddressListAdapter(recyclerView, AddressListingActivity.this, addresses);
                                recyclerView.setAdapter(adapter);

                            } catch (JSONException e) {
                                // A missing key stops processing at that point: fields already set
                                // keep their new values, but the list is not redisplayed.
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(AddressListingActivity.this, response.message, Toast.LENGTH_LONG).show();
                            // An expired session wipes the stored preferences, and the activity
                            // closes with 202, the same code onActivityResult forwards from child
                            // screens.
                            if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                Manager.getInstance().getPrefsStore().clearAll();
                                setResult(202);
                                finish();
                            }
                        }
                    }
                });

        task.execute(jsonObject);
    }

    /**
     * Finds the form named MobileAddressListingprofileScreen in the cached label master data and
     * copies each matching label's text for the saved locale code onto this screen's views. If no
     * form matches, labels stays empty and the layout's default texts remain.
     */
    private void applyLabels() {
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(
                    Manager.getInstance().getPrefsStore().getLabelsMasterData());

            String mThisActivityNameKey = "MobileAddressListingprofileScreen";

            for (int i = 0; i < jsonArray.length(); i++) {
                String formName = jsonArray.getJSONObject(i).getString("FormName");

                if (formName.equals(mThisActivityNameKey)) {
                    labels = jsonArray
                            .getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            for (int i = 0; i < labels.length(); i++) {
                JSONObject labelObject = labels.getJSONObject(i);
                String labelValue;

                String languageCode = Manager.getSavedLocale();

                // Each label entry is tested against every key; a label missing the locale key
                // throws and stops all labels after it.
                if (labelObject.getString("LabelKey").equals(
                        "saved_address")) {
                    labelValue = labelObject.getString(languageCode);
                    ((TextView) findViewById(R.id.saved_address_lbl)).setText(labelValue);
                }

                if (labelObject.getString("LabelKey").equals(
                        "you_have_not_added_any_address_please_add_new_one")) {
                    labelValue = labelObject.getString(languageCode);
                    ((TextView) findViewById(R.id.empty_view)).setText(labelValue);
                }

                if (labelObject.getString("LabelKey").equals(
                        "add_a_new_address")) {
                    labelValue = labelObject.getString(languageCode);
                    addAddressView.setText(labelValue);
                }

                if (labelObject.getString("LabelKey").equals(
                        "change_password")) {
                    labelValue = labelObject.getString(languageCode);
                    setPasswordView.setText(labelValue);
                }

                if (labelObject.getString("LabelKey").equals(
                        "do_you_want_to_delete_address_confirm_message")) {
                    deleteConfirmMessage = labelObject.getString(languageCode);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards intentFrom to MapsActivity; the picked place comes back under request code 1.
     */
    private void openMapPicker() {
        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra("IntentFrom", intentFrom);
        startActivityForResult(intent,
                1);
    }

    /**
     * Request codes: 1 is the map picker, 8 adds an address, 10 edits one, and 16 edits the
     * profile. Request 20021 from the password screen is not handled here, so its result is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 8
                || requestCode == 10) {

            if (resultCode == RESULT_OK) {
                // Kept so the reload can recognise the saved address when this screen was opened
                // from 1202.
                selectedAddressId = data.getStringExtra("AddressID");
                loadProfile();
            } else if (resultCode == 202) {
                // A 202 from a child screen means the session expired, so it is passed further up.
                setResult(202);
                finish();
            }

        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Second step of the add flow: the picked place is handed to the address form
                // together with the user's number, and its result returns as request 8.
                Intent intent = new Intent(this, AddAddressActivity.class);
                intent.putExtra("PLACE_DATA", data.getStringExtra("PLACE_DATA"));
                intent.putExtra("MobileNumber", mobileNumber);
                intent.putExtra("IntentFrom", intentFrom);
                startActivityForResult(intent,
                        8);
            }
        } else if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                // Reloads so that a name or number changed on the registration screen shows here.
                loadProfile();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_icon_img:
                finish();
                break;

            case R.id.map_icon_img:
            case R.id.add_new_address_tv: {
                // The picker needs either fine or coarse location, so permission is requested only
                // when both are missing.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 100 is answered in onRequestPermissionsResult, which opens the
                    // picker on any grant.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            100);
                } else {
                    openMapPicker();
                }

                break;
            }

            case R.id.edit_img: {
                // Reuses the registration screen in edit mode; its RESULT_OK returns as request 16
                // and triggers a reload.
                Intent intent = new Intent(this, RegistrationActivity.class);
                intent.putExtra("EditUserInfo", true);
                intent.putExtra("MOBILE", mobileNumber)
                        .putExtra("COUNTRY_CODE", countryCode);
                startActivityForResult(intent, 16);
                break;
            }

            case R.id.set_pass_tv: {
                Intent intent = new Intent(this, ForgotPasswordActivity.class);
                intent.putExtra("MOBILE", mobileNumber)
                        .putExtra("COUNTRY_CODE", countryCode);
                startActivityForResult(intent, 20021);

                break;
            }
        }

    }


    /**
     * Order matters: the cached user details fill the header before the network reply arrives, the
     * labels are applied before the list loads, and the offline screen is launched on top after
     * the request has already started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_listing);
        // Replaces the process-wide default handler for uncaught exceptions, not just one for this
        // screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String language = sharedPreferences.getString("locale_settings", "");

        // RTL locales get the mirrored back arrow.
        if (LocaleUtils.isRtlLanguage(language)) {
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }

        if (getIntent().hasExtra("INTENT_FROM")) {
            intentFrom = getIntent().getIntExtra("INTENT_FROM", 0);
            if (intentFrom == 7000) {
                showEditControls = true;
            }
        }

        editIcon = (ImageView) findViewById(R.id.edit_img);
        editIcon.setOnClickListener(this);

        setPasswordView = (TextView) findViewById(R.id.set_pass_tv);
        setPasswordView.setOnClickListener(this);

        nameView = (TextView) findViewById(R.id.name_tv);
        numberView = (TextView) findViewById(R.id.number_tv);
        TextView emailView = (TextView) findViewById(R.id.email_tv);

        mapIcon = (ImageView) findViewById(R.id.map_icon_img);
        mapIcon.setOnClickListener(this);
        addAddressView = (TextView) findViewById(R.id.add_new_address_tv);
        addAddressView.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The cached details use the key MobileNumber, whereas the server reply uses Mobile.
        try {
            JSONObject object =
                    new JSONObject(Manager.getInstance().getPrefsStore().getUserDetails());
            String name = object.getString("Name");
            nameView.setText(name);
            mobileNumber = object.getString("MobileNumber");
            numberView.setText(mobileNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Edit and password controls appear only on the 7000 path.
        if (!showEditControls) {
            editIcon.setVisibility(View.GONE);
            setPasswordView.setVisibility(View.GONE);
        }
        applyLabels();

        loadProfile();

        if (!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // Either fine or coarse location is enough to open the picker, matching the check
                // in onClick.
                if (PermissionUtils.anyGranted(grantResults)) {
                    // A denial does nothing, so the user can tap again to be asked again.
                    openMapPicker();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fetches the full address record by AddressID, then opens AddAddressActivity in edit mode as
     * request 10. The coordinates come from the list entry, not from the reply, and a failed reply
     * shows nothing.
     */
    public void editAddress(final JSONObject address) {
        DebugLogger.log("editAddress", address.toString());

        JSONObject jsonObject = new JSONObject();

        // Stays 0 if the entry has no integer AddressID; the request is still sent with that
        // value.
        int addressId = 0;

        try {
            addressId = address.getInt("AddressID");
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("AddressID", addressId);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Final copy so the anonymous callback can read the id.
        final int addressId2 = addressId;
        AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(
                AddressListingActivity.this,
                4001,
                "https://api.example/whitelabel/api/profile/getaddressdetails",
                true,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        if (response.success) {
                            try {
                                Intent intent = new Intent(AddressListingActivity.this, AddAddressActivity.class);
                                intent.putExtra("PLACE_DATA", ((JSONObject) response.data).toString());
                                intent.putExtra("EDIT_MODE", true);
                                intent.putExtra("ADDRESS_ID", addressId2);
                                intent.putExtra("Lattitude", address.getDouble("Lattitude"));
                                intent.putExtra("Longitude", address.getDouble("Longitude"));
                                intent.putExtra("IntentFrom", intentFrom);
                                startActivityForResult(intent,
                                        10);
                                Toast.makeText(AddressListingActivity.this, response.message, Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        task.execute(jsonObject);
    }

    /**
     * On the 7000 path, which reads the intent directly rather than intentFrom, selecting an
     * address does nothing. Otherwise the address is returned under AddressData, the same key
     * loadProfile uses for the 1202 return.
     */
    public void returnAddress(final JSONObject address) {
        if (getIntent().hasExtra("INTENT_FROM") && getIntent().getIntExtra("INTENT_FROM", 0) == 7000) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("AddressData", address.toString());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Asks for confirmation using label texts or resource fallbacks, with a fixed Confirm title;
     * on acceptance it posts the AddressID to the delete endpoint. A successful delete reloads the
     * profile so the list and empty view update; either way the server message is shown.
     */
    public void confirmDelete(final JSONObject address) {
        Dialog dialog = new ConfirmDialog(AddressListingActivity.this,
                "Confirm",
                deleteConfirmMessage.isEmpty() ? getString(R.string.do_you_want_to_delete_address_confirm_message) : deleteConfirmMessage,
                Manager.getInstance().yesLabel.isEmpty() ? getString(R.string.yes) : Manager.getInstance().yesLabel,
                Manager.getInstance().noLabel.isEmpty() ? getString(R.string.no) : Manager.getInstance().noLabel,
                new FlagCallback() {
                    @Override
                    public void onResult(boolean isAccepted) {
                        if (isAccepted) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("LanguageCode", Manager.getSavedLocale());
                                jsonObject.put("AddressID", address.getInt("AddressID"));
                                jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(
                                    AddressListingActivity.this,
                                    4001,
                                    "https://api.example/whitelabel/api/profile/deleteaddress",
                                    true,
                                    false,
                                    Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                                    new TaskResultCallback() {
                                        @Override
                                        public void onTaskResult(ApiResponse response) {
                                            if (response.success) {
                                                Toast.makeText(AddressListingActivity.this, response.message, Toast.LENGTH_LONG).show();
                                                loadProfile();
                                            } else {
                                                Toast.makeText(AddressListingActivity.this, response.message, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });

                            task.execute(jsonObject);
                        }
                    }
                });
        dialog.show();
    }
}
