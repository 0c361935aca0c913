/*
 * Lets the user send a referral meal gift to a contact by name and mobile number. onCreate wires
 * the views and sets the mobile length for the current country code. If there is no connection, it
 * opens the offline screen. It then shows a banner from the cached splash data and calls
 * loadLabels to replace the default texts with the stored server labels. loadLabels also fills
 * three validation messages that submitGiftMeal reads, falling back to the bundled string
 * resources while they are empty. submitGiftMeal checks the connection and both fields, posts a
 * JSON body through RequestTask, and closes the screen only when the response reports success.
 */
package com.jalratix.shopnow.v2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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

import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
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

public class V2GiftMealActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView titleView;
    private ImageView backIconImage;
    private ImageView bannerImage;
    private TextView sendGiftTextView;
    private EditText nameEditText, mobileEditText;
    /**
     * Caches banner images in memory and on disk, honours EXIF orientation, and decodes in
     * RGB_565, which takes two bytes per pixel instead of four.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * Prefixed to the typed digits when sending, and it decides the allowed length in
     * updateMobileLengthFilter. Nothing in this class reassigns it, so with "965" a typed 12345678
     * is sent as 96512345678.
     */
    private String countryCode = "965";
    /**
     * The exact digit count that submitGiftMeal demands. updateMobileLengthFilter keeps it equal
     * to the input filter's maximum.
     */
    private int mobileLength = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_gift_meal);
        // Sets CrashReporter as the handler for uncaught exceptions on every thread of the
        // process, and does so again each time this screen is created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        backIconImage = findViewById(R.id.back_icon_img);
        backIconImage.setOnClickListener(this);

        titleView = findViewById(R.id.title_view);
        titleView.setText(getString(R.string.gift_a_meal_text));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored locale only decides which back arrow drawable to use. Label texts are picked
        // with Manager.getSavedLocale() instead.
        String language = sharedPreferences.getString("locale_settings", "");

        if (LocaleUtils.isRtlLanguage(language)) {
            backIconImage.setImageResource(R.drawable.back_icon_black_reverse);
        }


        bannerImage = findViewById(R.id.banner_3_image);
        nameEditText = findViewById(R.id.name_tv);
        mobileEditText = findViewById(R.id.mobile_tv);
        sendGiftTextView = findViewById(R.id.send_meal_gift_tv);
        sendGiftTextView.setOnClickListener(this);

        // Must run after mobileEditText is looked up, because it sets the filters on that field.
        updateMobileLengthFilter();

        // The offline screen opens on top, but this activity is not finished and goes on setting
        // itself up.
        if (!NetworkUtils.isNetworkConnected(this)) {
            Intent intent = new Intent(this, InternetIssueActivity.class);
            startActivity(intent);
        }


        // The splash cache holds a JSON object string, and the banner is loaded only when it has
        // the "RefferImageURL" key. A parse failure is only printed, so the banner keeps whatever
        // the layout defines.
        if (!Manager.getInstance().getPrefsStore().getSplashScreenCache().isEmpty()) {

            try {
                JSONObject jsonObject = new JSONObject(Manager.getInstance().getPrefsStore().getSplashScreenCache());
                if (jsonObject.has("RefferImageURL"))
                    ImageLoader.getInstance().displayImage(jsonObject.getString("RefferImageURL"), bannerImage, imageOptions);


            } catch (JSONException exp) {
                exp.printStackTrace();
            }
        }
        // Runs last because it overwrites the title and hints set above and needs every view field
        // already assigned.
        loadLabels();
    }

    /**
     * Holds the Labels array of the MobileGiftMealScreen form. It stays empty if the stored master
     * data has no such form.
     */
    private JSONArray labels = new JSONArray();

    /**
     * Parses the stored master data as an array of forms and takes the first one whose FormName is
     * MobileGiftMealScreen. For each matching LabelKey in its Labels, it reads the field named by
     * the saved locale code. For example, {"LabelKey":"skip","en":"Skip"} with locale "en" sets
     * skip_tv to "Skip". A missing field throws JSONException, which ends the whole loop, so later
     * entries keep their default text.
     */
    private void loadLabels() {
        // An empty store leaves all layout and resource texts as they are.
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }
        try {
            JSONArray languageLabelArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());

            for (int i = 0; i < languageLabelArray.length(); i++) {
                JSONObject jsonObject = languageLabelArray.getJSONObject(i);
                if (jsonObject.getString("FormName").equals("MobileGiftMealScreen")) {
                    labels = languageLabelArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }
            DebugLogger.log("GiftMealActivity", "mThisScreenLanguageArray : " + labels.toString());

            for (int i = 0; i < labels.length(); i++) {
                JSONObject jsonObject = labels.getJSONObject(i);
                String languageCode = Manager.getSavedLocale();
                String label;
                if (jsonObject.getString("LabelKey").equals("gift_a_meal_text")) {
                    label = jsonObject.getString(languageCode);
                    titleView.setText(label);
                    TextView banner1TextView = findViewById(R.id.banner_label_1_tv);
                    banner1TextView.setText(label);
                }
                // This key and the next check use the same LabelKey, so one label fills both the
                // send button and the second banner line.
                if (jsonObject.getString("LabelKey").equals("amp_get_a_meal_free")) {
                    label = jsonObject.getString(languageCode);
                    sendGiftTextView.setText(label);
                }
                if (jsonObject.getString("LabelKey").equals("amp_get_a_meal_free")) {
                    label = jsonObject.getString(languageCode);
                    TextView banner2TextView = findViewById(R.id.banner_label_2_tv);
                    banner2TextView.setText(label);
                }
                if (jsonObject.getString("LabelKey").equals("skip")) {
                    label = jsonObject.getString(languageCode);
                    TextView skipTextView = findViewById(R.id.skip_tv);
                    skipTextView.setText(label);
                }
                if (jsonObject.getString("LabelKey").equals("send_the_gift_code_to_someone_you_know")) {
                    label = jsonObject.getString(languageCode);
                    TextView label1TextView = findViewById(R.id.label_1_tv);
                    label1TextView.setText(label);
                }
                if (jsonObject.getString("LabelKey").equals("they_use_your_referral_code_for_their_first_order")) {
                    label = jsonObject.getString(languageCode);
                    TextView label2TextView = findViewById(R.id.label_2_tv);
                    label2TextView.setText(label);
                }
                if (jsonObject.getString("LabelKey").equals("you_both_get_a_delicious_meal_for_free")) {
                    label = jsonObject.getString(languageCode);
                    TextView label3TextView = findViewById(R.id.label_3_tv);
                    label3TextView.setText(label);
                }
                if (jsonObject.getString("LabelKey").equals("enter_name")) {
                    label = jsonObject.getString(languageCode);
                    nameEditText.setHint(label);
                }
                if (jsonObject.getString("LabelKey").equals("enter_mobile_number")) {
                    label = jsonObject.getString(languageCode);
                    mobileEditText.setHint(label);
                }
                // These three strings are not displayed here; they are kept for the toasts in
                // submitGiftMeal.
                if (jsonObject.getString("LabelKey").equals("enter_name_val_txt")) {
                    nameEmptyText = jsonObject.getString(languageCode);
                }
                if (jsonObject.getString("LabelKey").equals("enter_mobile_val_txt")) {
                    mobileEmptyText = jsonObject.getString(languageCode);
                }
                if (jsonObject.getString("LabelKey").equals("enter_valid_mobile_val_txt")) {
                    invalidMobileText = jsonObject.getString(languageCode);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has the public void (View) signature that Android needs for a method named in a layout's
     * onClick attribute. It only closes the screen.
     */
    public void onSkipClick(View view) {
        finish();
    }

    /**
     * An empty value means no label was supplied, and submitGiftMeal then uses the matching string
     * resource.
     */
    private String nameEmptyText = "", mobileEmptyText = "", invalidMobileText = "";

    /**
     * Checks, in order, the connection, a non-empty name, a non-empty mobile and the exact mobile
     * length. The first failure shows one toast and returns, so each tap shows at most one
     * message.
     */
    private void submitGiftMeal() {

        if (!NetworkUtils.isNetworkConnected(this)) {
            Intent intent = new Intent(this, InternetIssueActivity.class);
            startActivity(intent);
            return;
        }

        // Trimming means a name of only spaces counts as empty.
        String name = nameEditText.getText().toString().trim();
        String mobile = mobileEditText.getText().toString().trim();

        if (name.isEmpty()) {
            Toast.makeText(this, !nameEmptyText.isEmpty() ? nameEmptyText : getString(R.string.enter_name_val_txt), Toast.LENGTH_SHORT).show();
            return;
        }
        if (mobile.isEmpty()) {
            Toast.makeText(this, !mobileEmptyText.isEmpty() ? mobileEmptyText : getString(R.string.enter_mobile_val_txt), Toast.LENGTH_SHORT).show();
            return;
        }

        // The length must match exactly. With the filter capping input at 8, a seven-digit 1234567
        // fails here, and longer input cannot be typed.
        if (mobileLength != mobile.length()) {
            Toast.makeText(this, !invalidMobileText.isEmpty() ? invalidMobileText : getString(R.string.enter_valid_mobile_val_txt), Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("Name", name);
            // The country code is joined straight onto the digits, with no plus sign or separator.
            jsonObject.put("MobileNumber", countryCode + mobile);
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The progress text is Manager's pleaseWaitLabel, or the please_wait resource when that
        // label is empty. The callback finishes the screen only on success.
        AsyncTask<JSONObject, Void, ApiResponse> requestTask = new RequestTask(V2GiftMealActivity.this, 4001, "https://api.example/whitelabel/api/subscription/giftmeal", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? V2GiftMealActivity.this.getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse output) {
                if (output.success) {
                    finish();
                }
                // Runs on both branches, so the server's message is shown whether or not the gift
                // was sent.
                Toast.makeText(V2GiftMealActivity.this, output.message, Toast.LENGTH_SHORT).show();
            }
        });
        requestTask.execute(jsonObject);

    }

    // The allowed mobile number length depends on the country code.
    private void updateMobileLengthFilter() {
        // Country code 91 allows 10 digits and any other code allows 8. setFilters replaces every
        // earlier filter on the field, and mobileLength is set to the same number so validation
        // matches what the field can hold.
        if (countryCode.equals("91")) {
            mobileEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            mobileLength = 10;
        } else {
            mobileEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            mobileLength = 8;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back icon and the send view are handled. Other views that share this listener
        // do nothing.
        switch (view.getId()) {
            case R.id.back_icon_img:
                finish();
                break;
            case R.id.send_meal_gift_tv:
                submitGiftMeal();
                break;


        }
    }
}
