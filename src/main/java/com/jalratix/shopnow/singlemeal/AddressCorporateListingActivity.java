/*
 * Lets the user choose a delivery address and hands it back to the calling screen through
 * setResult. There are two tabs. The personal tab (tabType 1) fetches the saved addresses from the
 * profile endpoint. The corporate tab (tabType 2) filters companies from a company JSON cached in
 * the prefs store, fetching and caching it first when the cache is empty. The single addresses
 * list holds whichever kind of row is showing and is handed to a freshly built adapter each time.
 * The public methods finish the flow: return a company; open an address for editing; resolve a
 * personal address through a place lookup and then a delivery check; or delete one after
 * confirmation.
 */
package com.jalratix.shopnow.singlemeal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.AddAddressActivity;
import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.MapsActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.adapter2.AddressAdapter;
import com.jalratix.shopnow.adapter2.CompanyAdapter;
import com.jalratix.shopnow.callback.FlagCallback;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.LocaleUtils;
import com.jalratix.shopnow.util.PermissionUtils;
import com.jalratix.shopnow.location.PlaceUrlClient;
import com.jalratix.shopnow.utils.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick handles the back icon, both tabs, the
 * add-address text and the clear-search icon.
 */
public class AddressCorporateListingActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AddressAdapter addressAdapter;
    private CompanyAdapter companyAdapter;
    private TextView addNewAddressTv;
    private ImageView backIcon;
    private TextView personalTab;
    private TextView corporateTab;
    /**
     * Shared row list. It holds saved address objects on the personal tab and company objects on
     * the corporate tab. loadAddresses and filterCompanies clear and refill it before passing it
     * to a new adapter.
     */
    private List<JSONObject> addresses = new ArrayList<>();
    /**
     * Labels of the address-listing form, filled by loadLabels. It stays an empty array when no
     * matching form entry exists.
     */
    private JSONArray addressLabels = new JSONArray();
    /**
     * Assigned from the company-list response in loadCompanies. filterCompanies reads its own
     * local copy from the cache instead.
     */
    private JSONArray companies;
    /**
     * Stays empty unless a label supplies it. confirmDeleteAddress then falls back to the string
     * resource.
     */
    private String deleteConfirmMessage = "";
    private EditText searchEditText;
    private ImageView clearTextImg;
    private TextView emptyView;
    /**
     * Stays 0 unless the INTENT_FROM extra is present. The value 1202 makes loadAddresses return a
     * newly added address straight to the caller.
     */
    private int intentFrom = 0;
    /**
     * Filled from the AddressID extra returned by the add or edit screen. It is compared as a
     * string with each saved address's AddressID.
     */
    private String selectedAddressId = "";
    private String mobileNumber = "";
    /**
     * 1 means personal and 2 means corporate. Any other value makes refreshTab change nothing.
     */
    private int tabType = 0;
    public String corporateLabel = "";
    public String personalLabel = "";
    /**
     * Set by geocodeAddress and read in checkDelivery's callback, so it must be assigned before a
     * place lookup starts.
     */
    private JSONObject selectedAddress = null;
    /**
     * A new task is created on each geocodeAddress call, since an AsyncTask instance can only be
     * executed once.
     */
    PlaceLookupTask placeLookupTask;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_corporate_selection_listing);
        backIcon = (ImageView)findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);
        // The stored locale_settings code decides whether the mirrored back arrow is used for
        // right-to-left languages.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String languageCode = sharedPreferences.getString("locale_settings", "");
        if(LocaleUtils.isRtlLanguage(languageCode))
        {
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }
        // TAB_TYPE is only read when INTENT_FROM is also present. Otherwise tabType stays 0 and no
        // tab content loads until the user taps a tab.
        if(getIntent().hasExtra("INTENT_FROM"))
        {
            intentFrom = getIntent().getIntExtra("INTENT_FROM", 0);
            tabType = getIntent().getIntExtra("TAB_TYPE", 0);
        }
        clearTextImg = (ImageView)findViewById(R.id.clear_text_img);
        clearTextImg.setOnClickListener(this);
        searchEditText = (EditText)findViewById(R.id.search_company_etv);
        emptyView = (TextView)findViewById(R.id.empty_view);
        personalTab = (TextView)findViewById(R.id.personal_tab_tv) ;
        personalTab.setOnClickListener(this);
        corporateTab = (TextView)findViewById(R.id.corporate_tab_tv);
        corporateTab.setOnClickListener(this);
        TextView nameTv = (TextView)findViewById(R.id.name_tv) ;
        TextView numberTv = (TextView)findViewById(R.id.number_tv) ;
        TextView emailTv = (TextView)findViewById(R.id.email_tv) ;
        addNewAddressTv = (TextView)findViewById(R.id.add_new_address_tv);
        addNewAddressTv.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        try
        {
            // Reads the cached user details for the mobile number that is later passed to
            // AddAddressActivity. If "Name" is missing, its getString throws before MobileNumber
            // is read, so mobileNumber stays empty.
            JSONObject userJson = new JSONObject(Manager.getInstance().getPrefsStore().getUserDetails());
            userJson.getString("Name");
            mobileNumber = userJson.getString("MobileNumber");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        // Labels are applied before refreshTab so the tab texts are set when the first list
        // appears.
        loadLabels();
        refreshTab();
        // The connectivity check runs after refreshTab has already started a request. It opens the
        // internet-issue screen on top of this one without finishing it.
        if(!NetworkUtils.isNetworkConnected(AddressCorporateListingActivity.this))
        {
            startActivity(new Intent(AddressCorporateListingActivity.this, InternetIssueActivity.class));
        }
        searchEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                DebugLogger.log("SingleMealCorporateActivity", "beforeTextChanged()");
                // When no rows are shown, filterCompanies("") resets the corporate list. With an
                // empty key that list stays empty and shows the no-company text.
                if(addresses.isEmpty())
                {
                    filterCompanies("");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                String key = editable.toString();
                // Only non-empty text filters. Deleting back to empty leaves the last results, and
                // the clear icon is what resets the list.
                if(key.length()>=1)
                {
                    filterCompanies(key);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request codes: 1 is the map picker, 8 is adding an address, 10 is editing one, and 16 only
     * reloads on success. Result code 202 is the same code loadAddresses sets on an expired
     * session, so it is passed up and this screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 8:
            case 10:
                if (resultCode == RESULT_OK)
                {
                    // The returned AddressID is kept so that loadAddresses can hand this address
                    // straight back when intentFrom is 1202.
                    selectedAddressId = intent.getStringExtra("AddressID");
                    loadAddresses();
                }
                else if(resultCode == 202)
                {
                    setResult(202);
                    finish();
                }
                break;
            // The map picker's PLACE_DATA is forwarded, with the mobile number, to the add-address
            // form. That form's result comes back as request 8.
            case 1:
                if (resultCode == RESULT_OK) {
                    Intent addAddressIntent = new Intent(AddressCorporateListingActivity.this, AddAddressActivity.class);
                    addAddressIntent.putExtra("PLACE_DATA",intent.getStringExtra("PLACE_DATA"));
                    addAddressIntent.putExtra("MobileNumber", mobileNumber);
                    addAddressIntent.putExtra("IntentFrom", 1209);
                    startActivityForResult(addAddressIntent, 8);
                }
                break;
            case 16:
                if (resultCode == RESULT_OK) {
                    loadAddresses();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fetches profile details and rebuilds the personal list from SavedAddresses. It also
     * refreshes mobileNumber from the response's Mobile field.
     */
    private void loadAddresses()
    {
        KeyboardUtils.hideKeyboard(AddressCorporateListingActivity.this);
        JSONObject post = new JSONObject();
        try
        {
            post.put("LanguageCode", Manager.getSavedLocale());
            post.put("KitchenID", Manager.getInstance().kitchenId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Every request here shows a loading message. It is the shared pleaseWaitLabel, or
        // please_wait when that text is empty.
        RequestTask requestTask = new RequestTask(AddressCorporateListingActivity.this, 4001, "https://api.example/whitelabel/api/profile/details", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty()?getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                if (result.success) {
                    try {
                        JSONObject jsonObject = (JSONObject) result.data;

                        // "Name" is read but not kept. A response without it throws, which skips
                        // the entire list update.
                        jsonObject.getString("Name");
                        mobileNumber = jsonObject.getString("Mobile");
                        JSONArray addressArray = jsonObject.getJSONArray("SavedAddresses");
                        // Clearing first keeps repeated loads, such as after an add, edit or
                        // delete, from duplicating rows.
                        addresses.clear();
                        for(int i=0; i<addressArray.length(); i++)
                        {
                            JSONObject addressObj = addressArray.getJSONObject(i);
                            // Example with intentFrom 1202, selectedAddressId "57" and saved IDs
                            // "12", "57", "90". "12" is added; at "57" the result is set, the
                            // screen finishes and the loop stops, so "90" is never added.
                            if(addressObj.getString("AddressID").equals(selectedAddressId) && intentFrom == 1202)
                            {
                                // The newly added address is returned straight to the caller
                                Intent returndata = new Intent();
                                returndata.putExtra("AddressData", addressObj.toString());
                                returndata.putExtra("isPersonal", true);
                                AddressCorporateListingActivity.this.setResult(RESULT_OK,returndata);
                                AddressCorporateListingActivity.this.finish();
                                break;
                            }
                            else
                            {
                                addresses.add(addressObj);
                            }
                        }
                        // An empty list shows the no-address text from the string resource. This
                        // overrides any label text loadLabels put there.
                        if(addresses.isEmpty())
                        {
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(getString(R.string.you_have_not_added_any_address_please_add_new_one));
                        }
                        else
                        {
                            emptyView.setVisibility(View.GONE);
                        }
                        // A new adapter is built each time over the same addresses list object.
                        addressAdapter = new AddressAdapter(recyclerView, AddressCorporateListingActivity.this, addresses);
                        recyclerView.setAdapter(addressAdapter);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(AddressCorporateListingActivity.this, result.message, Toast.LENGTH_LONG).show();
                    // On an expired session, all stored preferences are cleared and code 202 tells
                    // the caller before this screen closes. Other failures only show the toast.
                    if(result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED)
                    {
                        Manager.getInstance().getPrefsStore().clearAll();
                        AddressCorporateListingActivity.this.setResult(202);
                        AddressCorporateListingActivity.this.finish();
                    }
                }
            }
        });
        requestTask.execute(post);
    }
    /**
     * Reads the cached labels master data, which is a JSON array of forms, each holding a Labels
     * array. Every label is read in the saved locale's language.
     */
    private void loadLabels()
    {
        // With no cached labels, nothing is read and the layout's default texts stay.
        if(!Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
        {
            try
            {

                // One try block covers both passes. A label without an entry for the current
                // language throws, which stops every label after it, including the address-form
                // pass.
                JSONArray jsonArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
                JSONArray array = new JSONArray();
                for(int i=0; i<jsonArray.length(); i++)
                {

                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Only the first form whose FormName matches is used. If none matches, array
                    // stays empty and the next loop does not run.
                    if(jsonArray.getJSONObject(i).getString("FormName").equals("MobileSingleMealCartActivityScreen"))
                    {
                        array = obj.getJSONArray("Labels");
                        break;
                    }
                }

                for(int j=0; j<array.length(); j++)
                {
                    JSONObject labelObj = array.getJSONObject(j);
                    String language = Manager.getSavedLocale();
                    if(labelObj.getString("LabelKey").equals("sm_my_cart"))
                    {
                       String myCart = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_subtotal"))
                    {
                        String subTotal = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_Items"))
                    {
                        String items = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_required_date"))
                    {
                        String requiredDate = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_select_date"))
                    {
                        String selectDate = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_checkout"))
                    {
                        String checkOut = labelObj.getString(language);
                    }
                    // The corporate tab caption comes from the stored label and is also kept in
                    // corporateLabel.
                    if(labelObj.getString("LabelKey").equals("sm_corporate"))
                    {
                        corporateLabel = labelObj.getString(language);
                        ((TextView)findViewById(R.id.corporate_tab_tv)).setText(corporateLabel);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_select_company"))
                    {
                        String selectCompany = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_empty_cart"))
                    {
                        String emptyCart = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_select_delivery_type"))
                    {
                        String selectDeliveryType = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_set_now"))
                    {
                        String setNow = labelObj.getString(language);
                    }
                    // The personal tab caption is set the same way and kept in personalLabel.
                    if(labelObj.getString("LabelKey").equals("sm_personal"))
                    {
                        personalLabel = labelObj.getString(language);
                        ((TextView)findViewById(R.id.personal_tab_tv)).setText(personalLabel);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_date_empty_validation_text"))
                    {
                        String dateEmptyValidationText = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_delivery_type_selection_validation_text"))
                    {
                        String deliveryTypeSelectionValidationText = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_company_select_validation_text"))
                    {
                        String companySelectValidationText = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_address_selection_validation_text"))
                    {
                        String addressSelectionValidationText = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_valid_address_text"))
                    {
                        String validAddressText = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_select_address"))
                    {
                        String selectAddress = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_shoose_delivery_type_title"))
                    {
                        String chooseDeliveryTypeTitle = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_tap_to_customize"))
                    {
                        String tapToCustomize = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_cart_clear_alert_message"))
                    {
                        String cartClearAlertMessage = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_order_delivery_confirmation"))
                    {
                        String orderDeliveryConfirmation = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_choose_address"))
                    {
                        String chooseAddress = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_deliver_here"))
                    {
                        String deliverHere = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_register_new_company"))
                    {
                        String registerNewCompany = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_deliver_address_confirmation"))
                    {
                        String deliverAddressConfirmation = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_delete_address_confirmation"))
                    {
                        String deleteAddressConfirmation = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_order_type"))
                    {
                        String orderType = labelObj.getString(language);
                    }
                    if(labelObj.getString("LabelKey").equals("sm_delivery_at"))
                    {
                        String deliveryAt = labelObj.getString(language);
                    }
                }


                // Second pass over the same forms, this time for the address-listing form whose
                // labels fill addressLabels.
                for(int i=0; i<jsonArray.length(); i++)
                {

                    JSONObject obj = jsonArray.getJSONObject(i);
                    if(jsonArray.getJSONObject(i).getString("FormName").equals("MobileAddressListingprofileScreen"))
                    {
                        addressLabels = obj.getJSONArray("Labels");
                        break;
                    }
                }

                for(int j=0; j<addressLabels.length(); j++)
                {
                    JSONObject labelObj = addressLabels.getJSONObject(j);
                    String language = Manager.getSavedLocale();
                    // Sets the empty-view text, which loadAddresses and filterCompanies later
                    // replace with their own string resources.
                    if(labelObj.getString("LabelKey").equals("you_have_not_added_any_address_please_add_new_one"))
                    {
                        String emptyText = labelObj.getString(language);
                        ((TextView)findViewById(R.id.empty_view)).setText(emptyText);
                    }
                    if(labelObj.getString("LabelKey").equals("add_a_new_address"))
                    {
                        String addNewAddress = labelObj.getString(language);
                        addNewAddressTv.setText(addNewAddress);
                    }
                    // Kept for confirmDeleteAddress rather than applied to a view.
                    if(labelObj.getString("LabelKey").equals("do_you_want_to_delete_address_confirm_message"))
                    {
                        deleteConfirmMessage = labelObj.getString(language);
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the company list and stores the whole response as the company cache. Once the cache
     * is non-empty, refreshTab reads from it and does not fetch again.
     */
    private void loadCompanies()
    {
        // The loading dialog is shown only when no company data is cached yet.
        boolean showPd = Manager.getInstance().getPrefsStore().getSmCompanyCache().isEmpty();
        JSONObject post = new JSONObject();
        try
        {
            post.put("LanguageCode", Manager.getSavedLocale());
            post.put("KitchenID", Manager.getInstance().kitchenId);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        RequestTask requestTask = new RequestTask(AddressCorporateListingActivity.this, 4001, "https://api.example/whitelabel/api/singlemeal/companylist", showPd, false, Manager.getInstance().pleaseWaitLabel.isEmpty()?getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                if (result.success) {
                    JSONObject jsonObject = (JSONObject) result.data;
                    // The cache must be written before filterCompanies runs, since that method
                    // reads only the cache and does nothing while it is empty.
                    Manager.getInstance().getPrefsStore().setSmCompanyCache(jsonObject.toString());
                    filterCompanies("");
                    try {

                        // A failed request leaves the list unchanged, with no message.
                        companies = jsonObject.getJSONArray("Companies");


                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        });
        requestTask.execute(post);
    }

    /**
     * The tab clicks set tabType and call refreshTab, which swaps the list content.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.back_icon_img :
                finish();
                break;
            case R.id.personal_tab_tv :
                tabType = 1;
                refreshTab();
                break;
            case R.id.add_new_address_tv :
                // A permission request is made only when both fine and coarse location are denied.
                // If either is granted, the map opens directly. Code 100 matches
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(AddressCorporateListingActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(AddressCorporateListingActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(AddressCorporateListingActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},100);

                }
                else
                {
                    openMapPicker();
                }
                break;
            // Clearing the text hides the icon and calls filterCompanies(""), which leaves the
            // company list empty with the no-company text.
            case R.id.clear_text_img :
                searchEditText.setText("");
                clearTextImg.setVisibility(View.GONE);
                filterCompanies("");
                break;
            case R.id.corporate_tab_tv :
                tabType = 2;
                refreshTab();
                break;
        }
    }
    /**
     * Starts the map picker with request code 1. The same IntentFrom value 1209 is also passed to
     * the add-address form.
     */
    private void openMapPicker()
    {
        Intent mapSelectionIntent = new Intent(AddressCorporateListingActivity.this, MapsActivity.class);
        mapSelectionIntent.putExtra("IntentFrom", 1209);
        startActivityForResult(mapSelectionIntent, 1);
    }

    /**
     * Each switch removes the old adapter first, so rows of the other kind do not stay visible
     * while new data loads.
     */
    private void refreshTab()
    {
        if(tabType == 1)
        {
            recyclerView.setAdapter(null);
            addNewAddressTv.setVisibility(View.VISIBLE);
            this.findViewById(R.id.search_layout).setVisibility(View.GONE);
            personalTab.setTextColor(getResources().getColor(R.color.white));
            personalTab.setBackgroundColor(getResources().getColor(R.color.tiffin_8_green));
            corporateTab.setTextColor(getResources().getColor(R.color.gray_6));
            corporateTab.setBackgroundColor(getResources().getColor(R.color.gray_1));
            loadAddresses();
        }
        else if(tabType == 2)
        {
            recyclerView.setAdapter(null);
            addNewAddressTv.setVisibility(View.GONE);
            this.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
            personalTab.setTextColor(getResources().getColor(R.color.gray_6));
            personalTab.setBackgroundColor(getResources().getColor(R.color.gray_1));
            corporateTab.setTextColor(getResources().getColor(R.color.white));
            corporateTab.setBackgroundColor(getResources().getColor(R.color.tiffin_8_green));
            // The corporate tab reuses the cached companies when present and fetches them only
            // when the cache is empty.
            if(!Manager.getInstance().getPrefsStore().getSmCompanyCache().isEmpty())
            {
                filterCompanies("");
            }
            else
            {
                loadCompanies();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            // When at least one location permission is granted, the map opens. When all are
            // denied, nothing happens and the user stays on this screen.
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (PermissionUtils.anyGranted(grantResults)) {

                    openMapPicker();
                }
                return;
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home :
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Returns the chosen company row with isPersonal false. Unlike the personal path, it makes no
     * place lookup or delivery check.
     */
    public void returnCorporateAddress(JSONObject addressObj)
    {
        Intent returndata = new Intent();
        returndata.putExtra("isPersonal", false);
        returndata.putExtra("AddressData", addressObj.toString());
        AddressCorporateListingActivity.this.setResult(RESULT_OK,returndata);
        AddressCorporateListingActivity.this.finish();

    }

    /**
     * Fetches the address details and opens the add-address form in edit mode, with request code
     * 10. A failed request shows nothing.
     */
    public void editAddress(JSONObject address)
    {
        DebugLogger.log("editAddress", address.toString());
        // If AddressID is missing, the request is still sent with an AddressID of 0.
        int addressID = 0;
        JSONObject post = new JSONObject();
        try
        {
            addressID = address.getInt("AddressID");
            post.put("LanguageCode", Manager.getSavedLocale());
            post.put("AddressID", addressID);
            post.put("KitchenID", Manager.getInstance().kitchenId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // addressID is reassigned inside the try block, so it cannot be captured by the callback.
        // The final copy id can.
        int id = addressID;
        RequestTask requestTask = new RequestTask(AddressCorporateListingActivity.this, 4001, "https://api.example/whitelabel/api/profile/getaddressdetails", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty()?getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                if (result.success) {
                    try
                    {

                        Intent addAddressIntent = new Intent(AddressCorporateListingActivity.this, AddAddressActivity.class);
                        addAddressIntent.putExtra("PLACE_DATA", ((JSONObject) result.data).toString());
                        addAddressIntent.putExtra("EDIT_MODE", true);
                        addAddressIntent.putExtra("ADDRESS_ID", id);
                        // The coordinates come from the list row, not the response. If either
                        // field is missing, getDouble throws and the form does not open.
                        addAddressIntent.putExtra("Lattitude", address.getDouble("Lattitude"));
                        addAddressIntent.putExtra("Longitude", address.getDouble("Longitude"));
                        addAddressIntent.putExtra("IntentFrom", 1209);
                        startActivityForResult(addAddressIntent, 10);
                        Toast.makeText(AddressCorporateListingActivity.this, result.message, Toast.LENGTH_LONG).show();

                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        });
        requestTask.execute(post);
    }

    /**
     * Resolves a personal address in a chain. A place lookup built from AreaName and a fixed
     * country suffix yields a place ID. checkDelivery then sends that ID and returns the address
     * with the server's check result.
     */
    public void geocodeAddress(JSONObject address)
    {
        this.selectedAddress = address;
        // Mode 2 is one of the two modes PlaceLookupTask turns into a delivery check.
        placeLookupTask = new PlaceLookupTask(2);
        String placeId = "";
        try
        {
            placeId = PlaceUrlClient.buildPlaceIdUrl(address.getString("AreaName")+",kuwait");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If AreaName is missing, the exception leaves placeId empty and no lookup starts.
        if(!placeId.isEmpty())
        {
            placeLookupTask.execute(placeId);
        }
    }

    /**
     * Each dialog text uses the stored label when it is non-empty and the string resource
     * otherwise.
     */
    public void confirmDeleteAddress(JSONObject address)
    {
        ConfirmDialog confirmDialog = new ConfirmDialog(AddressCorporateListingActivity.this, "Confirm",deleteConfirmMessage.isEmpty()?getString(R.string.do_you_want_to_delete_address_confirm_message):deleteConfirmMessage, Manager.getInstance().yesLabel.isEmpty()?getString(R.string.yes):Manager.getInstance().yesLabel, Manager.getInstance().noLabel.isEmpty()?getString(R.string.no):Manager.getInstance().noLabel, new FlagCallback() {
            @Override
            public void onResult(boolean confirm) {
                // A cancelled dialog sends nothing. On confirmation, the delete request carries
                // the row's AddressID.
                if(confirm)
                {
                    JSONObject post = new JSONObject();
                    try
                    {
                        post.put("LanguageCode", Manager.getSavedLocale());
                        post.put("AddressID", address.getInt("AddressID"));
                        post.put("KitchenID", Manager.getInstance().kitchenId);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    RequestTask requestTask = new RequestTask(AddressCorporateListingActivity.this, 4001, "https://api.example/whitelabel/api/profile/deleteaddress", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty()?getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
                        @Override
                        public void onTaskResult(ApiResponse result) {
                            if (result.success) {
                                Toast.makeText(AddressCorporateListingActivity.this, result.message, Toast.LENGTH_LONG).show();
                                // A successful delete reloads the personal list from the server
                                // rather than removing the row locally.
                                loadAddresses();
                            } else {
                                Toast.makeText(AddressCorporateListingActivity.this, result.message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    requestTask.execute(post);
                }
            }
        });
        confirmDialog.show();
    }
    /**
     * Rebuilds the corporate list from the cached company JSON using a case-insensitive prefix
     * match on CompanyName. For example, key "ab" matches "Abc Foods" but not "Cab Co".
     */
    private void filterCompanies(String key)
    {
        // With no cache, the method returns without touching the list or the empty view.
        if(!Manager.getInstance().getPrefsStore().getSmCompanyCache().isEmpty())
        {
            try
            {
                JSONObject companyJson = new JSONObject(Manager.getInstance().getPrefsStore().getSmCompanyCache());
                JSONArray companies = companyJson.getJSONArray("Companies");
                addresses.clear();
                // An empty key adds no companies, so the list shows only the no-company text until
                // the user types.
                if(!key.isEmpty())
                {
                    for(int i=0; i<companies.length(); i++)
                    {
                        // The clear icon is shown only when the key is non-empty and the cache
                        // holds at least one company.
                        clearTextImg.setVisibility(View.VISIBLE);
                        if(companies.getJSONObject(i).getString("CompanyName").toLowerCase().startsWith(key.toLowerCase()))
                        {
                            addresses.add(companies.getJSONObject(i));
                        }
                    }
                }
                // Zero matches show the no-company string resource in the empty view.
                if(addresses.isEmpty())
                {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(getString(R.string.sm_no_company_found));
                }
                else
                {
                    emptyView.setVisibility(View.GONE);
                }
                // A new CompanyAdapter is built over the refilled addresses list on every call.
                companyAdapter = new CompanyAdapter(recyclerView, AddressCorporateListingActivity.this, addresses);
                recyclerView.setAdapter(companyAdapter);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server whether the resolved place ID can be delivered to.
     */
    private void checkDelivery(String placeId)
    {
        JSONObject post = new JSONObject();
        try
        {
            post.put("LanguageCode", Manager.getSavedLocale());
            post.put("PlaceID", placeId);
            post.put("KitchenID", Manager.getInstance().kitchenId);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        RequestTask requestTask = new RequestTask(AddressCorporateListingActivity.this, 4001, "https://api.example/whitelabel/api/profile/checksinglemealdelivery", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty()?getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                // On success, returns the address that geocodeAddress stored, plus the check
                // result, with isPersonal true, and closes the screen.
                if (result.success) {
                    JSONObject jsonObject = (JSONObject) result.data;
                    Intent returndata = new Intent();
                    returndata.putExtra("isPersonal", true);
                    // This depends on selectedAddress having been set by geocodeAddress, which is
                    // the only path shown that reaches checkDelivery.
                    returndata.putExtra("AddressData", selectedAddress.toString());
                    returndata.putExtra("AddressCheckResultData", jsonObject.toString());
                    AddressCorporateListingActivity.this.setResult(RESULT_OK,returndata);
                    AddressCorporateListingActivity.this.finish();
                } else {
                    // On failure, only the server message is shown and the screen stays open for
                    // another choice.
                    Toast.makeText(AddressCorporateListingActivity.this, result.message, Toast.LENGTH_LONG).show();
                }
            }
        });
        requestTask.execute(post);
    }
    /**
     * Downloads the place lookup on a background thread, then starts a delivery check on the UI
     * thread. mode selects what onPostExecute does with the result.
     */
    private class PlaceLookupTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        /**
         * Only modes 0 and 2 lead to a delivery check. Any other mode just closes the dialog.
         */
        private int mode = 0;

        public PlaceLookupTask(int mode)
        {
            this.mode = mode;
        }

        /**
         * Any exception is logged and an empty string is returned, so onPostExecute still runs and
         * closes the dialog.
         */
        @Override
        protected String doInBackground(String... url)
        {
            String data = "";

            try
            {
                data = PlaceUrlClient.downloadUrl(url[0]);
                DebugLogger.log("DownloadTask", url[0]+" : "+data);
            }
            catch (Exception e)
            {
                Log.d("Background Task",e.toString());
            }
            return data;
        }
        /**
         * Runs on the UI thread before the download. It shows a dialog that cannot be cancelled
         * and stays until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AddressCorporateListingActivity.this);
            progressDialog.setMessage(Manager.getInstance().pleaseWaitLabel.isEmpty()?AddressCorporateListingActivity.this.getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // The dialog is dismissed before parsing, so a parse failure does not leave it on
            // screen.
            if(progressDialog!=null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            if(mode==0 || mode==2)
            {
                try {

                    // An empty result from a failed download throws here. It is caught, and no
                    // delivery check happens.
                    JSONObject placeJson = new JSONObject(result);
                    DebugLogger.log("PLACES_ID", result);
                    // With zero candidates, nothing further happens and no message is shown.
                    if(placeJson.getJSONArray("candidates").length()>0)
                    {
                        // Only the first candidate's place_id is used; any others are ignored.
                        String placeId = placeJson.getJSONArray("candidates").getJSONObject(0).getString("place_id");
                        checkDelivery(placeId);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
