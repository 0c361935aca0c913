/*
 * Signs a user in with a mobile number confirmed by one-time password, then decides between
 * finishing and registration. Tapping login checks the number length, asks the server to send an
 * OTP and opens OTPVerifyActivity; its OK result supplies a verification id that verifyUserId
 * posts to the server. A successful verification reads the stored user details and role, then
 * finishes with code 201, opens V2RegistrationActivity, or clears the stored data. Registration
 * returning OK also ends this screen with 201 and the verified number. A TextWatcher on each field
 * keeps mobileNumber and password current and gates the password field.
 */
package com.jalratix.shopnow.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.shopnow.ForgotPasswordActivity;
import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.OTPVerifyActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.KeyboardUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mobileNumberField;
    private EditText passwordField;
    private TextView forgotPasswordView;
    private TextView loginButton;
    private ImageView backIcon;
    private JSONArray countryCodescJsonArray = new JSONArray();
    private String errorMessage = "";
    private String mobileNumber = "";
    private String password;
    /**
     * Country code sent with every request and used to pick the expected number length; it is only
     * assigned here, so requests use 965 and the length stays 8.
     */
    private String countryCode = "965";
    private int numberLength = 8;
    /**
     * The password field is enabled only while this is true; editing the number leaves it false.
     */
    private boolean isVerifiedNumberOnce = false;
    /**
     * Filled from OTPVerifyActivity's result and required by verifyUserId, which refuses to run
     * while it is empty.
     */
    private String verificationId = "";

    /**
     * JSON put failures are only printed, so the request still goes out with whichever fields were
     * added before the failure.
     */
    private void openOtpVerify() {
        JSONObject otpJsonObj = new JSONObject();
        try {
            otpJsonObj.put("LanguageCode", Manager.getSavedLocale());
            otpJsonObj.put("CountryCode", countryCode);
            otpJsonObj.put("PhoneNumber", mobileNumber);
            otpJsonObj.put("DeviceType", "Android");
            otpJsonObj.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The OTP screen only checks the code, so it is sent here first, as the other callers of that screen do.
        new RequestTask(this, 4006, "https://api.example/whitelabel/api/user/sendotp", true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        // Only a successful send opens the OTP screen, with request code 2001
                        // handled in onActivityResult; a failure shows the server message and
                        // leaves the user here to retry.
                        if (response.success)
                            startActivityForResult(new Intent(V2LoginActivity.this, OTPVerifyActivity.class).putExtra("MOBILE", mobileNumber).putExtra("COUNTRY_CODE", countryCode), 2001);
                        else
                            Toast.makeText(V2LoginActivity.this, response.message, Toast.LENGTH_LONG).show();
                    }
                }).execute(otpJsonObj);
    }

    /**
     * Called on every text change in either field, before the watcher updates its state.
     */
    private void updatePasswordEnabled() {
        Log.v("TAG", "passwordEnableUtils mIsVerifiedNumberOnce : " + isVerifiedNumberOnce);
        if (isVerifiedNumberOnce) {
            passwordField.setEnabled(true);
        } else {
            passwordField.setEnabled(false);
        }
    }

    /**
     * Runs after OTP verification, sending the stored verification id together with the device's
     * Android id.
     */
    private void verifyUserId() {
        KeyboardUtils.hideKeyboard(this);
        JSONObject verifyJsonObj = new JSONObject();
        if (verificationId.isEmpty()) {
            Toast.makeText(this, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            verifyJsonObj.put("LanguageCode", Manager.getSavedLocale());
            verifyJsonObj.put("PhoneNumber", mobileNumber);
            verifyJsonObj.put("CountryCode", countryCode);
            verifyJsonObj.put("FID", verificationId);
            verifyJsonObj.put("DeviceType", "Android");
            verifyJsonObj.put("UDID", Manager.getInstance().getAndroidId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loading view stays up until the callback hides it, whatever the outcome.
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        RequestTask verifyTask = new RequestTask(this, 4007, "https://payments-portal.example/whitelabel/api/user/verifyid", false, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        findViewById(R.id.loading_view).setVisibility(View.GONE);
                        try {
                            if (response.success) {
                                // Decision data comes from the stored user details and role in the
                                // prefs store, not from the response object; a missing
                                // IsUserDataExists key throws JSONException, which is only
                                // printed, leaving the screen open with no message.
                                JSONObject result = new JSONObject(Manager.getInstance().getPrefsStore().getUserDetails());
                                boolean isUserDataExists = result.getBoolean("IsUserDataExists");
                                // Role "2" with existing user data finishes with result code 201.
                                // Without user data, whatever the role, login status is cleared
                                // and registration opens with request code 2006. Any other role
                                // with data clears all stored data and shows a login failure
                                // message.
                                if (Manager.getInstance().getPrefsStore().getRoleId().equals("2")) {
                                    if (isUserDataExists) {
                                        setResult(201);
                                        finish();
                                    } else {
                                        Manager.getInstance().getPrefsStore().setLoginStatus(false);
                                        startActivityForResult(new Intent(V2LoginActivity.this, V2RegistrationActivity.class).putExtra("NewRegistration", true).putExtra("VerificationId", verificationId).putExtra("MOBILE", mobileNumber).putExtra("COUNTRY_CODE", countryCode), 2006);
                                    }
                                } else if (!isUserDataExists) {
                                    Manager.getInstance().getPrefsStore().setLoginStatus(false);
                                    startActivityForResult(new Intent(V2LoginActivity.this, V2RegistrationActivity.class).putExtra("NewRegistration", true).putExtra("VerificationId", verificationId).putExtra("MOBILE", mobileNumber).putExtra("COUNTRY_CODE", countryCode), 2006);
                                } else {
                                    Manager.getInstance().getPrefsStore().clearAll();
                                    // Falls back to the login_failed string when errorMessage is
                                    // empty.
                                    Toast.makeText(V2LoginActivity.this, errorMessage.isEmpty() ? getString(R.string.login_failed) : errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(V2LoginActivity.this, response.message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        verifyTask.execute(verifyJsonObj);
    }

    /**
     * Country code 91 allows ten digits and any other code eight; numberLength must track the
     * filter because the login check compares against it.
     */
    private void applyNumberLengthFilter() {
        if (countryCode.equals("91")) {
            mobileNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            numberLength = 10;
        } else {
            mobileNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            numberLength = 8;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The OTP screen returning OK supplies the verification id and starts server verification;
        // a cancel leaves the form as it was.
        if (requestCode == 2001) {
            if (resultCode == Activity.RESULT_OK) {
                verificationId = data.getStringExtra("VerificationId");
                verifyUserId();
            }
        } else if (requestCode == 2006) {
            // Registration success passes the verification id and number back to the caller under
            // the same result code 201 as a direct login.
            if (resultCode == Activity.RESULT_OK) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("VerificationId", verificationId);
                returnIntent.putExtra("MOBILE", mobileNumber);
                returnIntent.putExtra("COUNTRY_CODE", countryCode);
                setResult(201, returnIntent);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgot_password_tv:
                Intent intent = new Intent(this, ForgotPasswordActivity.class);
                startActivityForResult(intent, 2003);
                break;
            case R.id.login_tv:
                // Requires the trimmed number to have exactly numberLength characters: with length
                // 8, an eight-digit entry proceeds to the OTP step and a seven-digit one shows the
                // prompt.
                if (numberLength == mobileNumber.length()) {
                    openOtpVerify();
                } else {
                    Toast.makeText(this, "Please enter mobile number", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.back_icon_img:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_login);
        // Installs a CrashReporter as the default handler for uncaught exceptions on every thread
        // of the process, not only this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); //This hides the keyboard
        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);
        LinearLayout optionalLayout = findViewById(R.id.optional_login_layout);
        RelativeLayout loginRootLayout = findViewById(R.id.login_root_layout);
        LinearLayout loginLayout = findViewById(R.id.login_form_layout);
        forgotPasswordView = findViewById(R.id.forgot_password_tv);
        forgotPasswordView.setOnClickListener(this);
        loginButton = findViewById(R.id.login_tv);
        loginButton.setOnClickListener(this);
        mobileNumberField = findViewById(R.id.mobile_number_etv);
        passwordField = findViewById(R.id.password_etv);
        mobileNumberField.addTextChangedListener(new FieldTextWatcher(mobileNumberField));
        passwordField.addTextChangedListener(new FieldTextWatcher(passwordField));
        LinearLayout rootLayout = findViewById(R.id.login_layout);
        // Pressing Done on the password keyboard runs the same path as tapping login.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(V2LoginActivity.this);
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });
        // Starts disabled; only updatePasswordEnabled turns it on.
        passwordField.setEnabled(false);
        // Applied before any typing so the length filter and numberLength agree from the start.
        applyNumberLengthFilter();
        // Without a connection the internet-issue screen opens on top, but this activity still
        // finishes its setup and stays underneath.
        if (!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shared by both fields; the wrapped EditText's id decides which state an edit updates.
     */
    private class FieldTextWatcher implements TextWatcher {

        EditText editText;

        FieldTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs before the new value is stored, so the enabled state reflects the flag as it
            // stood before this edit.
            updatePasswordEnabled();
            String value = s.toString().trim();
            switch (editText.getId()) {
                case R.id.mobile_number_etv:
                    mobileNumber = value;
                    // Clearing the password re-enters this watcher for the password field,
                    // resetting password to an empty string.
                    passwordField.setText("");
                    Log.v("TAG", "afterTextChanged mIsVerifiedNumberOnce : " + isVerifiedNumberOnce);
                    Log.v("TAG", "afterTextChanged mNumberLengthShouldBe : " + numberLength);
                    Log.v("TAG", "afterTextChanged mNumberEntered.length() : " + mobileNumber.length());
                    // After this check the flag is false whatever its earlier value, so any edit
                    // to the number keeps the password field disabled at the next update.
                    if (isVerifiedNumberOnce || numberLength != mobileNumber.length()) {
                        isVerifiedNumberOnce = false;
                    }
                    break;
                case R.id.password_etv:
                    // Stored trimmed, like the mobile number.
                    password = value;
                    break;
            }
        }
    }
}
