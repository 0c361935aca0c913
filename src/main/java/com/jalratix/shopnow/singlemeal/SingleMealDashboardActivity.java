/*
 * Drives the single-meal home screen: it finds where the user is, decides whether delivery serves
 * that spot, and lays out banner tiles that open menu categories. A location comes either from
 * fused location updates, after permission and a settings check, or from an address picked in the
 * address list. Both paths end in a place text search whose first candidate's place ID goes to
 * checkServiceAvailability. DownloadTask fetches maps web-service JSON off the UI thread and
 * chains to ParserTask or to the next request by its mode number. Results land in shared Manager
 * fields and in mLocationJsonObject, and the status label's visibility decides whether the menu
 * may open.
 */
package com.jalratix.shopnow.singlemeal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.jalratix.shopnow.AddressListingActivity;
import com.jalratix.shopnow.CorporateOrderActivity;
import com.jalratix.shopnow.GiftMealActivity;
import com.jalratix.shopnow.NotificationListingActivity;
import com.jalratix.shopnow.OrderListingActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.PermissionUtils;
import com.jalratix.shopnow.location.AreaFinder;
import com.jalratix.shopnow.location.GeocodeParser;
import com.jalratix.shopnow.location.PlacesJsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.com.bannerslider.Slider;

/**
 * The activity is its own click listener, so every view registered in onCreate is routed by its id
 * through onClick.
 */
