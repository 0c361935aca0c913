/*
 * Lets the user create or edit a delivery address and returns the saved address id to the caller.
 * onCreate fills the form from a PLACE_DATA extra in one of two shapes, and onActivityResult
 * refills it when the map picker returns a place. Both paths set the fields addressId, locationId,
 * latitude, longitude and placeId, which saveAddress later sends with the typed fields. loadLabels
 * replaces texts with localized labels from stored master data, and fetchAddressNames loads the
 * choices that showAddressNameDialog offers. Clicks on four views all arrive in onClick, which
 * dispatches on the view id.
 */
package com.jalratix.shopnow.v2;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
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
 * One OnClickListener serves the map icon, back icon, save button and address-name view, and
 * onClick tells them apart by id.
 */
public class V2AddAddressActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * areaEditText is disabled in onCreate, so the area only ever comes from place data and is
     * never typed by the user.
     */
    private EditText areaEditText,blockEditText,streetEditText,houseNumberEditText,houseTypeEditText,floorEditText,jaddaEditText,extraDirectionEditText;
    private ImageView backIcon,mapIcon;
    /**
     * addressId stays 0 unless edit mode passes ADDRESS_ID, so 0 is what a new address sends.
     * locationId comes from validate_response.Locations.ID for a picked place, or from LocationID
     * in edit mode.
     */
    private int addressId = 0, locationId = 0;
    /**
     * 0 means "not known": in edit mode a 0 in either coordinate triggers the fallback to the
     * intent's own Lattitude and Longitude extras.
     */
    private double latitude = 0, longitude = 0;
    /**
     * Filled by fetchAddressNames. Each entry needs a Text shown in the dialog and a Value written
     * to the field, and the array stays empty until that request succeeds.
     */
    private JSONArray areaNames = new JSONArray();
    private JSONArray labels = new JSONArray();
    private TextView addressNameView,saveAddressView;
    /**
     * An empty string means no localized label was found, and callers then fall back to the
     * matching string resource.
     */
    private String placeId = "",addressNameTitle="",addressValidationText="",blockValidationText="",streetValidationText="",houseValidationText="",floorValidationText="";
    /**
     * Read from the IntentFrom extra (default 0) and only passed on to the map picker.
     */
    private int intentFrom = 0;

    /**
     * Parses the stored labels master data, selects the entry for this screen, then reads each
     * label's text under the saved locale's key. It sets validation messages and label views. Any
     * JSONException, for example a label lacking the locale key, ends the whole loop, so the
     * labels after it keep their layout defaults.
     */
    private void loadLabels() {
        // Nothing stored yet: keep the layout and resource texts.
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }
        try {
            JSONArray formNames = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            // The first matching form wins. If none matches, labels stays an empty array and the
            // loop below does nothing.
            for(int i = 0; i < formNames.length(); i++) {
                if(formNames.getJSONObject(i).getString("FormName").equals("MobileAddAddressScreen")) {
                    labels = formNames.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }
            for (int i = 0; i < labels.length();i++){
                JSONObject explrObject = labels.getJSONObject(i);
                // The locale string is used directly as a JSON key. With a saved locale "en", each
                // label's "en" field is read.
                String keyLocale = Manager.getSavedLocale();
                if (explrObject.getString("LabelKey").equals("select_address_name"))
                {
                    addressNameTitle = explrObject.getString(keyLocale);
                }
                if (explrObject.getString("LabelKey").equals("enter_address_validation_text"))
                {
                    addressValidationText = explrObject.getString(keyLocale);
                }
                if (explrObject.getString("LabelKey").equals("enter_block_validation_text"))
                {
                    blockValidationText = explrObject.getString(keyLocale);
                }
                if (explrObject.getString("LabelKey").equals("enter_street_validation_text"))
                {
                    streetValidationText = explrObject.getString(keyLocale);
                }
                if (explrObject.getString("LabelKey").equals("enter_house_validation_text"))
                {
                    houseValidationText = explrObject.getString(keyLocale);
                }
                if (explrObject.getString("LabelKey").equals("enter_apartment_validation_text"))
                {
                    String apartmentValidationText = explrObject.getString(keyLocale);
                }
                if (explrObject.getString("LabelKey").equals("enter_floor_number_validation_text"))
                {
                    floorValidationText = explrObject.getString(keyLocale);
                }
                if (explrObject.getString("LabelKey").equals("area_name")) {
                    String areaNameLbl = explrObject.getString(keyLocale);
                    ((TextView)findViewById(R.id.area_name_lbl_tv)).setText(areaNameLbl);
                }
                if (explrObject.getString("LabelKey").equals("address_name")) {
                    String addressNameLbl = explrObject.getString(keyLocale);
                    ((TextView)findViewById(R.id.address_name_lbl_tv)).setText(addressNameLbl);
                }
                if (explrObject.getString("LabelKey").equals("block")) {
                    String blockLbl = explrObject.getString(keyLocale);
                    ((TextView)findViewById(R.id.block_lbl_tv)).setText(blockLbl);
                }
                if (explrObject.getString("LabelKey").equals("street")) {
                    String streetLbl = explrObject.getString(keyLocale);
                    ((TextView)findViewById(R.id.street_lbl_tv)).setText(streetLbl);
                }
                if (explrObject.getString("LabelKey").equals("house_building_no")) {
                    String houseLbl = explrObject.getString(keyLocale);
                    ((TextView)findViewById(R.id.building_no_lbl_tv)).setText(houseLbl);
                }
                if (explrObject.getString("LabelKey").equals("apartment_office")) {
                    String appartmentLbl = explrObject.getString(keyLocale);
                }
                if (explrObject.getString("LabelKey").equals("floor")) {
                    String floorLbl = explrObject.getString(keyLocale);
                    ((TextView)findViewById(R.id.floor_lbl_tv)).setText(floorLbl);
                }
                if (explrObject.getString("LabelKey").equals("jadda")) {
                    String jaddaLbl = explrObject.getString(keyLocale);
                }
                if (explrObject.getString("LabelKey").equals("extra_direction_for_delivery")) {
                    String extraDirectionLbl = explrObject.getString(keyLocale);
                    ((TextView)findViewById(R.id.extra_direction_for_delivery_lbl_tv)).setText(extraDirectionLbl);
                }
                if (explrObject.getString("LabelKey").equals("save_address")) {
                    String selectLbl = explrObject.getString(keyLocale);
                    // saveAddressView must already be assigned, which is why onCreate calls
                    // loadLabels only after its findViewById calls.
                    saveAddressView.setText(selectLbl);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 1233 ties this launch to the branch in onActivityResult that parses the
     * returned PLACE_DATA.
     */
    private void openMapPicker() {
        Intent mIntent = new Intent(this, V2MapsActivity.class);
        mIntent.putExtra("IntentFrom", intentFrom);
        startActivityForResult(mIntent, 1233);
    }

    /**
     * Closes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    public void backPress(View v) {
        finish();
    }

    /**
     * Reads every field trimmed, then checks the required ones in a fixed order: address name,
     * block, street, house, floor, flat/office. The first empty field shows its message and stops,
     * so only one message appears at a time. Area, jadda and extra direction may be empty. A valid
     * form is posted together with the shared location fields.
     */
    private void saveAddress(){
        String areaName = areaEditText.getText().toString().trim();
        String addressName = addressNameView.getText().toString().trim();
        String blockNo = blockEditText.getText().toString().trim();
        String streetNo = streetEditText.getText().toString().trim();
        String houseNo = houseNumberEditText.getText().toString().trim();
        String houseType = houseTypeEditText.getText().toString().trim();
        String floorNo = floorEditText.getText().toString().trim();
        String jadda = jaddaEditText.getText().toString().trim();
        String extraDirection = extraDirectionEditText.getText().toString().trim();

        if(addressName.isEmpty()){
            // The localized message is used when loadLabels found one, otherwise the string
            // resource. An empty addressValidationText falls back to
            // R.string.enter_address_validation_text.
            Toast.makeText(this,addressValidationText.isEmpty() ? getString(R.string.enter_address_validation_text) : addressValidationText, Toast.LENGTH_SHORT).show();
            return;
        }
        if(blockNo.isEmpty()){
            Toast.makeText(this,blockValidationText.isEmpty() ? getString(R.string.enter_block_validation_text) : blockValidationText, Toast.LENGTH_SHORT).show();
            return;
        }
        if(streetNo.isEmpty()){
            Toast.makeText(this,streetValidationText.isEmpty() ? getString(R.string.enter_street_validation_text) : streetValidationText, Toast.LENGTH_SHORT).show();
            return;
        }
        if(houseNo.isEmpty()){
            Toast.makeText(this,houseValidationText.isEmpty() ? getString(R.string.enter_house_validation_text) : houseValidationText, Toast.LENGTH_SHORT).show();
            return;
        }
        if(floorNo.isEmpty()){
            Toast.makeText(this,floorValidationText.isEmpty() ? getString(R.string.enter_floor_number_validation_text) : floorValidationText, Toast.LENGTH_SHORT).show();
            return;
        }
        if(houseType.isEmpty()){
            // This check has no localized label and always shows this fixed English text.
            Toast.makeText(this,"Please enter your Flat no/Office", Toast.LENGTH_SHORT).show();
            return;
        }

        // Hides the keyboard before the request starts, so it does not cover the progress message.
        KeyboardUtils.hideKeyboard(this);
        JSONObject jsonObject = new JSONObject();
        // put only throws for a null key or a non-finite double. Fields added before such a
        // failure are kept, and the request is sent either way.
        try {
            jsonObject.put("LanguageCode",Manager.getSavedLocale());
            // 0 for a new address and the passed ADDRESS_ID when editing.
            jsonObject.put("AddressID",addressId);
            // Uses the same key spelling, Lattitude, that is read from PLACE_DATA.
            jsonObject.put("Lattitude",latitude);
            jsonObject.put("Longitude",longitude);
            jsonObject.put("AddressName",addressName);
            jsonObject.put("AreaName",areaName);
            jsonObject.put("BlockNo",blockNo);
            jsonObject.put("StreetNo",streetNo);
            jsonObject.put("HouseNo",houseNo);
            jsonObject.put("HouseType",houseType);
            jsonObject.put("FloorNo",floorNo);
            jsonObject.put("Jadda",jadda);
            jsonObject.put("ExtraDirection",extraDirection);
            jsonObject.put("PlaceID",placeId);
            jsonObject.put("KitchenID",Manager.getInstance().kitchenId);
            jsonObject.put("LocationID", locationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posts to the saveaddress endpoint. The progress text is the app-wide please-wait label,
        // or the string resource when that label is empty.
        RequestTask findPlaceApiRequestTask = new RequestTask(this, 4001, "https://api.example/whitelabel/api/profile/saveaddress", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    try {
                        // The new id is read as a string and returned as a String extra, so
                        // callers must read AddressID with getStringExtra.
                        String addressId = ((JSONObject) response.data).getString("AddressID");
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("AddressID",addressId);
                        // If AddressID is missing, the JSONException is caught and the screen
                        // stays open with no message.
                        setResult(RESULT_OK,returnIntent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(V2AddAddressActivity.this, response.message, Toast.LENGTH_LONG).show();
                    // Other failures only show the server message, and the screen stays open so
                    // the user can try saving again.
                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        // error 1807: clear the stored data and close with result 202
                        Manager.getInstance().getPrefsStore().clearAll();
                        // 202 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the
                        // caller can tell a session end apart from a save or a back press.
                        setResult(202);
                        finish();
                    }
                }
            }
        });
        findPlaceApiRequestTask.execute(jsonObject);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the map picker's request code is handled, and only when it returned RESULT_OK.
        // Cancelling the picker leaves the form unchanged.
        if(requestCode == 1233){
            if(resultCode == RESULT_OK){
                try {
                    // Find Area Name
                    JSONObject placeData = new JSONObject(data.getStringExtra("PLACE_DATA"));
                    DebugLogger.log("ADD_Address","PLACE_DATA : "+placeData.toString());
                    // Clears the three derived fields first, so values from an earlier pick do not
                    // survive when the new place lacks those keys.
                    blockEditText.setText("");
                    areaEditText.setText("");
                    streetEditText.setText("");
                    if (placeData.has("validate_response"))
                    {
                        JSONObject objLocations = placeData.getJSONObject("validate_response");
                        JSONObject objAreaName = objLocations.getJSONObject("Locations");
                        // locationId is replaced only when validate_response is present. Otherwise
                        // it keeps its previous value.
                        locationId = objAreaName.getInt("ID");
                    }
                    if(placeData.has("neighborhood")) blockEditText.setText(placeData.getString("neighborhood"));
                    // city is preferred over subLocality. If neither exists, getString throws, and
                    // the coordinates and placeId below are not updated.
                    if(placeData.has("city")) {
                        areaEditText.setText(placeData.getString("city").trim());
                    }else {
                        areaEditText.setText(placeData.getString("subLocality").trim());
                    }
                    // If area name is empty, take it from the validated location
                    if (areaEditText.getText().toString().isEmpty())
                    {
                        if(placeData.has("validate_response"))
                        {
                            JSONObject objLocations = placeData.getJSONObject("validate_response");
                            JSONObject objAreaName = objLocations.getJSONObject("Locations");
                            areaEditText.setText(objAreaName.getString("AreaName"));
                        }
                    }

                    // Strips the place's known name with its trailing comma. For example, address
                    // "Tower A, Street 5, Salmiya" with knownName "Tower A" becomes "Street 5,
                    // Salmiya", and every occurrence of "Tower A," is removed.
                    if (placeData.has("knownName")){
                        streetEditText.setText(placeData.getString("address").replace(placeData.getString("knownName") +",", "").trim());
                    }else {
                        streetEditText.setText(placeData.getString("address").trim());
                    }

                    // Traced for "Street 5, Salmiya, Kuwait" with area "Salmiya": removing the
                    // area gives "Street 5, , Kuwait". ",," does not match because a space
                    // separates the commas. The trailing country is removed, and the commas turn
                    // into spaces, giving "Street 5" with trailing spaces that are not trimmed. An
                    // empty area leaves the string unchanged. Every occurrence of the area text is
                    // removed, including one inside a street name.
                    String streetNameValue = streetEditText.getText().toString();
                    streetNameValue = streetNameValue.replace(areaEditText.getText().toString().trim(),"");
                    streetNameValue = streetNameValue.replaceAll(",,","");
                    if(streetNameValue.endsWith("Kuwait")) streetNameValue = streetNameValue.replace("Kuwait","");
                    streetNameValue = streetNameValue.replaceAll(",", " ");
                    streetEditText.setText(streetNameValue);

                    // Both coordinates are required here, and a missing one throws before placeId
                    // is updated. PlaceID itself is optional and becomes "" when absent.
                    latitude = placeData.getDouble("Lattitude");
                    longitude = placeData.getDouble("Longitude");
                    placeId = placeData.has("PlaceID") ? placeData.getString("PlaceID") : "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.map_icon_img:{
                // Ask for location permission before opening the map
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                }
                else
                {
                    openMapPicker();
                }

                break;
            }
            case R.id.back_icon_img:{
                finish();
                break;
            }
            case R.id.save_address_tv:{
                saveAddress();
                break;
            }
            case R.id.address_name_tv:{
                showAddressNameDialog();
                break;
            }
        }
    }

    /**
     * Lists each areaNames entry's Text in a dialog. The chosen row's Value, not its Text, goes
     * into addressNameView and is later sent as AddressName. The list is empty until
     * fetchAddressNames has succeeded.
     */
    private void showAddressNameDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Uses the localized title from loadLabels when one was found, otherwise the string
        // resource.
        builder.setTitle(addressNameTitle.isEmpty() ? getString(R.string.select_address_name) : addressNameTitle);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.dialog_list_item);
        for(int i = 0;i < areaNames.length();i++){
            try {
                arrayAdapter.add(areaNames.getJSONObject(i).getString("Text"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // which is the row position, used directly as the index into areaNames.
                    String addressName = areaNames.getJSONObject(which).getString("Value");
                    addressNameView.setText(addressName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_add_address);

        // Installs the crash reporter as the default handler for uncaught exceptions on every
        // thread of the process. It is replaced each time this activity is created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        mapIcon = findViewById(R.id.map_icon_img);
        mapIcon.setOnClickListener(this);
        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);
        // For a right-to-left locale, the mirrored back icon is used. The locale comes from the
        // default shared preferences key locale_settings, not from Manager.getSavedLocale.
        if(LocaleUtils.isRtlLanguage(PreferenceManager.getDefaultSharedPreferences(this).getString("locale_settings", ""))){
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }
        if(getIntent().hasExtra("IntentFrom")){
            intentFrom = getIntent().getIntExtra("IntentFrom",0);
        }
        TextView titleTextView = findViewById(R.id.title_tv);
        saveAddressView = findViewById(R.id.save_address_tv);
        saveAddressView.setOnClickListener(this);

        areaEditText = findViewById(R.id.area_name_etv);
        addressNameView = findViewById(R.id.address_name_tv);
        addressNameView.setOnClickListener(this);
        blockEditText = findViewById(R.id.block_etv);
        streetEditText = findViewById(R.id.street_etv);
        houseNumberEditText = findViewById(R.id.house_building_number_etv);
        houseTypeEditText = findViewById(R.id.house_type_etv);
        floorEditText = findViewById(R.id.floor_etv);
        jaddaEditText = findViewById(R.id.jadda_etv);
        extraDirectionEditText = findViewById(R.id.extra_direction_etv);
        areaEditText.setEnabled(false);
        areaEditText.setClickable(false);
        // PLACE_DATA has two shapes. In edit mode it holds a stored address with keys such as
        // AreaName and BlockNo. Otherwise it holds a picked place with keys such as city and
        // address. Without PLACE_DATA, the form starts empty.
        if(getIntent().hasExtra("EDIT_MODE")){
            if (getIntent().hasExtra("PLACE_DATA"))
            {
                try {
                    // Defaults to 0 when absent, which saveAddress then sends as a new address.
                    addressId = getIntent().getIntExtra("ADDRESS_ID", 0);
                    JSONObject placeData = new JSONObject(getIntent().getStringExtra("PLACE_DATA"));
                    // LocationID is required. If it is missing, the exception skips every field
                    // below, and the form stays empty.
                    locationId = placeData.getInt("LocationID");
                    DebugLogger.log("LocationID",locationId +"");
                    // A JSON null arrives from getString as the text "null", so it is shown as an
                    // empty field. Any case of "null" typed as real text is blanked too.
                    areaEditText.setText(placeData.getString("AreaName").equalsIgnoreCase("null") ? "" : placeData.getString("AreaName"));
                    addressNameView.setText(placeData.getString("AddressName").equalsIgnoreCase("null") ? "" : placeData.getString("AddressName"));
                    blockEditText.setText(placeData.getString("BlockNo").equalsIgnoreCase("null") ? "" : placeData.getString("BlockNo"));
                    streetEditText.setText(placeData.getString("StreeNo").equalsIgnoreCase("null") ? "" : placeData.getString("StreeNo"));
                    houseNumberEditText.setText(placeData.getString("HouseNo").equalsIgnoreCase("null") ? "" : placeData.getString("HouseNo"));
                    houseTypeEditText.setText(placeData.getString("HouseType").equalsIgnoreCase("null") ? "" : placeData.getString("HouseType"));
                    floorEditText.setText(placeData.getString("FloorNo").equalsIgnoreCase("null") ? "" : placeData.getString("FloorNo"));
                    jaddaEditText.setText(placeData.getString("Jadda").equalsIgnoreCase("null") ? "" : placeData.getString("Jadda"));
                    extraDirectionEditText.setText(placeData.getString("ExtraDirection").equalsIgnoreCase("null") ? "" : placeData.getString("ExtraDirection"));
                    // Missing coordinates become 0. For example, with Lattitude 29.3 but no
                    // Longitude, longitude is 0, so both are taken from the intent extras, which
                    // themselves default to 0.
                    latitude = placeData.has("Lattitude") ? placeData.getDouble("Lattitude") : 0;
                    longitude = placeData.has("Longitude") ? placeData.getDouble("Longitude") : 0;
                    if(latitude == 0 || longitude == 0) {
                        latitude = getIntent().getDoubleExtra("Lattitude",0);
                        longitude = getIntent().getDoubleExtra("Longitude",0);
                    }
                    placeId = placeData.has("PlaceID") ? placeData.getString("PlaceID") : "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else {
            // Parses the new-address shape the same way as onActivityResult, without clearing
            // fields first because they are still empty here.
            if (getIntent().hasExtra("PLACE_DATA"))
            {
                try {
                    JSONObject placeData = new JSONObject(getIntent().getStringExtra("PLACE_DATA"));
                    DebugLogger.log("placeJsonObject", placeData.toString());
                    // locationId stays 0 when the place has no validate_response.
                    if (placeData.has("validate_response")) {
                        JSONObject objLocations = placeData.getJSONObject("validate_response");
                        JSONObject objAreaName = objLocations.getJSONObject("Locations");
                        locationId = objAreaName.getInt("ID");
                    }
                    if (placeData.has("neighborhood")){
                        if(placeData.has("neighborhood")) blockEditText.setText(placeData.getString("neighborhood"));
                    }
                    if (placeData.has("city")) {
                        areaEditText.setText(placeData.getString("city").trim());
                    } else {
                        areaEditText.setText(placeData.getString("subLocality").trim());
                    }
                    // If area name is empty, take it from the validated location
                    if (areaEditText.getText().toString().isEmpty()) {
                        if (placeData.has("validate_response")) {
                            JSONObject objLocations = placeData.getJSONObject("validate_response");
                            JSONObject objAreaName = objLocations.getJSONObject("Locations");
                            areaEditText.setText(objAreaName.getString("AreaName"));
                        }
                    }

                    if (placeData.has("knownName")) {
                        streetEditText.setText(placeData.getString("address").replace(placeData.getString("knownName") + ",", "").trim());
                    } else {
                        streetEditText.setText(placeData.getString("address").trim());
                    }

                    String streetNameValue = streetEditText.getText().toString();
                    streetNameValue = streetNameValue.replace(areaEditText.getText().toString().trim(), "");
                    streetNameValue = streetNameValue.replaceAll(",,", "");
                    if (streetNameValue.endsWith("Kuwait")) streetNameValue = streetNameValue.replace("Kuwait", "");
                    streetNameValue = streetNameValue.replaceAll(",", " ");
                    streetEditText.setText(streetNameValue);
                    latitude = placeData.getDouble("Lattitude");
                    longitude = placeData.getDouble("Longitude");
                    // PlaceID is required on this path. If it is missing, the exception comes
                    // after latitude and longitude are already set, so only placeId stays "".
                    placeId = placeData.getString("PlaceID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after all views are found, because loadLabels writes into the label views and
        // saveAddressView.
        loadLabels();
        fetchAddressNames();
        // Checked only once, at creation and after both requests have already started. The issue
        // screen opens on top of this one, which stays below it.
        if (!NetworkUtils.isNetworkConnected(this))
            startActivity(new Intent(V2AddAddressActivity.this, InternetIssueActivity.class));
    }


    /**
     * Posts the language and kitchen id to the getaddressnames endpoint. On success, areaNames is
     * replaced by the returned Names array. On failure, only a toast is shown and the previous
     * list, initially empty, stays in use.
     */
    public void fetchAddressNames(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask findPlaceApiRequestTask = new RequestTask(this, 4001, "https://api.example/whitelabel/api/profile/getaddressnames", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    try {
                        // Each Names entry must carry Text and Value for showAddressNameDialog to
                        // list and apply it.
                        areaNames = ((JSONObject)response.data).getJSONArray("Names");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(V2AddAddressActivity.this, response.message, Toast.LENGTH_LONG).show();
                }
            }
        });
        findPlaceApiRequestTask.execute(jsonObject);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100, sent from the map icon click, is handled. A denial leaves the
        // screen as it was, with no message.
        switch (requestCode) {
            case 100: {
                // An empty result, such as a cancelled request, does nothing. A grant of either
                // fine or coarse location opens the picker.
                if (PermissionUtils.anyGranted(grantResults)) {
                    openMapPicker();
                }
                return;
            }
        }
    }
}
