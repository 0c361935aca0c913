/*
 * Drives one screen that serves three flows picked by intent extras: new registration, setting a
 * password, and viewing or editing the stored profile. onCreate binds the views, loads localized
 * labels from the cached label master data, reads the extras into fields, chooses screenMode and
 * shows or hides views to suit that mode. The save text then routes on screenMode to one of three
 * submit methods. Each submit method checks the inputs in a fixed order, builds a JSON body, posts
 * it through RequestTask and finishes the activity on success. Every localized string falls back
 * to a string resource when the label loaded for it is empty.
 */
package com.jalratix.shopnow.v2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.EmailValidator;
import com.jalratix.shopnow.util.LocaleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener only for the three pencil icons and the terms text. The back
 * icon, gender text and save text get their own anonymous listeners in onCreate.
 */
public class V2RegistrationActivity extends AppCompatActivity implements View.OnClickListener {


    private ImageView backIcon, firstNameEditIcon, lastNameEditIcon, genderEditIcon;
    private EditText firstNameField, lastNameField, passwordField, confirmPasswordField, emailField;
    private TextView saveText, titleText, mobileText, genderText, termsText;

    /**
     * Parsed from the stored user details in edit mode only. The profile-update callback writes
     * the saved values back into it and stores the result again.
     */
    private JSONObject profileJson;

    /**
     * Stays -1 when none of the three mode extras is present. In that case the save text does
     * nothing on tap, and the final else in onCreate shows the agreement views as in registration.
     */
    private int screenMode = -1;//0 for registration, 1 for set password, 2 for edit profile
    private CheckBox agreeCheckBox;

    /**
     * 0 means no gender chosen yet. The picker sets 1 for its first item and 2 for its second, and
     * both registration and profile update refuse to submit while it is 0.
     */
    private int genderId = 0;

    /**
     * Both come from intent extras and stay empty when the extra is absent; userId is sent only by
     * the set-password request.
     */
    private String mobileNumber = "";
    private String userId = "";
    private JSONArray labels = new JSONArray();
    /**
     * Every label string below stays empty unless loadLabels finds its LabelKey. Each place that
     * uses one falls back to a string resource when it is empty.
     */
    private String genderError = "";
    private String firstNameError = "";
    private String lastNameError = "";
    private String passwordError = "";
    private String passwordMismatchError = "";
    private String setPasswordTitle = "";
    private String registrationTitle = "";
    private String passwordLengthError = "";
    private String genderCaption = "";
    private String agreementError = "";
    /**
     * Used when no COUNTRY_CODE extra arrives. It also decides whether the mobile number already
     * carries the code, and it is sent as CountryCode on registration.
     */
    private String countryCode = "965";
    private String email = "";
    /**
     * Both stay empty unless a social profile fills them in registration mode, and both are sent
     * in the registration body either way.
     */
    private String socialMediaId = "", socialMediaType = "";
    /**
     * Taken from the VerificationId extra and sent as FID in the registration body.
     */
    private String verificationId = "";

