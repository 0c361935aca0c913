/*
 * Collects a corporate catering order. The form is prefilled with the stored user's name and
 * mobile number, labelled from cached label data, and topped with a banner whose URL comes from
 * the splash cache. Tapping order-now runs submitOrder. It checks connectivity, then validates the
 * fields in a fixed order and toasts the first failure, using the localized message if one was
 * loaded and the string resource otherwise. Valid input is posted as JSON through RequestTask. A
 * successful reply shows the server message in a dialog whose OK closes the screen; a failed reply
 * is toasted. applyMobileLengthLimit ties the allowed mobile length to countryCode, both for
 * typing and for validation.
 */
package com.jalratix.shopnow;

import android.app.Dialog;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.EmailValidator;
import com.jalratix.shopnow.util.LocaleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorporateOrderActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backIcon;
    private TextView titleView;
    private ImageView bannerImage;
    private EditText nameEt;
    private EditText mobileEt;
    private EditText companyNameEt;
    private EditText emailEt;
    private TextView countryCodeTv;
    private TextView orderTypeTv;
    private EditText mealsEt;
    private TextView orderNowTv;

    private DisplayImageOptions imageOptions;
    /**
     * Not changed anywhere in this class; it decides, through applyMobileLengthLimit, whether 8 or
     * 10 digits are required, and it is shown as "+965".
     */
    private String countryCode = "965";
    /**
     * Exact length submitOrder requires for the mobile number; applyMobileLengthLimit keeps it
     * equal to the input filter's limit.
     */
    private int mobileLength = 8;
    private JSONArray labels = new JSONArray();

    /**
     * Localized validation messages filled by loadLabels; while one is empty, submitOrder falls
     * back to the matching string resource.
     */
    String nameErrorMsg = "";
    String mobileRequiredMsg = "";
    String invalidMobileMsg = "";
    String companyErrorMsg = "";
    String emailRequiredMsg = "";
    String invalidEmailMsg = "";
    String orderTypeMsg = "";
    String mealsErrorMsg = "";
    String minOrderMsg = "";

    /**
     * Options are built once per activity instance: images are cached in memory and on disk, EXIF
     * orientation is honoured, and RGB_565 decoding uses 2 bytes per pixel instead of the 4 of
     * ARGB_8888.
     */
    public CorporateOrderActivity() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = builder.build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corporate_order);

        // Replaces the process-wide default handler, so any thread without its own handler reports
        // uncaught exceptions to a CrashReporter holding this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(CorporateOrderActivity.this));

        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(CorporateOrderActivity.this);
        titleView = (TextView) findViewById(R.id.title_view);
        titleView.setText(getString(R.string.corporate_order));
        // The locale comes from the "locale_settings" default preference; for right-to-left
        // languages the back arrow is swapped for its mirrored drawable.
        if (LocaleUtils.isRtlLanguage(PreferenceManager
                .getDefaultSharedPreferences(CorporateOrderActivity.this)
                .getString("locale_settings", "")))
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        bannerImage = (ImageView) findViewById(R.id.banner_2_image);
        nameEt = (EditText) findViewById(R.id.name_etv);
        mobileEt = (EditText) findViewById(R.id.mobile_etv);
        emailEt = (EditText) findViewById(R.id.email_etv);
        companyNameEt = (EditText) findViewById(R.id.company_name_etv);
        mealsEt = (EditText) findViewById(R.id.no_of_meals_etv);
        countryCodeTv = (TextView) findViewById(R.id.country_code_tv);
        countryCodeTv.setText("+" + countryCode);
        orderTypeTv = (TextView) findViewById(R.id.order_type_tv);
        orderTypeTv.setOnClickListener(CorporateOrderActivity.this);
        orderNowTv = (TextView) findViewById(R.id.order_now_tv);
        orderNowTv.setOnClickListener(CorporateOrderActivity.this);

        // Must come after mobileEt is looked up, since it installs the filter on that view.
        applyMobileLengthLimit();

        // When offline this opens the internet issue screen on top, but setup of this screen
        // continues.
        if (!NetworkUtils.isNetworkConnected(CorporateOrderActivity.this)) {
            startActivity(new Intent(CorporateOrderActivity.this,
                    InternetIssueActivity.class));
        }
        if (!Manager.getInstance().getPrefsStore().getSplashScreenCache().isEmpty()) {
            try {
                JSONObject banners = new JSONObject(
                        Manager.getInstance().getPrefsStore().getSplashScreenCache());
                // The banner is loaded only when the cached splash JSON has this key; otherwise
                // the layout's own image stays.
                if (banners.has("CooperateOrderImageURL"))
                    ImageLoader.getInstance().displayImage(
                            banners.getString("CooperateOrderImageURL"),
                            bannerImage,
                            imageOptions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // loadLabels only sets hints and label texts, so the prefilled name and mobile below are
        // not overwritten.
        loadLabels();
        // If user details fail to parse both fields stay empty; if "Name" exists but
        // "MobileNumber" does not, only the name is filled before the exception.
        try {
            JSONObject user = new JSONObject(
                    Manager.getInstance().getPrefsStore().getUserDetails());
            String name = user.getString("Name");
            nameEt.setText(name);
            mobileEt.setText(user.getString("MobileNumber"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadLabels() {
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
            return;
        try {
            JSONArray forms = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            for (int i = 0; i < forms.length(); i++) {
                // Same form lookup as the other screens; with no matching form, labels stays empty
                // and the resource defaults remain.
                if (forms.getJSONObject(i).getString("FormName").equals("MobileCorporateOrderScreen")) {
                    labels = forms.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }
            // Any JSONException, such as a label missing the current locale, stops the loop;
            // labels already applied stay and later ones are skipped.
            for (int i = 0; i < labels.length(); i++) {
                JSONObject langItem = labels.getJSONObject(i);
                String currentLanguage = Manager.getSavedLocale();
                if (langItem.getString("LabelKey").equals("corporate_order")) {
                    String titleValue = langItem.getString(currentLanguage);
                    titleView.setText(titleValue);
                }
                if (langItem.getString("LabelKey").equals("enter_name")) {
                    String nameValue = langItem.getString(currentLanguage);
                    nameEt.setHint(nameValue);
                }
                if (langItem.getString("LabelKey").equals("enter_mobile_number")) {
                    String mobileValue = langItem.getString(currentLanguage);
                    mobileEt.setHint(mobileValue);
                }
                if (langItem.getString("LabelKey").equals("enter_company_name")) {
                    String companyValue = langItem.getString(currentLanguage);
                    companyNameEt.setHint(companyValue);
                }
                if (langItem.getString("LabelKey").equals("enter_email")) {
                    String emailValue = langItem.getString(currentLanguage);
                    emailEt.setHint(emailValue);
                }
                if (langItem.getString("LabelKey").equals("select_order_type")) {
                    // This text serves both as the order type hint and as a stored message.
                    orderTypeMsg = langItem.getString(currentLanguage);
                    orderTypeTv.setHint(orderTypeMsg);
                }
                if (langItem.getString("LabelKey").equals("enter_no_of_meals")) {
                    String mealValue = langItem.getString(currentLanguage);
                    mealsEt.setHint(mealValue);
                }
                if (langItem.getString("LabelKey").equals("order_now")) {
                    String orderNowValue = langItem.getString(currentLanguage);
                    orderNowTv.setText(orderNowValue);
                }
                if (langItem.getString("LabelKey").equals("orders")) {
                    String ordersValue = langItem.getString(currentLanguage);
                    ((TextView) findViewById(R.id.order_label_tv)).setText(ordersValue);
                }
                if (langItem.getString("LabelKey").equals("corporate")) {
                    String corporateValue = langItem.getString(currentLanguage);
                    ((TextView) findViewById(R.id.corporate_label_tv)).setText(corporateValue);
                }
                if (langItem.getString("LabelKey").equals("enter_name_val_txt")) {
                    // The messages from here on are only stored; submitOrder shows them when
                    // validation fails.
                    nameErrorMsg = langItem.getString(currentLanguage);
                }
                if (langItem.getString("LabelKey").equals("enter_mobile_val_txt")) {
                    mobileRequiredMsg = langItem.getString(currentLanguage);
                }
                if (langItem.getString("LabelKey").equals("enter_valid_mobile_val_txt")) {
                    invalidMobileMsg = langItem.getString(currentLanguage);
                }
                if (langItem.getString("LabelKey").equals("enter_email_val_txt")) {
                    emailRequiredMsg = langItem.getString(currentLanguage);
                }
                if (langItem.getString("LabelKey").equals("enter_valid_email_val_txt")) {
                    invalidEmailMsg = langItem.getString(currentLanguage);
                }
                if (langItem.getString("LabelKey").equals("enter_company_name_val_txt")) {
                    companyErrorMsg = langItem.getString(currentLanguage);
                }
                if (langItem.getString("LabelKey").equals("select_order_type_val_txt")) {
                    String typeErrorMsg = langItem.getString(currentLanguage);
                }
                if (langItem.getString("LabelKey").equals("enter_no_of_meal_val_txt")) {
                    mealsErrorMsg = langItem.getString(currentLanguage);
                }
                if (langItem.getString("LabelKey").equals("min_order_10")) {
                    minOrderMsg = langItem.getString(currentLanguage);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void submitOrder() {
        // Checked again at submit time, since the connection may have dropped after onCreate; the
        // form is not validated or sent while offline.
        if (!NetworkUtils.isNetworkConnected(CorporateOrderActivity.this)) {
            startActivity(new Intent(CorporateOrderActivity.this,
                    InternetIssueActivity.class));
            return;
        }
        // Values are trimmed, so a field holding only spaces counts as empty, and the trimmed
        // strings are what get sent.
        String name = nameEt.getText().toString().trim();
        String mobile = mobileEt.getText().toString().trim();
        String email = emailEt.getText().toString().trim();
        String company = companyNameEt.getText().toString().trim();
        String mealsCount = mealsEt.getText().toString().trim();
        // Checks run in this order (name, mobile, mobile length, email, email format, company,
        // meals, minimum) and return at the first failure, so only one toast appears per tap.
        if (name.isEmpty()) {
            Toast.makeText(CorporateOrderActivity.this,
                    (nameErrorMsg.isEmpty() ? getString(R.string.enter_name_val_txt)
                            : nameErrorMsg),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (mobile.isEmpty()) {
            Toast.makeText(CorporateOrderActivity.this,
                    (mobileRequiredMsg.isEmpty() ? getString(R.string.enter_mobile_val_txt)
                            : mobileRequiredMsg),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the length is compared: with countryCode "965", mobileLength is 8, so "9876543" (7
        // characters) is rejected and "98765432" passes.
        if (mobileLength != mobile.length()) {
            Toast.makeText(CorporateOrderActivity.this,
                    (invalidMobileMsg.isEmpty() ? getString(R.string.enter_valid_mobile_val_txt)
                            : invalidMobileMsg),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (email.isEmpty()) {
            Toast.makeText(CorporateOrderActivity.this,
                    (emailRequiredMsg.isEmpty() ? getString(R.string.enter_email_val_txt)
                            : emailRequiredMsg),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!EmailValidator.isValidEmail(email)) {
            Toast.makeText(CorporateOrderActivity.this,
                    (invalidEmailMsg.isEmpty() ? getString(R.string.enter_valid_email_val_txt)
                            : invalidEmailMsg),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (company.isEmpty()) {
            Toast.makeText(CorporateOrderActivity.this,
                    (companyErrorMsg.isEmpty() ? getString(R.string.enter_company_name_val_txt)
                            : companyErrorMsg),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (mealsCount.isEmpty()) {
            Toast.makeText(CorporateOrderActivity.this,
                    (mealsErrorMsg.isEmpty() ? getString(R.string.enter_no_of_meal_val_txt)
                            : mealsErrorMsg),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        int mealsCountVal = Integer.parseInt(mealsCount);
        // Minimum order is 50 meals: "49" is rejected with minOrderMsg, "50" passes. The parsed
        // number is used only for this check; the request sends the trimmed string.
        if (mealsCountVal < 50) {
            Toast.makeText(CorporateOrderActivity.this,
                    (minOrderMsg.isEmpty() ? getString(R.string.min_order_10)
                            : minOrderMsg),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject params = new JSONObject();
        // A failed put is only printed; the request below is still sent with whatever was added.
        try {
            params.put("LanguageCode", Manager.getSavedLocale());
            params.put("", 0);
            params.put("Name", name);
            params.put("MobileNumber", mobile);
            params.put("Email", email);
            params.put("CompanyName", company);
            params.put("NoOfPeoples", mealsCount);
            // KitchenID is read from the shared Manager instance when the order is submitted.
            params.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Request id 4001; the progress text is the manager's please-wait label, or the string
        // resource while that label is empty.
        RequestTask requestTask = new RequestTask(
                CorporateOrderActivity.this, 4001,
                "https://shop.example/whitelabel/api/cooperateorder/saveorder",
                true,
                false,
                (Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait)
                        : Manager.getInstance().pleaseWaitLabel),
                new TaskResultCallback() {

                    @Override
                    public void onTaskResult(ApiResponse result) {
                        // Runs when RequestTask delivers the reply; both branches show
                        // result.message from the server.
                        if (result.success) {
                            Dialog dialog = new Dialog(
                                    CorporateOrderActivity.this);
                            dialog.setCancelable(false);
                            // This alert carries the server message, and its positive button uses
                            // the manager's OK label or the resource; pressing it finishes the
                            // activity.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    CorporateOrderActivity.this);
                            alertDialogBuilder.setMessage(result.message)
                                    .setPositiveButton(
                                            (Manager.getInstance().okLabel
                                                    .isEmpty() ? getString(R.string.ok)
                                                    : Manager.getInstance().okLabel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int id) {
                                                    finish();
                                                }
                                            });
                            AlertDialog alertDialog = alertDialogBuilder
                                    .create();
                            alertDialog.show();
                        } else {
                            // On failure the form stays filled, so the user can correct it and tap
                            // order-now again.
                            Toast.makeText(CorporateOrderActivity.this,
                                    result.message,
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                });
        // The request body is the single JSON object built above.
        requestTask.execute(new JSONObject[]{params});
    }

    /**
     * Country code "91" allows 10 digits; any other code allows 8. With the default "965" the
     * field accepts at most 8 characters and submitOrder requires exactly 8.
     */
    private void applyMobileLengthLimit() {
        if (countryCode.equals("91")) {
            mobileEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            mobileLength = 10;
        } else {
            mobileEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            mobileLength = 8;
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves all registered views and branches on view id; a view id without a
        // case does nothing.
        switch (v.getId()) {
            case R.id.back_icon_img:
                finish();
                break;
            case R.id.order_now_tv:
                submitOrder();
                break;
        }
    }
}
