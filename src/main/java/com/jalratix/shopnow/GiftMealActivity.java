/*
 * Collects a name and mobile number to send a gift-meal invitation, checking them in order before
 * posting the number with its country code prefixed; a successful post closes the screen. Texts,
 * hints and validation messages come from cached label master data in the saved locale, with
 * bundled strings as fallbacks. The banner image URL comes from cached splash settings. The
 * activity is the click listener for both the back arrow and the send button.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.LocaleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftMealActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backIcon;
    private TextView titleView;
    private TextView sendGiftButton;
    private ImageView bannerImage;
    private EditText nameEditText;
    private EditText mobileEditText;
    private String countryCode = "965";
    private int maxMobileLength = 8;
    /**
     * Caches images in memory and on disk, honours EXIF orientation, and decodes to RGB_565, which
     * uses two bytes per pixel.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    private JSONArray screenLabels = new JSONArray();
    /**
     * Validation messages from the label data. While they are empty, submitGift shows the bundled
     * string instead.
     */
    private String nameErrorMessage = "";
    private String mobileErrorMessage = "";
    private String invalidMobileMessage = "";

    /**
     * Picks the label set for this screen from the cached master data and applies each known key
     * in the saved locale. Empty master data or no matching form leaves the layout and onCreate
     * texts untouched.
     */
    private void loadLabels() {

        if(Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
            return;

        try {

            JSONArray mLabelsArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());

            for (int mindex = 0; mindex < mLabelsArray.length(); mindex++) {
                JSONObject mLabelObject = mLabelsArray.getJSONObject(mindex);
                if (mLabelObject.getString("FormName").equals("MobileGiftMealScreen")) {
                    screenLabels = mLabelsArray.getJSONObject(mindex).getJSONArray("Labels");
                    break;
                }
            }

            DebugLogger.log(GiftMealActivity.class.getSimpleName(), "mThisScreenLanguageArray : " + screenLabels.toString());

            for (int mindex = 0; mindex < screenLabels.length(); mindex++) {
                JSONObject object = screenLabels.getJSONObject(mindex);
                String language = Manager.getSavedLocale();

                // One key feeds both the toolbar title and the first banner label, replacing the
                // bundled title set in onCreate.
                if (object.getString("LabelKey").equals("gift_a_meal_text")) {
                    String label = object.getString(language);
                    titleView.setText(label);
                    ((TextView) findViewById(R.id.banner_label_1_tv)).setText(label);
                }
                // This key is applied to both the send button and the second banner label, in two
                // separate checks.
                if (object.getString("LabelKey").equals("amp_get_a_meal_free")) {
                    String label = object.getString(language);
                    sendGiftButton.setText(label);
                }

                if (object.getString("LabelKey").equals("amp_get_a_meal_free")) {
                    String label = object.getString(language);
                    ((TextView) findViewById(R.id.banner_label_2_tv)).setText(label);
                }

                if (object.getString("LabelKey").equals("skip")) {
                    String label = object.getString(language);
                    ((TextView) findViewById(R.id.skip_tv)).setText(label);
                }

                if (object.getString("LabelKey").equals("send_the_gift_code_to_someone_you_know")) {
                    String label = object.getString(language);
                    ((TextView) findViewById(R.id.label_1_tv)).setText(label);
                }

                if (object.getString("LabelKey").equals("they_use_your_referral_code_for_their_first_order")) {
                    String label = object.getString(language);
                    ((TextView) findViewById(R.id.label_2_tv)).setText(label);
                }

                if (object.getString("LabelKey").equals("you_both_get_a_delicious_meal_for_free")) {
                    String label = object.getString(language);
                    ((TextView) findViewById(R.id.label_3_tv)).setText(label);
                }

                if (object.getString("LabelKey").equals("enter_name")) {
                    String label = object.getString(language);
                    nameEditText.setHint(label);
                }

                if (object.getString("LabelKey").equals("enter_mobile_number")) {
                    String label = object.getString(language);
                    mobileEditText.setHint(label);
                }

                // These three keys only store text for later toasts, so they have no visible
                // effect until validation fails.
                if (object.getString("LabelKey").equals("enter_name_val_txt"))
                    nameErrorMessage = object.getString(language);


                if (object.getString("LabelKey").equals("enter_mobile_val_txt"))
                    mobileErrorMessage = object.getString(language);


                if (object.getString("LabelKey").equals("enter_valid_mobile_val_txt"))
                    invalidMobileMessage = object.getString(language);

            }


        } catch (JSONException e) {
            // A locale missing from any label throws and stops the loop, so labels after it keep
            // their earlier text.
            e.printStackTrace();
        }
    }

    /**
     * Checks network, empty name, empty mobile and exact length, in that order, and stops at the
     * first failure with a toast. When offline it opens the issue screen without checking the
     * fields.
     */
    private void submitGift() {
        if (!NetworkUtils.isNetworkConnected(GiftMealActivity.this))
            startActivity(new Intent(GiftMealActivity.this, InternetIssueActivity.class));
        else {
            String nameTxt = nameEditText.getText().toString().trim();
            String mobileTxt = mobileEditText.getText().toString().trim();
            if (nameTxt.isEmpty())
                Toast.makeText(GiftMealActivity.this, nameErrorMessage.isEmpty() ? getString(R.string.enter_name_val_txt):nameErrorMessage, Toast.LENGTH_SHORT).show();
            else if (mobileTxt.isEmpty())
                Toast.makeText(GiftMealActivity.this, mobileErrorMessage.isEmpty() ? getString(R.string.enter_mobile_val_txt):mobileErrorMessage, Toast.LENGTH_SHORT).show();
            else {
                // With code 965 the number needs exactly 8 digits, so 1234567 is rejected and
                // 12345678 passes.
                if (maxMobileLength != mobileTxt.length())
                    Toast.makeText(GiftMealActivity.this, invalidMobileMessage.isEmpty() ? getString(R.string.enter_valid_mobile_val_txt):invalidMobileMessage, Toast.LENGTH_SHORT).show();
                else {
                    JSONObject postData = new JSONObject();
                    try {
                        postData.put("LanguageCode", Manager.getSavedLocale());
                        postData.put("Name", nameTxt);
                        // The country code is prefixed without a separator, so 12345678 is sent as
                        // 96512345678.
                        postData.put("MobileNumber", countryCode + mobileTxt);
                        postData.put("KitchenID", Manager.getInstance().kitchenId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    new RequestTask(GiftMealActivity.this, 4001, "https://api.example/whitelabel/api/subscription/giftmeal", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
                        @Override
                        public void onTaskResult(ApiResponse response) {
                            // The server message is shown either way; success also closes the
                            // screen.
                            if (response.success) {
                                finish();
                            }
                            Toast.makeText(GiftMealActivity.this, response.message, Toast.LENGTH_SHORT).show();
                        }
                    }).execute(postData);

                }
            }
        }
    }

    /**
     * Same rule as the forgot-password screen: 10 digits for 91, otherwise 8. It sets both the
     * field filter and the length that submitGift checks.
     */
    private void applyMobileLengthFilter() {
        if (countryCode.equals("91")) {
            mobileEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            maxMobileLength = 10;
        } else {
            mobileEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            maxMobileLength = 8;
        }
    }

    @Override
    public void onClick(View v) {
        // Both views register this activity as their listener in onCreate, so only their ids are
        // handled.
        switch (v.getId()) {
            case R.id.back_icon_img:
                finish();
                break;
            case R.id.send_meal_gift_tv:
                submitGift();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_meal);
        // Installs the crash reporter as the default uncaught-exception handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_view);
        // The bundled title stays until loadLabels replaces it.
        titleView.setText(getString(R.string.gift_a_meal_text));
        if (LocaleUtils.isRtlLanguage(PreferenceManager.getDefaultSharedPreferences(this).getString("locale_settings", "")))
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        bannerImage = (ImageView) findViewById(R.id.banner_3_image);
        nameEditText = (EditText) findViewById(R.id.name_tv);
        mobileEditText = (EditText) findViewById(R.id.mobile_tv);
        sendGiftButton = (TextView) findViewById(R.id.send_meal_gift_tv);
        sendGiftButton.setOnClickListener(this);
        // Must follow finding the mobile field, which it configures.
        applyMobileLengthFilter();
        if (!NetworkUtils.isNetworkConnected(GiftMealActivity.this))
            startActivity(new Intent(GiftMealActivity.this, InternetIssueActivity.class));

        // The banner loads only when cached splash settings exist and contain RefferImageURL.
        // Unparsable settings are logged, and the banner keeps its layout image.
        if (!Manager.getInstance().getPrefsStore().getSplashScreenCache().isEmpty()) {
            try {
                JSONObject settingsObject = new JSONObject(Manager.getInstance().getPrefsStore().getSplashScreenCache());
                if (settingsObject.has("RefferImageURL"))
                    ImageLoader.getInstance().displayImage(settingsObject.getString("RefferImageURL"), bannerImage, imageOptions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs last because it writes into the views found above.
        loadLabels();
    }

    /**
     * Closes the screen like the back arrow. Its public View signature suits an onClick attribute
     * in the layout.
     */
    public void onSkipClick(View v) {
        finish();
    }
}
