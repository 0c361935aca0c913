/*
 * Runs one screen in three modes, chosen by intent extras: new registration, setting a password,
 * or viewing and editing profile details. onCreate binds the views, calls loadLabels to pull
 * localized texts from stored master data, and reads the extras. It then fills the fields from a
 * social profile or from the stored user details, and hides the views the mode does not use. The
 * save button dispatches on the mode field to submitRegistration, submitPassword or
 * submitProfileUpdate; each validates input, shows a toast on the first failure and otherwise
 * posts a JSON body through RequestTask, whose callback finishes or updates the screen. Every
 * label string field starts empty and, while empty, is replaced by a string resource at the point
 * of use.
 */
package com.jalratix.shopnow;

import android.content.DialogInterface;
import android.content.Intent;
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

public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener{

    private EditText firstNameField,lastNameField,passwordField,confirmPasswordField;
    private TextView genderField,saveButton,mobileText,titleText,termsText;
    private CheckBox agreeCheckBox;
    private ImageView firstNameEdit, lastNameEdit, genderEdit,backIcon;
    // mode: 0 = registration, 1 = set password, 2 = edit profile info
    private int mode = -1, genderId = 0;
    /**
     * Both come from the "MOBILE" and "UserID" extras. mobileNumber goes into the registration
     * body and the displayed "+code-number" text, while userId goes only into the set-password
     * body.
     */
    private String mobileNumber = "", userId = "";
    /**
     * Holds the Labels array of the "MobileRegistrationScreen" form once loadLabels finds it, and
     * stays empty otherwise.
     */
    private JSONArray labels = new JSONArray();
    /**
     * Localized texts filled by loadLabels; an empty value means the matching string resource is
     * shown instead.
     */
    private String genderError = "", firstNameError = "",lastNameError = "",genderCaption = "",maleLabel = "",femaleLabel = "",
    passwordError = "",passwordMismatchError = "",setPasswordLabel = "",registrationLabel = "",passwordLengthError = "",agreeError = "";
    /**
     * countryCode keeps this default unless the "COUNTRY_CODE" extra overrides it. email, socialId
     * and socialType stay empty unless a social profile prefill succeeds, and verificationId comes
     * from the "VerificationId" extra and is sent as "FID".
     */
    private String countryCode = "965",email = "",socialId = "",socialType = "",verificationId = "";
    /**
     * Parsed stored user details, set only in edit mode (mode 2); submitProfileUpdate writes the
     * new name and gender back into it before storing it again.
     */
    private JSONObject profileJson;

    /**
     * Parses the stored labels master data as a JSON array of forms and takes the first form whose
     * FormName is "MobileRegistrationScreen". It then scans that form's labels, matching each
     * LabelKey and reading the value stored under the current locale code. Because it sets hints
     * and the save text directly, it must run after those views are found, and before onCreate
     * sets the title from setPasswordLabel or registrationLabel. A JSONException, such as a label
     * lacking the locale key, stops the scan there, and later labels keep their empty defaults.
     */
    private void loadLabels(){
        DebugLogger.log("languageInit","isEmpty : "+Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty());
        // Nothing is stored yet, so every label stays empty and the resource fallbacks apply.
        if(Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) return;
        try {
            JSONArray jsonArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            for(int i = 0;i<jsonArray.length();i++){
                if(jsonArray.getJSONObject(i).getString("FormName").equals("MobileRegistrationScreen")){
                    labels = jsonArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }
            // If no form matched, labels is still the empty array and this loop does nothing.
            for(int i = 0;i<labels.length();i++){
                JSONObject jsonObject = labels.getJSONObject(i);
                // The returned locale code is used as the key into each label object.
                String locale = Manager.getSavedLocale();
                if(jsonObject.getString("LabelKey").equals("gender_caption")) {
                    genderCaption = jsonObject.getString(locale);
                    genderField.setHint(genderCaption);
                }
                if(jsonObject.getString("LabelKey").equals("male_label")) maleLabel  = jsonObject.getString(locale);
                if(jsonObject.getString("LabelKey").equals("female_label")) femaleLabel  = jsonObject.getString(locale);
                if(jsonObject.getString("LabelKey").equals("enter_first_name")) firstNameError  = jsonObject.getString(locale);
                if(jsonObject.getString("LabelKey").equals("enter_last_name")) lastNameError  = jsonObject.getString(locale);

                if(jsonObject.getString("LabelKey").equals("password_caption")) passwordError  = jsonObject.getString(locale);
                if(jsonObject.getString("LabelKey").equals("password_valimessage")) passwordMismatchError  = jsonObject.getString(locale);
                if(jsonObject.getString("LabelKey").equals("set_password")) setPasswordLabel  = jsonObject.getString(locale);
                if(jsonObject.getString("LabelKey").equals("update_info")) jsonObject.getString(locale);
                if(jsonObject.getString("LabelKey").equals("registration")) registrationLabel  = jsonObject.getString(locale);
                if(jsonObject.getString("LabelKey").equals("password_length_validation_message")) passwordLengthError  = jsonObject.getString(locale);

                if(jsonObject.getString("LabelKey").equals("first_name")) {
                    String labelString = jsonObject.getString(locale);
                    firstNameField.setHint(labelString);
                }
                if(jsonObject.getString("LabelKey").equals("last_name")) {
                    String labelString = jsonObject.getString(locale);
                    lastNameField.setHint(labelString);
                }
                if(jsonObject.getString("LabelKey").equals("password_label")) {
                    String labelString = jsonObject.getString(locale);
                    passwordField.setHint(labelString);
                }
                if(jsonObject.getString("LabelKey").equals("confirm_password")) {
                    String labelString = jsonObject.getString(locale);
                    confirmPasswordField.setHint(labelString);
                }
                if(jsonObject.getString("LabelKey").equals("save")) {
                    String labelString = jsonObject.getString(locale);
                    saveButton.setText(labelString);
                }
            }
        }catch (JSONException jex){
            jex.printStackTrace();
        }
    }

    /**
     * Set-password flow (mode 1). It checks, in order, that the trimmed password is non-empty, is
     * 6 to 10 characters long inclusive, and equals the trimmed confirmation; the first failing
     * check shows its message, focuses the field and stops. Only then is the body with UserID and
     * the password sent.
     */
    private void submitPassword(){
        String password = passwordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();
        if(password.isEmpty()){
            Toast.makeText(this,passwordError.isEmpty() ? getString(R.string.enter_password_txt) :passwordError,Toast.LENGTH_SHORT).show();
            passwordField.requestFocus();
            return;
        }
        // Bounds are inclusive: "abcde" (5) fails, "abcdef" (6) and any 10-character value pass,
        // and 11 characters fail. Trimming happens first, so surrounding spaces do not count.
        if(password.length() < 6 || password.length() >10){
            Toast.makeText(this,passwordLengthError.isEmpty() ? getString(R.string.password_length_validation_message) : passwordLengthError,Toast.LENGTH_SHORT).show();
            passwordField.requestFocus();
            return;
        }
        if(!password.equals(confirmPassword)){
            Toast.makeText(this,passwordMismatchError.isEmpty() ? getString(R.string.password_not_matched_txt) : passwordMismatchError,Toast.LENGTH_SHORT).show();
            confirmPasswordField.requestFocus();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("LanguageCode",Manager.getSavedLocale());
            jsonObject.put("UserID",userId);
            jsonObject.put("Password",password);
            jsonObject.put("DeviceType","Android");
            jsonObject.put("KitchenID",Manager.getInstance().kitchenId);
        }catch (JSONException jex){jex.printStackTrace();}
        // The wait message uses the shared pleaseWaitLabel, or the please_wait resource when that
        // is empty.
        RequestTask requestTask = new RequestTask(this, 4001, "https://api.example/whitelabel/api/user/setpassword", true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse apiResponse) {
                        // On success the server message is shown and RESULT_OK is returned to the
                        // caller; on failure the screen stays open for another try.
                        if (apiResponse.success){
                            Toast.makeText(RegistrationActivity.this,apiResponse.message,Toast.LENGTH_LONG).show();
                            setResult(RESULT_OK);
                            finish();
                        }else{
                            Toast.makeText(RegistrationActivity.this,apiResponse.message,Toast.LENGTH_LONG).show();
                        }
                    }
                });
        requestTask.execute(jsonObject);
    }

    /**
     * Registration flow (mode 0), reached only when the agreement box is checked. Validation runs
     * first name, last name, gender, then the same password rules as submitPassword, stopping at
     * the first failure. The body carries both the joined Name and the separate name parts, plus
     * social fields that are empty strings when no social prefill happened.
     */
    private void submitRegistration(){
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();
        if(firstName.isEmpty()){
            Toast.makeText(this,firstNameError.isEmpty() ? getString(R.string.enter_first_name) : firstNameError,Toast.LENGTH_SHORT).show();
            firstNameField.requestFocus();
            return;
        }
        if(lastName.isEmpty()){
            Toast.makeText(this,lastNameError.isEmpty() ? getString(R.string.enter_last_name) : lastNameError,Toast.LENGTH_SHORT).show();
            lastNameField.requestFocus();
            return;
        }
        // genderId stays 0 until a choice is made in the gender dialog; there is no field to focus
        // here, so only the message is shown.
        if(genderId == 0){
            Toast.makeText(this,genderError.isEmpty() ? getString(R.string.select_gender) : genderError,Toast.LENGTH_SHORT).show();
            return;
        }

        if(password.isEmpty()){
            Toast.makeText(this,passwordError.isEmpty() ? getString(R.string.enter_password_txt) :passwordError,Toast.LENGTH_SHORT).show();
            passwordField.requestFocus();
            return;
        }
        if(password.length() < 6 || password.length() >10){
            Toast.makeText(this,passwordLengthError.isEmpty() ? getString(R.string.password_length_validation_message) : passwordLengthError,Toast.LENGTH_SHORT).show();
            passwordField.requestFocus();
            return;
        }
        if(!password.equals(confirmPassword)){
            Toast.makeText(this,passwordMismatchError.isEmpty() ? getString(R.string.password_not_matched_txt) : passwordMismatchError,Toast.LENGTH_SHORT).show();
            confirmPasswordField.requestFocus();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("CountryCode", countryCode);
            jsonObject.put("MobileNumber", mobileNumber);
            // The parts are joined with one space, so "Ana" and "Lopez" give "Ana Lopez"; the
            // edit-mode split in onCreate relies on this form.
            jsonObject.put("Name",firstName+" "+lastName);
            jsonObject.put("FirstName",firstName);
            jsonObject.put("LastName",lastName);
            jsonObject.put("GenderID",genderId);
            jsonObject.put("Password", password);
            jsonObject.put("DeviceType", "Android");
            jsonObject.put("KitchenID", Manager.getInstance().kitchenId);

            jsonObject.put("SocialMediaType",socialType);
            jsonObject.put("SocialMediaID",socialId);
            jsonObject.put("Email",email);

            // verificationId, passed in as the "VerificationId" extra, goes out under this key.
            jsonObject.put("FID",verificationId);
            jsonObject.put("UDID", Manager.getInstance().getAndroidId());
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
        RequestTask requestTask = new RequestTask(this, 4012, "https://api.example/whitelabel/api/user/register", true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse apiResponse) {
                        // Success finishes with RESULT_OK and no toast. Failure keeps the form
                        // filled so the user can correct it and resubmit.
                        if (apiResponse.success) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(RegistrationActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        requestTask.execute(jsonObject);
    }

    /**
     * Profile update flow (mode 2). It validates names and gender like registration but sends no
     * password, mobile number or user id. Its callback uses profileJson, which onCreate sets only
     * in mode 2, the only mode whose save button calls this method.
     */
    private void submitProfileUpdate(){
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        if(firstName.isEmpty()){
            Toast.makeText(this,firstNameError.isEmpty() ? getString(R.string.enter_first_name) : firstNameError,Toast.LENGTH_SHORT).show();
            firstNameField.requestFocus();
            return;
        }
        if(lastName.isEmpty()){
            Toast.makeText(this,lastNameError.isEmpty() ? getString(R.string.enter_last_name) : lastNameError,Toast.LENGTH_SHORT).show();
            lastNameField.requestFocus();
            return;
        }
        if(genderId == 0){
            Toast.makeText(this,genderError.isEmpty() ? getString(R.string.select_gender) : genderError,Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("LanguageCode",Manager.getSavedLocale());
            jsonObject.put("FirstName",firstName);
            jsonObject.put("LastName",lastName);
            jsonObject.put("GenderID",genderId);
            jsonObject.put("DeviceType","Android");
            jsonObject.put("KitchenID",Manager.getInstance().kitchenId);
        }catch (JSONException jex){jex.printStackTrace();}
        RequestTask requestTask = new RequestTask(this, 4001, "https://api.example/whitelabel/api/profile/updateinfo", true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse apiResponse) {
                        // After success the cached user details are rewritten with the new Name
                        // and GenderID. The screen then returns to its read-only state: edit icons
                        // back, save hidden, fields disabled.
                        if (apiResponse.success){
                            try {
                                profileJson.put("Name", firstName + " " + lastName);
                                profileJson.put("GenderID", genderId);
                                Manager.getInstance().getPrefsStore().setUserDetails(profileJson.toString());
                                firstNameEdit.setVisibility(View.VISIBLE);
                                lastNameEdit.setVisibility(View.VISIBLE);
                                genderEdit.setVisibility(View.VISIBLE);
                                saveButton.setVisibility(View.INVISIBLE);
                                firstNameField.setEnabled(false);
                                lastNameField.setEnabled(false);
                                genderField.setEnabled(false);
                            } catch (JSONException jex) {
                                jex.printStackTrace();
                            }
                        }else{
                            Toast.makeText(RegistrationActivity.this,apiResponse.message,Toast.LENGTH_LONG).show();
                        }
                    }
                });
        requestTask.execute(jsonObject);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
         case R.id.user_f_name_edit:
         case R.id.user_l_name_edit:
             if((int)view.getTag() == 0) {
                 firstNameEdit.setVisibility(View.INVISIBLE);
                 lastNameEdit.setVisibility(View.INVISIBLE);
                 firstNameField.setEnabled(true);
                 lastNameField.setEnabled(true);
                 saveButton.setVisibility(View.VISIBLE);
             }
             break;
         case R.id.user_gender_edit:
             if((int)view.getTag() == 0) {
                 genderEdit.setVisibility(View.INVISIBLE);
                 genderField.setEnabled(true);
                 saveButton.setVisibility(View.VISIBLE);
             }
             break;
         // Opens the policy page in whichever app handles ACTION_VIEW for the link.
         case R.id.t_and_c_tv:
             Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.example/privacypolicy/"));
             startActivity(intent);
             break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // Installs CrashReporter as the process-wide handler for uncaught exceptions on every
        // thread, not just for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        agreeCheckBox = findViewById(R.id.agree_cb);
        termsText = findViewById(R.id.t_and_c_tv);
        termsText.setOnClickListener(this);
        titleText = findViewById(R.id.title_tv);
        firstNameEdit = findViewById(R.id.user_f_name_edit);
        firstNameEdit.setOnClickListener(this);
        firstNameEdit.setTag(0);
        lastNameEdit = findViewById(R.id.user_l_name_edit);
        lastNameEdit.setOnClickListener(this);
        lastNameEdit.setTag(0);
        genderEdit = findViewById(R.id.user_gender_edit);
        genderEdit.setOnClickListener(this);
        genderEdit.setTag(0);
        backIcon =  findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegistrationActivity.this.finish();
            }
        });
         // Right-to-left locales, judged from the saved "locale_settings" preference, get the
         // mirrored back arrow.
         if(LocaleUtils.isRtlLanguage(PreferenceManager.getDefaultSharedPreferences(this).getString("locale_settings", ""))){
             backIcon.setImageResource(R.drawable.back_icon_white_reverse);
         }
        firstNameField = findViewById(R.id.user_fname_etv);
        lastNameField = findViewById(R.id.user_lname_etv);
        passwordField = findViewById(R.id.password_etv);
        confirmPasswordField = findViewById(R.id.confirm_password_etv);
        genderField = findViewById(R.id.gender_tv);
        saveButton = findViewById(R.id.save_tv);
        mobileText = findViewById(R.id.mobile_etv);
        loadLabels();
        // Offers two choices: index 0 maps to genderId 1 and index 1 to genderId 2, which keeps 0
        // meaning "not chosen". In edit mode the field is disabled until its edit icon is tapped,
        // and a disabled view does not fire this listener.
        genderField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                builder.setTitle(genderCaption.isEmpty() ? getString(R.string.select_gender) : genderCaption);
                String[] animals = new String[]{maleLabel.isEmpty() ? getString(R.string.male) : maleLabel,
                        femaleLabel.isEmpty() ? getString(R.string.female) : femaleLabel};
                builder.setItems(animals, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                genderId = 1;
                                genderField.setText(maleLabel.isEmpty() ? getString(R.string.male) : maleLabel);
                                break;
                            case 1:
                                genderId = 2;
                                genderField.setText(femaleLabel.isEmpty() ? getString(R.string.female) : femaleLabel);
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });
        Intent intent = getIntent();
        // Each extra overrides its field only when present; otherwise the field keeps its initial
        // value.
        if(intent.hasExtra("UserID")) userId = intent.getStringExtra("UserID");
        if(intent.hasExtra("MOBILE")) mobileNumber = intent.getStringExtra("MOBILE");
        if(intent.hasExtra("COUNTRY_CODE")) countryCode = intent.getStringExtra("COUNTRY_CODE");
        if(intent.hasExtra("VerificationId")) verificationId = intent.getStringExtra("VerificationId");
        // Shown as "+", the code, "-", then the number; for example, code 12 and number 3456 give
        // "+12-3456". Edit mode overwrites this text with the stored MobileNumber.
        mobileText.setText("+"+countryCode+"-"+mobileNumber);
        if(intent.hasExtra("IsForSetPassword")){
            mode = 1;
            titleText.setText(setPasswordLabel.isEmpty() ? getString(R.string.set_password) : setPasswordLabel);
        }
        else if(intent.hasExtra("NewRegistration")){
            mode = 0;
            titleText.setText(registrationLabel.isEmpty() ? getString(R.string.registration) : registrationLabel);
            try {
                // Social prefill from facebookProfile is tried before googleProfile, and only when the
                // object has an "id". If first_name or last_name is missing, the exception skips
                // the rest, so socialId and socialType stay "".
                if (Manager.getInstance().facebookProfile.has("id")) {
                    firstNameField.setText(Manager.getInstance().facebookProfile.getString("first_name"));
                    lastNameField.setText(Manager.getInstance().facebookProfile.getString("last_name"));
                    socialId = Manager.getInstance().facebookProfile.getString("id");
                    socialType = "Facebook";
                    if(Manager.getInstance().facebookProfile.has("email"))
                        email = Manager.getInstance().facebookProfile.getString("email");
                } else if (Manager.getInstance().googleProfile.has("id")) {
                    firstNameField.setText(Manager.getInstance().googleProfile.getString("first_name"));
                    lastNameField.setText(Manager.getInstance().googleProfile.getString("last_name"));
                    socialType = "Google";
                    socialId = Manager.getInstance().googleProfile.getString("id");
                    if(Manager.getInstance().googleProfile.has("email"))
                        email = Manager.getInstance().googleProfile.getString("email");
                }
            }catch (JSONException jex){jex.printStackTrace();}
        }
        else if(intent.hasExtra("EditUserInfo")){
            mode = 2;
            titleText.setText(getString(R.string.profile_info));
            try{
                profileJson = new JSONObject(Manager.getInstance().getPrefsStore().getUserDetails());
                mobileText.setText("+"+countryCode+"-"+ profileJson.getString("MobileNumber"));
                // The stored Name is split at spaces: "Ana Maria Lopez" gives first name "Ana" and
                // last name "Maria Lopez", which is the text after the first word, trimmed. A
                // one-word name leaves the last name field empty, and any JSONException stops the
                // remaining prefill.
                String[] nameSurName = profileJson.getString("Name").split(" ");
                firstNameField.setText(nameSurName[0]);
                if(nameSurName.length >= 2) {
                    // drop only the leading first name, not every occurrence of it
                    String without = profileJson.getString("Name").substring(nameSurName[0].length());
                    lastNameField.setText(without.trim());
                }
                // Any value other than 1, including 0, shows the female label.
                genderId = profileJson.getInt("GenderID");
                if(genderId == 1){
                    genderField.setText(maleLabel.isEmpty() ? getString(R.string.male) : maleLabel);
                }else{
                    genderField.setText(femaleLabel.isEmpty() ? getString(R.string.female) : femaleLabel);
                }
            }catch (JSONException jex){jex.printStackTrace();}
        }
        // Set-password mode hides the name, gender, mobile, divider and agreement views, leaving
        // only the two password fields and save.
        if(mode == 1){
            firstNameField.setVisibility(View.GONE);
            lastNameField.setVisibility(View.GONE);
            genderField.setVisibility(View.GONE);
            mobileText.setVisibility(View.GONE);
            findViewById(R.id.line_0_0).setVisibility(View.GONE);
            findViewById(R.id.line_0).setVisibility(View.GONE);
            findViewById(R.id.line_1).setVisibility(View.GONE);
            findViewById(R.id.line_2).setVisibility(View.GONE);
            agreeCheckBox.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
        }
        else if(mode == 2){
            // Edit mode starts read-only: password and agreement views are hidden, fields are
            // disabled, and the edit icons are visible while save stays invisible until onClick
            // unlocks a field.
            agreeCheckBox.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
            firstNameEdit.setVisibility(View.VISIBLE);
            lastNameEdit.setVisibility(View.VISIBLE);
            genderEdit.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            passwordField.setVisibility(View.GONE);
            confirmPasswordField.setVisibility(View.GONE);
            findViewById(R.id.line_3).setVisibility(View.GONE);
            findViewById(R.id.line_4).setVisibility(View.GONE);
            firstNameField.setEnabled(false);
            lastNameField.setEnabled(false);
            genderField.setEnabled(false);
        }else{
            // Reached for mode 0 and also when mode is still -1.
            agreeCheckBox.setVisibility(View.VISIBLE);
            termsText.setVisibility(View.VISIBLE);
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatches on mode. Registration also needs the agreement box checked; otherwise
                // only a message is shown.
                if(mode == 1) submitPassword();
                else if(mode == 0) {
                    if(agreeCheckBox.isChecked()) {
                        submitRegistration();
                    }else{
                        Toast.makeText(RegistrationActivity.this,agreeError.isEmpty() ? getString(R.string.please_accept_agreement) : agreeError,Toast.LENGTH_SHORT).show();
                    }
                }
                else if(mode == 2) submitProfileUpdate();
            }
        });

        // The offline screen is started on top, but the rest of onCreate has already run, so this
        // screen stays underneath it.
        if(!NetworkUtils.isNetworkConnected(this)){
            Intent mintent = new Intent(this, InternetIssueActivity.class);
            startActivity(mintent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
