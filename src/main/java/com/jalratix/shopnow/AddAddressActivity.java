/*
 * Lets the user create or edit a delivery address. onCreate binds the form, prefills it from a
 * PLACE_DATA JSON extra, then applies server-provided captions and requests the list of address
 * names. Stored address fields are used when EDIT_MODE is present, and geocoded place fields
 * otherwise. The map icon, once location permission is held, opens MapsActivity, and its result
 * refills area, block, street, coordinates and place ID. Saving checks the required fields, posts
 * the form with the stored coordinates, place ID and address ID, and returns the resulting
 * AddressID to the caller.
 */
package com.jalratix.shopnow;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the map icon, back icon, address-name field and save
 * button, and onClick dispatches on the view id.
 */
public class AddAddressActivity extends AppCompatActivity implements View.OnClickListener {

    // __begin__ variables declaration
    private int addressId = 0;
    /**
     * Fixed in onCreate before loadLabels runs, so loadLabels can choose the matching title label.
     */
    private boolean editMode = false;
    /**
     * 0.0 marks an unknown coordinate. The edit branch of onCreate uses that to decide whether to
     * fall back to the intent's coordinate extras.
     */
    private double latitude = 0.0, longitude = 0.0;
    /**
     * addressNames stays an empty array until fetchAddressNames succeeds, so the picker lists
     * nothing before then. labels holds the Labels array of the matching form group from
     * loadLabels.
     */
    private JSONArray addressNames = new JSONArray(), labels = new JSONArray();
    /**
     * An empty validation text means no server label was found, and saveAddress then falls back to
     * the matching string resource.
     */
    private String placeId = "", addressNameTitle = "", addressValidationText = "", blockValidationText =
            "", streetValidationText = "", houseValidationText = "", apartmentValidationText = "",
            floorValidationText = "";
    private TextView titleTv, saveAddressTv, addressNameTv;
    private EditText areaNameEt, blockEt, streetEt, houseNumberEt, houseTypeEt, floorEt, jaddaEt, extraDirectionEt;
    private ImageView backIconImg, mapIconImg;
    /**
     * Stays 0 unless the launching intent carries IntentFrom.
     */
    private int sourceScreen = 0;
    // __end__ variables declaration

    public void backPress(View view) {
        // Same effect as the back icon case in onClick.
        finish();
    }

    private void openMaps() {
        Intent intent = new Intent(this, MapsActivity.class);
        // The caller's IntentFrom value is passed on to the map screen, with 0 when none was
        // given.
        intent.putExtra("IntentFrom", sourceScreen);
        // 1233 is the request code that onActivityResult checks before reading the picked place.
        startActivityForResult(intent, 1233);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);
        // The default uncaught-exception handler is process-wide, so each creation of this screen
        // replaces whatever handler was set before.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(AddAddressActivity.this));