public class SingleMealDashboardActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView notificationCountTv;
    private TextView ordersTv,bulkOrdersTv,menuTv,corporateOrderTv,referEarnTv,locationNameTv,statusNameTv;
    private ProgressBar loadingProgress;
    private ImageView backIcon,ordersIcon,bulkOrdersIcon,menuIcon,corporateOrderIcon,
            locationDropIcon,cartIconImg,referEarnIcon,sec1LeftImg,sec1Left2Img,sec1RightImg,
            sec2LeftImg,sec2Right1Img,sec2Right2Img,sec3CenterImg,sec4LeftImg,sec4RightImg;

    /**
     * Most recent download task for each kind of request; each new request replaces the reference
     * without cancelling the earlier task.
     */
    DownloadTask placeDetailsTask,placeIdTask,reverseGeocodeTask;
    /**
     * Parser tasks that DownloadTask.onPostExecute creates for modes 0, 1 and 2; each field holds
     * only the latest one.
     */
    ParserTask parserTask,placeDetailsParser,placeIdParser;

    private Slider bannerSlider;
    /**
     * Slider image URLs, rebuilt by applyBannerData. The slider adapter keeps this same list
     * object rather than a copy, so clearing it changes what an attached adapter sees.
     */
    private List<String> bannerUrls = new ArrayList<>();
    private DisplayImageOptions bannerOptions;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Last fix from either the last-known lookup or the update callback; only read to pass its
     * coordinates on.
     */
    private Location mLastLocation;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Current coordinates. Zero means no fix yet: findLocationDetails returns early when either
     * value is exactly 0, which is also the starting value here.
     */
    private double latitude = 0,longitude = 0;

    /**
     * Location description built up across calls: address parts, coordinates, PlaceID and
     * timestamp. Keys are only added or overwritten, so values from an earlier fix stay until a
     * later call replaces them.
     */
    private JSONObject mLocationJsonObject = new JSONObject();

    /**
     * Image options are built once per activity and reused for every tile in applyBannerData:
     * memory and disk caching, EXIF-aware orientation and 32-bit ARGB bitmaps.
     */
    public SingleMealDashboardActivity() {
        DisplayImageOptions.Builder oBuilder = new DisplayImageOptions.Builder();
        oBuilder.cacheInMemory(true);
        oBuilder.cacheOnDisk(true);
        oBuilder.considerExifParams(true);
        oBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
        bannerOptions = oBuilder.build();

    }

    /**
     * The address list returns its pick under request code 7, the only code onActivityResult acts
     * on; INTENT_FROM is passed as 1210.
     */
    private void openAddressListing(){
        Intent pdtIntent = new Intent(this,AddressListingActivity.class);
        pdtIntent.putExtra("INTENT_FROM", 1210);
        startActivityForResult(pdtIntent,7);
    }
    /**
     * Opens bulk ordering under request code 24, a code that onActivityResult does not handle.
     */
    private void openCorporateOrder(){
        Intent pdtIntent = new Intent(this,CorporateOrderActivity.class);
        startActivityForResult(pdtIntent, 24);
    }
    /**
     * Reads whether GPS is enabled and whether the device has a GPS provider, but
     * connectLocationClient runs on both branches, so the result of the checks does not change
     * what happens next.
     */
    private void checkLocationProvider(){
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);

        boolean enabled = service
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean isProviderAvailable = isGpsProviderAvailable(this);

        if(!enabled && isProviderAvailable){
            connectLocationClient();
        }else{
            connectLocationClient();
        }


    }
    /**
     * Opened from onClick after location updates are stopped; request code 20 has no branch in
     * onActivityResult.
     */
    private void openSingleMealCorporate(){
        Intent pdtIntent = new Intent(this,SingleMealCorporateActivity.class);
        pdtIntent.putExtra("INTENT_FROM",1208);
        startActivityForResult(pdtIntent,20);
    }

    /**
     * Builds the Play services client only once; later calls find mGoogleApiClient set and do
     * nothing, so the settings check and its dialog happen at most once per activity instance.
     * Fused updates start from onConnected.
     */
    private void connectLocationClient(){


        if (mGoogleApiClient == null) {

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    // Updates begin only once the client is connected, through the permission
                    // recheck in requestLocationUpdate.
                    requestLocationUpdate();

                }

                @Override
                public void onConnectionSuspended(int i) {
                    // Reconnects at once after a suspension; the next onConnected calls
                    // requestLocationUpdate again.
                    mGoogleApiClient.connect();
                }
            });
            builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    // A failed connection is only logged, so no location work starts on this path.
                    Log.d("Location error","Location error " + connectionResult.getErrorCode());
                }
            });

            mGoogleApiClient = builder.build();
            mGoogleApiClient.connect();

            // This request only describes the needs for the settings check (high accuracy, 30 s
            // interval, 5 s fastest). The updates themselves use createLocationRequest.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);

            LocationSettingsRequest.Builder builder1 = new LocationSettingsRequest.Builder();
            builder1.addLocationRequest(locationRequest);
            builder1.setAlwaysShow(true);

            // When the device settings must change, the status opens a system dialog whose outcome
            // returns under request code 199. onActivityResult ignores that code, and updates
            // start from onConnected regardless of the answer.
            LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                            builder1.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {

                @Override
                public void onResult(LocationSettingsResult result) {
                    Status status = result.getStatus();
                    if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            // Show the dialog that lets the user change the location settings.
                            status.startResolutionForResult(SingleMealDashboardActivity.this, 199);
                        } catch (IntentSender.SendIntentException e) {

                        }
                    }
                }

            });
        }

    }
    /**
     * Applies localized labels from the cached master list: it finds this screen's form entry,
     * then takes each label's text from the key named by the saved locale (for locale "en", the
     * key "en"). It must run after onCreate binds the TextViews it writes to, which is why
     * onCreate calls it last.
     */
    private void loadLabels() {

        try {
            // An empty cache means no labels are available yet, and the layout's own texts stay.
            if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
                return;

            JSONArray allLabels = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());

            // Stops at the first form with this screen's name; if none matches, labels keeps its
            // earlier value, which is empty at start, and the next loop does nothing.
            for (int i = 0; i < allLabels.length(); i++) {
                if (allLabels.getJSONObject(i).getString("FormName").equals("MobileSingleMealDashboardActivityScreen")) {
                    labels = allLabels.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            // Any JSONException, such as a label lacking the current locale key, is caught outside
            // the loop, so labels after the faulty one are not applied.
            for (int i = 0; i < labels.length(); i++) {
                JSONObject mObject = labels.getJSONObject(i);

                String selectedLangCode = Manager.getSavedLocale();

                if (mObject.getString("LabelKey").equals("sm_loading_your_location")) {
                    // Also kept in a field because openMenu shows it in a toast while no service
                    // check has finished.
                    loadingLocationText  = mObject.getString(selectedLangCode);
                    ((TextView)findViewById(R.id.location_name_tv)).setText(loadingLocationText);
                }
                if (mObject.getString("LabelKey").equals("sm_categories") ){
                    String title = mObject.getString(selectedLangCode);
                    ((TextView)findViewById(R.id.sm_category_label_tv)).setText(title);
                }

                if (mObject.getString("LabelKey").equals("sm_service_available") ){
                    // Stored rather than shown; checkServiceAvailability uses these texts and
                    // falls back to string resources while they are still empty.
                    serviceAvailableText = mObject.getString(selectedLangCode);
                }
                if (mObject.getString("LabelKey").equals("sm_service_not_available") ){
                    serviceUnavailableText = mObject.getString(selectedLangCode);
                }


                if (mObject.getString("LabelKey").equals("sm_corporate_off_txt") ){
                    String title = mObject.getString(selectedLangCode);
                    corporateOrderTv.setText(title);
                }
                if (mObject.getString("LabelKey").equals("sm_orders") ){
                    String title = mObject.getString(selectedLangCode);
                    ordersTv.setText(title);
                }
                if (mObject.getString("LabelKey").equals("sm_bulk_orders") ){
                    String title = mObject.getString(selectedLangCode);
                    bulkOrdersTv.setText(title);
                }
                if (mObject.getString("LabelKey").equals("sm_deliver_at") ){
                    String title = mObject.getString(selectedLangCode);
                }
                if (mObject.getString("LabelKey").equals("refer_amp_earn") ){
                    String title = mObject.getString(selectedLangCode);
                    referEarnTv.setText(title);
                }



            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Localized texts filled by loadLabels; an empty value means the matching string resource is
     * used instead.
     */
    public String serviceAvailableText = "",serviceUnavailableText = "",loadingLocationText = "";

    /**
     * Draws banners from the cached copy first so the screen fills at once, then posts locale and
     * kitchen ID to the banner endpoint. On success the fresh JSON replaces the cache and the
     * layout is drawn again from it.
     */
    private void loadBanners(){
        if(!Manager.getInstance().getPrefsStore().getSmDashboardCache().isEmpty())
            applyBannerData();

        JSONObject loginObj = new JSONObject();

        try {
            loginObj.put("LanguageCode", Manager.getSavedLocale());
            loginObj.put("KitchenID", Manager.getInstance().kitchenId);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The callback acts only on success; a failed request leaves the cached layout, or the
        // unfilled one, in place. The wait label falls back to the string resource when the shared
        // label is empty.
        RequestTask vl= new RequestTask(this, 4001, "https://backend.example/whitelabel/api/banners/productblocks", false, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                if(apiResponse.success){
                    JSONObject data = (JSONObject) apiResponse.data;
                    Manager.getInstance().getPrefsStore().setSmDashboardCache(data.toString());

                    applyBannerData();

                }

            }


        });
        vl.execute(loginObj);




    }
    /**
     * Read by loadLabels; it starts empty, so that method's label loop does nothing until a
     * matching form is found.
     */
    private JSONArray labels = new JSONArray();
    private int notificationCount = 0;
    /**
     * Set from the launch intent and consumed once by a successful service check, which then opens
     * the menu with category 0.
     */
    private boolean openMenuRequested = false;
    /**
     * Binds the views and their click routes, sizes the banner tiles, starts the location flow
     * (asking for permission first when needed), loads banners, reads the launch extras, and
     * applies labels last because loadLabels writes into views bound here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_meal_dashboard);

        notificationCountTv = (TextView)findViewById(R.id.notification_count_tv);
        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);

        locationNameTv = (TextView) findViewById(R.id.location_name_tv);
        statusNameTv = (TextView) findViewById(R.id.status_name_tv);
        locationNameTv.setOnClickListener(this);

        statusNameTv.setOnClickListener(this);

        locationDropIcon = (ImageView)findViewById(R.id.location_drop_icon_img);
        locationDropIcon.setOnClickListener(this);

        loadingProgress = (ProgressBar)findViewById(R.id.location_loading_pb);

        bannerSlider = (Slider)findViewById(R.id.sm_banner_slider);

        ordersIcon = (ImageView) findViewById(R.id.orders_icon_img);
        ordersTv = (TextView) findViewById(R.id.orders_tv);

        ordersIcon.setOnClickListener(this);
        ordersTv.setOnClickListener(this);


        bulkOrdersIcon = (ImageView) findViewById(R.id.bulk_orders_icon_img);
        bulkOrdersTv = (TextView) findViewById(R.id.bulk_orders_tv);

        bulkOrdersIcon.setOnClickListener(this);
        bulkOrdersTv.setOnClickListener(this);

        corporateOrderIcon = (ImageView) findViewById(R.id.corporate_order_icon_img);
        corporateOrderTv = (TextView) findViewById(R.id.corporate_order_tv);

        corporateOrderIcon.setOnClickListener(this);
        corporateOrderTv.setOnClickListener(this);


        menuIcon = (ImageView) findViewById(R.id.menu_icon_img);
        menuTv = (TextView) findViewById(R.id.menu_tv);

        menuIcon.setOnClickListener(this);
        menuTv.setOnClickListener(this);

        referEarnIcon = (ImageView) findViewById(R.id.refer_earn_icon_img);
        referEarnTv = (TextView) findViewById(R.id.refer_earn_tv);

        referEarnIcon.setOnClickListener(this);
        referEarnTv.setOnClickListener(this);


        sec1LeftImg = (ImageView) findViewById(R.id.sm_sec_1_left_1_img);
        sec1Left2Img = (ImageView) findViewById(R.id.sm_sec_1_left_2_img);
        sec1RightImg = (ImageView) findViewById(R.id.sm_sec_1_right_1_img);

        sec1LeftImg.requestLayout();
        // Tile height is half of the screen width less 12 px; for a 1080 px screen that is (1080 -
        // 12) / 2 = 534 px. FIT_XY stretches the image to exactly that box.
        sec1LeftImg.getLayoutParams().height = (KeyboardUtils.getScreenWidth(this) - 12)/2;
        sec1LeftImg.setScaleType(ImageView.ScaleType.FIT_XY);

        sec1Left2Img.requestLayout();
        sec1Left2Img.getLayoutParams().height = (KeyboardUtils.getScreenWidth(this) - 12)/2;
        sec1Left2Img.setScaleType(ImageView.ScaleType.FIT_XY);

        sec1LeftImg.setOnClickListener(this);
        sec1Left2Img.setOnClickListener(this);
        sec1RightImg.setOnClickListener(this);

        sec2LeftImg = (ImageView) findViewById(R.id.sm_sec_2_left_1_img);
        sec2Right1Img = (ImageView) findViewById(R.id.sm_sec_2_right_1_img);
        sec2Right2Img = (ImageView) findViewById(R.id.sm_sec_2_right_2_img);

        sec2Right1Img.requestLayout();
        // Same sizing for the two right tiles of section two; sec1RightImg and sec2LeftImg keep
        // the height set by the layout.
        sec2Right1Img.getLayoutParams().height = (KeyboardUtils.getScreenWidth(this)-12)/2;
        sec2Right1Img.setScaleType(ImageView.ScaleType.FIT_XY);

        sec2Right2Img.requestLayout();
        sec2Right2Img.getLayoutParams().height = (KeyboardUtils.getScreenWidth(this)-12)/2;
        sec2Right2Img.setScaleType(ImageView.ScaleType.FIT_XY);

        sec2LeftImg.setOnClickListener(this);
        sec2Right1Img.setOnClickListener(this);
        sec2Right2Img.setOnClickListener(this);

        sec3CenterImg = (ImageView) findViewById(R.id.sm_sec_3_center_1_img);

        sec4LeftImg = (ImageView) findViewById(R.id.sm_sec_4_left_1_img);
        sec4RightImg = (ImageView) findViewById(R.id.sm_sec_4_right_1_img);

        sec3CenterImg.requestLayout();
        // Same sizing for the section-three tile and both section-four tiles.
        sec3CenterImg.getLayoutParams().height = (KeyboardUtils.getScreenWidth(this)-12)/2;
        sec3CenterImg.setScaleType(ImageView.ScaleType.FIT_XY);
        sec4LeftImg.requestLayout();
        sec4LeftImg.getLayoutParams().height = (KeyboardUtils.getScreenWidth(this)-12)/2;
        sec4LeftImg.setScaleType(ImageView.ScaleType.FIT_XY);
        sec4RightImg.requestLayout();
        sec4RightImg.getLayoutParams().height = (KeyboardUtils.getScreenWidth(this)-12)/2;
        sec4RightImg.setScaleType(ImageView.ScaleType.FIT_XY);

        sec3CenterImg.setOnClickListener(this);
        sec4LeftImg.setOnClickListener(this);
        sec4RightImg.setOnClickListener(this);



        cartIconImg = (ImageView)findViewById(R.id.cart_icon_img);
        cartIconImg.setOnClickListener(this);

        Places.getGeoDataClient(this, null);
        Places.getPlaceDetectionClient(this, null);


        // Created before any permission answer so that requestLocationUpdate and
        // stopLocationUpdates can use it later.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);



        // Location starts at once only when fine or coarse permission is already held; otherwise
        // the answer to request code 100 in onRequestPermissionsResult starts it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            // Permission to access the location is missing, request it
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                    100);

        } else {
            checkLocationProvider();
        }

        // Banners load whether or not location permission is granted.
        loadBanners();

        // The badge is updated only when the launcher passes a count; otherwise the view keeps its
        // layout visibility.
        if(getIntent().hasExtra("NotificationCount")){
            notificationCount = getIntent().getIntExtra("NotificationCount",0);
            showNotificationCount(notificationCount);



        }


        // The menu cannot open before a service check succeeds, so the request is stored in
        // openMenuRequested and a toast asks for a location first.
        if(getIntent().hasExtra("IsForSMMenu")){

            // set flag to open menu
            openMenuRequested = getIntent().getBooleanExtra("IsForSMMenu",false);


            if(openMenuRequested){

                Toast.makeText(this,getString(R.string.sm_select_location_alert_before_menu),Toast.LENGTH_LONG).show();

            }




        }
        loadLabels();


    }
    /**
     * Either grant, fine or coarse location, starts the location check. An empty array means the
     * request was cancelled, and then nothing starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        // Code 100 matches the permission request made in onCreate; any other code falls through
        // and does nothing.
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (PermissionUtils.anyGranted(grantResults)) {

                    checkLocationProvider();

                }
                return;
            }
        }
    }
    /**
     * A count above zero shows the badge with the number, so 3 shows "3"; zero or below hides it
     * with GONE, so it takes no space.
     */
    private void showNotificationCount(int count) {
        notificationCount = count;

        if(notificationCount>0) {
            notificationCountTv.setVisibility(View.VISIBLE);
            notificationCountTv.setText(notificationCount + "");
        }else {
            notificationCountTv.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the menu only when statusNameTv is visible. checkServiceAvailability hides that label
     * while a request is pending and shows it with the answer, so taps during a check get the
     * loading toast instead. The shared menu item list is cleared before each launch.
     */
    private void openMenu(int categoryID){


        if(statusNameTv!=null && statusNameTv.getVisibility() == View.VISIBLE){

            Manager.getInstance().singleMealMenuItems.clear();

            Intent intent = new Intent(this, SingleMealMenuActivity.class);
            intent.putExtra("ProductCategoryID",categoryID);
            startActivityForResult(intent,26);

        }else {
            Toast.makeText(this,loadingLocationText.isEmpty()?getString(R.string.sm_loading_your_location):loadingLocationText,Toast.LENGTH_LONG).show();
        }


    }
    /**
     * Routes taps by view id; each icon and its text share one case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.location_drop_icon_img:
            case R.id.location_name_tv:
            case R.id.status_name_tv:
                // Updates are stopped before leaving for the address or corporate screens;
                // otherwise a fix arriving later would run findLocationDetails and rewrite the
                // location label.
                stopLocationUpdates();
                openAddressListing();
                break;
            case R.id.orders_icon_img:
            case R.id.orders_tv:

                openOrderListing();
                break;
            case R.id.cart_icon_img:
                openNotifications();
                break;

            case R.id.back_icon_img:
                finish();
                break;
            case R.id.bulk_orders_icon_img:
            case R.id.bulk_orders_tv:
                openCorporateOrder();
            break;
            case R.id.corporate_order_icon_img:
            case R.id.corporate_order_tv:

                stopLocationUpdates();
                openSingleMealCorporate();
            break;

            case R.id.refer_earn_icon_img:
            case R.id.refer_earn_tv:
                Intent cIntent = new Intent(this, GiftMealActivity.class);
                startActivityForResult(cIntent,21);
                break;

            case R.id.sm_sec_1_left_1_img:
            case R.id.sm_sec_1_left_2_img:
            case R.id.sm_sec_1_right_1_img:
            case R.id.sm_sec_2_left_1_img:
            case R.id.sm_sec_2_right_1_img:
            case R.id.sm_sec_2_right_2_img:
            case R.id.sm_sec_3_center_1_img:
            case R.id.sm_sec_4_left_1_img:
            case R.id.sm_sec_4_right_1_img:
                // Tiles carry the ProductCategoryID tag set in applyBannerData. A tile with no
                // banner at its order number has no tag, so the tap is ignored.
                Integer tag = (Integer)v.getTag();
                if(tag != null)
                    openMenu(tag);
                break;

        }
    }

    /**
     * Only request code 7, the address listing, is handled here; results for every other code just
     * reach super.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent intent) {
        super.onActivityResult(reqCode, resCode, intent);
        if(reqCode == 7){
            if(resCode==RESULT_OK){
                try {
                    if(intent!=null){
                        // The chosen address arrives as a JSON string under "AddressData" and
                        // becomes the shared single-meal address.
                        JSONObject addressObject = new JSONObject(intent.getStringExtra("AddressData"));


                        Manager.getInstance().singleMealAddress = addressObject;

                        String areaName = "";
                        // Builds the label from house, street, block and area, skipping empty
                        // parts and the literal text "null". For HouseNo "12", StreetNo "null",
                        // BlockNo "4" and AreaName "Hill" the label is "12, 4, Hill".
                        if(!addressObject.getString("HouseNo").isEmpty() && !addressObject.getString("HouseNo").equalsIgnoreCase("null")){

                            areaName+= addressObject.getString("HouseNo");
                        }
                        if(!addressObject.getString("StreetNo").isEmpty() && !addressObject.getString("StreetNo").equalsIgnoreCase("null"))
                            areaName+= (areaName.isEmpty()?"":", ")+ addressObject.getString("StreetNo");
                        if(!addressObject.getString("BlockNo").isEmpty() && !addressObject.getString("BlockNo").equalsIgnoreCase("null"))
                            areaName+= (areaName.isEmpty()?"":", ")+ addressObject.getString("BlockNo");
                        if(!addressObject.getString("AreaName").isEmpty() && !addressObject.getString("AreaName").equalsIgnoreCase("null"))
                            areaName+= (areaName.isEmpty()?"":", ")+ addressObject.getString("AreaName");

                        locationNameTv.setText(areaName);


                        // The area name with a fixed country suffix becomes a place text search.
                        // Its mode 2 result passes the first candidate's place ID to
                        // checkServiceAvailability, so the delivery check follows the chosen
                        // address rather than the device position.
                        placeIdTask = new DownloadTask(2);

                        String url = buildPlaceSearchUrl(addressObject.getString("AreaName")+",kuwait");

                        if(!url.isEmpty()){

                            placeIdTask.execute(url);

                        }



                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Receives fused updates. Every fix updates latitude and longitude, but only a fix whose
     * reported accuracy is 100 m or better is geocoded.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }

            Location location = locationResult.getLastLocation();
            if (location != null) {
                mLastLocation = location;

                latitude = mLastLocation.getLatitude();
                longitude = mLastLocation.getLongitude();
                DebugLogger.log("location","Latitude : " + mLastLocation
                        .getLatitude());
                DebugLogger.log("location","Longitude : " + mLastLocation
                        .getLongitude());


                if(mLastLocation.getAccuracy()<=100){
                    findLocationDetails(new LatLng(mLastLocation
                            .getLatitude(), mLastLocation
                            .getLongitude()));

                    // Updates stop after the first accurate fix, so no further fix is used until
                    // requestLocationUpdate runs again after a reconnect.
                    stopLocationUpdates();

                }



            }
        }
    };

    /**
     * High-accuracy fixes every 5 s and no faster than every 4 s; this request drives
     * mLocationCallback.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(1000 * 4);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }
    /**
     * Returns quietly without either location permission. Otherwise it shows the spinner, starts
     * updates and also uses the last known location at once, so findLocationDetails can run twice,
     * once for the cached fix and again for the first accurate update.
     */
    private void requestLocationUpdate() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        loadingProgress.setVisibility(View.VISIBLE);
        mFusedLocationClient.requestLocationUpdates(createLocationRequest(), mLocationCallback, null);

        // Passing the activity ties the listener to its lifecycle, so it is removed when the
        // activity stops.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    mLastLocation = location;
                    findLocationDetails(new LatLng(mLastLocation
                            .getLatitude(), mLastLocation
                            .getLongitude()));



                }
            }
        });
    }



    /**
     * Builds a Geocoding web-service URL with English results and the app's maps key. For 10.5 and
     * 20.25 the query starts "latlng=10.5,20.25&sensor=true&key=" and ends with "&language=en".
     */
    private String buildReverseGeocodeUrl(double lat,double lng){
        String key = "key="+getString(R.string.google_maps_key);

        // Coordinates to look up
        String str_origin = "latlng=" + lat+","+lng;

        // Sensor enabled
        String sensor = "sensor=true";
        // Language code
        String language = "language=en";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + sensor + "&"+key+"&" + language;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/geocode/" + output + "?" + parameters;
        DebugLogger.log("getReverseGeoCodingUrl",url);
        return url;
    }
    /**
     * Builds a Place Details URL that sends the place ID in the reference parameter; DownloadTask
     * mode 1 fetches it and ParserTask mode 1 reads the response.
     */
    private  String buildPlaceDetailsUrl(String placeID){
        String key = "key="+getString(R.string.google_maps_key);

        // Place to look up
        String str_origin = "reference=" + placeID;

        // Sensor disabled
        String sensor = "sensor=false";
        // Language code
        String language = "language=en";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + sensor + "&"+key+"&" + language;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/place/details/" + output + "?" + parameters;
        DebugLogger.log("getPlaceDetailsUrl",url);
        return url;
    }


    /**
     * Builds a Find Place text-search URL. The input is URL-encoded as UTF-8 so spaces and commas
     * survive: "Old Town,Land" becomes "Old+Town%2CLand".
     */
    private  String buildPlaceSearchUrl(String areaName){

        String key = "key="+getString(R.string.google_maps_key);

        // area name, encoded for the query string
        String encodedAreaName;
        try {
            encodedAreaName = URLEncoder.encode(areaName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedAreaName = areaName;
        }
        String str_origin = "input=" + encodedAreaName;

        // Input type
        String sensor = "inputtype=textquery";
        // Language code
        String language = "language=en";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + sensor + "&"+key+"&" + language;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/place/findplacefromtext/" + output + "?" + parameters;
        DebugLogger.log("getPlaceIDByNameUrl",url);
        return url;
    }


    /**
     * Fetches the body as one string, joining lines without separators. Any failure while
     * connecting or reading is logged and yields "", so callers get an empty string instead of an
     * exception; only closing the stream can still throw IOException. It is called from
     * DownloadTask's background thread.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;

        try{
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection)url.openConnection();

            urlConnection.connect();

            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();
        }catch(Exception e){
            Log.d("Exception ", "while downloading url : " + e.toString());
        }finally{
            // Closing in finally releases the stream and the connection even when reading failed.
            if(iStream != null)
                iStream.close();
            if(urlConnection != null)
                urlConnection.disconnect();
        }
        return data;
    }

    /**
     * Downloads one URL in the background, then on the UI thread chooses the next step by mode: 0
     * and 1 hand the text to a ParserTask of the same mode, 2 handles a place-search result, and 3
     * only logs a reverse-geocode result.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        private int mode = 0;

        public DownloadTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected String doInBackground(String... url) {

            String data = "";

            try {
                // Only the first URL is read; every execute call here passes exactly one.
                data = downloadUrl(url[0]);
                DebugLogger.log("DownloadTask",url[0] + " : " + data);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }

            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            switch (mode) {
                case 0:

                    parserTask = new ParserTask(0);
                    parserTask.execute(result);
                    break;
                case 1:

                    placeDetailsParser = new ParserTask(1);
                    placeDetailsParser.execute(result);
                    break;
                case 2: // find Place id By Search

                    placeIdParser = new ParserTask(2);
                    placeIdParser.execute(result);

                    try {
                        // The first candidate's place_id is stored under "PlaceID" and checked for
                        // delivery. An empty candidates array clears the shared address, zone and
                        // place ID and shows service as unavailable. When the download failed the
                        // text is "", parsing throws and neither branch runs, yet the follow-up
                        // request below still starts.
                        JSONObject jObject = new JSONObject(result);
                        DebugLogger.log("PLACES_ID",result);

                        if(jObject.getJSONArray("candidates").length()>0){
                            String PLACE_ID = jObject.getJSONArray("candidates").getJSONObject(0).getString("place_id");
                            mLocationJsonObject.put("PlaceID",PLACE_ID);

                            checkServiceAvailability(PLACE_ID);
                        }
                        else {


                            Manager.getInstance().singleMealAddress = null;
                            Manager.getInstance().singleMealZone = null;
                            Manager.getInstance().singleMealServiceAvailable = false;
                            Manager.getInstance().singleMealPlaceId = "";

                            statusNameTv.setText(getString(R.string.sm_service_not_available));
                            statusNameTv.setTextColor(getResources().getColor(R.color.orange3));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // needsPlaceDetails picks the follow-up: when set, fetch details for the
                    // stored PlaceID once and clear the flag; otherwise reverse-geocode the
                    // current coordinates. getString throws when no PlaceID was ever stored, which
                    // skips the details fetch.
                    if(needsPlaceDetails){
                        needsPlaceDetails = false;
                        try {
                            // find place details
                            placeDetailsTask = new DownloadTask(1);
                            String url = buildPlaceDetailsUrl(mLocationJsonObject.getString("PlaceID"));
                            placeDetailsTask.execute(url);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }else {


                        // find location details
                        reverseGeocodeTask = new DownloadTask(3);
                        String url = buildReverseGeocodeUrl(latitude,longitude);
                        reverseGeocodeTask.execute(url);


                    }

                    break;
                case 3: // reverse geo coding

                    DebugLogger.log("result",result);

                    break;
            }


        }

    }

    /**
     * One-shot switch read and cleared by DownloadTask mode 2; when true, the next search result
     * leads to a place-details lookup instead of reverse geocoding.
     */
    private boolean needsPlaceDetails = false;


    /** A class to parse the Google Places responses in JSON format */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>>{

        /**
         * Same mode numbers as the DownloadTask that created it; doInBackground parses modes 0 and
         * 1, and any other mode returns null.
         */
        int mode = 0;

        public ParserTask(int mode) {
            this.mode = mode;
        }

        // Parsing the data in non-ui thread
        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            // Any parse error is logged and null is returned, so onPostExecute receives null.
            JSONObject jObject;
            List<HashMap<String, String>> places = null;


            try{
                jObject = new JSONObject(jsonData[0]);

                switch (mode) {
                    case 0:
                        /** Getting the parsed data as a List construct */
                        PlacesJsonParser placeJsonParser = new PlacesJsonParser();
                        places = placeJsonParser.parse(jObject);
                        break;
                    case 1:
                        GeocodeParser geocodeParser = new GeocodeParser();
                        DebugLogger.log("result jObject : ",jObject.toString());
                        places = geocodeParser.parseGeocodeResponse(jObject);
                        break;
                }

            }catch(Exception e){
                Log.d("Exception",e.toString());
            }

            return places;
        }

        // Executed after the complete execution of doInBackground() method
        @Override
        protected void onPostExecute(List<HashMap<String, String>> result){

            switch (mode) {
                case 0:
                    String[] from = new String[] { "description"};
                    int[] to = new int[] { android.R.id.text1 };
                    DebugLogger.log("ParserTask",""+result);

                    // The adapter is created but not attached to any view
                    SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), result, android.R.layout.simple_list_item_1, from, to);


                    break;
                // Mode 1 takes the first parsed place's lat and lng, stores time, city and country
                // in mLocationJsonObject, then calls findLocationDetails on those coordinates,
                // which geocodes them and starts a new place search.
                case 1:
                    HashMap<String, String> hmPlace = result.get(0);

                    double lat = Double.parseDouble(hmPlace.get("lat"));

                    double lng = Double.parseDouble(hmPlace.get("lng"));


                    try {

                        // Timestamp in milliseconds
                        mLocationJsonObject.put("timestamp", System.currentTimeMillis());
                        // City
                        mLocationJsonObject.put("city", hmPlace.get("city"));
                        // Country
                        mLocationJsonObject.put("country", hmPlace.get("country"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Get Location Details
                    findLocationDetails(new LatLng(lat, lng));

                    break;


            }



        }
    }




    /**
     * Turns coordinates into address fields: stores them as the current position, asks the device
     * Geocoder for up to 10 addresses, fills mLocationJsonObject, shows the first address line,
     * and starts a place text search on the city or sub-locality plus the country. The Geocoder
     * call blocks the thread that calls this method.
     */
    private void findLocationDetails(LatLng latLng) {

         latitude = latLng.latitude;
         longitude = latLng.longitude;

        DebugLogger.log("findLocationDetails", " mLattitude : " + latitude);
        DebugLogger.log("findLocationDetails", " mLongitude : " + longitude);


        // Zero is the unset value from the field defaults, so a coordinate of exactly 0 stops here
        // before any geocoding.
        if(latitude == 0 || longitude == 0 ){

            return;

        }
        String url = "";
        // Geocoder(Context) returns results in the default locale, while the web-service URLs
        // built here ask for English.
        Geocoder coder = new Geocoder(this);
        List<Address> address;


        try {
            /*convert latitude and longitude to place name*/
            address = coder.getFromLocation(latLng.latitude, latLng.longitude, 10);


            // The detailed fields are filled when the Geocoder returns at least one result. With
            // none, only the coordinates and timestamp are stored and no search runs.
            if (address != null && address.size() > 0) {
                DebugLogger.log("findLocationDetails","addressList size : " + address.size());

                for (int i = 0; i < address.size(); i++) {

                    DebugLogger.log("findLocationDetails","Address " + i + ": " + address.get(i).getAddressLine(0));
                    DebugLogger.log("findLocationDetails","Locality " + i + ": " + address.get(i).getLocality());

                }

                // Address
                String mAddress =  address.get(0).getAddressLine(0);

                // City, taken from the second result, or the first when it is alone
                String mCity =  address.get(address.size() > 1 ? 1 : 0).getLocality();

                // If the chosen result has no locality and there are at least three results, the
                // third is tried. For results A, B (no locality) and C (locality "Town"), the city
                // is "Town".
                if(mCity==null && address.size()>2){
                    mCity = address.get(2).getLocality();
                }
                // As a last resort, each address line goes in order to AreaFinder.findAreaName,
                // and the first non-empty answer is used.
                if(mCity==null){
                    for (int i = 0; i < address.size(); i++) {

                        DebugLogger.log("findLocationDetails","Address " + i + ": " + address.get(i).getAddressLine(0));

                        mCity = AreaFinder.findAreaName(address.get(i).getAddressLine(0));
                        if(!mCity.isEmpty())
                            break;
                    }
                }

                // Admin Area
                String mState =  address.get(0).getAdminArea();
                // Country Name
                String mCountry =  address.get(0).getCountryName();
                // Postal Code
                String mPostalCode =  address.get(0).getPostalCode();
                // Known Name
                String mKnownName =  address.get(0).getFeatureName();
                // Address lines
                String locality =  address.get(0).getAddressLine(0);
                // Second and third lines of the first result; getAddressLine gives null when that
                // result has fewer lines.
                String locality1 =  address.get(0).getAddressLine(1);
                String locality2 =  address.get(0).getAddressLine(2);


                String sub_locality = address.get(0).getSubLocality();
                String sub_sub_admin_area = address.get(0).getSubAdminArea();



                DebugLogger.log("getMaxAddressLineIndex", "Count : " +  address.get(0).getMaxAddressLineIndex());

                // All fields are written first, nulls included; in Android's JSONObject, putting
                // null removes any earlier value under that key, so stale parts from a previous
                // fix are dropped.
                mLocationJsonObject.put("address",mAddress);
                mLocationJsonObject.put("city",mCity);
                mLocationJsonObject.put("state",mState);
                mLocationJsonObject.put("country",mCountry);
                mLocationJsonObject.put("postalCode",mPostalCode);
                mLocationJsonObject.put("knownName",mKnownName);
                mLocationJsonObject.put("locality",locality);
                mLocationJsonObject.put("subLocality",sub_locality);
                mLocationJsonObject.put("subSubAdminArea",sub_sub_admin_area);
                mLocationJsonObject.put("locality1",locality1);
                mLocationJsonObject.put("locality2",locality2);







                // locationAddress joins the present parts with ", " in the order address, city,
                // state, country, postal code. With "1 Main St", "Town", no state, "Land" and no
                // postal code it becomes "1 Main St, Town, Land". The puts below store the same
                // values already written above.
                String locationAddress = "";
                if(locality!=null && !locality.equalsIgnoreCase("null") && !locality.isEmpty()){

                    mLocationJsonObject.put("locality",locality);
                }

                if(mAddress!=null && !mAddress.equalsIgnoreCase("null") && !mAddress.isEmpty()){
                    locationAddress += (locationAddress.isEmpty()? "":", ") +  mAddress;
                    mLocationJsonObject.put("address",mAddress);
                    locationNameTv.setText(mAddress);
                }

                if(mCity!=null && !mCity.equalsIgnoreCase("null") && !mCity.isEmpty()){


                    locationAddress += ", " +  mCity;

                    mLocationJsonObject.put("city",mCity);
                }

                if(mState!=null && !mState.equalsIgnoreCase("null") && !mState.isEmpty()){

                    locationAddress += ", " +  mState;

                    mLocationJsonObject.put("state",mState);
                }
                if(mCountry!=null && !mCountry.equalsIgnoreCase("null") && !mCountry.isEmpty()){

                    locationAddress += ", " +  mCountry;

                    mLocationJsonObject.put("country",mCountry);
                }

                if(mPostalCode!=null && !mPostalCode.equalsIgnoreCase("null") && !mPostalCode.isEmpty()){

                    locationAddress += ", " +  mPostalCode;

                    mLocationJsonObject.put("postalCode",mPostalCode);
                }



                mLocationJsonObject.put("FullAddress",locationAddress);


                // The search prefers the city, then the sub-locality, each followed by the
                // country; when both are missing url stays "" and no search starts.
                if(mCity!=null && !mCity.equalsIgnoreCase("null") && !mCity.isEmpty()){
                    url = buildPlaceSearchUrl(mCity + "," + mCountry);
                }else
                    if(sub_locality!=null && !sub_locality.equalsIgnoreCase("null") && !sub_locality.isEmpty()){
                        url = buildPlaceSearchUrl(sub_locality + "," + mCountry);
                    }

            }


            // Coordinates and time are recorded even when the Geocoder found nothing; an
            // IOException from the Geocoder skips these puts as well.
            mLocationJsonObject.put("Lattitude", latitude);
            mLocationJsonObject.put("Longitude", longitude);
            mLocationJsonObject.put("timestamp", System.currentTimeMillis());



            DebugLogger.log("findLocationDetails mLocationJsonObject",mLocationJsonObject.toString());

            // The task is created in every case but executed only when there is a URL; an
            // unexecuted AsyncTask is simply dropped.
            placeIdTask = new DownloadTask(2);

            if(!url.isEmpty()){
                placeIdTask.execute(url);
            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the backend whether this place ID is served for the current kitchen. The spinner shows
     * and the status label hides while waiting; the callback reverses that, resets the zone
     * selection, and sets shared availability, place ID and the status text and color. On success
     * a pending menu request from the launch intent opens the menu with category 0.
     */
    private void checkServiceAvailability(String placeID) {

        JSONObject loginObj = new JSONObject();

        try {
            loginObj.put("LanguageCode", Manager.getSavedLocale());
            loginObj.put("PlaceID",  placeID);
            loginObj.put("KitchenID",Manager.getInstance().kitchenId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadingProgress.setVisibility(View.VISIBLE);
        statusNameTv.setVisibility(View.GONE);


        RequestTask vl= new RequestTask(this, 4001, "https://backend.example/whitelabel/api/profile/checksinglemealdelivery", false, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,new TaskResultCallback() {
            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                loadingProgress.setVisibility(View.INVISIBLE);
                statusNameTv.setVisibility(View.VISIBLE);
                
                // The zone choice is reset on every answer, success or not, so a zone picked for
                // an earlier place does not carry over.
                Manager.getInstance().singleMealZoneId = "";
                Manager.getInstance().singleMealZoneSelected = false;

                if(apiResponse.success){

                    JSONObject data = (JSONObject) apiResponse.data;

                    Manager.getInstance().singleMealZone = null;

                    Manager.getInstance().singleMealServiceAvailable = true;
                    // The place ID is kept only when delivery is available; after a failure it is
                    // emptied below.
                    Manager.getInstance().singleMealPlaceId = placeID;


                    statusNameTv.setText(serviceAvailableText.isEmpty()? getString(R.string.sm_service_available): serviceAvailableText);
                    statusNameTv.setTextColor(getResources().getColor(R.color.tiffin_8_green));

                    if(openMenuRequested){
                        openMenuRequested = false;
                        openMenu(0);
                    }

                }else {
                    // A refusal also clears the shared address, so an address picked on the
                    // listing screen does not stay selected.
                    Manager.getInstance().singleMealAddress = null;
                    Manager.getInstance().singleMealZone = null;

                    Manager.getInstance().singleMealServiceAvailable = false;
                    Manager.getInstance().singleMealPlaceId = "";


                    statusNameTv.setText(serviceUnavailableText.isEmpty()? getString(R.string.sm_service_not_available): serviceUnavailableText);
                    statusNameTv.setTextColor(getResources().getColor(R.color.orange3));


                }

            }


        });
        vl.execute(loginObj);


    }

    /**
     * Rebuilds the banner area from the cached JSON under "BannerTypes": ProductBlock1 supplies
     * slider URLs, Block A fills section one's three tiles, Block C fills section two's, and Block
     * B fills the section-three tile and both section-four tiles. Within a block, OrderNumber 1, 2
     * or 3 picks the tile; other numbers are ignored and a repeated number overwrites the earlier
     * tile.
     */
    private void applyBannerData(){

        try {
            JSONArray bannersArray = new JSONObject(Manager.getInstance().getPrefsStore().getSmDashboardCache()).getJSONArray("BannerTypes");

            // Cleared first because loadBanners can call this twice, once from the cache and once
            // after the network reply, which would otherwise repeat slider entries.
            bannerUrls.clear();

            boolean isSec1Visible = false,isSec2Visible = false,isSec3Visible = false;

            for (int i = 0; i < bannersArray.length(); i++) {

                JSONObject bannerObject = bannersArray.getJSONObject(i);


                if(bannerObject.getString("BannerType").equals("ProductBlock1")){ // banners

                    for (int j = 0; j < bannerObject.getJSONArray("Banners").length(); j++) {

                        bannerUrls.add( bannerObject.getJSONArray("Banners").getJSONObject(j).getString("ImageURL"));


                    }



                }else
                if(bannerObject.getString("BannerType").equals("Block A") ){ // section 1

                    isSec1Visible = true;

                    for (int j = 0; j < bannerObject.getJSONArray("Banners").length(); j++){

                        if(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("OrderNumber") == 1)
                        {
                            ImageLoader.getInstance().displayImage( bannerObject.getJSONArray("Banners").getJSONObject(j).getString("ImageURL"),sec1LeftImg,bannerOptions);

                            // The tag is the category ID that onClick passes to openMenu.
                            sec1LeftImg.setTag(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("ProductCategoryID"));


                        }else
                        if(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("OrderNumber") == 2)
                        {
                            ImageLoader.getInstance().displayImage( bannerObject.getJSONArray("Banners").getJSONObject(j).getString("ImageURL"),sec1Left2Img,bannerOptions);
                            sec1Left2Img.setTag(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("ProductCategoryID"));


                        }else
                        if(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("OrderNumber") == 3)
                        {
                            ImageLoader.getInstance().displayImage( bannerObject.getJSONArray("Banners").getJSONObject(j).getString("ImageURL"),sec1RightImg,bannerOptions);
                            sec1RightImg.setTag(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("ProductCategoryID"));

                        }


                    }

                }
                else
                if(bannerObject.getString("BannerType").equals("Block C")){ // section 2


                    isSec2Visible = true;
                    for (int j = 0; j < bannerObject.getJSONArray("Banners").length(); j++){

                        if(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("OrderNumber") == 1)
                        {
                            ImageLoader.getInstance().displayImage( bannerObject.getJSONArray("Banners").getJSONObject(j).getString("ImageURL"),sec2LeftImg,bannerOptions);
                            sec2LeftImg.setTag(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("ProductCategoryID"));

                        }else
                        if(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("OrderNumber") == 2)
                        {
                            ImageLoader.getInstance().displayImage( bannerObject.getJSONArray("Banners").getJSONObject(j).getString("ImageURL"),sec2Right1Img,bannerOptions);
                            sec2Right1Img.setTag(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("ProductCategoryID"));


                        }else
                        if(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("OrderNumber") == 3)
                        {
                            ImageLoader.getInstance().displayImage( bannerObject.getJSONArray("Banners").getJSONObject(j).getString("ImageURL"),sec2Right2Img,bannerOptions);
                            sec2Right2Img.setTag(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("ProductCategoryID"));


                        }

                    }

                }

                else
                if(bannerObject.getString("BannerType").equals("Block B")){ // section 3


                    // Block B sets only the section-three flag; the section-four tiles it fills
                    // have no visibility switch of their own here.
                    isSec3Visible = true;

                    for (int j = 0; j < bannerObject.getJSONArray("Banners").length(); j++){

                        if(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("OrderNumber") == 1)
                        {
                            ImageLoader.getInstance().displayImage( bannerObject.getJSONArray("Banners").getJSONObject(j).getString("ImageURL"),sec3CenterImg,bannerOptions);
                            sec3CenterImg.setTag(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("ProductCategoryID"));


                        }else
                        if(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("OrderNumber") == 2)
                        {
                            ImageLoader.getInstance().displayImage( bannerObject.getJSONArray("Banners").getJSONObject(j).getString("ImageURL"),sec4LeftImg,bannerOptions);

                            sec4LeftImg.setTag(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("ProductCategoryID"));


                        }else
                        if(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("OrderNumber") == 3)
                        {
                            ImageLoader.getInstance().displayImage( bannerObject.getJSONArray("Banners").getJSONObject(j).getString("ImageURL"),sec4RightImg,bannerOptions);
                            sec4RightImg.setTag(bannerObject.getJSONArray("Banners").getJSONObject(j).getInt("ProductCategoryID"));


                        }


                    }

                }


            }


            // A new adapter is set on every call, and it wraps bannerUrls itself rather than a
            // copy.
            bannerSlider.setAdapter(new BannerSliderAdapter(bannerUrls));


            // A section is shown only when its block appeared in the data; data with Block A and
            // Block B alone hides section two.
            if(isSec1Visible){
                findViewById(R.id.sm_section_1_layout).setVisibility(View.VISIBLE);
            }else {
                findViewById(R.id.sm_section_1_layout).setVisibility(View.GONE);
            }

            if(isSec2Visible){
                findViewById(R.id.sm_section_2_layout).setVisibility(View.VISIBLE);
            }else {
                findViewById(R.id.sm_section_2_layout).setVisibility(View.GONE);
            }

            if(isSec3Visible){
                findViewById(R.id.sm_section_3_layout).setVisibility(View.VISIBLE);
            }else {
                findViewById(R.id.sm_section_3_layout).setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Tells whether the device has a GPS provider at all, enabled or not; a missing
     * LocationManager or a missing provider list counts as no.
     */
    private boolean isGpsProviderAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        List<String> providers = locationManager.getAllProviders();
        if (providers == null) {
            return false;
        }
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Serves slider slides from the URL list handed in, used directly without copying.
     */
    class BannerSliderAdapter extends ss.com.bannerslider.adapters.SliderAdapter
    {
        List<String> items = new ArrayList<>();

        public BannerSliderAdapter(List<String> urls) {
            items = urls;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindImageSlide(int position, ss.com.bannerslider.viewholder.ImageSlideViewHolder holder) {

            // URLs are trimmed before binding so that leading or trailing spaces are not passed on
            // with the image address.
            holder.bindImageSlide(items.get(position).trim());

            DebugLogger.log("CustomWebpageActivity","banners : "+ items.get(position));

        }

    }


    /**
     * Hides the spinner and removes mLocationCallback from the fused client; updates restart only
     * through requestLocationUpdate.
     */
    private void stopLocationUpdates(){
        loadingProgress.setVisibility(View.GONE);

        if (mFusedLocationClient != null && mLocationCallback != null) {
            // remove location updates from the fused location client
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);

        }
    }
    /**
     * Stops fused updates and disconnects the Play services client before super.onDestroy, so both
     * end along with the activity.
     */
    @Override
    protected void onDestroy() {
        stopLocationUpdates();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }
    /**
     * Opens the order list with INTENT_FROM 1208 under request code 15, which onActivityResult
     * ignores.
     */
    private void openOrderListing(){

        Intent pdtIntent = new Intent(this,OrderListingActivity.class);
        pdtIntent.putExtra("INTENT_FROM", 1208);
        startActivityForResult(pdtIntent, 15);
    }
    /**
     * Opened from the cart icon in onClick; request code 17 has no branch in onActivityResult.
     */
    private void openNotifications(){

        Intent pdtIntent = new Intent(this,NotificationListingActivity.class);
        startActivityForResult(pdtIntent, 17);
    }

}
