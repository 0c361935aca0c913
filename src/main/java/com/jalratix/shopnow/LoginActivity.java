/*
 * Drives a two-stage mobile login: the typed number is first checked against a verify endpoint,
 * and only a number reported as registered enables the password field and lets the same button
 * post the credentials to a login endpoint. An InputTextWatcher keeps the fields mobileNumber and
 * password in step with the inputs, and editing the number drops the verified state again. A
 * number that is not registered can go down an OTP path whose screens chain through
 * onActivityResult (OTP check, registration, location) before this activity finishes with a result
 * code. On-screen text comes from cached label master data keyed by the saved locale.
 */
package com.jalratix.shopnow;

import android.app.Dialog;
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

import com.jalratix.shopnow.callback.FlagCallback;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.BitmapUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.utils.view.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is activity class for login screen. This class
 * contain all visual elements on this login screen and
 * logical part of it.
 */

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Holds the "Labels" array of the MobileLoginScreen form from the label master data, and stays
	 * an empty array when no such form is found.
	 */
	private JSONArray labels = new JSONArray();
	private EditText mobileNumberEditText;
	private EditText passwordEditText;
	private String mobileNumber = ""; /* String to store username/mobile number of user */
	private String password = ""; /* String to store password entered by user */
	/**
	 * Sent with the login and OTP requests, and read by updateNumberLengthFilter to choose the
	 * allowed number length.
	 */
	private String countryCode = "965"; /* String to store country code */
	private TextView forgotPasswordText;
	private ImageView backIcon;
	private ImageView backgroundImage;
	private TextView loginButton;
	/**
	 * Expected digit count for the current country code; afterTextChanged and onClick call
	 * verifyMobileNumber only when the trimmed number has exactly this length.
	 */
	private int numberLength = 8; /* variable to store length of number should be */
	/**
	 * Set true only when the verify response reports the number as Registered; it gates the
	 * password field and decides whether the login button verifies the number or logs in.
	 */
	private boolean isNumberVerified = false;
	private LinearLayout optionalLoginLayout;
	/**
	 * Snapshot of the country code and number taken at the moment verification succeeded.
	 */
	private String verifiedCountryCode;
	private String verifiedMobileNumber;

	/**
	 * Localized messages filled by loadLabels; they stay empty when the label is missing, and only
	 * loginFailedMessage falls back to R.string.login_failed at the point of use.
	 */
	private String mobileInvalidCaption = "";
	private String passwordCaption = "";
	private String loginFailedMessage = "";


	/**
	 * Parses the cached label master data, picks the MobileLoginScreen form, and applies each
	 * label's text for the saved locale to a view, a caption field or a shared Manager label; it
	 * must run after onCreate has looked up the views it writes to.
	 */
	private void loadLabels() {
		// With no cached data nothing changes, so the views keep their layout text and the
		// captions stay empty.
		if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
			return;
		}

		JSONArray mLabelsArray = null;
		try {
			mLabelsArray = new JSONArray(
					Manager.getInstance().getPrefsStore().getLabelsMasterData());

			for (int i = 0; i < mLabelsArray.length(); i++) {

				// Only the first form with this name is used.
				if (mLabelsArray.getJSONObject(i).getString("FormName").equals("MobileLoginScreen")) {

					labels = mLabelsArray.getJSONObject(i).getJSONArray(
							"Labels");
					break;
				}
			}
			DebugLogger.log("LoginActivity", "mThisScreenLanguageArray : "+labels.toString());
			for (int i1 = 0; i1 < labels.length(); i1++) {
				JSONObject mKey = labels.getJSONObject(i1);
				// The locale code doubles as the JSON key that holds each translation; a label
				// without that key throws JSONException, which ends the loop and skips every label
				// after it.
				String mShortCode = Manager.getSavedLocale();

				if (mKey.getString("LabelKey").equals("mobilenumber_label")) {
					String transText = mKey.getString(mShortCode);
					mobileNumberEditText.setHint(transText);
				}


				if (mKey.getString("LabelKey").equals("password_label")) {
					String transText = mKey.getString(mShortCode);
					passwordEditText.setHint(transText);
				}


				if (mKey.getString("LabelKey").equals("forgotpassword_label")) {
					String transText = mKey.getString(mShortCode);
					forgotPasswordText.setText(transText);
				}


				if (mKey.getString("LabelKey").equals("mobilenumber_caption")) {
					String transText = mKey.getString(mShortCode);

				}


				if (mKey.getString("LabelKey").equals("mobilenumber_validcaption")) {
					String transText = mKey.getString(mShortCode);
					mobileInvalidCaption = transText;
				}


				if (mKey.getString("LabelKey").equals("password_caption")) {
					String transText = mKey.getString(mShortCode);

					passwordCaption = transText;
				}


				if (mKey.getString("LabelKey").equals("login_button")) {
					String transText = mKey.getString(mShortCode);
					loginButton.setText(transText);
				}


				if (mKey.getString("LabelKey").equals("login_signup")) {
					String transText = mKey.getString(mShortCode);
					((TextView) findViewById(R.id.login_title_tv)).setText(transText);
				}

				if (mKey.getString("LabelKey").equals("login_failed")) {
					loginFailedMessage = mKey.getString(mShortCode);
				}

				//in notaccepting register account alert
				if (mKey.getString("LabelKey").equals("edit")) {
					// These are stored on Manager rather than here so the registration alert in
					// verifyMobileNumber can read them, each falling back to a string resource
					// when empty.
					Manager.getInstance().editLabel = mKey.getString(mShortCode);
				}

				if (mKey.getString("LabelKey").equals("proceed")) {
					Manager.getInstance().proceedLabel = mKey.getString(mShortCode);
				}

				if (mKey.getString("LabelKey").equals("registration_alert_lbl_1")) {
					Manager.getInstance().registrationAlertLabel1 = mKey.getString(mShortCode);
				}

				if (mKey.getString("LabelKey").equals("registration_alert_lbl_2")) {
					Manager.getInstance().registrationAlertLabel2 = mKey.getString(mShortCode);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * validations before login. this function checks validation of fields.
	 * if field contains errors then this function is responsible for improper stuff
	 */
	private void attemptLogin() {
		KeyboardUtils.hideKeyboard(LoginActivity.this);

		// Json object to store data that need to pass to login api call
		JSONObject myJson = new JSONObject();
		// Only emptiness is checked, because attemptLogin is reached from onClick only after
		// verification, which already required the number to match numberLength.
		if (mobileNumber.isEmpty()) {
			Toast.makeText(LoginActivity.this, mobileInvalidCaption, Toast.LENGTH_SHORT).show();
			return;
		}

		if (password.isEmpty()) {
			Toast.makeText(LoginActivity.this, passwordCaption, Toast.LENGTH_SHORT).show();
			return;
		}
		// Add required data to json object
		try {
			// Username carries the mobile number; a JSONException is only printed, so the request
			// still goes out with whatever fields were put.
			myJson.put("LanguageCode", com.jalratix.shopnow.core.Manager.getSavedLocale());
			myJson.put("Username", mobileNumber);
			myJson.put("CountryCode", countryCode);
			myJson.put("Password", password);
			myJson.put("DeviceType", "Android");
			myJson.put("KitchenID", Manager.getInstance().kitchenId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The progress text is Manager.pleaseWaitLabel when set, else the please_wait string.
		RequestTask task = new RequestTask(LoginActivity.this,
				4007, "https://api.example/whitelabel/api/user/login", true, false, com.jalratix.shopnow.core.Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : com.jalratix.shopnow.core.Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
			@Override
			public void onTaskResult(ApiResponse response) {

				if (response.success) {

					// The role id is read back from PrefsStore after the response; a value other
					// than "2" clears all stored prefs and shows the login-failed message instead
					// of finishing.
					if (Manager.getInstance().getPrefsStore().getRoleId().equals("2")) {
						Toast.makeText(LoginActivity.this, response.message, Toast.LENGTH_LONG).show();
						// Finishes with result code 201, the same code the 2007 branch of
						// onActivityResult returns after a completed registration.
						LoginActivity.this.setResult(201);
						finish();

					} else {
						Manager.getInstance().getPrefsStore().clearAll();
						Toast.makeText(LoginActivity.this, LoginActivity.this.loginFailedMessage.isEmpty() ? getString(R.string.login_failed) : LoginActivity.this.loginFailedMessage, Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(LoginActivity.this, response.message, Toast.LENGTH_LONG).show();
				}
			}
		});
		task.execute(myJson);
	}

	/**
	 * Mirrors isNumberVerified onto the password field's enabled state; the watcher calls it on
	 * every text change, so the field locks again as soon as the number is edited.
	 */
	private void updatePasswordField() {
		Log.v("TAG", "passwordEnableUtils mIsVerifiedNumberOnce : " + isNumberVerified);

		if (isNumberVerified) {
			passwordEditText.setEnabled(true);
		} else {
			passwordEditText.setEnabled(false);
		}
	}

	/**
	 * Caps the number input at 10 characters for country code "91" and at 8 otherwise, keeping
	 * numberLength equal to the cap so a full-length entry triggers verification; for example,
	 * with "965" typing the 8th digit calls verifyMobileNumber.
	 */
	private void updateNumberLengthFilter() {
		if (countryCode.equals("91")) {
			mobileNumberEditText.setFilters(new InputFilter[]{
					new InputFilter.LengthFilter(10)});
			numberLength = 10;
		} else {
			mobileNumberEditText.setFilters(new InputFilter[]{
					new InputFilter.LengthFilter(8)});
			numberLength = 8;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Chains the registration flow: a confirmed OTP (2001) opens RegistrationActivity, a
		// finished registration (2006) opens SetLocationActivity, and the location screen's result
		// (2007) ends this activity with 201 on OK or RESULT_OK otherwise.
		if ((requestCode == 2001) && (resultCode == RESULT_OK)) {
			Intent mNewRegIntent = new Intent(LoginActivity.this,
					RegistrationActivity.class).putExtra("NewRegistration", true)
					.putExtra("MOBILE", mobileNumber)
					.putExtra("COUNTRY_CODE", countryCode);
			startActivityForResult(mNewRegIntent,2006);

		} else if ((requestCode == 2006) && (resultCode == RESULT_OK)) {
			Intent mSetLocIntent = new Intent(LoginActivity.this,
					SetLocationActivity.class).putExtra("MOBILE", mobileNumber)
					.putExtra("COUNTRY_CODE", countryCode);
			startActivityForResult(mSetLocIntent, 2007);
		} else if(requestCode==2007){
			if(resultCode==RESULT_OK){
				setResult(201);
				finish();
			} else{
				setResult(RESULT_OK);
				finish();
			}
		}else if ((requestCode == 2002) && (resultCode == RESULT_OK)) {
			Intent mResetPasswordIntent = new Intent();

			Manager.getInstance().getPrefsStore().clearAll();

			startActivity(mResetPasswordIntent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {

		Intent mIntent = new Intent();
		switch (v.getId()) {
			case R.id.login_tv:
				// The same button does double duty: before verification it verifies a full-length
				// number, and afterwards it submits the login.
				if (!isNumberVerified) {
					if (numberLength == mobileNumber.length()) {
						verifyMobileNumber(mobileNumber);
					} else {
						Toast.makeText(LoginActivity.this, mobileInvalidCaption,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					attemptLogin();
				}
				break;
			case R.id.forgot_password_tv:
				startActivityForResult(new Intent(LoginActivity.this,
						ForgotPasswordActivity.class), 2003);
				break;
			case R.id.back_icon_img:
				finish();
				break;
			default:
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Installs CrashReporter as the process-wide default handler for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		backIcon = (ImageView) findViewById(R.id.back_icon_img);
		backIcon.setOnClickListener(this);
		optionalLoginLayout = (LinearLayout) findViewById(R.id.optional_login_layout);
		// The optional login layout stays hidden until a number is verified as registered.
		optionalLoginLayout.setVisibility(View.GONE);

		RelativeLayout loginRootLayout = (RelativeLayout) findViewById(R.id.login_root_layout);
		LinearLayout loginFormlayout = (LinearLayout) findViewById(R.id.login_form_layout);
		backgroundImage = (ImageView) findViewById(R.id.common_bg_imv);
		// Load the background bitmap at a quarter of the screen size
		backgroundImage.setImageBitmap(
				BitmapUtils.decodeSampledBitmap(
						getResources(),
						R.drawable.login_bg,
						KeyboardUtils.getScreenWidth(this)/4,
						KeyboardUtils.getScreenHeight(this)/4));
		forgotPasswordText = (TextView) findViewById(R.id.forgot_password_tv);
		forgotPasswordText.setOnClickListener(this);
		loginButton = (TextView) findViewById(R.id.login_tv);
		loginButton.setOnClickListener(this);
		mobileNumberEditText = (EditText) findViewById(R.id.mobile_number_etv);
		passwordEditText = (EditText) findViewById(R.id.password_etv);

		// Both fields share one watcher class, which dispatches on the view id it was built with.
		mobileNumberEditText.addTextChangedListener(new InputTextWatcher(mobileNumberEditText));
		passwordEditText.addTextChangedListener(new InputTextWatcher(passwordEditText));
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.login_layout);
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing Done in the password field runs the same path as tapping the login
				// button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					KeyboardUtils.hideKeyboard(LoginActivity.this);
					loginButton.performClick();
					return true;
				}
				return false;
			}
		});

		// Password entry starts disabled until the number is verified.
		passwordEditText.setEnabled(false);
		// Runs before any typing so that numberLength matches the input filter.
		updateNumberLengthFilter();
		// Without a connection InternetIssueActivity is started on top, but the rest of setup
		// still runs.
		if (!NetworkUtils.isNetworkConnected(this)) {
			startActivity(new Intent(this, InternetIssueActivity.class));
		}
		// Labels load last because loadLabels writes into the views found above.
		loadLabels();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Only afterTextChanged does any work: it copies the trimmed text into mobileNumber or
	 * password, depending on which EditText the watcher belongs to.
	 */
	private class InputTextWatcher implements TextWatcher {

		EditText editText;

		InputTextWatcher(EditText editText) {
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

			// Runs before the field switch, so it reflects the state from before this edit; the
			// mobile branch calls it again after resetting verification.
			updatePasswordField();
			String value = s.toString().trim();
			switch (editText.getId()) {
				case R.id.mobile_number_etv:
					mobileNumber = value;
					// Clearing the password fires this watcher again for the password field, which
					// sets password to an empty string.
					passwordEditText.setText("");  // to flush entire entered data
					Log.v("TAG", "afterTextChanged mIsVerifiedNumberOnce : " + isNumberVerified);
					Log.v("TAG", "afterTextChanged mNumberLengthShouldBe : " + numberLength);
					Log.v("TAG", "afterTextChanged mNumberEntered.length() : " + mobileNumber.length());
					// Reaching the expected length starts verification, and any edit after a
					// successful verification drops back to unverified; for example, with
					// numberLength 8 the 8th digit sends the verify request, and deleting a digit
					// afterwards resets isNumberVerified and locks the password field.
					if (!isNumberVerified) {
						if (numberLength == mobileNumber.length()) {
							verifyMobileNumber(mobileNumber);
						}
					} else {

						isNumberVerified = false;
						updatePasswordField();
					}
					break;
				case R.id.password_etv:
					password = value;
					break;
			}
		}
	}

	/**
	 * Posts the number to the verify endpoint; a Registered flag of true enables and focuses the
	 * password field and shows the optional layout, false shows a confirm dialog offering OTP or
	 * edit, and a failed response keeps the number unverified and shows the server message.
	 */
	private void verifyMobileNumber(String mNumber) {
		KeyboardUtils.hideKeyboard(LoginActivity.this);

		JSONObject myJson = new JSONObject();
		// Add required data to json object
		try {
			myJson.put("LanguageCode", Manager.getSavedLocale());
			myJson.put("MobileNumber", mNumber);
			myJson.put("KitchenID", Manager.getInstance().kitchenId);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		optionalLoginLayout.setVisibility(View.GONE);
		RequestTask task = new RequestTask(
				LoginActivity.this,
				4005,
				"https://api.example/whitelabel/api/user/verifymobilenumber",
				true, false, com.jalratix.shopnow.core.Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : com.jalratix.shopnow.core.Manager.getInstance().pleaseWaitLabel,
				new TaskResultCallback() {
					@Override
					public void onTaskResult(ApiResponse response) {

						if (response.success) {
							Log.v("TAG", "isSuccess");

							try {
								JSONObject details=(JSONObject) response.data;
								// response.data is cast to JSONObject; a missing Registered key
								// throws JSONException, which is only printed, leaving the screen
								// unchanged.
								if(details.getBoolean("Registered") ) {
									verifiedCountryCode=countryCode;
									verifiedMobileNumber=mobileNumber;
									isNumberVerified=true;
									passwordEditText.setEnabled(true);
									passwordEditText.requestFocus();
									optionalLoginLayout.setVisibility(View.VISIBLE);
								}else{

									// Builds HTML from the first alert label, the number as a bold
									// +countryCode-number paragraph, and the second alert label,
									// each label falling back to its string resource.
									String alertMessage=(com.jalratix.shopnow.core.Manager.getInstance().registrationAlertLabel1.isEmpty()? getString(R.string.registration_alert_lbl_1):com.jalratix.shopnow.core.Manager.getInstance().registrationAlertLabel1) +
											"<p style='color:#43a422'><b>+"+countryCode+"-"+mobileNumber+"</b></p>"+
											(com.jalratix.shopnow.core.Manager.getInstance().registrationAlertLabel2.isEmpty()? getString(R.string.registration_alert_lbl_2):com.jalratix.shopnow.core.Manager.getInstance().registrationAlertLabel2);

									Dialog dialog= new ConfirmDialog(LoginActivity.this, "", alertMessage, com.jalratix.shopnow.core.Manager.getInstance().proceedLabel.isEmpty()? getString(R.string.proceed):com.jalratix.shopnow.core.Manager.getInstance().proceedLabel, com.jalratix.shopnow.core.Manager.getInstance().editLabel.isEmpty()? getString(R.string.edit):com.jalratix.shopnow.core.Manager.getInstance().editLabel, new FlagCallback() {
										@Override
										public void onResult(boolean proceed) {
											if(proceed){
												// Proceed requests an OTP with fromRegistration
												// false; the OTP result later comes back as request
												// 2001.
												sendOtp(mobileNumber, countryCode, false);
											}
											else{
												/**
												 * keep focus on mobilenumber and set selection at end
												 */
												mobileNumberEditText.requestFocus();
												// Edit puts focus back on the number with the cursor
												// at its end.
												mobileNumberEditText.setSelection(mobileNumberEditText.getText().length());
											}
										}
									});
									dialog.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						else {
							isNumberVerified = false;
							Toast.makeText(LoginActivity.this, response.message,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		task.execute(myJson);

	}

	/**
	 * Requests an OTP for the number and, on success, opens OTPVerifyActivity under request code
	 * 2001, whose OK result onActivityResult turns into the registration step; on failure the
	 * server message is shown.
	 */
	private void sendOtp(final String mNumber, final String mCountry,
							final boolean fromRegistration) {
		KeyboardUtils.hideKeyboard(LoginActivity.this);

		JSONObject myJson = new JSONObject();
		// Add required data to json object
		try {
			myJson.put("LanguageCode", com.jalratix.shopnow.core.Manager.getSavedLocale());
			myJson.put("CountryCode", countryCode);
			myJson.put("PhoneNumber", mNumber);
			myJson.put("DeviceType", "Android");
			myJson.put("KitchenID", Manager.getInstance().kitchenId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask task = new RequestTask(
				LoginActivity.this,
				4006,
				"https://api.example/whitelabel/api/user/sendotp",
				true, false, com.jalratix.shopnow.core.Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : com.jalratix.shopnow.core.Manager.getInstance().pleaseWaitLabel,
				new TaskResultCallback() {
					@Override
					public void onTaskResult(ApiResponse response) {

						if (response.success) {
							startActivityForResult(new Intent(LoginActivity.this,
									OTPVerifyActivity.class).putExtra("IsRegistrationVerify",
									fromRegistration).putExtra("MOBILE", mNumber)
									.putExtra("COUNTRY_CODE", mCountry),
									2001);

						} else {
							Toast.makeText(LoginActivity.this, response.message,
									Toast.LENGTH_LONG).show();
						}
					}
				});
		task.execute(myJson);

	}
}
