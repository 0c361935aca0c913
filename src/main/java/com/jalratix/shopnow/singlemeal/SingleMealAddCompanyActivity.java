/*
 * Registers a company at a chosen place. onCreate reads a place JSON and coordinates from the
 * launching Intent, shows the address, and fills screen text from cached label master data.
 * Tapping the location opens MapsActivity; onActivityResult overwrites placeData, address and
 * coordinates with the picked place. Tapping add checks the company name, builds a JSON request
 * from the fields plus that shared place state, and posts it through RequestTask. On success an
 * alert shows the server message, and its button ends the activity with RESULT_OK.
 */
package com.jalratix.shopnow.singlemeal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.jalratix.shopnow.MapsActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.LocaleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMealAddCompanyActivity extends AppCompatActivity implements View.OnClickListener {

	private ImageView backIconImg;
	private EditText companyNameEtv, landmarkEtv;
	/**
	 * Label strings are filled by loadLabels and stay empty when no matching label exists;
	 * submitCompany falls back to a string resource while companyNameEmptyText is empty.
	 */
	public String hintText = "", title = "", addCompanyHint = "", companyNameHint = "", landmarkHint = "", companyNameEmptyText = "", addAddressLabel = "";
	private TextView selectedLocationTv, addCompanyTv;

	// Image display options are built here but not kept
	{
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisk(true);
		optionsBuilder.considerExifParams(true);
		optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
		optionsBuilder.build();
	}

	/**
	 * Shared place state written by onCreate and onActivityResult and read by submitCompany;
	 * placeData must hold "PlaceID" for the request to include it.
	 */
	private JSONObject placeData = new JSONObject();
	/**
	 * Coordinates stay 0.0 when the extras are absent; the "Lattitude" key is read exactly as
	 * spelled.
	 */
	private double latitude = 0.0, longitude = 0.0;
	private String address = "";
	private JSONArray labels = new JSONArray();

	@Override
	public void onClick(View v) {

		// The keyboard is hidden before every action, so it is already gone when the map or a
		// toast appears.
		KeyboardUtils.hideKeyboard(this);

		switch (v.getId()) {
			case R.id.back_icon_img:
				finish();
				break;
			case R.id.selected_location_tv:
				openMapPicker();
				break;
			case R.id.add_company_tv:
				submitCompany();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_meal_add_company);

		backIconImg = (ImageView) findViewById(R.id.back_icon_img);
		backIconImg.setOnClickListener(this);

		TextView titleTv = (TextView) findViewById(R.id.title_tv);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String stringLocale = settings.getString("locale_settings", "");

		boolean mIsRtl = LocaleUtils.isRtlLanguage(stringLocale);
		if (mIsRtl) backIconImg.setImageResource(R.drawable.back_icon_white_reverse);

		try {
			// Without a street address, city and country are joined by a bare comma, e.g. city
			// "Salmiya" and country "Kuwait" give "Salmiya,Kuwait"; a missing key ends the try
			// with address left at its last value.
			placeData = new JSONObject(getIntent().getStringExtra("PLACE_DATA"));
			address = placeData.getString("address");
			if (address.isEmpty()) {
				address = placeData.getString("city") + "," + placeData.getString("country");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Coordinates are read outside the try, so they are set even when the place JSON fails to
		// parse.
		latitude = getIntent().getDoubleExtra("Lattitude", 0.0);
		longitude = getIntent().getDoubleExtra("Longitude", 0.0);

		companyNameEtv = (EditText) findViewById(R.id.company_name_etv);
		landmarkEtv = (EditText) findViewById(R.id.landmark_etv);
		selectedLocationTv = (TextView) findViewById(R.id.selected_location_tv);
		addCompanyTv = (TextView) findViewById(R.id.add_company_tv);
		addCompanyTv.setOnClickListener(this);

		selectedLocationTv.setText(address);
		selectedLocationTv.setOnClickListener(this);

		// Runs after the views are looked up because it sets hints and text on companyNameEtv,
		// landmarkEtv and addCompanyTv.
		loadLabels();
	}

	/**
	 * Reads the cached master data as an array of forms, each with a "FormName" and a "Labels"
	 * array, and takes each label's text under the saved locale code. It returns at once when the
	 * cache is empty, leaving the layout defaults. A JSONException, such as a label with no entry
	 * for the locale, stops the remaining labels.
	 */
	private void loadLabels() {

		if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
			return;

		try {
			JSONArray labelsList = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
			JSONArray jsonArray = new JSONArray();
			// If no form matches, jsonArray stays empty and the following loop does nothing.
			for (int i = 0; i < labelsList.length(); i++) {
				if (labelsList.getJSONObject(i).getString("FormName").equals("MobileSingleMealCorporateActivityScreen")) {
					jsonArray = labelsList.getJSONObject(i).getJSONArray("Labels");
					break;
				}
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject labelObj = jsonArray.getJSONObject(i);

				String langCode = Manager.getSavedLocale();
				if (labelObj.getString("LabelKey").equals("sm_register_new_company")) {
					title = labelObj.getString(langCode);
					((TextView) findViewById(R.id.title_tv)).setText(title);
				}
				if (labelObj.getString("LabelKey").equals("sm_food_for_every_kind_of_hunger")) {
					hintText = labelObj.getString(langCode);
					((TextView) findViewById(R.id.hint_text_1_tv)).setText(hintText);
				}
			}

			for (int i = 0; i < labelsList.length(); i++) {
				if (labelsList.getJSONObject(i).getString("FormName").equals("MobileSingleMealAddCompanyActivityScreen")) {
					labels = labelsList.getJSONObject(i).getJSONArray("Labels");
					break;
				}
			}
			for (int i = 0; i < labels.length(); i++) {
				JSONObject labelObj = labels.getJSONObject(i);

				String langCode = Manager.getSavedLocale();
				if (labelObj.getString("LabelKey").equals("sm_add_address")) {
					addAddressLabel = labelObj.getString(langCode);
				}
				if (labelObj.getString("LabelKey").equals("sm_please_enter_company_name_and_nearest_landmark_hints")) {
					addCompanyHint = labelObj.getString(langCode);
					((TextView) findViewById(R.id.hint_add_company_tv)).setText(addCompanyHint);
				}
				if (labelObj.getString("LabelKey").equals("sm_company_name")) {
					companyNameHint = labelObj.getString(langCode);
					companyNameEtv.setHint(companyNameHint);
				}
				if (labelObj.getString("LabelKey").equals("sm_nearest_landmark")) {
					landmarkHint = labelObj.getString(langCode);
					landmarkEtv.setHint(landmarkHint);
				}
				if (labelObj.getString("LabelKey").equals("sm_company_name_empty_validation_text")) {
					companyNameEmptyText = labelObj.getString(langCode);
				}
				if (labelObj.getString("LabelKey").equals("sm_landmark_empty_validation_text")) {
					String landmarkEmptyText = labelObj.getString(langCode);
				}
				if (labelObj.getString("LabelKey").equals("sm_add")) {
					String submitButtonLabel = labelObj.getString(langCode);
					addCompanyTv.setText(submitButtonLabel);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request code 1001 ties the map result to the case handled in onActivityResult.
	 */
	private void openMapPicker() {
		Intent intent = new Intent(SingleMealAddCompanyActivity.this, MapsActivity.class);
		intent.putExtra("IntentFrom", 1205);
		startActivityForResult(intent, 1001);
	}

	private void submitCompany() {

		String companyName = companyNameEtv.getText().toString().trim();
		String landmark = landmarkEtv.getText().toString().trim();

		// Only the company name is required; an empty landmark is sent as "".
		if (companyName.isEmpty()) {
			Toast.makeText(SingleMealAddCompanyActivity.this, companyNameEmptyText.isEmpty() ? getString(R.string.sm_company_name_empty_validation_text) : companyNameEmptyText, Toast.LENGTH_SHORT).show();
			return;
		}

		JSONObject requestObject = new JSONObject();

		// Fields are put in order, so a missing "PlaceID" ends the try before "KitchenID" is
		// added; the exception is only printed, and the request below is still sent.
		try {
			requestObject.put("LanguageCode", Manager.getSavedLocale());
			requestObject.put("Name", companyName);
			requestObject.put("LandMark", landmark);
			requestObject.put("Lattitude", latitude);
			requestObject.put("Longitude", longitude);
			requestObject.put("Address", address);
			requestObject.put("PlaceID", placeData.getString("PlaceID"));

			requestObject.put("KitchenID", Manager.getInstance().kitchenId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The progress text shown during the call falls back to a string resource while Manager's
		// pleaseWaitLabel is empty.
		RequestTask task = new RequestTask(SingleMealAddCompanyActivity.this, 4001, "https://api.example/whitelabel/api/singlemeal/registercompany", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
			@Override
			public void onTaskResult(ApiResponse result) {
				// Only confirming the dialog sets RESULT_OK and finishes; a failure toasts the
				// message and leaves the form filled so it can be sent again.
				if (result.success) {
					Dialog dialog = new Dialog(SingleMealAddCompanyActivity.this);
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(SingleMealAddCompanyActivity.this);
					myAlertDialog.setMessage(result.message);
					myAlertDialog.setPositiveButton(!Manager.getInstance().okLabel.isEmpty() ? Manager.getInstance().okLabel : getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							setResult(RESULT_OK);
							finish();
						}
					});

					AlertDialog
							alertDialog = myAlertDialog.create();
					alertDialog.show();
				} else
					Toast.makeText(SingleMealAddCompanyActivity.this, result.message, Toast.LENGTH_SHORT).show();
			}
		});
		task.execute(requestObject);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1001:
				if (resultCode == RESULT_OK) {

					// A cancelled pick or missing data keeps the previously shown place.
					if (data == null) return;

					try {
						placeData = new JSONObject(data.getStringExtra("PLACE_DATA"));
						address = placeData.getString("address");
						if (address.isEmpty()) {
							address = placeData.getString("city") + "," + placeData.getString("country");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Coordinates and the shown text update even if the returned place JSON failed
					// to parse.
					latitude = data.getDoubleExtra("Lattitude", 0.0);
					longitude = data.getDoubleExtra("Longitude", 0.0);
					selectedLocationTv.setText(address);
				}
				break;
		}
	}
}
