/*
 * Application subclass that starts the app's third-party SDKs and holds process-wide state shared
 * across screens. Android creates it before any screen. onCreate sets the static instance and
 * appContext, and getInstance, getSavedLocale, wrapWithLocale and getAppVersionName depend on
 * them, so those work only after onCreate has run. onCreate then loads preferences, applies the
 * saved language and sets up image loading, the banner slider, chat support, analytics, the rating
 * prompt and the Freshchat identity. Many public fields are read and written directly by callers,
 * and resetSyncState returns three of them to their start values. fetchLocation turns the serving
 * cell tower into an address and reports it through a TaskResultCallback.
 */
package com.jalratix.shopnow.core;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.facebook.appevents.AppEventsLogger;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.squareup.picasso.Picasso;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.cache.AppPreferences;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.DebugLogger;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.com.bannerslider.Slider;

public class Manager extends Application {

    /**
     * Set in onCreate and null until then, so static helpers that read it, such as getSavedLocale
     * and getAppVersionName, must not run earlier.
     */
    public static Context appContext;
    /**
     * Assigned in onCreate, so getInstance returns null before Android has created the
     * application.
     */
    private static Manager instance;
    private static final String TAG = Manager.class.getName();
    /**
     * Of the fields declared on this line, only yesLabel starts as "". The others start as null,
     * unlike the single-field labels below, so check them before use.
     */
    public String paymentFailedLabel, needHelpLabel, paymentSuccessLabel, selectSubscriptionLabel, yesLabel = "", setupLabel, thumbnailUrl, selectKitchenLabel,
            walletLabel, noTransactionFoundLabel;
    public AppPreferences prefsStore;
    /**
     * None of these fields has an initialiser, so every one starts as null.
     */
    public String gender, backLabel, cardNameLabel, saveLabel, workInProgressLabel, drawerOpenLabel, drawerCloseLabel, tryAgainLabel, showHistoryLabel,
            knetLabel, cashBoxHistoryLabel, transactionCancelLabel, couponCode, paymentMode;
    public int subscriptionDetailId = 0;
    public String doneLabel = "";
    public String transactionFailedLabel = "";
    public String noLabel = "";
    public String pleaseWaitLabel = "";
    public String okLabel = "";
    public String cancelLabel = "";
    public String logoutLabel = "";
    public String loginLabel = "";
    public String paymentInProgressLabel = "";
    public String orderNoLabel = "";
    public String paymentLabel = "";
    public String paymentFinalizingLabel = "";
    public String noApprovedSubscriptionLabel = "";
    public String paymentCancelPromptLabel = "";
    public String customizeScheduleTitleLabel = "";
    public String customizeFoodPreferenceTitleLabel = "";
    public String newVersionAvailableLabel = "";
    public String downloadNowLabel = "";
    public String proceedLabel = "";
    public String registrationAlertLabel1 = "";
    public String registrationAlertLabel2 = "";
    public String editLabel = "";
    public String haveCashBoxBalanceLabel = "";
    public String recordId = "";
    public String revertCashBoxAmountLabel = "";
    public String redeemedLabel = "";
    public String cashBoxRedeemClearAlertLabel = "";
    public String chooseKitchenLabel = "";
    public String noNetworkLabel = "";
    public String cashBoxAppliedLabel = "";
    public String redeemNowLabel = "";
    /**
     * cartAddress, singleMealCompany and singleMealAddress start as null and must be checked before use.
     * facebookProfile and googleProfile start as empty objects.
     */
    public JSONObject cartAddress = null;
    public String userName = "";
    public String userMobileNumber = "";
    public boolean singleMealServiceAvailable = false;
    public boolean isRatingShown = false;
    public JSONObject singleMealCompany = null;
    public JSONObject singleMealAddress = null;
    public List<String> filterTagIds = new ArrayList<>();
    public boolean clearTempCarts = true;
    public long lastSyncTime = 0;
    /**
     * Loaded from stored preferences in onCreate and 0 until then.
     */
    public int kitchenId = 0;
    /**
     * resetSyncState clears this counter, but never subscriptionDetailId.
     */
    public int cartCount = 0;
    public JSONObject facebookProfile = new JSONObject();
    public JSONObject googleProfile = new JSONObject();
    public String fcmToken = "";
    public int checkoutState = 0;
    public int screenIndex = 0;
    public List<JSONObject> singleMealMenuItems = new ArrayList<>();
    public JSONObject singleMealZone = null;
    public JSONObject singleMealOrder = null;
    public String singleMealPlaceId = "", singleMealZoneId = "", singleMealSelectedProduct = "", singleMealSelectedCategory = "";
    public boolean singleMealZoneSelected = false, singleMealFirstLoad = true, singleMealMenuFirstLoad = true;
    /**
     * Built once in the constructor and shared for image display: it caches in memory and on disk,
     * follows EXIF orientation and decodes as ARGB_8888.
     */
    public DisplayImageOptions imageConfig;

