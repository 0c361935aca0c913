/*
 * Drives the forgot-password flow from a mobile-number field. Once the typed number reaches the
 * length allowed for the country code, it posts a forgot-password request, asks the user to
 * confirm the number in a dialog, then requests an OTP. A successful OTP check (request 2005)
 * leads to the registration screen in set-password mode (request 2004), and a successful result
 * there closes this screen. The text watcher, the request callbacks and onActivityResult share the
 * number, country code, user id and last-sent fields, and those fields carry state between the
 * steps. Screen labels come from cached master data in the saved locale.
 */
package com.jalratix.shopnow;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.shopnow.callback.FlagCallback;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.LocaleUtils;
import com.jalratix.shopnow.utils.view.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText mobileNumberEditText;
    private ImageView backIcon;
    /**
     * Latest trimmed text of the mobile field. The watcher updates it on every edit, and the
     * confirm dialog and registration screen read it when they are built.
     */
    private String mobileNumber = "";
    /**
     * Country code and number of the last forgot-password request that succeeded. Both stay empty
     * until then, and the watcher compares against them so the same number is not resubmitted.
     */
    private String lastSentCountryCode = "";
    private String lastSentMobile = "";
    /**
     * Only read in this class, so it decides the length limit and the code that is shown and sent.
     */
    private String countryCode = "965";
    /**
     * Exact digit count that triggers the request. applyMobileLengthFilter keeps it in step with
     * the field's length filter.
     */
    private int maxMobileLength = 8;
    /**
     * Set when the typed number equals the last sent one, cleared on other edits and when the
     * request fails.
     */
    private boolean otpRequested = false;
    /**
     * Filled from a successful forgot-password response and forwarded to the registration screen.
     */
    private boolean isForSetPassword = false;
    private String userId = "";
    private JSONArray screenLabels = new JSONArray();

    /**
     * Finds the label set whose FormName matches this screen in the cached master-data array, then
     * applies each known LabelKey using the value stored under the saved locale code. With empty
     * master data it returns early and the layout texts stay; with no matching form the label list
     * stays empty and nothing changes.
     */
    private void loadLabels() {

        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
            return;

        try {
            JSONArray mLabelsArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            for (int mindex = 0; mindex < mLabelsArray.length(); mindex++) {
                JSONObject mLabelObject = mLabelsArray.getJSONObject(mindex);
                if (mLabelObject.getString("FormName").equals("MobileForgotPasswordScreen")) {
                    screenLabels = mLabelsArray.getJSONObject(mindex).getJSONArray("Labels");
                    break;
                }
            }
            for (int mindex = 0; mindex < screenLabels.length(); mindex++) {
                JSONObject object = screenLabels.getJSONObject(mindex);
                String language = Manager.getSavedLocale();
                if (object.getString("LabelKey").equals("forgotpassword_label")) {
                    // A label without an entry for the locale throws here, which ends the loop, so
                    // later labels keep their layout text.
                    String label = object.getString(language);
                    ((TextView) findViewById(R.id.title_tv)).setText(label);
                }
                if (object.getString("LabelKey").equals("phonenumber_caption")) {
                    String label = object.getString(language);
                    ((TextView) findViewById(R.id.hint_tv)).setText(label);
                }
                if (object.getString("LabelKey").equals("mobilenumber_caption")) {
                    String label = object.getString(language);
                    mobileNumberEditText.setHint(label);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets both the input limit and the exact length the watcher waits for. Country code 91 gives
     * 10 digits and any other code gives 8, so the default 965 allows 8.
     */
    private void applyMobileLengthFilter() {
        if (countryCode.equals("91")) {
            mobileNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            maxMobileLength = 10;
        } else {
            mobileNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            maxMobileLength = 8;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2005: OTP verification result, 2004: registration result
        if (requestCode == 2005 && resultCode == RESULT_OK) {
            startActivityForResult(new Intent(ForgotPasswordActivity.this, RegistrationActivity.class)
                            .putExtra("IsForSetPassword", isForSetPassword)
                            .putExtra("UserID", userId)
                            .putExtra("MOBILE", mobileNumber)
                            .putExtra("COUNTRY_CODE", countryCode),
                    2004);
        } else if (requestCode == 2004 && resultCode == RESULT_OK)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // Installs the crash reporter as the default handler for uncaught exceptions on threads
        // that have no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Right-to-left locales from the locale_settings preference get the mirrored back arrow.
        if (LocaleUtils.isRtlLanguage(PreferenceManager.getDefaultSharedPreferences(ForgotPasswordActivity.this).getString("locale_settings", "")))
            backIcon.setImageResource(R.drawable.back_icon_white_reverse);

        mobileNumberEditText = (EditText) findViewById(R.id.mobile_number_etv);
        // The watcher is attached before the length filter and the prefill, so a prefilled number
        // passes through both.
        mobileNumberEditText.addTextChangedListener(new MobileTextWatcher(mobileNumberEditText));

        applyMobileLengthFilter();

        // When offline, the issue screen opens on top while setup here still continues.
        if (!NetworkUtils.isNetworkConnected(ForgotPasswordActivity.this))
            startActivity(new Intent(ForgotPasswordActivity.this, InternetIssueActivity.class));

        // A prefilled number that reaches the full length fires the forgot-password request right
        // away through the watcher.
        if (getIntent().hasExtra("MOBILE"))
            mobileNumberEditText.setText(getIntent().getStringExtra("MOBILE"));
        // Runs last because it writes the hint on the mobile field found above.
        loadLabels();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Posts the locale, the number and the kitchen id. A JSON error while building the body is
     * only logged, so the request still goes out with whatever fields were set.
     */
    private void requestForgotPassword(final String mobileNumber) {
        KeyboardUtils.hideKeyboard(ForgotPasswordActivity.this);
        JSONObject postData = new JSONObject();
        try {
            postData.put("LanguageCode", Manager.getSavedLocale());
            postData.put("MobileNumber", mobileNumber);
            postData.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The wait message uses the server label when one is cached and the bundled string
        // otherwise; the dialog texts below use the same fallback.
        new RequestTask(ForgotPasswordActivity.this, 4001, "https://api.example/whitelabel/api/user/forgotpassword", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    try {
                        // On success the response data must be an object holding UserID. If that
                        // key is missing, the exception is caught and no dialog appears, although
                        // isForSetPassword is already true.
                        JSONObject mresponseData = (JSONObject) response.data;
                        isForSetPassword = true;
                        userId = mresponseData.getString("UserID");
                        lastSentCountryCode = countryCode;
                        // The number shown and later sent is the field's current value, not the
                        // parameter passed to this method.
                        lastSentMobile = ForgotPasswordActivity.this.mobileNumber;
                        // The message is label 1, then the number in bold green (for example
                        // +965-12345678), then label 2. Proceed reports true and sends the OTP;
                        // Edit reports false and puts the cursor at the end of the field.
                        Dialog confirmDialog = new ConfirmDialog(ForgotPasswordActivity.this, "", (Manager.getInstance().registrationAlertLabel1.isEmpty() ? getString(R.string.registration_alert_lbl_1):Manager.getInstance().registrationAlertLabel1) + "<p style='color:#43a422'><b>+" + countryCode + "-" + ForgotPasswordActivity.this.mobileNumber + "</b></p>" + (Manager.getInstance().registrationAlertLabel2.isEmpty() ? getString(R.string.registration_alert_lbl_2):Manager.getInstance().registrationAlertLabel2), (Manager.getInstance().proceedLabel.isEmpty() ? getString(R.string.proceed):Manager.getInstance().proceedLabel), Manager.getInstance().editLabel.isEmpty() ? getString(R.string.edit):Manager.getInstance().editLabel, new FlagCallback() {
                            @Override
                            public void onResult(boolean status) {
                                if (status)
                                    sendOtp(ForgotPasswordActivity.this.mobileNumber, countryCode);
                                else {
                                    mobileNumberEditText.requestFocus();
                                    mobileNumberEditText.setSelection(mobileNumberEditText.getText().length());
                                }
                            }
                        });
                        confirmDialog.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Clearing the flag lets the next edit that reaches full length try again.
                    otpRequested = false;
                    Toast.makeText(ForgotPasswordActivity.this, response.message, Toast.LENGTH_SHORT).show();
                }
            }
        }).execute(postData);
    }

    /**
     * Posts the country code, phone number and device type. On success it opens OTP verification
     * for request code 2005 with the number and code; on failure it shows the server message.
     */
    private void sendOtp(final String phoneNumber, final String countryCodeValue) {
        KeyboardUtils.hideKeyboard(ForgotPasswordActivity.this);
        JSONObject postData = new JSONObject();
        try {
            postData.put("LanguageCode", Manager.getSavedLocale());
            postData.put("CountryCode", countryCode);
            postData.put("PhoneNumber", phoneNumber);
            postData.put("DeviceType", "Android");
            postData.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new RequestTask(ForgotPasswordActivity.this, 4006, "https://api.example/whitelabel/api/user/sendotp", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse response) {
                if (response.success) {
                    startActivityForResult(new Intent(ForgotPasswordActivity.this, OTPVerifyActivity.class)
                            .putExtra("MOBILE", phoneNumber)
                            .putExtra("COUNTRY_CODE", countryCodeValue), 2005);
                } else {
                    Toast.makeText(ForgotPasswordActivity.this, response.message, Toast.LENGTH_LONG).show();
                }
            }
        }).execute(postData);
    }

    /**
     * Only afterTextChanged does work, and its id check ties the logic to the mobile field.
     */
    private class MobileTextWatcher implements TextWatcher {

        EditText watchedEditText;

        MobileTextWatcher(EditText editText) {
            watchedEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming means surrounding spaces don't count toward the required length.
            String content = s.toString().trim();
            if (watchedEditText.getId() == R.id.mobile_number_etv) {
                mobileNumber = content;
                // The same number was already submitted, so don't request again
                if (!lastSentMobile.isEmpty() && lastSentMobile.equals(ForgotPasswordActivity.this.mobileNumber) && !lastSentCountryCode.isEmpty() && lastSentCountryCode.equals(countryCode)) {
                    otpRequested = true;
                    return;
                }
                otpRequested = false;
                // With the default code 965, typing the eighth digit of 12345678 fires the
                // request, while seven digits do nothing; the length filter stops a ninth.
                if (!otpRequested && maxMobileLength == mobileNumber.length())
                    requestForgotPassword(mobileNumber);
            }
        }
    }
}
