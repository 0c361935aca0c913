/*
 * Shows the signed-in user's saved addresses and lets them add, edit, delete or pick one. On
 * create it fills the name and number from the stored user details, applies the localized labels,
 * then requests the saved list; each successful response replaces the addresses list and sets a
 * fresh AddressAdapter. Adding checks location permission, then opens the map picker (request 1),
 * then the add-address screen (request 8); editing first fetches the address details, then opens
 * the same screen in edit mode (request 10). A RESULT_OK from either stores the returned AddressID
 * and reloads, and result 202 from a child screen or an expired session is passed back up and ends
 * the activity.
 */
package com.jalratix.shopnow.v2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.ForgotPasswordActivity;
import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.RegistrationActivity;
import com.jalratix.shopnow.callback.FlagCallback;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.LocaleUtils;
import com.jalratix.shopnow.util.PermissionUtils;
import com.jalratix.shopnow.utils.view.ConfirmDialog;
import com.jalratix.shopnow.v2.adapter.AddressAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2AddressListingActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backIcon, editIcon, mapIcon;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Backs the adapter; loadAddresses clears and refills it on each successful response.
     */
    private List<JSONObject> addresses = new ArrayList<>();
    private AddressAdapter adapter;
    private TextView nameText, numberText, addAddressText;
    /**
     * mobileNumber is filled from the stored user details and forwarded to the edit, password and
     * add-address screens; deleteConfirmMessage stays empty unless a label supplies it, in which
     * case the dialog falls back to the string resource.
     */
    private String mobileNumber = "", countryCode = "965", deleteConfirmMessage = "";
    private TextView changePasswordText;
    /**
     * Labels array of this screen's form, filled by loadLabels; it stays empty when no form
     * matches.
     */
    private JSONArray labels = new JSONArray();
    /**
     * True only when INTENT_FROM is 7000; while false, onCreate hides the edit icon and the
     * change-password text.
     */
    private boolean showEditOptions = false;
    /**
     * Forwarded to the map picker and the add-address screen; the value 1202 makes loadAddresses
     * return the just-saved address to the caller.
     */
    private int intentFrom = 0;
    /**
     * Set from the AddressID returned by the add or edit screen, then compared with each fetched
     * address in loadAddresses.
     */
    private String selectedAddressId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_address_listing);
        // Makes CrashReporter the default handler for uncaught exceptions on any thread of the
        // process that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(V2AddressListingActivity.this));

        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String locale = sharedPreferences.getString("locale_settings", "");
        // Right-to-left locales get the mirrored back arrow.
        if (LocaleUtils.isRtlLanguage(locale)) {
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }

        if (getIntent().hasExtra("INTENT_FROM")) {
            intentFrom = getIntent().getIntExtra("INTENT_FROM", 0);
            if (intentFrom == 7000) {
                showEditOptions = true;
            }
        }

        editIcon = findViewById(R.id.edit_img);
        editIcon.setOnClickListener(this);
        changePasswordText = findViewById(R.id.set_pass_tv);
        changePasswordText.setOnClickListener(this);

        nameText = findViewById(R.id.name_tv);
        numberText = findViewById(R.id.number_tv);
        TextView emailText = findViewById(R.id.email_tv);

        mapIcon = findViewById(R.id.map_icon_img);
        mapIcon.setOnClickListener(this);
        addAddressText = findViewById(R.id.add_new_address_tv);
        addAddressText.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        try {
            // If Name or MobileNumber is missing, getString throws before the later fields are
            // set, so mobileNumber stays empty for the screens it is passed to.
            JSONObject userObject = new JSONObject(Manager.getInstance().getPrefsStore().getUserDetails());
            String firstName = userObject.getString("Name");
            nameText.setText(firstName);
            mobileNumber = userObject.getString("MobileNumber");
            numberText.setText(mobileNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!showEditOptions) {
            editIcon.setVisibility(View.GONE);
            changePasswordText.setVisibility(View.GONE);
        }
        loadLabels();
        loadAddresses();
        // The request has already been issued; the connectivity screen is only opened on top of
        // this one.
        if (!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }
    }

    /**
     * Fetches the saved addresses for the current locale and rebuilds the list from the response,
     * or shows the error and, on session expiry, clears stored data and returns 202.
     */
    private void loadAddresses() {
        KeyboardUtils.hideKeyboard(this);
        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getInstance().getSavedLocale());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress text is Manager pleaseWaitLabel, or the please_wait resource when that is
        // empty.
        new RequestTask(this, 4001, "https://storefront-api.example/whitelabel/api/profile/savedaddresses", true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    try {
                        JSONObject respObj = (JSONObject) response.data;
                        JSONArray responseArray;
                        // getString reads a JSON null as the text "null", so a null SavedAddresses
                        // becomes an empty list instead of making getJSONArray throw.
                        if (respObj.getString("SavedAddresses").equalsIgnoreCase("null")) {
                            responseArray = new JSONArray();
                        } else {
                            responseArray = respObj.getJSONArray("SavedAddresses");
                        }
                        // Cleared before refilling so a reload after add, edit or delete does not
                        // duplicate entries.
                        addresses.clear();
                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject addressObj = responseArray.getJSONObject(i);
                            // Return the address matching the one just saved
                            if (addressObj.getString("AddressID").equals(selectedAddressId) && intentFrom == 1202) {
                                Intent intent = new Intent();
                                intent.putExtra("AddressData", addressObj.toString());
                                V2AddressListingActivity.this.setResult(Activity.RESULT_OK, intent);
                                V2AddressListingActivity.this.finish();
                                break;
                            } else {
                                addresses.add(addressObj);
                            }
                        }
                        // The empty view is shown when no address was kept in the list.
                        if (addresses.isEmpty()) {
                            V2AddressListingActivity.this.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                        } else {
                            V2AddressListingActivity.this.findViewById(R.id.empty_view).setVisibility(View.GONE);
                        }

                        // A new adapter is created on every load instead of notifying the old one
                        // of changes.
                        adapter = new AddressAdapter(recyclerView, V2AddressListingActivity.this, addresses);
                        recyclerView.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Every failure shows the server message; only a session expiry also ends the
                    // screen.
                    Toast.makeText(V2AddressListingActivity.this, response.message, Toast.LENGTH_LONG).show();
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        // Clears all stored preferences and returns result code 202 to the caller.
                        Manager.getInstance().getPrefsStore().clearAll();
                        V2AddressListingActivity.this.setResult(202);
                        V2AddressListingActivity.this.finish();
                    }
                }
            }
        }).execute(params);
    }

    /**
     * Applies the saved locale's texts from the cached label master data to the empty view, the
     * add-address text, the change-password text and the delete confirmation message. It returns
     * early when nothing is cached; a missing key or locale column throws JSONException, which
     * skips the remaining labels.
     */
    private void loadLabels() {
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }
        try {
            JSONArray localeArrayFromResponse = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            for (int i = 0; i < localeArrayFromResponse.length(); i++) {
                JSONObject langObject = localeArrayFromResponse.getJSONObject(i);
                // The first entry whose FormName matches wins; with no match labels stays empty
                // and the second loop does nothing.
                if (langObject.getString("FormName").equals("MobileAddressListingprofileScreen")) {
                    labels = langObject.getJSONArray("Labels");
                    break;
                }
            }
            for (int i = 0; i < labels.length(); i++) {
                JSONObject langObject = labels.getJSONObject(i);
                // The saved locale is used as the column name holding each label's translated
                // text.
                final String locale = Manager.getInstance().getSavedLocale();
                if (langObject.getString("LabelKey").equals("saved_address")) {
                    langObject.getString(locale);
                }
                if (langObject.getString("LabelKey").equals("you_have_not_added_any_address_please_add_new_one")) {
                    String labelStr = langObject.getString(locale);
                    TextView emptyTV = (TextView) findViewById(R.id.empty_view);
                    emptyTV.setText(labelStr);
                }
                if (langObject.getString("LabelKey").equals("add_a_new_address")) {
                    String labelStr = langObject.getString(locale);
                    addAddressText.setText(labelStr);
                }
                if (langObject.getString("LabelKey").equals("change_password")) {
                    String labelStr = langObject.getString(locale);
                    changePasswordText.setText(labelStr);
                }
                if (langObject.getString("LabelKey").equals("do_you_want_to_delete_address_confirm_message")) {
                    deleteConfirmMessage = langObject.getString(locale);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; the map icon and the add-address text share the same path.
        switch (view.getId()) {
            case R.id.back_icon_img:
                finish();
                break;
            case R.id.edit_img:
                Intent eIntent = new Intent(this, RegistrationActivity.class);
                eIntent.putExtra("EditUserInfo", true);
                eIntent.putExtra("MOBILE", mobileNumber).putExtra("COUNTRY_CODE", countryCode);
                // Request 16: a RESULT_OK from the profile editor reloads the addresses.
                startActivityForResult(eIntent, 16);
                break;
            case R.id.set_pass_tv:
                Intent setPassIntent = new Intent(this, ForgotPasswordActivity.class);
                setPassIntent.putExtra("MOBILE", mobileNumber).putExtra("COUNTRY_CODE", countryCode);
                startActivityForResult(setPassIntent, 20021);
                break;
            case R.id.map_icon_img:
            case R.id.add_new_address_tv:
                // Permission is requested only when neither fine nor coarse location is granted;
                // either one already granted opens the picker directly.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 100 is answered in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                } else {
                    openMapPicker();
                }
                break;
        }
    }

    /**
     * Opens the map picker with request code 1; its RESULT_OK leads on to the add-address screen.
     */
    private void openMapPicker() {
        Intent i = new Intent(this, V2MapsActivity.class);
        i.putExtra("IntentFrom", intentFrom);
        startActivityForResult(i, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code 100 is handled here.
        switch (requestCode) {
            case 100: {
                // The picker opens if either fine or coarse location was granted.
                if (PermissionUtils.anyGranted(grantResults)) {
                    openMapPicker();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 8 comes from adding and 10 from editing; both are handled the same way.
        if (requestCode == 8 || requestCode == 10) {
            // Address added or edited
            if (resultCode == Activity.RESULT_OK) {
                // Stored before reloading so loadAddresses can find the saved address and, with
                // INTENT_FROM 1202, return it.
                selectedAddressId = data.getStringExtra("AddressID");
                loadAddresses();
            } else if (resultCode == 202) {
                setResult(202);
                finish();
            }
        } else if (requestCode == 1) {
            // Place Picker check
            if (resultCode == Activity.RESULT_OK) {
                // The picked place and the user's number are handed to the add-address screen,
                // whose result comes back as request 8.
                Intent intent = new Intent(this, V2AddAddressActivity.class);
                intent.putExtra("PLACE_DATA", data.getStringExtra("PLACE_DATA"));
                intent.putExtra("MobileNumber", mobileNumber);
                intent.putExtra("IntentFrom", intentFrom);
                startActivityForResult(intent, 8);
            }
        } else if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                loadAddresses();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Requests the full details of one address and then opens the add-address screen in edit mode
     * with request code 10. If AddressID is missing, addressId stays 0 and the other params are
     * not put.
     */
    public void editAddress(JSONObject address) {
        DebugLogger.log("editAddress", address.toString());
        JSONObject params = new JSONObject();
        int addressId = 0;
        try{
            addressId = address.getInt("AddressID");
            params.put("LanguageCode", Manager.getInstance().getSavedLocale());
            params.put("AddressID", addressId);
            params.put("KitchenID", Manager.getInstance().kitchenId);
        }catch ( JSONException e){
            e.printStackTrace();
        }
        // Final copy so the anonymous callback can read the id.
        final int id = addressId;
        new RequestTask(this, 4001, "https://storefront-api.example/whitelabel/api/profile/getaddressdetails", true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    try {
                        Intent intent = new Intent(V2AddressListingActivity.this, V2AddAddressActivity.class);
                        intent.putExtra("PLACE_DATA", ((JSONObject)response.data).toString());
                        intent.putExtra("EDIT_MODE", true);
                        intent.putExtra("ADDRESS_ID", id);
                        // Coordinates come from the list entry, not the details response; if
                        // either is missing, getDouble throws and the edit screen is not opened.
                        intent.putExtra("Lattitude", address.getDouble("Lattitude"));
                        intent.putExtra("Longitude", address.getDouble("Longitude"));
                        intent.putExtra("IntentFrom", intentFrom);
                        startActivityForResult(intent, 10);
                        Toast.makeText(V2AddressListingActivity.this, response.message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).execute(params);
    }

    /**
     * Returns the tapped address to the caller as AddressData with RESULT_OK and finishes. With
     * INTENT_FROM 7000, the same condition that sets showEditOptions, selection does nothing.
     */
    public void returnSelectedAddress(JSONObject address){
        if(getIntent().hasExtra("INTENT_FROM") && getIntent().getIntExtra("INTENT_FROM", 0) == 7000){
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("AddressData", address.toString());
        V2AddressListingActivity.this.setResult(Activity.RESULT_OK, intent);
        V2AddressListingActivity.this.finish();
    }

    /**
     * Button texts come from Manager yesLabel and noLabel, falling back to the yes and no
     * resources when those are empty. The address is deleted only after confirmation. The list
     * reloads only on success, and a message shows either way.
     */
    public void confirmDeleteAddress(final JSONObject address){
        // The message is the localized label from loadLabels, or the resource when that is empty;
        // the title is the fixed text Confirm.
        final Dialog dialog = new ConfirmDialog(this, "Confirm", deleteConfirmMessage.isEmpty() ? getString(R.string.do_you_want_to_delete_address_confirm_message) : deleteConfirmMessage,
                Manager.getInstance().yesLabel.isEmpty() ? getString(R.string.yes) : Manager.getInstance().yesLabel,
                Manager.getInstance().noLabel.isEmpty() ? getString(R.string.no) : Manager.getInstance().noLabel, new FlagCallback() {
            @Override
            public void onResult(boolean result) {
                if(result){
                    JSONObject params = new JSONObject();
                    try{
                        params.put("LanguageCode", Manager.getInstance().getSavedLocale());
                        // AddressID is sent as an int; if it cannot be read as one, the request
                        // goes out with only LanguageCode.
                        params.put("AddressID", address.getInt("AddressID"));
                    }catch ( JSONException e){
                        e.printStackTrace();
                    }
                    new RequestTask(V2AddressListingActivity.this, 4001, "https://storefront-api.example/whitelabel/api/profile/deleteaddress", true, false,
                            Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
                        @Override
                        public void onTaskResult(ApiResponse response) {
                            if (response.success) {
                                Toast.makeText(V2AddressListingActivity.this, response.message, Toast.LENGTH_LONG).show();
                                // Reloading rebuilds the list without the deleted entry.
                                loadAddresses();
                            }else{
                                Toast.makeText(V2AddressListingActivity.this, response.message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }).execute(params);
                }
            }
        });
        dialog.show();
    }
}