    /**
     * Reads the language saved under "locale_settings" and applies it to the given context's
     * resources. With nothing saved, the empty string makes applyLocale fall back to the device
     * locale.
     */
    public static void setLocaleFromPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        applyLocale(context, prefs.getString("locale_settings", ""));
    }

    /**
     * Replaces the resource configuration with a new one that sets only the locale. An empty code
     * or "default" keeps the device's default locale, and any other code, such as "el", builds new
     * Locale("el").
     */
    public static void applyLocale(Context context, String languageCode) {
        Configuration config = new Configuration();
        if (TextUtils.isEmpty(languageCode) || languageCode.equals("default")) {
            config.locale = Locale.getDefault();
        } else {
            config.locale = new Locale(languageCode);
        }
        context.getResources().updateConfiguration(config, null);
    }

    /**
     * Delegates to LocaleHelper with the saved language. Because getSavedLocale reads appContext,
     * this works only once onCreate has set it.
     */
    public static Context wrapWithLocale(final Context context) {
        return LocaleHelper.setLocale(context, getSavedLocale());
    }

    /**
     * Reads the same key as setLocaleFromPrefs, but with nothing saved it returns "en", where
     * setLocaleFromPrefs would fall back to the device locale.
     */
    public static String getSavedLocale() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString("locale_settings", "en");
    }

    /**
     * Runs before onCreate and before the static context exists, so it builds only the image
     * display options.
     */
    public Manager() {
        //Default Settings
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);//for image to show clearly
        imageConfig = builder.build();

    }

    /**
     * Returns the object stored by onCreate, or null before onCreate.
     */
    public static Manager getInstance() {
        return instance;
    }

    /**
     * Crash reporting is started here, ahead of onCreate and every SDK set up there.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //Crash Log
        ACRA.init(this);
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Creates the store lazily if onCreate has not yet assigned it. onCreate also assigns a fresh
     * instance, which replaces one made earlier.
     */
    public AppPreferences getPrefsStore() {
        if (this.prefsStore == null)
            prefsStore = new AppPreferences();
        return this.prefsStore;
    }

    /**
     * Looks up this package's version name through appContext, so it needs onCreate to have run.
     * It returns "" if the package lookup fails.
     */
    public String getAppVersionName() {
        PackageInfo pInfo;
        String version = "";
        try {
            PackageManager manager = appContext.getPackageManager();
            pInfo = manager.getPackageInfo(appContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Ends the Intercom session only; the Freshchat user and the stored login are left as they
     * are.
     */
    public void logoutUser() {
        Intercom.client().logout();
    }

    /**
     * Logged-in users are identified by name and mobile number joined with a space, e.g. "A" and
     * "B" give "A B". Everyone else, and a logged-in user whose name is not read yet (as at the
     * start), is registered as unidentified.
     */
    public void registerUser() {
        Registration registration;
        if (getPrefsStore().isLoggedIn() && !userName.isEmpty()) {
            registration = Registration.create().withUserId(userName + " " + userMobileNumber);
            Intercom.client().registerIdentifiedUser(registration);
        } else {
            Intercom.client().registerUnidentifiedUser();
        }
    }

    @Override
    public void onCreate() {
        DebugLogger.log(TAG, "Application Start now !!! onCreate");
        // The static instance and context are set first because getSavedLocale, getInstance
        // further down in this method and getAppVersionName rely on them.
        instance = this;
        appContext = getApplicationContext();
        // Universal Image Loader gets a default configuration for this context before any screen
        // displays images.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
        prefsStore = new AppPreferences();
        // Restores the last chosen kitchen from preferences so it is available before any screen
        // starts.
        this.kitchenId = prefsStore.getKitchenId();
        // Applies the saved language to the application resources before any label or SDK text is
        // read.
        setLocaleFromPrefs(appContext);
        // Banner slider images are fetched through the PicassoSliderLoader defined below.
        Slider.init(new PicassoSliderLoader(appContext));
        //Intercom start here for Chat Support
        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY",
                "YOUR_INTERCOM_APP_ID");
        this.registerUser();
        //Facebook SDKs
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        //Rating
        com.kobakei.ratethisapp.RateThisApp.Config rateMeBuilder = new com.kobakei.ratethisapp.RateThisApp.Config(1,
                10);
        // Only "ml" and "el" get texts here, so any other saved language leaves each of these five
        // rating texts at the Config's default. Each check reads the saved preference again.
        if (getSavedLocale().equalsIgnoreCase("ml"))
            rateMeBuilder.setTitle(R.string.rate_me_title_ml);
        else if (getSavedLocale().equalsIgnoreCase("el"))
            rateMeBuilder.setTitle(R.string.rate_me_title);
        if (getSavedLocale().equalsIgnoreCase("ml"))
            rateMeBuilder.setMessage(R.string.rate_me_message_ml);
        else if (getSavedLocale().equalsIgnoreCase("el"))
            rateMeBuilder.setMessage(R.string.rate_me_message);
        if (getSavedLocale().equalsIgnoreCase("ml"))
            rateMeBuilder.setYesButtonText(R.string.rate_me_rate_ml);
        else if (getSavedLocale().equalsIgnoreCase("el"))
            rateMeBuilder.setYesButtonText(R.string.rate_me_rate);
        if (getSavedLocale().equalsIgnoreCase("ml"))
            rateMeBuilder.setNoButtonText(R.string.rate_me_thanks_ml);
        else if (getSavedLocale().equalsIgnoreCase("el"))
            rateMeBuilder.setNoButtonText(R.string.rate_me_thanks);
        if (getSavedLocale().equalsIgnoreCase("ml"))
            rateMeBuilder.setCancelButtonText(R.string.rate_me_cancel_ml);
        else if (getSavedLocale().equalsIgnoreCase("el"))
            rateMeBuilder.setCancelButtonText(R.string.rate_me_cancel);
        // The texts above are all set on the builder before this single init call receives it.
        com.kobakei.ratethisapp.RateThisApp.init(rateMeBuilder);
        // Freshchat Initialization
        FreshchatConfig freshchatConfig = new FreshchatConfig(getString(R.string.freshchat_app_id), getString(R.string.freshchat_app_key));
        freshchatConfig.setCameraCaptureEnabled(true);
        freshchatConfig.setGallerySelectionEnabled(true);
        freshchatConfig.setResponseExpectationEnabled(true);
        Freshchat.getInstance(getApplicationContext()).init(freshchatConfig);
        /**
         * Identify the Freshchat user by the stored profile when logged in, else by the device
         */
        FreshchatUser freshUser = Freshchat.getInstance(getApplicationContext()).getUser();
        if (getPrefsStore().isLoggedIn()) {
            try {
                // The stored user details are a JSON string with "Name" and "MobileNumber". If
                // either key is missing or the string does not parse, the JSONException is printed
                // and any fields set before the failure stay set.
                JSONObject userFullDetails = new JSONObject(Manager.getInstance().getPrefsStore().getUserDetails());
                freshUser.setFirstName(userFullDetails.getString("Name"));
                // The last name is always "Android" for logged-in users. setPhone receives "+" as
                // its first argument and the stored number as the second.
                freshUser.setLastName("Android");
                freshUser.setPhone("+", userFullDetails.getString("MobileNumber"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Guests are labelled by their device: the first name is the Android ID, and the last
            // name joins brand, model and OS release with ", ", e.g. "Brand, Model, 12".
            freshUser.setFirstName(getAndroidId());
            freshUser.setLastName(getDeviceBrand() + ", " + getDeviceModel() + ", " + getOsVersion());
        }

        try {
            // setUser can throw MethodNotAllowedException, which is only printed so that start-up
            // continues.
            Freshchat.getInstance(getApplicationContext()).setUser(freshUser);
        } catch (MethodNotAllowedException e) {
            e.printStackTrace();
        }
        // The superclass onCreate is called last, after every SDK above is set up.
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Clears the Freshchat user after the framework's own teardown.
        Freshchat.resetUser(getApplicationContext());
    }

    /**
     * As an inner class, each instance holds a reference to this Manager as well as the given
     * context.
     */
    class PicassoSliderLoader implements ss.com.bannerslider.ImageLoadingService {

        public Context context;

        public PicassoSliderLoader(Context context) {
            this.context = context;
        }

        @Override
        public void loadImage(String imageUrl, ImageView imageView) {
            // Picasso fetches the URL and sets the image on the view asynchronously, and nothing
            // is returned to the slider.
            Picasso.with(context).load(imageUrl).into(imageView);
        }
    }

    /** The stored screen label (form, key) in the saved language; "" where none is stored. */
    public String getLabel(String formName, String labelKey) {
        try {
            // The whole labels master data is parsed again on every call.
            JSONArray forms = new JSONArray(getPrefsStore().getLabelsMasterData());
            for (int i = 0; i < forms.length(); i++) {
                // Forms whose FormName differs are skipped. If a matching form lacks the key, the
                // search goes on to later forms with the same name.
                if (!forms.getJSONObject(i).getString("FormName").equals(formName)) continue;
                JSONArray labels = forms.getJSONObject(i).getJSONArray("Labels");
                for (int j = 0; j < labels.length(); j++) {
                    // The text is read from the field named after the saved language code, e.g.
                    // "en". A missing language field or any malformed entry throws JSONException,
                    // and the method then returns "".
                    if (labels.getJSONObject(j).getString("LabelKey").equals(labelKey)) return labels.getJSONObject(j).getString(getSavedLocale());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the secure ANDROID_ID, which onCreate uses as a guest's Freshchat first name.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Fetch Current Location of User via SIM
     */
    public void fetchLocation(Context siMLocationContext, final TaskResultCallback siMLocationCallback, boolean siMLocationIsProgress) {
        // Without location permission, answer with an empty result
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The method stops here only when both fine and coarse permissions are denied; either one
        // alone is enough to continue.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Every outcome of this method reports success = true, so callers tell failure apart
            // by data being "" instead of a JSONObject.
            final ApiResponse siMLocationResponse = new ApiResponse();
            siMLocationResponse.data = "";
            siMLocationResponse.success = true;
            siMLocationCallback.onTaskResult(siMLocationResponse);
            return;
        }
        // A cell location that is null or not a GsmCellLocation is treated as no result and
        // answered with empty data.
        GsmCellLocation gsmLocation = telMan.getCellLocation() instanceof GsmCellLocation ? (GsmCellLocation) telMan.getCellLocation() : null;
        if (gsmLocation == null) {
            final ApiResponse siMLocationResponse = new ApiResponse();
            siMLocationResponse.data = "";
            siMLocationResponse.success = true;
            siMLocationCallback.onTaskResult(siMLocationResponse);
            return;
        }
        // The cell id and location area code are read from the serving cell and sent in the lookup
        // below.
        int cid = gsmLocation.getCid();
        int lac = gsmLocation.getLac();
        String networkOperator = telMan.getNetworkOperator();
        int mcc = 0;
        int mnc = 0;
        // The operator string is the MCC in its first three digits followed by the MNC, e.g.
        // "40410" gives mcc 404 and mnc 10. An empty string leaves both at 0, and the lookup still
        // goes out.
        if (!TextUtils.isEmpty(networkOperator)) {
            mcc = Integer.parseInt(networkOperator.substring(0, 3));
            mnc = Integer.parseInt(networkOperator.substring(3));
        }
        // Appends the four cell values as query parameters, e.g. lac 1234 and cid 5678 make the
        // URL end in "&lac=1234&cellid=5678".
        StringBuilder urlTemp = new StringBuilder();
        urlTemp.append("https://api.mylnikov.org/geolocation/cell?v=1.1&data=open&mcc=");
        urlTemp.append(mcc).append("&mnc=");
        urlTemp.append(mnc).append("&lac=");
        urlTemp.append(lac).append("&cellid=");
        urlTemp.append(cid);
        String siMLocationUrl = urlTemp.toString();

        /**
         * Get Location by SIM
         */
        new RequestTask(siMLocationContext, 4015, siMLocationUrl, siMLocationIsProgress, false, siMLocationContext.getString(R.string.please_wait), new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse result) {
                ApiResponse siMLocationResponse = new ApiResponse();
                if (result.success) {
                    try {
                        // Expects the response data to be a JSONObject with numeric "lat" and
                        // "lon". A missing key throws JSONException, which is answered with empty
                        // data.
                        JSONObject jsonData = (JSONObject) result.data;
                        Geocoder geocoder = new Geocoder(appContext, Locale.getDefault());
                        // Asks the Geocoder for at most one address. When none is found, an
                        // IOException is thrown so that case shares the empty-data path with
                        // geocoder I/O failures.
                        List<Address> addresses = geocoder.getFromLocation(jsonData.getDouble("lat"), jsonData.getDouble("lon"), 1);
                        if (addresses == null || addresses.isEmpty()) {
                            throw new IOException("No address found");
                        }
                        String address = addresses.get(0).getAddressLine(0);
                        String city = addresses.get(0).getLocality();
                        String state = addresses.get(0).getAdminArea();
                        String country = addresses.get(0).getCountryName();
                        String postalCode = addresses.get(0).getPostalCode();
                        String knownName = addresses.get(0).getFeatureName(); // Only if available else return NULL
                        // Every key starts as "" so consumers always find all six keys, even when
                        // a part is unavailable.
                        JSONObject jsonOBJ = new JSONObject();
                        jsonOBJ.put("address", "");
                        jsonOBJ.put("city", "");
                        jsonOBJ.put("state", "");
                        jsonOBJ.put("country", "");
                        jsonOBJ.put("postalCode", "");
                        jsonOBJ.put("knownName", "");
                        StringBuilder addrBuilder = new StringBuilder();
                        // Address
                        if (address != null && !address.equalsIgnoreCase("null") && !address.isEmpty()) {
                            addrBuilder.append(address);
                            jsonOBJ.put("address", address);
                        }
                        // City
                        if (city != null && !city.equalsIgnoreCase("null") && !city.isEmpty()) {
                            addrBuilder.append(", ").append(city);
                            jsonOBJ.put("city", city);
                        }
                        // State
                        if (state != null && !state.equalsIgnoreCase("null") && !state.isEmpty()) {
                            addrBuilder.append(", ").append(state);
                            jsonOBJ.put("state", state);
                        }
                        // Country
                        if (country != null && !country.equalsIgnoreCase("null") && !country.isEmpty()) {
                            addrBuilder.append(", ").append(country);
                            jsonOBJ.put("country", country);
                        }
                        // Postal Code
                        if (postalCode != null && !postalCode.equalsIgnoreCase("null") && !postalCode.isEmpty()) {
                            addrBuilder.append(", ").append(postalCode);
                            jsonOBJ.put("postalCode", postalCode);
                        }
                        // Full Address
                        String completeAddress = addrBuilder.toString();
                        jsonOBJ.put("FullAddress", completeAddress);
                        // The time, in milliseconds since the epoch, at which this address was
                        // resolved.
                        jsonOBJ.put("timestamp", System.currentTimeMillis());
                        // Only a non-empty address is saved to preferences as the device cell
                        // location, but the response carries the object either way.
                        if (!completeAddress.isEmpty()) {
                            DebugLogger.log("Manager getSIMLocation", "Location : " + jsonOBJ.toString());
                            Manager.this.getPrefsStore().setCurrentDeviceCellLocation(jsonOBJ.toString());
                        }
                        siMLocationResponse.data = jsonOBJ;
                        siMLocationResponse.success = true;
                        siMLocationCallback.onTaskResult(siMLocationResponse);
                    } catch (IOException e) {
                        e.printStackTrace();
                        siMLocationResponse.data = "";
                        siMLocationResponse.success = true;
                        siMLocationCallback.onTaskResult(siMLocationResponse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        siMLocationResponse.data = "";
                        siMLocationResponse.success = true;
                        siMLocationCallback.onTaskResult(siMLocationResponse);
                    }
                } else {
                    // A failed request is also reported with success = true and empty data.
                    siMLocationResponse.data = "";
                    siMLocationResponse.success = true;
                    siMLocationCallback.onTaskResult(siMLocationResponse);
                }
            }
        }).execute(new JSONObject());
    }

    /**
     * Returns the clear-temp-carts flag, sync time and cartCount to their initial values. Other
     * fields are left untouched.
     */
    public void resetSyncState() {
        this.clearTempCarts = true;
        this.lastSyncTime = 0;
        this.cartCount = 0;
    }

    public void onPrefsChanged(boolean updatePrefs) {}
}