        mapIconImg = (ImageView) findViewById(R.id.map_icon_img);
        mapIconImg.setOnClickListener(this);
        backIconImg = (ImageView) findViewById(R.id.back_icon_img);
        backIconImg.setOnClickListener(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String language = preferences.getString("locale_settings", "");
        // The back arrow is swapped for its mirrored drawable when the saved locale_settings
        // language is right-to-left.
        if (LocaleUtils.isRtlLanguage(language)) {
            backIconImg.setImageResource(R.drawable.back_icon_black_reverse);
        }

        if (getIntent().hasExtra("IntentFrom")) {
            sourceScreen = getIntent().getIntExtra("IntentFrom", 0);
        }

        titleTv = (TextView) findViewById(R.id.title_tv);

        saveAddressTv = (TextView) findViewById(R.id.save_address_tv);
        saveAddressTv.setOnClickListener(this);

        areaNameEt = (EditText) findViewById(R.id.area_name_etv);

        addressNameTv = (TextView) findViewById(R.id.address_name_tv);
        addressNameTv.setOnClickListener(this);

        blockEt = (EditText) findViewById(R.id.block_etv);
        streetEt = (EditText) findViewById(R.id.street_etv);
        houseNumberEt = (EditText) findViewById(R.id.house_building_number_etv);
        houseTypeEt = (EditText) findViewById(R.id.house_type_etv);
        floorEt = (EditText) findViewById(R.id.floor_etv);
        jaddaEt = (EditText) findViewById(R.id.jadda_etv);
        extraDirectionEt = (EditText) findViewById(R.id.extra_direction_etv);

        // The area name is filled only from place data or the map result, never typed by the user.
        areaNameEt.setEnabled(false);
        areaNameEt.setClickable(false);

        // Edit mode reads addressId only inside the PLACE_DATA branch, so an EDIT_MODE intent
        // without PLACE_DATA saves with AddressID 0 and an empty form.
        if (getIntent().hasExtra("EDIT_MODE")) {
            editMode = true;
            titleTv.setText(getString(R.string.edit_address));

            if (getIntent().hasExtra("PLACE_DATA")) {
                try {
                    addressId = getIntent().getIntExtra("ADDRESS_ID", 0);
                    JSONObject placeJsonObject = new JSONObject(getIntent().getStringExtra("PLACE_DATA"));
                    // Android's JSONObject.getString turns a JSON null into the text "null", so a
                    // case-insensitive match blanks the field. A missing key throws and skips
                    // every later assignment in this block, leaving the coordinates at 0.0 and
                    // placeId empty.
                    areaNameEt.setText(placeJsonObject.getString("AreaName").equalsIgnoreCase("null") ? "" :
                            placeJsonObject.getString("AreaName"));
                    addressNameTv.setText(placeJsonObject.getString("AddressName").equalsIgnoreCase("null") ? "" :
                            placeJsonObject.getString("AddressName"));
                    blockEt.setText(placeJsonObject.getString("BlockNo").equalsIgnoreCase("null") ? "" :
                            placeJsonObject.getString("BlockNo"));
                    streetEt.setText(placeJsonObject.getString("StreeNo").equalsIgnoreCase("null") ? "" :
                            placeJsonObject.getString("StreeNo"));
                    houseNumberEt.setText(placeJsonObject.getString("HouseNo").equalsIgnoreCase("null") ? "" :
                            placeJsonObject.getString("HouseNo"));
                    houseTypeEt.setText(placeJsonObject.getString("HouseType").equalsIgnoreCase("null") ? "" :
                            placeJsonObject.getString("HouseType"));
                    floorEt.setText(placeJsonObject.getString("FloorNo").equalsIgnoreCase("null") ? "" :
                            placeJsonObject.getString("FloorNo"));
                    jaddaEt.setText(placeJsonObject.getString("Jadda").equalsIgnoreCase("null") ? "" :
                            placeJsonObject.getString("Jadda"));
                    extraDirectionEt.setText(placeJsonObject.getString("ExtraDirection").equalsIgnoreCase("null") ? "" :
                            placeJsonObject.getString("ExtraDirection"));
                    // Unlike the add branch, absent coordinate keys default to 0.0 here. The keys
                    // must match the spelling the stored address uses.
                    latitude = placeJsonObject.has("Lattitude") ? placeJsonObject.getDouble("Lattitude") : 0.0;
                    longitude = placeJsonObject.has("Longitude") ? placeJsonObject.getDouble("Longitude") : 0.0;
                    // If either value is zero, both are replaced. Example: stored Lattitude 29.3
                    // with Longitude 0.0 gives both values from the intent's Lattitude and
                    // Longitude extras, each defaulting to 0.0.
                    if (latitude == 0.0 || longitude == 0.0) {
                        latitude = getIntent().getDoubleExtra("Lattitude", 0.0);
                        longitude = getIntent().getDoubleExtra("Longitude", 0.0);
                    }
                    placeId = placeJsonObject.has("PlaceID") ? placeJsonObject.getString("PlaceID") : "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (getIntent().hasExtra("PLACE_DATA")) {
            try {
                JSONObject placeJsonObject = new JSONObject(getIntent().getStringExtra("PLACE_DATA"));
                DebugLogger.log("placeJsonObject", placeJsonObject.toString());
                if (placeJsonObject.has("neighborhood") && placeJsonObject.has("neighborhood")) {
                    blockEt.setText(placeJsonObject.getString("neighborhood"));
                }
                if (placeJsonObject.has("knownName")) {
                    // Removes every occurrence of the known name followed by a comma. Example:
                    // address "Tower A, Main St, City" with knownName "Tower A" leaves "Main St,
                    // City" after trimming.
                    streetEt.setText(placeJsonObject.getString("address").replace(placeJsonObject.getString("knownName") +
                            ",", "").trim());
                } else {
                    streetEt.setText(placeJsonObject.getString("address").trim());
                }
                // City wins over subLocality. If neither key exists, getString throws and the
                // coordinates and place ID are not read.
                if (placeJsonObject.has("city")) {
                    areaNameEt.setText(placeJsonObject.getString("city").trim());
                } else {
                    areaNameEt.setText(placeJsonObject.getString("subLocality").trim());
                }
                // Lattitude, Longitude and PlaceID are all required here. A missing key throws and
                // leaves the earlier defaults.
                latitude = placeJsonObject.getDouble("Lattitude");
                longitude = placeJsonObject.getDouble("Longitude");
                placeId = placeJsonObject.getString("PlaceID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs after editMode and every view is set, because the labels write into those views and
        // pick the title by mode.
        loadLabels();
        fetchAddressNames();

        // The connectivity check runs after the address-name request has been started. The issue
        // screen is opened on top, and this activity stays open beneath it.
        if (!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }
    }

    private void showAddressNamePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Uses the server's select_address_name label when loadLabels found one, and the string
        // resource otherwise.
        builder.setTitle(addressNameTitle.isEmpty() ? this.getString(R.string.select_address_name) : addressNameTitle);
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(
                this, R.layout.dialog_list_item);
        // Items are added in array order, and the click handler relies on that by treating which
        // as an index into addressNames.
        for (int i = 0; i < addressNames.length(); i++) {
            try {
                filterAdapter.add(addressNames.getJSONObject(i).getString("Text"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        builder.setAdapter(filterAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                try {
                    // Each entry shows its Text in the list, but its Value is what goes into the
                    // field and is later sent as AddressName.
                    String value = addressNames.getJSONObject(which).getString("Value");
                    addressNameTv.setText(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_icon_img:
                finish();
                break;
            case R.id.map_icon_img:
                // A permission request is made only when both fine and coarse location are
                // missing. Holding either one opens the map at once.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 100 is matched in onRequestPermissionsResult, which opens the
                    // map if the user grants either permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                    // Returning here leaves opening the map to the permission callback.
                    return;
                }
                openMaps();
                break;

            case R.id.address_name_tv:
                showAddressNamePicker();
                break;

            case R.id.save_address_tv:
                saveAddress();
                break;

            default:
                break;
        }
    }

    /**
     * Reads the cached label master data as a JSON string. An empty string skips everything, so
     * the captions keep their layout and resource text.
     */
    private void loadLabels() {
        if (!Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            try {
                JSONArray labelGroups = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
                // Takes the first group whose FormName is MobileAddAddressScreen. If there is
                // none, labels stays empty and the second loop does nothing.
                for (int i = 0; i < labelGroups.length(); i++) {
                    if (labelGroups.getJSONObject(i).getString("FormName").equals("MobileAddAddressScreen")) {
                        labels = labelGroups.getJSONObject(i).getJSONArray("Labels");
                        break;
                    }
                }
                for (int i = 0; i < labels.length(); i++) {
                    JSONObject labelObject = labels.getJSONObject(i);
                    // The saved locale code is the key for each label's text. A label object
                    // without that key throws, ending the loop and leaving every later label
                    // unapplied.
                    String language = Manager.getSavedLocale();
                    // Each known LabelKey either sets a validation or title string field or writes
                    // straight into its caption view. Unknown keys are ignored.
                    if (labelObject.getString("LabelKey").equals("select_address_name")) {
                        addressNameTitle = labelObject.getString(language);
                    }

                    if (labelObject.getString("LabelKey").equals("enter_address_validation_text")) {
                        addressValidationText = labelObject.getString(language);
                    }

                    if (labelObject.getString("LabelKey").equals("enter_block_validation_text")) {
                        blockValidationText = labelObject.getString(language);
                    }

                    if (labelObject.getString("LabelKey").equals("enter_street_validation_text")) {
                        streetValidationText = labelObject.getString(language);
                    }

                    if (labelObject.getString("LabelKey").equals("enter_house_validation_text")) {
                        houseValidationText = labelObject.getString(language);
                    }

                    if (labelObject.getString("LabelKey").equals("enter_apartment_validation_text")) {
                        apartmentValidationText = labelObject.getString(language);
                    }

                    if (labelObject.getString("LabelKey").equals("enter_floor_number_validation_text")) {
                        floorValidationText = labelObject.getString(language);
                    }

                    if (labelObject.getString("LabelKey").equals("area_name")) {
                        ((TextView) findViewById(R.id.area_name_lbl_tv)).setText(labelObject.getString(language));
                    }
                    if (labelObject.getString("LabelKey").equals("address_name")) {
                        ((TextView) findViewById(R.id.address_name_lbl_tv)).setText(labelObject.getString(language));
                    }
                    if (labelObject.getString("LabelKey").equals("block")) {
                        ((TextView) findViewById(R.id.block_lbl_tv)).setText(labelObject.getString(language));
                    }
                    if (labelObject.getString("LabelKey").equals("street")) {
                        ((TextView) findViewById(R.id.street_lbl_tv)).setText(labelObject.getString(language));
                    }
                    if (labelObject.getString("LabelKey").equals("house_building_no")) {
                        ((TextView) findViewById(R.id.building_no_lbl_tv)).setText(labelObject.getString(language));
                    }
                    if (labelObject.getString("LabelKey").equals("apartment_office")) {
                        ((TextView) findViewById(R.id.app_office_lbl_tv)).setText(labelObject.getString(language));
                    }
                    if (labelObject.getString("LabelKey").equals("floor")) {
                        ((TextView) findViewById(R.id.floor_lbl_tv)).setText(labelObject.getString(language));
                    }
                    if (labelObject.getString("LabelKey").equals("jadda")) {
                        ((TextView) findViewById(R.id.jadaa_lbl_tv)).setText(labelObject.getString(language));
                    }
                    if (labelObject.getString("LabelKey").equals("extra_direction_for_delivery")) {
                        ((TextView) findViewById(R.id.extra_direction_for_delivery_lbl_tv)).setText(labelObject.getString(language));
                    }
                    // Both title labels are read, but only the one matching editMode is applied.
                    // That is why onCreate sets editMode before calling this method.
                    if (labelObject.getString("LabelKey").equals("add_address_title")) {
                        String text = labelObject.getString(language);
                        if (!editMode) {
                            titleTv.setText(text);
                        }
                    }
                    if (labelObject.getString("LabelKey").equals("edit_address")) {
                        String text = labelObject.getString(language);
                        if (editMode) {
                            titleTv.setText(text);
                        }
                    }
                    if (labelObject.getString("LabelKey").equals("save_address")) {
                        String text = labelObject.getString(language);
                        saveAddressTv.setText(text);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Matches the request code used in openMaps.
            case 1233:
                // A cancelled or failed map result leaves the form as it was.
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject placeJsonObject = new JSONObject(data.getStringExtra("PLACE_DATA"));
                        DebugLogger.log("ADD_Address", "PLACE_DATA : " + placeJsonObject.toString());
                        // Block, area and street are cleared first, so a value from an earlier
                        // place doesn't remain when the new place lacks a neighborhood.
                        blockEt.setText("");
                        areaNameEt.setText("");
                        streetEt.setText("");
                        if (placeJsonObject.has("neighborhood")) {
                            blockEt.setText(placeJsonObject.getString("neighborhood"));
                        }
                        if (placeJsonObject.has("knownName")) {
                            streetEt.setText(placeJsonObject.getString("address").replace(placeJsonObject.getString("knownName") +
                                    ",", "").trim());
                        } else {
                            streetEt.setText(placeJsonObject.getString("address").trim());
                        }
                        if (placeJsonObject.has("city")) {
                            areaNameEt.setText(placeJsonObject.getString("city").trim());
                        } else {
                            areaNameEt.setText(placeJsonObject.getString("subLocality").trim());
                        }
                        // Coordinates are required in the map result, while PlaceID is optional
                        // here and defaults to empty.
                        latitude = placeJsonObject.getDouble("Lattitude");
                        longitude = placeJsonObject.getDouble("Longitude");
                        placeId = placeJsonObject.has("PlaceID") ? placeJsonObject.getString("PlaceID") : "";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code passed to requestPermissions in onClick.
            case 100:
                // The map opens if either requested permission, fine or coarse location, was
                // granted.
                if (PermissionUtils.anyGranted(grantResults)) {
                    openMaps();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The request body carries the saved locale and the shared kitchen id. The answer replaces
     * addressNames, which showAddressNamePicker reads.
     */
    public void fetchAddressNames() {
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("LanguageCode", Manager.getSavedLocale());
            jsonParam.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both requests show pleaseWaitLabel as the wait message, falling back to the please_wait
        // resource when it is empty.
        RequestTask requestTask = new RequestTask
                (AddAddressActivity.this, 4001,
                        "https://api.shop.example/whitelabel/api/profile/getaddressnames",
                        true, false,
                        Manager.getInstance().pleaseWaitLabel.isEmpty() ? AddAddressActivity.this.getString(R.string.please_wait) :
                                Manager.getInstance().pleaseWaitLabel,
                        new TaskResultCallback() {
                            @Override
                            public void onTaskResult(ApiResponse taskResult) {
                                if (taskResult.success) {
                                    try {
                                        // The response data is treated as a JSONObject holding a
                                        // Names array of objects with Text and Value fields.
                                        addressNames = ((JSONObject) taskResult.data).getJSONArray("Names");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // On failure the server message is shown, and addressNames
                                    // keeps its previous contents, which is empty on first load.
                                    Toast.makeText(AddAddressActivity.this, taskResult.message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
        requestTask.execute(jsonParam);
    }

    /**
     * Field checks run in a fixed order and stop at the first empty one. Example: with block and
     * street both blank, only the block message appears. Area name, jadda and extra direction may
     * be empty.
     */
    private void saveAddress() {
        String areaName = areaNameEt.getText().toString().trim();
        String addressName = addressNameTv.getText().toString().trim();
        String block = blockEt.getText().toString().trim();
        String street = streetEt.getText().toString().trim();
        String houseNumber = houseNumberEt.getText().toString().trim();
        String houseType = houseTypeEt.getText().toString().trim();
        String floor = floorEt.getText().toString().trim();
        String jadda = jaddaEt.getText().toString().trim();
        String extraDirection = extraDirectionEt.getText().toString().trim();

        if (addressName.isEmpty()) {
            Toast.makeText(AddAddressActivity.this, addressValidationText.isEmpty() ? AddAddressActivity.this.getString(R.string.enter_address_validation_text) :
                    addressValidationText, Toast.LENGTH_SHORT).show();
            return;
        }

        if (block.isEmpty()) {
            Toast.makeText(AddAddressActivity.this, blockValidationText.isEmpty() ? AddAddressActivity.this.getString(R.string.enter_block_validation_text) :
                    blockValidationText, Toast.LENGTH_SHORT).show();
            return;
        }

        if (street.isEmpty()) {
            Toast.makeText(AddAddressActivity.this, streetValidationText.isEmpty() ? AddAddressActivity.this.getString(R.string.enter_street_validation_text) :
                    streetValidationText, Toast.LENGTH_SHORT).show();
            return;
        }

        if (houseNumber.isEmpty()) {
            Toast.makeText(AddAddressActivity.this, houseValidationText.isEmpty() ? AddAddressActivity.this.getString(R.string.enter_house_validation_text) :
                    houseValidationText, Toast.LENGTH_SHORT).show();
            return;
        }

        if (houseType.isEmpty()) {
            Toast.makeText(AddAddressActivity.this, apartmentValidationText.isEmpty() ? AddAddressActivity.this.getString(R.string.enter_apartment_validation_text) :
                    apartmentValidationText, Toast.LENGTH_SHORT).show();
            return;
        }

        if (floor.isEmpty()) {
            Toast.makeText(AddAddressActivity.this, floorValidationText.isEmpty() ? AddAddressActivity.this.getString(R.string.enter_floor_number_validation_text) :
                    floorValidationText, Toast.LENGTH_SHORT).show();
            return;
        }

        // The keyboard is hidden only after validation passes, just before the request is sent.
        KeyboardUtils.hideKeyboard(AddAddressActivity.this);
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("LanguageCode", Manager.getSavedLocale());
            // AddressID is 0 when adding, and the edited address's id when editing.
            jsonParam.put("AddressID", addressId);
            jsonParam.put("Lattitude", latitude);
            jsonParam.put("Longitude", longitude);
            jsonParam.put("AddressName", addressName);
            jsonParam.put("AreaName", areaName);
            jsonParam.put("BlockNo", block);
            jsonParam.put("StreetNo", street);
            jsonParam.put("HouseNo", houseNumber);
            jsonParam.put("HouseType", houseType);
            jsonParam.put("FloorNo", floor);
            jsonParam.put("Jadda", jadda);
            jsonParam.put("ExtraDirection", extraDirection);
            jsonParam.put("PlaceID", placeId);
            jsonParam.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask requestTask = new RequestTask
                (AddAddressActivity.this, 4001,
                        "https://api.shop.example/whitelabel/api/profile/saveaddress",
                        true, false,
                        Manager.getInstance().pleaseWaitLabel.isEmpty() ? AddAddressActivity.this.getString(R.string.please_wait) :
                                Manager.getInstance().pleaseWaitLabel,
                        new TaskResultCallback() {
                            @Override
                            public void onTaskResult(ApiResponse taskResult) {
                                if (taskResult.success) {
                                    try {
                                        // The saved address id is read as a string and returned to
                                        // the caller under the AddressID extra with RESULT_OK.
                                        String addressID = ((JSONObject) taskResult.data).getString("AddressID");
                                        Intent intent = new Intent();
                                        intent.putExtra("AddressID", addressID);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(AddAddressActivity.this, taskResult.message, Toast.LENGTH_LONG).show();
                                    // Only a session-expired error clears the prefs store and
                                    // finishes with result code 202. Other failures keep the
                                    // screen open so the user can retry.
                                    if (taskResult.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                        Manager.getInstance().getPrefsStore().clearAll();
                                        setResult(202);
                                        finish();
                                    }
                                }
                            }
                        });
        requestTask.execute(jsonParam);
    }

}
