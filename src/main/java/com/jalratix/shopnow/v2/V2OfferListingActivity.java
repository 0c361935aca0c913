/*
 * Shows the promo offers for one checkout. onCreate reads the checkout id and the IntentFrom
 * extra. loadPromoCodes then posts the locale and checkout id, puts featured offers in a top
 * banner and the rest in a horizontal list. Only when IntentFrom is 6 can the user pick a code.
 * The banner tap (selectOffer), applyOffer or typing fills promoCode and selectedVoucherId, so the
 * latest selection wins. The add button then returns both to the caller with RESULT_OK. For any
 * other IntentFrom value the manual code row is hidden and selections change nothing.
 */
package com.jalratix.shopnow.v2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.LocaleUtils;
import com.jalratix.shopnow.v2.adapter.OfferListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2OfferListingActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private OfferListAdapter adapter;
    private ImageView backIcon;
private TextView hiddenInfoText, descText, extraInfoText;
private ImageView featuredImage;
private EditText promoCodeEdit;

    private TextView promoAddText;
    /**
     * Holds only the non-featured offers from the latest response; it is cleared on each
     * successful load and handed to the adapter.
     */
    private List<JSONObject> offers = new ArrayList<>();
    private JSONArray myOrderList = new JSONArray();
    private int intentFrom = 0;
    private int checkoutId;
    /**
     * Filled by loadPromoCodes from a featured offer. If the response has several featured offers,
     * each overwrites the previous one, so the banner and selectOffer use the last one.
     */
    private String featuredVoucherCode="";
    private int featuredVoucherId=0;
    private String promoCode = "";
    /**
     * Stays 0 until selectOffer or applyOffer sets it. A code typed by hand is returned with
     * whatever id was last selected, or 0.
     */
    private int selectedVoucherId=0;
    /**
     * The body carries the saved locale and checkout id. A JSONException while building it is only
     * printed, so the request is still sent.
     */
    private void loadPromoCodes() {
        KeyboardUtils.hideKeyboard(this);
        JSONObject postData = new JSONObject();
        try {
            postData.put("LanguageCode", Manager.getSavedLocale());
            postData.put("UserCheckOutID", checkoutId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The wait message uses the server-supplied label when it is non-empty, and the local
        // string resource otherwise.
        @SuppressLint("StaticFieldLeak") RequestTask myOrder = new RequestTask(this, 4001, "https://store.example/whitelabel/api/checkout/getpromocodes", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(final ApiResponse result) {
                        if (result.success) {
                            try {
                                // result.data must be a JSONObject with a "Data" array. A missing
                                // key or wrong type, here or inside the loop, jumps to the catch
                                // and skips the visibility updates and the adapter refresh.
                                JSONArray offerArray = ((JSONObject) result.data).getJSONArray("Data");
                                offers.clear();
                                boolean isFeaturedAvailable = false;
                                for(int i=0; i< offerArray.length(); i++){
                                    final JSONObject afferObj = offerArray.getJSONObject(i);
                                    // Featured offers go to the top view, the rest to the list
                                    if(afferObj.getBoolean("IsOfferFeatured")){
                                        descText.setText(afferObj.getString("OfferName"));
                                        featuredVoucherCode = afferObj.getString("VoucherCode");
                                        featuredVoucherId = afferObj.getInt("VoucherID");
                                        hiddenInfoText.setText(String.format("%s\n\n%s", afferObj.getString("OfferName"), afferObj.getString("VoucherCode")));
                                        extraInfoText.setText(String.format("Expire on %s", afferObj.getString("ExpiryDate")));
                                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(afferObj.getString("ImageURL"), featuredImage, Manager.getInstance().imageConfig);
                                        findViewById(R.id.top_view).setVisibility(View.VISIBLE);
                                        isFeaturedAvailable = true;
                                    } else {
                                        offers.add(afferObj);
                                    }
                                }
                                // The banner is shown only if at least one featured offer arrived.
                                // This also hides a banner left visible by an earlier load that
                                // had a featured offer.
                                if(!isFeaturedAvailable){
                                    findViewById(R.id.top_view).setVisibility(View.GONE);
                                }else{
                                    findViewById(R.id.top_view).setVisibility(View.VISIBLE);
                                }
                                if(offers.isEmpty()){
                                    findViewById(R.id.recent_offers_section).setVisibility(View.GONE);
                                }else{
                                    findViewById(R.id.recent_offers_section).setVisibility(View.VISIBLE);
                                }
                                // For example, one featured offer and no others shows the banner,
                                // hides recent_offers_section and shows the main body. An empty
                                // array shows only empty_view.
                                if(offerArray.length()==0) {
                                    findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                                    findViewById(R.id.main_body_layout).setVisibility(View.GONE);
                                }else {
                                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                                    findViewById(R.id.main_body_layout).setVisibility(View.VISIBLE);
                                }
                                // A new adapter is built over offers on every successful load
                                // rather than updating the previous one.
                                adapter = new OfferListAdapter(recyclerView, V2OfferListingActivity.this, offers);
                                recyclerView.setAdapter(adapter);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(V2OfferListingActivity.this, result.message, Toast.LENGTH_LONG).show();
                            // Every failure shows the server message first. Only an expired
                            // session also resets the sync state, returns result code 202 and
                            // closes the screen.
                            if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                Manager.getInstance().resetSyncState();
                                setResult(202);
                                finish();
                            }
                        }
                    }
                });
        myOrder.execute(postData);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back icon is registered with this listener.
        if (id == R.id.back_icon_img) {
            finish();
        }
    }
    public void onClickTermCondition(View v){
        // Opens a fixed policy page with ACTION_VIEW, so the system picks the browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://merchant.example/privacypolicy/"));
        startActivity(browserIntent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_offer_listing);
        // Installs CrashReporter as the default handler for uncaught exceptions on all threads,
        // replacing any handler set before, each time this activity is created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default means a missing locale_settings value goes through the RTL check as an
        // empty string.
        String language = appPreferences.getString("locale_settings", "");
        if (LocaleUtils.isRtlLanguage(language)) {
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }
        // Missing extras default to 0, so the checkout id sent to the server is 0 when the caller
        // omits it.
        intentFrom = getIntent().getIntExtra("IntentFrom", 0);
        checkoutId = getIntent().getIntExtra("UserCheckOutID", 0);
        hiddenInfoText = (TextView) findViewById(R.id.hidden_info_tv);
        descText = (TextView) findViewById(R.id.desc_tv);
        extraInfoText = (TextView) findViewById(R.id.extra_info_tv);
        featuredImage = (ImageView) findViewById(R.id.featured_img);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        promoCodeEdit = (EditText) findViewById(R.id.promo_code_etv);
        promoAddText = (TextView) findViewById(R.id.promo_add_tv);
        promoAddText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, so a whitespace-only entry counts as empty and only shows
                // the prompt.
                promoCode = promoCodeEdit.getText().toString().trim();
                if (promoCode.isEmpty()) {
                    Toast.makeText(V2OfferListingActivity.this, getString(R.string.please_select_coupon_code), Toast.LENGTH_SHORT).show();
                } else {
                    // For other IntentFrom values a non-empty code does nothing.
                    if(intentFrom==6) {
                        Intent data = new Intent();
                        data.putExtra("VoucherCode", promoCode);
                        data.putExtra("VoucherID", selectedVoucherId);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        });
        if (intentFrom != 6) {
            findViewById(R.id.add_manual_code_layout).setVisibility(View.GONE);
        }
        // The request starts before the connectivity check. With no network, InternetIssueActivity
        // is opened on top while the request is still sent.
        loadPromoCodes();
        if (!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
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
    protected void onResume() {
        super.onResume();
    }

    /**
     * Copies the featured offer into the selection and the edit field without returning. The
     * caller receives it only when the add button is pressed.
     */
    public void selectOffer(View view) {
        if(intentFrom==6) {
            promoCode = featuredVoucherCode;
            selectedVoucherId = featuredVoucherId;
            promoCodeEdit.setText(promoCode);
        }
    }
    /**
     * Reveals hidden_info_tv, which loadPromoCodes filled with the featured offer name and voucher
     * code.
     */
    public void unwrapOffer(View view){
        hiddenInfoText.setVisibility(View.VISIBLE);
    }

    /**
     * Same as selectOffer, but for an offer from the list. If "VoucherID" is missing, promoCode is
     * already updated while selectedVoucherId keeps its earlier value.
     */
    public void applyOffer(JSONObject offer) {
        if(intentFrom==6) {
            Intent data = new Intent();
            try {
                promoCode = offer.getString("VoucherCode");
                selectedVoucherId = offer.getInt("VoucherID");
                promoCodeEdit.setText(promoCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
