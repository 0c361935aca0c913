/*
 * Shows a searchable list of companies read from a JSON cache kept in Manager's prefs store, and
 * lets the user open a company's menu or register a new company through a map. onCreate binds the
 * views and listeners, then applyLabels fills the texts for the saved locale. onResume calls
 * fetchCompanyList, whose success callback writes the server response into that cache. Typing in
 * the search box runs filterCompanies, which rebuilds the adapter from the cached entries that
 * match. Registering goes openMaps, then onActivityResult, then openAddCompany, while openMenu
 * resets Manager's single-meal state before moving to the menu screen.
 */
package com.jalratix.shopnow.singlemeal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.jalratix.shopnow.MapsActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.adapter2.CompanyAdapter;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMealCorporateActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Localized texts set by applyLabels; each starts empty in the constructor and stays empty
     * when no label entry matches its key.
     */
    public String emptyViewText;
    public String addCompanyLabel;
    public String label2Text;
    public String label1Text;
    public String searchHint;
    public String hintText1;
    public String titleText;

    private RecyclerView recyclerView;
    private EditText searchCompanyInput;
    private TextView addCompanyText;
    private ImageView clearTextIcon;
    /**
     * Labels array of this screen's form entry; it stays empty when no FormName matches, so the
     * second loop in applyLabels then does nothing.
     */
    private JSONArray labels = new JSONArray();
    private CompanyAdapter adapter;
    /**
     * Filtered rows backing the adapter; cleared and refilled by each filterCompanies call, and
     * its emptiness in beforeTextChanged decides whether the listing is shown first.
     */
    private List<JSONObject> companies = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private TextView emptyView;
    private LinearLayout emptyScreenLayout;
    private RelativeLayout companyListingLayout;
    private ImageView backIcon;

    /**
     * Gives every label text an empty value, so reading one before applyLabels yields "" rather
     * than null.
     */
    public SingleMealCorporateActivity()
    {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.cacheInMemory(true);
        b.cacheOnDisk(true);
        b.considerExifParams(true);
        b.bitmapConfig(Bitmap.Config.ARGB_8888);
        b.build();

        titleText = "";
        hintText1 = "";
        searchHint = "";
        label1Text = "";
        label2Text = "";
        addCompanyLabel = "";
        emptyViewText = "";
    }

    // filter company
    private void filterCompanies(String name)
    {
        // Nothing happens while the cache is empty, so the empty screen set in onCreate stays
        // visible until a fetch has stored data.
        if(!Manager.getInstance().getPrefsStore().getSmCompanyCache().isEmpty())
        {
            emptyScreenLayout.setVisibility(View.GONE);
            companyListingLayout.setVisibility(View.VISIBLE);

            try
            {
                // The cache holds the whole response object as a string; its Companies array holds
                // objects with a CompanyName field.
                JSONArray arr = new JSONObject(Manager.getInstance().getPrefsStore().getSmCompanyCache())
                        .getJSONArray("Companies");

                companies.clear();

                // An empty query matches nothing: the list stays cleared and the empty view shows.
                // With cached "Acme" and "Beta", query "ac" keeps only Acme because the test is a
                // case-insensitive prefix match, while "me" keeps none.
                if(name.isEmpty())
                {
                    clearTextIcon.setVisibility(View.GONE);
                }
                else
                {
                    for(int i = 0; i < arr.length(); i++)
                    {
                        clearTextIcon.setVisibility(View.VISIBLE);

                        if(arr.getJSONObject(i).getString("CompanyName").toLowerCase().startsWith(name.toLowerCase()))
                        {
                            companies.add(arr.getJSONObject(i));
                        }
                    }
                }

                if(companies.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                else emptyView.setVisibility(View.GONE);

                // A new adapter is set on each call, so the RecyclerView is rebound to the current
                // companies contents without separate change notifications.
                adapter = new CompanyAdapter(recyclerView,  this, companies);
                recyclerView.setAdapter(adapter);
            }
            catch(JSONException e)
            {
                // A malformed cache or a missing Companies or CompanyName key only prints the
                // trace; visibility changes already made above remain.
                e.printStackTrace();
            }
        }
    }

    // open add company screen
    private void openAddCompany(Intent data)
    {
        // Forwards the place text and coordinates returned by MapsActivity; missing coordinates
        // default to 0.0. onActivityResult acts only on request code 1001, so results for request
        // code 27 get no handling here.
        Intent i = new Intent(this, SingleMealAddCompanyActivity.class);
        i.putExtra("PLACE_DATA", data.getStringExtra("PLACE_DATA"));
        i.putExtra("Lattitude", data.getDoubleExtra("Lattitude", 0.0));
        i.putExtra("Longitude", data.getDoubleExtra("Longitude", 0.0));
        startActivityForResult(i, 27);
    }

    // apply labels
    private void applyLabels()
    {
        // Without master data the texts from the layout stay as they are.
        if(Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) return;

        try
        {
            JSONArray arr = new JSONArray(Manager.getInstance()
                    .getPrefsStore().getLabelsMasterData());

            // Uses the first entry whose FormName matches this screen and stops searching there.
            for(int i = 0; i < arr.length(); i++)
            {
                if(arr.getJSONObject(i).getString("FormName")
                        .equals("MobileSingleMealCorporateActivityScreen"))
                {
                    labels = arr.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            for(int i = 0; i < labels.length(); i++)
            {
                JSONObject label = labels.getJSONObject(i);
                // Each label object holds one string per language code, looked up by the saved
                // locale; if that key is missing getString throws, and the catch skips all
                // remaining labels.
                String languageCode = Manager.getSavedLocale();

                // Keys are tested independently, so if a key appears twice the later entry
                // overwrites the earlier text.
                if(label.getString("LabelKey").equals("sm_search_your_company"))
                {
                    titleText = label.getString(languageCode);
                    ((TextView)findViewById(R.id.title_tv)).setText(titleText);
                }

                if(label.getString("LabelKey").equals("sm_food_for_every_kind_of_hunger"))
                {
                    hintText1 = label.getString(languageCode);
                    ((TextView) findViewById(R.id.hint_text_1_tv)).setText(hintText1);
                }

                if(label.getString("LabelKey").equals("sm_search_company_name"))
                {
                    searchHint = label.getString(languageCode);
                    searchCompanyInput.setHint(searchHint);
                }

                if(label.getString("LabelKey").equals("sm_get_exciting_offers_on_lunch_for_all_employees"))
                {
                    label1Text = label.getString(languageCode);
                    ((TextView) findViewById(R.id.label_1_tv)).setText(label1Text);
                }

                if(label.getString("LabelKey").equals("sm_need_not_worry_about_coupon_coupon_will_be_automatically_added_in_your_order"))
                {
                    label2Text = label.getString(languageCode);
                    ((TextView)findViewById(R.id.label_2_tv)).setText(label2Text);
                }

                if(label.getString("LabelKey").equals("sm_register_new_company"))
                {
                    addCompanyLabel = label.getString(languageCode);
                    ((TextView) findViewById(R.id.add_company_tv)).setText(addCompanyLabel);
                }

                if(label.getString("LabelKey").equals("sm_no_company_found"))
                {
                    emptyViewText = label.getString(languageCode);
                    ((TextView) findViewById(R.id.empty_view)).setText(emptyViewText);
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void fetchCompanyList()
    {
        // Computed before the request: whether any cached list exists yet is handed to RequestTask
        // as its third argument.
        boolean isListEmpty = Manager.getInstance().getPrefsStore().getSmCompanyCache().isEmpty();
        JSONObject paramsObject = new JSONObject();

        try
        {
            paramsObject.put("LanguageCode", Manager.getSavedLocale());
            paramsObject.put("KitchenID", Manager.getInstance().kitchenId);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        // Request id 4001 and the wait text go to RequestTask; the wait text is Manager's label,
        // or the app string when that label is empty. The callback only stores a successful
        // response as the cache and does not touch the list, so new data appears at the next
        // filterCompanies call.
        RequestTask request = new RequestTask(this, 4001,
                "https://shop.example/whitelabel/api/singlemeal/companylist",
                isListEmpty, false, Manager.getInstance().pleaseWaitLabel.isEmpty()
                ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, (apiResponse) ->
        {
            if(apiResponse.success)
            {
                JSONObject object = (JSONObject) apiResponse.data;
                Manager.getInstance().getPrefsStore().setSmCompanyCache(object.toString());
            }
        });

        request.execute(paramsObject);
    }

    private void openMaps()
    {
        Intent i = new Intent(this, MapsActivity.class);
        // Request code 1001 ties the map result back to onActivityResult.
        i.putExtra("IntentFrom", 1205);
        startActivityForResult(i, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed map pick continues to the add-company screen; a cancelled pick returns
        // here with nothing done.
        if (requestCode == 1001 && resultCode == RESULT_OK)
        {
            openAddCompany(data);
        }
    }

    @Override
    public void onClick(View view)
    {
        // The keyboard is hidden for every click before the view id is checked.
        KeyboardUtils.hideKeyboard(this);

        switch(view.getId())
        {
            case R.id.back_icon_img:
            {
                finish();
                break;
            }

            case R.id.clear_text_img:
            {
                // setText("") fires the watcher, but afterTextChanged ignores empty text, so
                // filterCompanies("") is called directly to empty the list and show the empty
                // view.
                searchCompanyInput.setText("");
                clearTextIcon.setVisibility(View.GONE);
                filterCompanies("");
                break;
            }

            case R.id.add_company_tv:
            {
                openMaps();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_meal_corporate);

        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);

        // check for RTL
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isRightToLeft = LocaleUtils.isRtlLanguage(prefs.getString("locale_settings", ""));

        // A right-to-left locale swaps in the mirrored back arrow.
        if(isRightToLeft)
            backIcon.setImageResource(R.drawable.back_icon_white_reverse);

        clearTextIcon = (ImageView) findViewById(R.id.clear_text_img);
        clearTextIcon.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title_tv);

        emptyScreenLayout = (LinearLayout) findViewById(R.id.empty_screen_layout);
        companyListingLayout = (RelativeLayout) findViewById(R.id.company_listing_layout);

        // Starts on the empty screen; filterCompanies switches to the listing once cached data
        // exists.
        emptyScreenLayout.setVisibility(View.VISIBLE);
        companyListingLayout.setVisibility(View.GONE);

        addCompanyText = (TextView) findViewById(R.id.add_company_tv);
        addCompanyText.setOnClickListener(this);

        emptyView = (TextView) findViewById(R.id.empty_view);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        searchCompanyInput = (EditText) findViewById(R.id.search_company_etv);
        searchCompanyInput.setOnFocusChangeListener((view, gotFocus) ->
        {
        });

        searchCompanyInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
            {
                DebugLogger.log("SingleMealCorporateActivity", "beforeTextChanged()");

                // When no rows are shown yet, filterCompanies("") runs before the edit, so the
                // listing layout replaces the empty screen as soon as typing starts.
                if(companies.isEmpty())
                    filterCompanies("");
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                final String name = editable.toString();

                // Empty text is not filtered here; resetting the list is left to the clear icon's
                // click handler.
                if(name.length() >= 1) filterCompanies(name);
            }
        });

        // Runs last because it writes into searchCompanyInput and TextViews that must already be
        // bound.
        applyLabels();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Fetching on every resume refreshes the cache, including when the user returns from
        // another screen.
        fetchCompanyList();
    }

    public void openMenu(JSONObject object)
    {
        KeyboardUtils.hideKeyboard(this);

        // Clears the previous single-meal selection in Manager so the menu screen starts fresh for
        // this company. The company is both stored in Manager and passed as the data extra. finish
        // removes this screen from the back stack.
        Manager.getInstance().singleMealSelectedProduct = "";
        Manager.getInstance().singleMealMenuFirstLoad = true;
        Manager.getInstance().singleMealSelectedCategory = "";
        Manager.getInstance().singleMealFirstLoad = true;
        Manager.getInstance().singleMealCompany = object;
        Manager.getInstance().singleMealOrder = null;

        Intent i = new Intent(this, SingleMealMenuActivity.class);
        i.putExtra("data", object.toString());
        startActivity(i);
        finish();
    }
}