    /**
     * Empty means the picker and gender text use the male and female string resources instead.
     */
    private String maleLabel = "", femaleLabel = "";

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_f_name_edit:
            case R.id.user_l_name_edit:
                // Every icon gets tag 0 in onCreate and it is not changed elsewhere here. Tapping
                // either name icon therefore unlocks both name fields together, hides both icons
                // and shows the save text.
                int tag = (int) view.getTag();
                if (tag == 0) {
                    firstNameEditIcon.setVisibility(View.INVISIBLE);
                    lastNameEditIcon.setVisibility(View.INVISIBLE);
                    firstNameField.setEnabled(true);
                    lastNameField.setEnabled(true);
                    saveText.setVisibility(View.VISIBLE);
                }
                break;
            // Enabling the gender text is what lets taps reach the gender picker attached to it in
            // onCreate.
            case R.id.user_gender_edit:
                int tag2 = (int) view.getTag();
                if (tag2 == 0) {
                    genderEditIcon.setVisibility(View.INVISIBLE);
                    genderText.setEnabled(true);
                    saveText.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.t_and_c_tv:
                // Opens the privacy policy page in whatever app handles an ACTION_VIEW of a web
                // address.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/privacypolicy/"));
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle a_SavedInstanceState) {
        super.onCreate(a_SavedInstanceState);
        setContentView(R.layout.v2_activity_registration);
        // Replaces the process-wide default uncaught exception handler with a CrashReporter each
        // time this activity is created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        agreeCheckBox = (CheckBox) findViewById(R.id.agree_cb);
        termsText = (TextView) findViewById(R.id.t_and_c_tv);
        termsText.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_tv);
        firstNameEditIcon = (ImageView) findViewById(R.id.user_f_name_edit);
        firstNameEditIcon.setOnClickListener(this);
        // onClick reads these tags, so they must be set before any tap can arrive.
        firstNameEditIcon.setTag(0);
        lastNameEditIcon = (ImageView) findViewById(R.id.user_l_name_edit);
        lastNameEditIcon.setOnClickListener(this);
        lastNameEditIcon.setTag(0);
        genderEditIcon = (ImageView) findViewById(R.id.user_gender_edit);
        genderEditIcon.setOnClickListener(this);
        genderEditIcon.setTag(0);
        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty stored code falls through to the RTL check, and only an RTL language swaps in
        // the mirrored back arrow.
        String languageCode = sharedPreferences.getString("locale_settings", "");
        if (LocaleUtils.isRtlLanguage(languageCode))
            backIcon.setImageResource(R.drawable.back_icon_white_reverse);
        emailField = (EditText) findViewById(R.id.email_etv);
        firstNameField = (EditText) findViewById(R.id.user_fname_etv);
        lastNameField = (EditText) findViewById(R.id.user_lname_etv);
        passwordField = (EditText) findViewById(R.id.password_etv);
        confirmPasswordField = (EditText) findViewById(R.id.confirm_password_etv);
        genderText = (TextView) findViewById(R.id.gender_tv);
        saveText = (TextView) findViewById(R.id.save_tv);
        mobileText = (TextView) findViewById(R.id.mobile_etv);
        // Must run after the name, password and gender views are bound, because it sets their
        // hints. It must also run before the title and gender texts are chosen below, because
        // those read the labels it fills.
        loadLabels();
        genderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(V2RegistrationActivity.this);
                builder.setTitle(genderCaption.isEmpty() ? getString(R.string.select_gender) : genderCaption);
                // Item order matters: the switch below maps index 0 to genderId 1 and index 1 to
                // genderId 2.
                final String[] genders = new String[]{maleLabel.isEmpty() ? getString(R.string.male) : maleLabel,
                        femaleLabel.isEmpty() ? getString(R.string.female) : femaleLabel};
                builder.setItems(genders, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                genderId = 1;
                                genderText.setText(maleLabel.isEmpty() ? getString(R.string.male) : maleLabel);
                                break;
                            case 1:
                                genderId = 2;
                                genderText.setText(femaleLabel.isEmpty() ? getString(R.string.female) : femaleLabel);
                                break;
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Extras that are missing leave the field defaults in place, for example countryCode stays
        // "965".
        Intent intent = getIntent();
        if (intent.hasExtra("UserID"))
            userId = intent.getStringExtra("UserID");
        if (intent.hasExtra("MOBILE"))
            mobileNumber = intent.getStringExtra("MOBILE");
        if (intent.hasExtra("COUNTRY_CODE"))
            countryCode = intent.getStringExtra("COUNTRY_CODE");
        if (intent.hasExtra("VerificationId"))
            verificationId = intent.getStringExtra("VerificationId");

        // With code "965", the number "96512345678" shows as "+96512345678", while "12345678"
        // shows as "+965-12345678".
        if (mobileNumber.startsWith(countryCode)) {
            mobileText.setText("+" + mobileNumber);
        } else
            mobileText.setText("+" + countryCode + "-" + mobileNumber);

        // The checks are exclusive and ordered: IsForSetPassword wins over NewRegistration, which
        // wins over EditUserInfo.
        if (intent.hasExtra("IsForSetPassword")) {
            screenMode = 1;
            titleText.setText(setPasswordTitle.isEmpty() ? getString(R.string.set_password) : setPasswordTitle);
        } else if (intent.hasExtra("NewRegistration")) {
            screenMode = 0;
            // Sets a fixed English label on the save text, unlike the title, which uses the loaded
            // label or a resource.
            saveText.setText("Signup");
            titleText.setText(registrationTitle.isEmpty() ? getString(R.string.registration) : registrationTitle);
            try {
                // A Facebook profile in facebookProfile takes priority over a Google one in
                // googleProfile. If last_name is missing, the first name is already filled but the
                // social id and type stay empty. If first_name is missing, nothing from that
                // profile is applied.
                if (Manager.getInstance().facebookProfile.has("id")) {
                    firstNameField.setText(Manager.getInstance().facebookProfile.getString("first_name"));
                    lastNameField.setText(Manager.getInstance().facebookProfile.getString("last_name"));
                    socialMediaId = Manager.getInstance().facebookProfile.getString("id");
                    socialMediaType = "Facebook";
                    if (Manager.getInstance().facebookProfile.has("email"))
                        email = Manager.getInstance().facebookProfile.getString("email");
                } else if (Manager.getInstance().googleProfile.has("id")) {
                    firstNameField.setText(Manager.getInstance().googleProfile.getString("first_name"));
                    lastNameField.setText(Manager.getInstance().googleProfile.getString("last_name"));
                    socialMediaType = "Google";
                    socialMediaId = Manager.getInstance().googleProfile.getString("id");
                    if (Manager.getInstance().googleProfile.has("email"))
                        email = Manager.getInstance().googleProfile.getString("email");
                }
                // Runs even when neither profile has an id. The email member is then still its
                // initial empty value, so the field is cleared.
                emailField.setText(email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (intent.hasExtra("EditUserInfo")) {
            screenMode = 2;
            titleText.setText(getString(R.string.profile_info));

            try {

                // Any missing MobileNumber, FirstName, LastName or GenderID key throws
                // JSONException. The catch only logs it, so the fields after the failing one keep
                // their layout defaults.
                profileJson = new JSONObject(Manager.getInstance().getPrefsStore().getUserDetails());
                // Overrides the mobile text set above from the extras with the stored profile
                // number, using the same with or without code rule.
                if (profileJson.getString("MobileNumber").startsWith(countryCode)) {
                    mobileText.setText(String.format("+%s", profileJson.getString("MobileNumber")));
                } else
                    mobileText.setText(String.format("+%s-%s", countryCode, profileJson.getString("MobileNumber")));
                emailField.setText(profileJson.has("Email") ? profileJson.getString("Email") : "");
                // A stored literal "null", in any letter case, is shown as an empty field rather
                // than the word.
                firstNameField.setText(profileJson.getString("FirstName").equalsIgnoreCase("null") ? "" : profileJson.getString("FirstName"));
                lastNameField.setText(profileJson.getString("LastName").equalsIgnoreCase("null") ? "" : profileJson.getString("LastName"));
                // A GenderID of 1 shows the male label, and every other value shows the female
                // label. A stored 0 is turned into 2 so the update check for 0 passes.
                genderId = profileJson.getInt("GenderID");
                if (genderId == 1) {
                    genderText.setText(maleLabel.isEmpty() ? getString(R.string.male) : maleLabel);
                } else {
                    if (genderId == 0)
                        genderId = 2;
                    genderText.setText(femaleLabel.isEmpty() ? getString(R.string.female) : femaleLabel);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Set-password mode keeps only the password fields, email and save text, and hides the
        // name, gender, mobile, separator and agreement views.
        if (screenMode == 1) {
            firstNameField.setVisibility(View.GONE);
            lastNameField.setVisibility(View.GONE);
            genderText.setVisibility(View.GONE);
            mobileText.setVisibility(View.GONE);
            findViewById(R.id.line_0_0).setVisibility(View.GONE);
            findViewById(R.id.line_0).setVisibility(View.GONE);
            findViewById(R.id.line_1).setVisibility(View.GONE);
            findViewById(R.id.line_2).setVisibility(View.GONE);
            agreeCheckBox.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
        } else if (screenMode == 2) {
            DebugLogger.log("EDIT_UDER_INFO", "EDIT_UDER_INFO");
            agreeCheckBox.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
            emailField.setVisibility(View.VISIBLE);
            firstNameEditIcon.setVisibility(View.VISIBLE);
            lastNameEditIcon.setVisibility(View.VISIBLE);
            genderEditIcon.setVisibility(View.VISIBLE);
            // save_tv is the same view as saveText, so the GONE applied to it below is what takes
            // effect until editProfile shows it again.
            saveText.setVisibility(View.VISIBLE);
            saveText.setEnabled(true);
            passwordField.setVisibility(View.GONE);
            confirmPasswordField.setVisibility(View.GONE);
            findViewById(R.id.line_3).setVisibility(View.GONE);
            findViewById(R.id.line_4).setVisibility(View.GONE);
            emailField.setEnabled(false);
            firstNameField.setEnabled(false);
            lastNameField.setEnabled(false);
            genderText.setEnabled(false);

            findViewById(R.id.term_condition_layout).setVisibility(View.GONE);
            findViewById(R.id.save_tv).setVisibility(View.GONE);
            findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.edit_icon_img).setVisibility(View.VISIBLE);

            try {
                // Only the version name is shown. A NameNotFoundException is logged and leaves the
                // version text as laid out.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionCode = pInfo.versionCode;
                String versionName = pInfo.versionName;
                TextView versionText = (TextView) findViewById(R.id.version_tv);
                versionText.setText(String.format("Version %s", versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            agreeCheckBox.setVisibility(View.VISIBLE);
            termsText.setVisibility(View.VISIBLE);
        }

        // Routes taps by screenMode. Registration also needs the agreement box checked, or it
        // shows the agreement message instead.
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenMode == 1) {
                    submitPassword();
                } else if (screenMode == 0) {
                    if (agreeCheckBox.isChecked())
                        submitRegistration();
                    else
                        Toast.makeText(V2RegistrationActivity.this, agreementError.isEmpty() ? getString(R.string.please_accept_agreement) : agreementError, Toast.LENGTH_SHORT).show();
                } else if (screenMode == 2) {
                    submitProfileUpdate();
                }
            }
        });
        // Opens the connection-issue screen on top when offline. This activity is not finished and
        // its setup above stays in place.
        if (!NetworkUtils.isNetworkConnected(this))
            startActivity(new Intent(this, InternetIssueActivity.class));

    }

    /**
     * Fills the label strings and view hints for the current locale from the cached label master
     * data, a JSON array of forms that each hold a Labels array.
     */
    private void loadLabels() {

        DebugLogger.log("languageInit", "isEmpty : " + Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty());
        // With no cached master data, every label stays empty and each text uses its resource
        // fallback.
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
            return;

        try {
            JSONArray languages = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());

            // Takes the Labels array of the first form whose FormName is
            // "MobileRegistrationScreen". If no form matches, labels stays an empty array and the
            // loop below does nothing.
            for (int i = 0; i < languages.length(); i++) {
                if (languages.getJSONObject(i).getString("FormName").equals("MobileRegistrationScreen")) {
                    labels = languages.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            // Each label object carries its LabelKey and one text per locale code. A label missing
            // the saved locale's key throws JSONException, which ends the loop there, so labels
            // later in the array stay empty.
            for (int i = 0; i < labels.length(); i++) {
                JSONObject obj = labels.getJSONObject(i);
                String locale = Manager.getSavedLocale();
                if (obj.getString("LabelKey").equals("gender_caption")) {
                    genderCaption = obj.getString(locale);
                    // The gender caption also serves as the gender text's hint, besides titling
                    // the picker dialog.
                    genderText.setHint(genderCaption);
                }
                if (obj.getString("LabelKey").equals("male_label"))
                    maleLabel = obj.getString(locale);
                if (obj.getString("LabelKey").equals("female_label"))
                    femaleLabel = obj.getString(locale);
                if (obj.getString("LabelKey").equals("enter_first_name"))
                    firstNameError = obj.getString(locale);
                if (obj.getString("LabelKey").equals("enter_last_name"))
                    lastNameError = obj.getString(locale);
                if (obj.getString("LabelKey").equals("password_caption"))
                    passwordError = obj.getString(locale);
                if (obj.getString("LabelKey").equals("password_valimessage"))
                    passwordMismatchError = obj.getString(locale);
                if (obj.getString("LabelKey").equals("set_password"))
                    setPasswordTitle = obj.getString(locale);
                if (obj.getString("LabelKey").equals("update_info"))
                    obj.getString(locale);
                if (obj.getString("LabelKey").equals("registration"))
                    registrationTitle = obj.getString(locale);
                if (obj.getString("LabelKey").equals("password_length_validation_message"))
                    passwordLengthError = obj.getString(locale);
                if (obj.getString("LabelKey").equals("first_name")) {
                    String text = obj.getString(locale);
                    firstNameField.setHint(text);
                }
                if (obj.getString("LabelKey").equals("last_name")) {
                    String text = obj.getString(locale);
                    lastNameField.setHint(text);
                }
                if (obj.getString("LabelKey").equals("password_label")) {
                    String text = obj.getString(locale);
                    passwordField.setHint(text);
                }
                if (obj.getString("LabelKey").equals("confirm_password")) {
                    String text = obj.getString(locale);
                    confirmPasswordField.setHint(text);
                }
                if (obj.getString("LabelKey").equals("save"))
                    obj.getString(locale);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached only in set-password mode. It checks the two password fields and posts the new
     * password for userId.
     */
    private void submitPassword() {
        // Both values are trimmed, so leading and trailing spaces are not counted in the length
        // check and are not sent.
        String password = passwordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();

        if (password.isEmpty()) {
            Toast.makeText(V2RegistrationActivity.this, passwordError.isEmpty() ? getString(R.string.enter_password_txt) : passwordError, Toast.LENGTH_SHORT).show();
            passwordField.requestFocus();
        } else if (password.length() < 6 || password.length() > 10) {
            Toast.makeText(V2RegistrationActivity.this, passwordLengthError.isEmpty() ? getString(R.string.password_length_validation_message) : passwordLengthError, Toast.LENGTH_SHORT).show();
            passwordField.requestFocus();
        } else if (!password.equals(confirmPassword)) {
            Toast.makeText(V2RegistrationActivity.this, passwordMismatchError.isEmpty() ? getString(R.string.password_not_matched_txt) : passwordMismatchError, Toast.LENGTH_SHORT).show();
            confirmPasswordField.requestFocus();
        } else {
            // A failing put is only logged, and the request still goes out with whatever keys were
            // added.
            JSONObject obj = new JSONObject();
            try {
                obj.put("LanguageCode", Manager.getSavedLocale());
                obj.put("UserID", userId);
                obj.put("Password", password);
                obj.put("DeviceType", "Android");
                obj.put("KitchenID", Manager.getInstance().kitchenId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Shows the loaded please-wait label, or its resource, while the request runs. On
            // success it toasts the server message, returns RESULT_OK and finishes; on failure it
            // toasts the message and stays.
            new RequestTask(this, 4001, "https://api.example/whitelabel/api/user/setpassword", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {

                @Override
                public void onTaskResult(ApiResponse a_Response) {
                    if (a_Response.success) {
                        Toast.makeText(V2RegistrationActivity.this, a_Response.message, Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    } else
                        Toast.makeText(V2RegistrationActivity.this, a_Response.message, Toast.LENGTH_LONG).show();
                }
            }).execute(obj);
        }
    }

    /**
     * Reached only in registration mode once the agreement box is checked. It checks the inputs
     * and posts the new account.
     */
    private void submitRegistration() {
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();

        // Overwrites the email member with the field's text, so a social-profile email that the
        // user edited or cleared is not what gets sent.
        email = emailField.getText().toString().trim();

        // The checks run in order (first name, last name, email present, email format, gender,
        // password match), and the first failure stops the submit. The password may stay empty.
        if (firstName.isEmpty()) {
            Toast.makeText(V2RegistrationActivity.this, firstNameError.isEmpty() ? getString(R.string.enter_first_name) : firstNameError, Toast.LENGTH_SHORT).show();
            firstNameField.requestFocus();
        } else if (lastName.isEmpty()) {
            Toast.makeText(V2RegistrationActivity.this, lastNameError.isEmpty() ? getString(R.string.enter_last_name) : lastNameError, Toast.LENGTH_SHORT).show();
            lastNameField.requestFocus();
        } else if (email.isEmpty()) {
            Toast.makeText(V2RegistrationActivity.this, getString(R.string.enter_email_val_txt), Toast.LENGTH_SHORT).show();
            emailField.requestFocus();
        } else if (!EmailValidator.isValidEmail(email)) {
            Toast.makeText(V2RegistrationActivity.this, getString(R.string.enter_valid_email_val_txt), Toast.LENGTH_SHORT).show();
            emailField.requestFocus();
        } else if (genderId == 0) {
            Toast.makeText(V2RegistrationActivity.this, genderError.isEmpty() ? getString(R.string.select_gender) : genderError, Toast.LENGTH_SHORT).show();
        } else if (!password.equals(confirmPassword)) {
            Toast.makeText(V2RegistrationActivity.this, passwordMismatchError.isEmpty() ? getString(R.string.password_not_matched_txt) : passwordMismatchError, Toast.LENGTH_SHORT).show();
            confirmPasswordField.requestFocus();
        } else {
            JSONObject obj = new JSONObject();
            try {
                obj.put("LanguageCode", Manager.getSavedLocale());
                obj.put("CountryCode", countryCode);
                obj.put("MobileNumber", mobileNumber);
                // Name joins the trimmed parts with one space, for example "A" and "B" give "A B".
                obj.put("Name", firstName + " " + lastName);
                obj.put("FirstName", firstName);
                obj.put("LastName", lastName);
                obj.put("GenderID", genderId);
                obj.put("Password", password);
                obj.put("DeviceType", "Android");
                obj.put("KitchenID", Manager.getInstance().kitchenId);
                obj.put("SocialMediaType", socialMediaType);
                obj.put("SocialMediaID", socialMediaId);
                obj.put("Email", email);
                obj.put("FID", verificationId);
                // UDID is the device's Android id as returned by Manager.
                obj.put("UDID", Manager.getInstance().getAndroidId());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            new RequestTask(this, 4012, "https://api.example/whitelabel/api/user/register", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
                @Override
                public void onTaskResult(ApiResponse a_Response) {
                    // Success returns RESULT_OK and finishes without a toast; failure toasts the
                    // server message and keeps the form.
                    if (a_Response.success) {
                        setResult(RESULT_OK);
                        finish();
                    } else
                        Toast.makeText(V2RegistrationActivity.this, a_Response.message, Toast.LENGTH_LONG).show();
                }
            }).execute(obj);
        }
    }

    /**
     * Reached only in edit mode after editProfile has shown the save text. It runs the
     * registration checks minus the password ones and posts the edited profile.
     */
    private void submitProfileUpdate() {

        // Final so the success callback can write the same values back into profileJson.
        final String firstName = firstNameField.getText().toString().trim();
        final String lastName = lastNameField.getText().toString().trim();

        email = emailField.getText().toString().trim();

        if (firstName.isEmpty()) {
            Toast.makeText(V2RegistrationActivity.this, firstNameError.isEmpty() ? getString(R.string.enter_first_name) : firstNameError, Toast.LENGTH_SHORT).show();
            firstNameField.requestFocus();
        } else if (lastName.isEmpty()) {
            Toast.makeText(V2RegistrationActivity.this, lastNameError.isEmpty() ? getString(R.string.enter_last_name) : lastNameError, Toast.LENGTH_SHORT).show();
            lastNameField.requestFocus();
        } else if (email.isEmpty()) {
            Toast.makeText(V2RegistrationActivity.this, getString(R.string.enter_email_val_txt), Toast.LENGTH_SHORT).show();
            emailField.requestFocus();
        } else if (!EmailValidator.isValidEmail(email)) {
            Toast.makeText(V2RegistrationActivity.this, getString(R.string.enter_valid_email_val_txt), Toast.LENGTH_SHORT).show();
            emailField.requestFocus();
        } else if (genderId == 0) {
            Toast.makeText(V2RegistrationActivity.this, genderError.isEmpty() ? getString(R.string.select_gender) : genderError, Toast.LENGTH_SHORT).show();
        } else {
            // The body carries only email, names, gender and routing keys, with no mobile number
            // or password.
            JSONObject obj = new JSONObject();
            try {
                obj.put("LanguageCode", Manager.getSavedLocale());
                obj.put("Email", email);
                obj.put("FirstName", firstName);
                obj.put("LastName", lastName);
                obj.put("GenderID", genderId);
                obj.put("DeviceType", "Android");
                obj.put("KitchenID", Manager.getInstance().kitchenId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            new RequestTask(this, 4001, "https://api.example/whitelabel/api/profile/updateinfo", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
                @Override
                public void onTaskResult(ApiResponse a_Response) {
                    if (a_Response.success) {
                        try {
                            Toast.makeText(V2RegistrationActivity.this, "Update successfully!", Toast.LENGTH_SHORT).show();
                            // Mirrors the accepted values into the stored user details so that
                            // opening edit mode again shows them.
                            profileJson.put("Name", firstName + " " + lastName);
                            profileJson.put("FirstName", firstName);
                            profileJson.put("LastName", lastName);
                            profileJson.put("GenderID", genderId);
                            profileJson.put("Email", email);
                            Manager.getInstance().getPrefsStore().setUserDetails(profileJson.toString());
                            // Returns the views to their read-only state before the activity
                            // finishes.
                            firstNameEditIcon.setVisibility(View.VISIBLE);
                            lastNameEditIcon.setVisibility(View.VISIBLE);
                            genderEditIcon.setVisibility(View.VISIBLE);
                            saveText.setVisibility(View.INVISIBLE);
                            firstNameField.setEnabled(false);
                            lastNameField.setEnabled(false);
                            genderText.setEnabled(false);

                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else
                        Toast.makeText(V2RegistrationActivity.this, a_Response.message, Toast.LENGTH_LONG).show();
                }
            }).execute(obj);
        }
    }

    /**
     * Switches edit mode from read-only to editable. Unlike the pencil icons, this also enables
     * the email field, and it swaps the footer and edit icon for the save text and terms layout.
     */
    public void editProfile(View view) {
        findViewById(R.id.edit_icon_img).setVisibility(View.GONE);
        emailField.setEnabled(true);
        firstNameField.setEnabled(true);
        lastNameField.setEnabled(true);
        genderText.setEnabled(true);
        findViewById(R.id.term_condition_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.save_tv).setVisibility(View.VISIBLE);
        findViewById(R.id.footer_layout).setVisibility(View.GONE);
    }

    /**
     * Clears the login flag and all stored preferences, logs the user out through Manager, resets
     * the sync state, and then closes this screen.
     */
    public void onLogout(View view) {
        Manager.getInstance().getPrefsStore().setLoginStatus(false);
        Manager.getInstance().getPrefsStore().clearAll();
        Manager.getInstance().logoutUser();
        Toast.makeText(this, "Logout Successfully!", Toast.LENGTH_SHORT).show();
        Manager.getInstance().resetSyncState();
        finish();
    }

    /**
     * Only defers to the superclass; no screen state is refreshed on resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

    }
}
