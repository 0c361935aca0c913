/*
 * Collects a four-digit one-time code for the phone number and country code passed in the
 * launching intent, sends it to the server, and finishes with RESULT_OK once the server accepts
 * it. Digits come from the on-screen keypad, which appendDigit and deleteLastDigit route into the
 * four fields, or from typing into them; either way OtpDigitWatcher records each field's value and
 * calls verifyOtp once all four are non-empty. A 30-second countdown starts in onCreate and again
 * after each successful resend. When it ends, the resend link appears, and in the registration
 * flow so does the social sign-in panel. Facebook or Google sign-in is another way out: it stores
 * the profile in Manager and finishes with RESULT_OK.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTPVerifyActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backIcon, clearButton;
    private TextView digit0Button, digit1Button, digit2Button, digit3Button, digit4Button, digit5Button, digit6Button, digit7Button, digit8Button, digit9Button;
    private EditText digitOneInput, digitTwoInput, digitThreeInput, digitFourInput;
    /**
     * Phone number and country code stay empty when the intent lacks those extras. The four digit
     * values start as null and are set only by OtpDigitWatcher, which checks for null before it
     * builds the code.
     */
    private String phoneNumber = "", countryCode = "", digitOneValue, digitTwoValue, digitThreeValue, digitFourValue;
    private TextView labelText, numberHintsText, resendOtpText, timerText;
    /**
     * Holds the labels for this screen, taken from the stored master data by loadLabels; it stays
     * empty if no form matches.
     */
    private JSONArray labelArray = new JSONArray();

    /**
     * isRegistrationVerify decides whether the social sign-in panel appears when the countdown
     * ends.
     */
    private boolean isRegistrationVerify = false, isSubmitting;
    private CallbackManager facebookCallbackManager;
    /**
     * Request code that onActivityResult uses to tell the Google sign-in result apart from other
     * results.
     */
    private static final int RC_SIGN_IN = 1001;
    private SignInButton googleSignInButton;
    private GoogleSignInClient googleSignInClient;
    private ImageView googleHelperIcon, facebookHelperIcon;
    private LoginButton facebookLoginButton;

    /**
     * Counts 30 seconds in one-second ticks. Calling start() again after a resend begins a fresh
     * 30 seconds, and onDestroy cancels it.
     */
    private final CountDownTimer resendCountDownTimer = new CountDownTimer(30000L, 1000L) {
        @Override
        public void onFinish() {
            // When the countdown ends, the resend link replaces the timer; the social panel is
            // shown only in the registration flow.
            timerText.setText("00:00");
            resendOtpText.setVisibility(View.VISIBLE);
            if (isRegistrationVerify)
                findViewById(R.id.social_layout).setVisibility(View.VISIBLE);
            timerText.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, truncated: 9,500 ms gives 9 and shows 00:09, while 25,000 ms
            // shows 00:25. The timer starts at 30,000 ms, so the minutes part stays 00.
            int seconds = (int) (millisUntilFinished / 1000);
            if (seconds < 10)
                timerText.setText("00:0" + seconds);
            else
                timerText.setText("00:" + seconds);
        }
    };

    // Stores the digit typed into one OTP field, moves focus on and submits once all four are filled.
    class OtpDigitWatcher implements TextWatcher {
        /**
         * The field this watcher is attached to; its id selects which digit value is updated and
         * which field gets focus next.
         */
        EditText editText;

        OtpDigitWatcher(EditText editText) {
            super();
            this.editText = editText;
        }

        public void afterTextChanged(Editable editable) {
            // The text is trimmed, so a field holding only whitespace counts as empty.
            String t = editable.toString().trim();
            switch (editText.getId()) {
                case R.id.otp_d_1_etv:
                    digitOneValue = t;
                    // Clearing a field stores an empty value and returns without moving focus or
                    // submitting; this is what happens when the clear, resend and error paths call
                    // setText("").
                    if (digitOneValue.isEmpty())
                        return;
                    digitTwoInput.requestFocus();
                    break;

                case R.id.otp_d_2_etv:
                    digitTwoValue = t;
                    if (digitTwoValue.isEmpty())
                        return;
                    digitThreeInput.requestFocus();
                    break;

                case R.id.otp_d_3_etv:
                    digitThreeValue = t;
                    if (digitThreeValue.isEmpty())
                        return;
                    digitFourInput.requestFocus();
                    break;

                case R.id.otp_d_4_etv:
                    digitFourValue = t;
                    if (digitFourValue.isEmpty())
                        return;
                    // The fourth field has no next field to focus, so it goes straight on to the
                    // completeness check.
                    break;
            }

            // A value stays null until its field has changed at least once, so all four must be
            // non-null and non-empty. For example, fields holding 4, 7, 1 and 9 build "4719",
            // which is passed to verifyOtp.
            if (digitOneValue != null && digitTwoValue != null && digitThreeValue != null && digitFourValue != null) {
                if (!digitOneValue.isEmpty() && !digitTwoValue.isEmpty() && !digitThreeValue.isEmpty() && !digitFourValue.isEmpty()) {
                    String otp = digitOneValue + digitTwoValue + digitThreeValue + digitFourValue;
                    verifyOtp(otp);
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int st, int co, int a) {
        }

        public void onTextChanged(CharSequence s, int st, int b, int co) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpverify);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Installs CrashReporter as the default handler for uncaught exceptions on every thread of
        // the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        Intent mIntent = getIntent();
        if (mIntent.hasExtra("MOBILE"))
            phoneNumber = mIntent.getStringExtra("MOBILE");
        if (mIntent.hasExtra("COUNTRY_CODE"))
            countryCode = mIntent.getStringExtra("COUNTRY_CODE");
        // Only the presence of the extra is checked, so any value, even false, turns on the
        // registration flow.
        if (mIntent.hasExtra("IsRegistrationVerify"))
            isRegistrationVerify = true;

        facebookCallbackManager = CallbackManager.Factory.create();
        facebookLoginButton = findViewById(R.id.login_button);
        // Facebook login asks only for the email read permission.
        facebookLoginButton.setReadPermissions(Arrays.asList("email"));

        AccessToken getAccessToken = AccessToken.getCurrentAccessToken();
        // A still-valid Facebook session is logged out first, so the login button starts a new
        // sign-in instead of reusing an earlier one.
        boolean isLoggedIn = ((getAccessToken != null) && !getAccessToken.isExpired());
        if (isLoggedIn)
            LoginManager.getInstance().logOut();

        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                boolean isLoggedIn = ((accessToken != null) && !accessToken.isExpired());
                DebugLogger.log("isLoggedIn", "" + isLoggedIn);
                // Fetches the user's profile asynchronously. The screen finishes only when this
                // request completes, not when the login itself succeeds.
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject response, GraphResponse graphResponse) {
                                DebugLogger.log("isLoggedIn", response.toString());

                                // Facebook sign-in leaves the profile in facebookProfile and
                                // empties googleProfile. Google sign-in does the reverse, so exactly
                                // one of the two holds the social profile when this screen returns
                                // RESULT_OK.
                                Manager.getInstance().googleProfile = new JSONObject();
                                Manager.getInstance().facebookProfile = response;

                                // The profile travels through Manager; the result intent is the
                                // launching intent as it was received.
                                setResult(RESULT_OK, getIntent());
                                finish();
                            }
                        });
                Bundle parameters = new Bundle();
                // These profile fields make up the response object stored in facebookProfile.
                parameters.putString("fields", "id,email,first_name,last_name,gender");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // A cancelled or failed Facebook login leaves the screen open and stores nothing.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });

        googleSignInButton = findViewById(R.id.sign_in_button);
        googleSignInButton.setSize(SignInButton.SIZE_STANDARD);
        googleSignInButton.setOnClickListener(this);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

// Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        // Signs out any earlier Google session before the user can start a new sign-in.
        googleSignInClient.signOut();

        facebookHelperIcon = findViewById(R.id.facebook_helper_icon_img);
        // Both helper icons go through onClick to the same sign-in actions as the real buttons.
        facebookHelperIcon.setOnClickListener(this);

        googleHelperIcon = findViewById(R.id.google_helper_icon_img);
        googleHelperIcon.setOnClickListener(this);

        digit1Button = findViewById(R.id.tv_1);
        digit1Button.setOnClickListener(this);

        digit2Button = findViewById(R.id.tv_2);
        digit2Button.setOnClickListener(this);

        digit3Button = findViewById(R.id.tv_3);
        digit3Button.setOnClickListener(this);

        digit4Button = findViewById(R.id.tv_4);
        digit4Button.setOnClickListener(this);

        digit5Button = findViewById(R.id.tv_5);
        digit5Button.setOnClickListener(this);

        digit6Button = findViewById(R.id.tv_6);
        digit6Button.setOnClickListener(this);

        digit7Button = findViewById(R.id.tv_7);
        digit7Button.setOnClickListener(this);

        digit8Button = findViewById(R.id.tv_8);
        digit8Button.setOnClickListener(this);

        digit9Button = findViewById(R.id.tv_9);
        digit9Button.setOnClickListener(this);

        digit0Button = findViewById(R.id.tv_0);
        digit0Button.setOnClickListener(this);

        clearButton = findViewById(R.id.img_clear);
        clearButton.setOnClickListener(this);

        // A long press clears all four fields at once. Each setText("") runs that field's watcher,
        // which stores an empty value.
        clearButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                digitOneInput.setText("");
                digitTwoInput.setText("");
                digitThreeInput.setText("");
                digitFourInput.setText("");

                digitOneInput.requestFocus();

                resetDigitBackgrounds();
                // The dashed stroke marks the field that takes the next digit, which here is the
                // first one.
                digitOneInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);

                return true;
            }
        });


        numberHintsText = findViewById(R.id.number_hints_label_tv);
        labelText = findViewById(R.id.label_tv);

        digitOneInput = findViewById(R.id.otp_d_1_etv);
        digitOneInput.addTextChangedListener(new OtpDigitWatcher(digitOneInput));

        digitTwoInput = findViewById(R.id.otp_d_2_etv);
        digitTwoInput.addTextChangedListener(new OtpDigitWatcher(digitTwoInput));

        digitThreeInput = findViewById(R.id.otp_d_3_etv);
        digitThreeInput.addTextChangedListener(new OtpDigitWatcher(digitThreeInput));

        digitFourInput = findViewById(R.id.otp_d_4_etv);
        digitFourInput.addTextChangedListener(new OtpDigitWatcher(digitFourInput));

        timerText = findViewById(R.id.timer_otp_tv);
        resendOtpText = findViewById(R.id.resend_otp_tv);

        // The resend link and the social panel stay hidden until the countdown finishes.
        resendOtpText.setVisibility(View.GONE);
        findViewById(R.id.social_layout).setVisibility(View.GONE);
        timerText.setVisibility(View.VISIBLE);
        resendOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOtp();
            }
        });
        digitOneInput.requestFocus();

        // Must run after numberHintsText, labelText and resendOtpText are looked up, because it
        // writes into them.
        loadLabels();

        // Without a network the internet-issue screen opens on top, and this screen still finishes
        // setting itself up.
        if (!NetworkUtils.isNetworkConnected(this))
            startActivity(new Intent(this, InternetIssueActivity.class));

        if (resendCountDownTimer != null)
            resendCountDownTimer.start();

        // The caption that loadLabels sets from otp_notreceivedcaption stays hidden.
        labelText.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears the rightmost non-empty field, checking from the fourth back to the first, and marks
     * it with the dashed stroke as the next field to fill. For example, fields 4, 7, _, _ become
     * 4, _, _, _. The cleared field's watcher stores an empty value and does not submit.
     */
    private void deleteLastDigit() {
        resetDigitBackgrounds();

        if (!digitFourInput.getText().toString().isEmpty()) {
            digitFourInput.setText("");
            digitFourInput.requestFocus();
            // The field is now empty, so this puts the cursor at position 0.
            digitFourInput.setSelection(digitFourInput.getText().length());
            digitFourInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (!digitThreeInput.getText().toString().isEmpty()) {
            digitThreeInput.setText("");
            digitThreeInput.requestFocus();
            digitThreeInput.setSelection(digitThreeInput.getText().length());
            digitThreeInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (!digitTwoInput.getText().toString().isEmpty()) {
            digitTwoInput.setText("");
            digitTwoInput.requestFocus();
            digitTwoInput.setSelection(digitTwoInput.getText().length());
            digitTwoInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (!digitOneInput.getText().toString().isEmpty()) {
            // Unlike the other branches, the first field is cleared without moving focus to it.
            digitOneInput.setText("");
            digitOneInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        }
    }

    /**
     * Reads the labels master data from preferences and finds the form named
     * MobileVerifyMobileScreen. It then fills this screen's texts by label key, reading each
     * translation under the saved locale.
     */
    private void loadLabels() {

        // With no stored labels, the layout's default texts remain.
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
            return;

        try {
            JSONArray mArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            String otpCaption = "";
            String otpMessage = "";
            for (int i = 0; i < mArray.length(); i++) {
                // The first matching form is used; if none matches, labelArray stays empty and the
                // loop below does nothing.
                if (mArray.getJSONObject(i).getString("FormName").equals("MobileVerifyMobileScreen")) {
                    labelArray = mArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            for (int index = 0; index < labelArray.length(); index++) {
                JSONObject obj = labelArray.getJSONObject(index);
                Log.v("Restaurants", "mThisScreenLanguageArray : " + obj.toString());

                String language = Manager.getSavedLocale();
                if (obj.getString("LabelKey").equals("otp_message"))
                    otpMessage = obj.getString(language) + " " + phoneNumber;
                if (obj.getString("LabelKey").equals("otp_caption"))
                    otpCaption = obj.getString(language);
                // The hint is rewritten on every label, so it ends up as the message and the
                // caption on two lines once both keys have been seen; a key that never appears
                // leaves its half empty.
                numberHintsText.setText(otpMessage + "\n" + otpCaption);

                if (obj.getString("LabelKey").equals("otp_notreceivedcaption")) {
                    String labelTextString = obj.getString(language);
                    labelText.setText(labelTextString);
                }

                if (obj.getString("LabelKey").equals("sendagain_label")) {
                    String sendAgainLabel = obj.getString(language);
                    resendOtpText.setText(sendAgainLabel);
                }

                if (obj.getString("LabelKey").equals("mobilenumber_caption")) {
                    String titleString = obj.getString(language);
                    ((TextView) findViewById(R.id.title_tv)).setText(titleString);
                }

                if (obj.getString("LabelKey").equals("otp_notmatch")) {
                    obj.getString(language);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the entered code and asks the server to send a new code to the same number. On
     * success it restarts the countdown and hides the resend link and the social panel again;
     * otherwise it shows the server's message.
     */
    private void resendOtp() {

        digitOneInput.setText("");
        digitTwoInput.setText("");
        digitThreeInput.setText("");
        digitFourInput.setText("");
        resetDigitBackgrounds();
        digitOneInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);

        digitOneValue = "";
        digitTwoValue = "";
        digitThreeValue = "";
        digitFourValue = "";

        KeyboardUtils.hideKeyboard(OTPVerifyActivity.this);

        // Same body as verifyOtp except that it has no OTP field.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("CountryCode", countryCode);
            jsonObject.put("PhoneNumber", phoneNumber);
            jsonObject.put("DeviceType", "Android");
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The progress text is Manager's pleaseWaitLabel when it is non-empty, otherwise the
        // please_wait string.
        new RequestTask(this, 4009, "https://api.example/whitelabel/api/user/resendotp", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                // The resend link and the social panel return to hidden until the new countdown
                // ends.
                if (result.success) {
                    if (resendCountDownTimer != null)
                        resendCountDownTimer.start();
                    resendOtpText.setVisibility(View.GONE);
                    findViewById(R.id.social_layout).setVisibility(View.GONE);
                    timerText.setVisibility(View.VISIBLE);

                } else {
                    Toast.makeText(OTPVerifyActivity.this, result.message, Toast.LENGTH_LONG).show();
                }
            }
        }).execute(jsonObject);
    }

    /**
     * Gives all four fields the plain stroke; callers then put the dashed stroke on whichever
     * field should take input next.
     */
    private void resetDigitBackgrounds() {
        digitOneInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_stroke);
        digitTwoInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_stroke);
        digitThreeInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_stroke);
        digitFourInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_stroke);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the code together with the locale, country code, phone number, device type and kitchen
     * id. Success finishes the screen with RESULT_OK; failure shows the server's message and
     * clears the fields for another attempt.
     */
    private void verifyOtp(final String otp) {

        KeyboardUtils.hideKeyboard(OTPVerifyActivity.this);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("CountryCode", countryCode);
            jsonObject.put("PhoneNumber", phoneNumber);
            jsonObject.put("OTP", otp);
            jsonObject.put("DeviceType", "Android");
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new RequestTask(this, 4001, "https://api.example/whitelabel/api/user/verifyotp", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                // result.data is read as a JSONObject, and optString gives an empty VerificationId
                // if the key is absent.
                if (result.success) {
                    // The launching intent, with its MOBILE and COUNTRY_CODE extras and the
                    // VerificationId the server issued for the code, goes back to the caller.
                    setResult(RESULT_OK, getIntent().putExtra("VerificationId", ((JSONObject) result.data).optString("VerificationId")));
                    finish();
                } else {
                    Toast.makeText(OTPVerifyActivity.this, result.message, Toast.LENGTH_LONG).show();
                    isSubmitting = false;
                    // Reset after wrong attempt
                    digitOneInput.setText("");
                    digitTwoInput.setText("");
                    digitThreeInput.setText("");
                    digitFourInput.setText("");

                    resetDigitBackgrounds();
                    // The first field gets the dashed stroke again as the next one to fill.
                    digitOneInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
                }
            }
        }).execute(jsonObject);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looks up the last signed-in Google account; the result is not used.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its callbacks do not write to the views of a destroyed screen.
        resendCountDownTimer.cancel();
        super.onDestroy();
    }

    private void startGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass the activity result back to the Facebook SDK
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent()
        if (requestCode == RC_SIGN_IN) {
            DebugLogger.log("onActivityResult", "RC_SIGN_IN");
            // Turns the returned data into a task that holds either the signed-in account or an
            // ApiException.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Builds a profile with the keys first_name, last_name, email and id, the same keys requested
     * from Facebook. It stores the profile in Manager and finishes with RESULT_OK. A failed
     * sign-in is only logged, and the screen stays open.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // Throws ApiException when the sign-in did not succeed; its status code is logged
            // below.
            GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
            DebugLogger.log("handleSignInResult", "acct : " + acct);
            if (acct != null) {
                String personName = acct.getDisplayName();
                String personGivenName = acct.getGivenName();
                String personFamilyName = acct.getFamilyName();
                String personEmail = acct.getEmail();
                String personId = acct.getId();

                DebugLogger.log("personName", personName);
                DebugLogger.log("personGivenName", personGivenName);
                DebugLogger.log("personFamilyName", personFamilyName);
                DebugLogger.log("personEmail", personEmail);
                DebugLogger.log("personId", personId);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("first_name", personGivenName);
                jsonObject.put("last_name", personFamilyName);
                jsonObject.put("email", personEmail);
                jsonObject.put("id", personId);

                // This is the mirror of the Facebook path: googleProfile holds the Google profile
                // and facebookProfile is emptied.
                Manager.getInstance().facebookProfile = new JSONObject();
                Manager.getInstance().googleProfile = jsonObject;

                setResult(RESULT_OK, getIntent());
                finish();
            }
        } catch (ApiException e) {
            DebugLogger.log("Restaurants", "signInResult:failed code=" + e.getStatusCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends each keypad digit to appendDigit, the clear key to deleteLastDigit, and both Google
     * entry points to startGoogleSignIn.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                startGoogleSignIn();
                break;

            case R.id.facebook_helper_icon_img:
                // Clicking the Facebook LoginButton in code starts its login flow, and the result
                // comes back through facebookCallbackManager.
                facebookLoginButton.performClick();
                break;
            case R.id.google_helper_icon_img:
                startGoogleSignIn();
                break;

            case R.id.tv_1:
                appendDigit("1");
                break;

            case R.id.tv_2:
                appendDigit("2");
                break;

            case R.id.tv_3:
                appendDigit("3");
                break;

            case R.id.tv_4:
                appendDigit("4");
                break;

            case R.id.tv_5:
                appendDigit("5");
                break;

            case R.id.tv_6:
                appendDigit("6");
                break;

            case R.id.tv_7:
                appendDigit("7");
                break;

            case R.id.tv_8:
                appendDigit("8");
                break;

            case R.id.tv_9:
                appendDigit("9");
                break;

            case R.id.tv_0:
                appendDigit("0");
                break;

            case R.id.img_clear:
                deleteLastDigit();
                break;
            default:
                break;
        }
    }

    /**
     * Writes the digit into the first empty field and moves focus and the dashed stroke to the
     * next field; when all four are full, the digit is ignored. For example, fields 4, 7, _, _ and
     * key 1 give 4, 7, 1, _ with the fourth field marked.
     */
    private void appendDigit(String digit) {
        resetDigitBackgrounds();

        if (digitOneInput.getText().toString().isEmpty()) {
            digitOneInput.setText(digit);
            digitTwoInput.requestFocus();
            digitTwoInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (digitTwoInput.getText().toString().isEmpty()) {
            digitTwoInput.setText(digit);
            digitThreeInput.requestFocus();
            digitThreeInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (digitThreeInput.getText().toString().isEmpty()) {
            digitThreeInput.setText(digit);
            digitFourInput.requestFocus();
            digitFourInput.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (digitFourInput.getText().toString().isEmpty()) {
            // There is no next field to mark. Filling this field makes its watcher submit the
            // code.
            digitFourInput.setText(digit);
        }
    }
}
