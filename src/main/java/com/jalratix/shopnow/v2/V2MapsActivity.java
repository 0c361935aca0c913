/*
 * Lets the user pick a delivery location on a Google map, either by dragging the map or by
 * choosing a place-search suggestion, and returns it to the caller as JSON plus coordinates. Each
 * time the camera settles, updateSelectedLocation reverse-geocodes the camera target into the
 * shared selectedLocationJson, checks the spot with the backend, and starts a chain of
 * DownloadTask and PlaceParserTask steps that add a PlaceID and a neighborhood. Search text runs
 * the same chain through autocomplete and place details. searchState and skipSearch keep moves and
 * text changes made by the code itself from starting another lookup. onMapReady must set googleMap
 * before most map calls can do anything.
 */
package com.jalratix.shopnow.v2;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.location.AreaFinder;
import com.jalratix.shopnow.location.GeocodeParser;
import com.jalratix.shopnow.location.PlacesJsonParser;
import com.jalratix.shopnow.utils.view.CustomAutoCompleteTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own map's camera events, which onMapReady registers, so camera movement drives
 * location selection.
 */
public class V2MapsActivity extends FragmentActivity
        implements GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener, OnMapReadyCallback {

    /**
     * Found in onCreate; its getMapAsync call ends in onMapReady, which sets googleMap.
     */
    SupportMapFragment mapFragment;

    private FusedLocationProviderClient fusedLocationClient;


    /**
     * Most recent device fix, set by locationCallback and fetchLastLocation and cleared by
     * updateMyLocationUi when permission is missing.
     */
    private Location lastLocation;

    private GoogleMap googleMap;

    /**
     * Mirrors the map type last passed to setMapType: 1 for normal, 2 for satellite.
     */
    private int mapType = 1;

    /**
     * 1 after a user drag, 2 after a camera move made by the code or after a search suggestion is
     * picked; while it is 2, onCameraIdle does not geocode the camera target.
     */
    private int searchState = 1;


    /**
     * Set true when the fine-location permission is found granted or granted in the dialog;
     * onRequestPermissionsResult resets it to false first.
     */
    private boolean hasLocationPermission = false;

    /**
     * Camera target last geocoded; a value of exactly 0.0 in either coordinate counts as no
     * location in checkUserLocation, the select button and updateSelectedLocation.
     */
    private double latitude = 0.0, longitude = 0.0;

    /**
     * Labels array of the MobileMapScreen form, filled by applyLabels; stays empty when that form
     * is not found.
     */
    private JSONArray labels = new JSONArray();

    /**
     * The location being built for the result; onCameraIdle and a suggestion pick replace it, and
     * the geocoder, find-place, details and neighborhood steps add keys to whichever object is
     * current when they finish.
     */
    private JSONObject selectedLocationJson = new JSONObject();

    /**
     * Built once by setupLocationClient and disconnected in onDestroy.
     */
    private GoogleApiClient googleApiClient;

    /**
     * True after a suggestion is picked, so text changes that follow the pick don't start another
     * autocomplete request; blank text clears it.
     */
    private boolean skipSearch = false;

    /**
     * Spinner shown only while the backend location check runs.
     */
    private ProgressBar progressBar;


    /**
     * Shows the backend message, green when the location exists and orange when it does not.
     */
    private TextView availableStatusView;




    /**
     * Each fix moves the camera to it at zoom 16.2 and geocodes that point directly, because moves
     * made by the code don't geocode in onCameraIdle. Updates stop at the first fix accurate to
     * 150 meters or better: a fix with accuracy 200 keeps updates running, one with 120 stops
     * them.
     */
    private LocationCallback locationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }

            Location lastLocation = locationResult.getLastLocation();
            // Fixes arriving before the map is ready are dropped and not stored in lastLocation.
            if (lastLocation != null && googleMap != null) {

                V2MapsActivity.this.lastLocation = lastLocation;

                DebugLogger.log("location", "Latitude : " + V2MapsActivity.this.lastLocation.getLatitude());
                DebugLogger.log("location", "Longitude : " + V2MapsActivity.this.lastLocation.getLongitude());

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(V2MapsActivity.this.lastLocation.getLatitude(),
                        V2MapsActivity.this.lastLocation.getLongitude()), 16.2f));

                // moveCamera has already moved the camera, so this target is the point of the fix
                // just received.
                LatLng latLng = googleMap.getCameraPosition().target;

                DebugLogger.log("TAG", "latLng : " + latLng);

                DebugLogger.log("TAG", "Accuracy : " + V2MapsActivity.this.lastLocation.getAccuracy());

                // false picks the Geocoder path in updateSelectedLocation, not the city lookup.
                updateSelectedLocation(latLng, false);

                if (V2MapsActivity.this.lastLocation.getAccuracy() <= 150) {
                    stopLocationUpdates();
                }

            }
        }
    };


    private FirebaseAnalytics analytics  ;


    /**
     * Sends the current coordinates and saved locale to the backend. The check is skipped
     * silently, with no spinner, when either coordinate is 0.0: latitude 0.0 with longitude 45.0
     * sends nothing. The result colors and fills availableStatusView. A failure shows a toast, and
     * an expired session also clears stored preferences and closes the screen.
     */
    private void checkUserLocation(){


        JSONObject reqJson = new JSONObject();
        try {
            if (latitude != 0.0 && longitude != 0.0) {
                reqJson.put("LanguageCode", Manager.getSavedLocale());
                reqJson.put("Longitude", longitude);
                reqJson.put("Latitude", latitude);

                progressBar.setVisibility(View.VISIBLE);

                // The wait text is the shared pleaseWaitLabel, or the please_wait string when that
                // is empty.
                RequestTask task = new RequestTask(this, 4001, "https://backend.example/whitelabel/api/profile/checkuserlocation", false, false,
                        Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(com.jalratix.shopnow.R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                        new TaskResultCallback() {
                            @Override
                            public void onTaskResult(ApiResponse response) {
                                // The spinner is hidden on every response, before success is
                                // examined.
                                progressBar.setVisibility(View.GONE);
                                if (response.success) {

                                    try {
                                        // A response without a Data object throws JSONException,
                                        // which is caught, so the status text keeps its previous
                                        // value.
                                        JSONObject dataJson = ((JSONObject) response.data).getJSONObject("Data");

                                        if (dataJson.getBoolean("IsLocationExists")) {

                                            // The backend data is kept in the result only when the
                                            // location exists.
                                            selectedLocationJson.put("validate_response", dataJson);
                                            availableStatusView.setTextColor(getResources()
                                                    .getColor(com.jalratix.shopnow.R.color.v2_green));
                                        } else {

                                            availableStatusView.setTextColor(getResources()
                                                    .getColor(com.jalratix.shopnow.R.color.orange2));


                                        }
                                        availableStatusView.setText(response.message);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                } else {


                                    Toast.makeText(V2MapsActivity.this, response.message, Toast.LENGTH_LONG).show();

                                    // Session is no longer valid: clear it and report back to the caller
                                    if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                        Manager.getInstance().getPrefsStore().clearAll();
                                        setResult(202);
                                        finish();
                                    }
                                }
                            }
                        });

                // Request code 4001 and the JSON body go to RequestTask; its callback above runs
                // with the response.
                task.execute(reqJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing once googleApiClient exists, so repeated calls from onCreate and gpsReceiver
     * build and connect only one client. Connecting leads to onConnected, which starts location
     * updates. The settings check offers the system dialog when location settings need changing,
     * for status code 6, the resolution-required code; other outcomes are ignored.
     */
    private void setupLocationClient() {

        if (googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    startLocationUpdates();
                }

                @Override
                public void onConnectionSuspended(int i) {
                    // A suspended connection is reconnected, which calls onConnected again and so
                    // restarts location updates.
                    googleApiClient.connect();
                }
            });
            builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    Log.d("Location error", "Location error " + connectionResult.getErrorCode());
                }
            });
            googleApiClient = builder.build();
            googleApiClient.connect();

            // This request, at 30 s and 5 s, is only used for the settings check; the updates
            // themselves use createLocationRequest.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30000L);
            locationRequest.setFastestInterval(5000L);
            LocationSettingsRequest.Builder builder1 = new LocationSettingsRequest.Builder();
            builder1.addLocationRequest(locationRequest);
            // Asks for the dialog to be shown even when the user has declined it before.
            builder1.setAlwaysShow(true);
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder1.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case 6:
                            try {
                                status.startResolutionForResult(V2MapsActivity.this, 199);
                            } catch (IntentSender.SendIntentException ignored) {
                            }
                            break;

                    }
                }
            });
        }
    }


    /**
     * Moves the camera to the cached fix at zoom 16.2 when one exists; a null cached fix leaves
     * the camera where it is. A failed task disables the my-location button. It uses googleMap
     * without a null check, and its callers run it only once the map is set. Without permission it
     * does nothing.
     */
    private void fetchLastLocation() {
        try {

            if (hasLocationPermission) {
                Task locationResult = fusedLocationClient.getLastLocation();
                locationResult.addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            lastLocation = (Location) task.getResult();
                            if (lastLocation != null) {
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(),
                                        lastLocation.getLongitude()), 16.2f));
                            }
                        } else {

                            Log.d("TAG", "Current location is null. Using defaults.");
                            Log.e("TAG", "Exception: %s", task.getException());

                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * When already granted, the flag is set at once; otherwise the answer comes later through
     * onRequestPermissionsResult with request code 10000. This method never sets the flag to
     * false.
     */
    private void requestLocationPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this
                .getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * Reads the stored labels master data, finds the MobileMapScreen form and sets three screen
     * texts from each label's entry under the saved locale code. An empty stored string returns at
     * once. A label without an entry for the locale throws JSONException, which is caught, so the
     * labels after it are not applied. It needs searchView to be assigned, so onCreate calls it
     * last.
     */
    private void applyLabels() {
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()){
            return;
        }
        try {

            JSONArray formsJson = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            int c;
            // The first form named MobileMapScreen wins; with no match, labels keeps its earlier
            // value.
            for (c = 0; c < formsJson.length(); c++) {
                if (formsJson.getJSONObject(c).getString("FormName").equals("MobileMapScreen")) {
                    labels = formsJson.getJSONObject(c).getJSONArray("Labels");
                    break;
                }
            }

            for (int i = 0; i < labels.length(); i++) {
                JSONObject jsonObject = labels.getJSONObject(i);
                final String langCode = Manager.getSavedLocale();
                String value;
                TextView textView;
                if (jsonObject.getString("LabelKey").equals("please_drag_map_to_your_address")) {
                    value = jsonObject.getString(langCode);

                    textView = findViewById(com.jalratix.shopnow.R.id.dragg_result);
                    textView.setText(value);
                }

                if (jsonObject.getString("LabelKey").equals("select_location")) {
                    value = jsonObject.getString(langCode);

                    textView = findViewById(com.jalratix.shopnow.R.id.select_result);
                    textView.setText(value);
                }

                if (jsonObject.getString("LabelKey").equals("find_your_location")) {
                    value = jsonObject.getString(langCode);

                    searchView.setHint(value);
                }



            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the high-accuracy location request used for continuous location updates.
     */
    protected LocationRequest createLocationRequest() {
        // Every 5 s, never faster than 4 s, at high accuracy; these updates feed locationCallback.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(4000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    /**
     * Returns silently when neither fine nor coarse permission is granted. It is started from
     * onConnected and after a permission grant. The loading spinner stays visible until
     * stopLocationUpdates hides it.
     */
    private void startLocationUpdates() {

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        findViewById(com.jalratix.shopnow.R.id.map_loading_progressBar).setVisibility(View.VISIBLE);
        fusedLocationClient.requestLocationUpdates(
                createLocationRequest(), locationCallback, null);
    }

    /**
     * Runs after an accurate fix, a user drag, typed search text and onDestroy. The spinner is
     * hidden even when no updates were running.
     */
    private void stopLocationUpdates() {
        findViewById(com.jalratix.shopnow.R.id.map_loading_progressBar).setVisibility(View.GONE);
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }


    /**
     * Updates the map's UI settings based on whether the user has granted location permission.
     */
    private void updateMyLocationUi() {
        // Does nothing before the map is ready. Without permission it turns the my-location layer
        // and button off, forgets lastLocation and asks for permission again. setMyLocationEnabled
        // can throw SecurityException, which is caught and logged.
        if (googleMap == null) {
            return;
        }
        try {
            if (hasLocationPermission) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                lastLocation = null;
                requestLocationPermission();
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    @Override
    public void onCameraMove() {
        Log.v("TAG", "The camera is moving.");
        DebugLogger.log("TAG", "onCameraMove latLng : " +  googleMap.getCameraPosition().target);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved locale, so resources and labels of this screen
        // resolve in the chosen language.
        super.attachBaseContext(Manager.wrapWithLocale(newBase));
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.v("TAG", "Camera movement canceled.");
    }

    /**
     * Moves made by the code or following a suggestion pick leave searchState at 2 and end here
     * without geocoding. After a user drag, the old selection is discarded and the new camera
     * target is geocoded.
     */
    @Override
    public void onCameraIdle() {
        if (searchState == 2) {
            searchView.dismissDropDown();
            return;
        }
        LatLng latLng = googleMap.getCameraPosition().target;
        DebugLogger.log("TAG", "onCameraIdle latLng : " + latLng);

        DebugLogger.log("TAG", "onCameraIdle mMapSelectedLocationJsonObject : " + selectedLocationJson.toString());

        // A fresh object ensures PlaceID, neighborhood and validate_response from the previous
        // spot don't carry over; later steps only fill PlaceID when it is absent.
        selectedLocationJson = new JSONObject();

        updateSelectedLocation(latLng, false);
    }


    /**
     * Sets up views, the location client, the map and the search field, then asks for permission,
     * checks the network and applies labels. The fused client must be set before the API client's
     * onConnected callback calls startLocationUpdates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics  =  FirebaseAnalytics.getInstance(this);

        setContentView(com.jalratix.shopnow.R.layout.v2_activity_maps);
        // Replaces the default uncaught-exception handler of the whole process with CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));


        backIcon = findViewById(com.jalratix.shopnow.R.id.back_icon_img);

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        // Records a landing event with the page name, user id, device description and app version.
        Bundle params = new Bundle();
        params.putString("PAGE_NAME", "MAP SCREEN");

        params.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
        params.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel()+", "+ Manager.getInstance().getOsVersion());
        params.putString("APP_VERSION", Manager.getInstance().getAppVersionName());


        analytics.logEvent("USER_LANDED_ON", params);

        progressBar = findViewById(com.jalratix.shopnow.R.id.validating_progressBar);
        availableStatusView = findViewById(com.jalratix.shopnow.R.id.available_status_result_tv);


        searchView = findViewById(com.jalratix.shopnow.R.id.places_autocomplete);


        if (getIntent().hasExtra("IntentFrom")){
            intentFrom = getIntent().getIntExtra("IntentFrom", 0);
            switch (intentFrom){
                case 1209:
                    break;
            }
        }

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && isGpsAvailable(this)) {
            setupLocationClient();
        } else {
            setupLocationClient();
        }




        mapTypeIcon = findViewById(com.jalratix.shopnow.R.id.map_type_icon);

        // Toggles between the normal (1) and satellite (2) map types
        mapTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (googleMap != null) {
                    if (mapType == 1) {
                        googleMap.setMapType(2);
                        mapType = 2;
                        mapTypeIcon.setImageResource(com.jalratix.shopnow.R.drawable.ic_layers_white_24dp);
                    } else {
                        googleMap.setMapType(1);
                        mapType = 1;
                        mapTypeIcon.setImageResource(com.jalratix.shopnow.R.drawable.satellite);
                    }
                }
            }
        });



        selectResultView = findViewById(com.jalratix.shopnow.R.id.select_result);
        // Hidden until updateSelectedLocation first shows it.
        selectResultView.setVisibility(View.GONE);

        selectResultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DebugLogger.log("Done onClick", "MapSelectedLocationJsonObject : " + selectedLocationJson.toString());

                Bundle params = new Bundle();
                params.putString("PAGE_NAME", "MAP SCREEN");
                params.putString("MapSelectedLocation", selectedLocationJson.toString());
                params.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
                params.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel()+", "+ Manager.getInstance().getOsVersion());
                params.putString("APP_VERSION", Manager.getInstance().getAppVersionName());
                analytics.logEvent("USER_LANDED_ON", params);

                // A result needs an address key and nonzero coordinates; a suggestion such as "B,
                // C" stores an empty address, which still passes this check.
                if (!selectedLocationJson.has("address") || latitude == 0.0 || longitude == 0.0) {

                    Toast.makeText(V2MapsActivity.this, "Please drag map to select your place.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent result = new Intent();
                // The result holds the selected JSON as a string and the coordinates as doubles.
                result.putExtra("PLACE_DATA", selectedLocationJson.toString());
                result.putExtra("Lattitude", latitude);
                result.putExtra("Longitude", longitude);
                setResult(RESULT_OK, result);
                finish();

            }
        });

        Places.getGeoDataClient(this, null);
        Places.getPlaceDetectionClient(this, null);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        addressTextView = findViewById(com.jalratix.shopnow.R.id.dragg_result);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(com.jalratix.shopnow.R.id.map);
        // The callback ends in onMapReady, which finishes the map setup.
        mapFragment.getMapAsync(this);

        requestLocationPermission();

        // The widget is told to filter from one character, but requests start only from the
        // watcher below, which needs more than two.
        searchView.setThreshold(1);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Clearing the field, for example when a drag sets it to "", re-enables searching
                // after a suggestion pick.
                if (charSequence.toString().trim().isEmpty()) {
                    skipSearch = false;
                }

                if (skipSearch) {
                    return;
                }

                // Trimmed text longer than two characters starts an autocomplete download: "Lon"
                // starts one, "Lo" does not. Location updates are stopped first so a later fix
                // won't move the camera during the search.
                if (charSequence.toString().trim().length() > 2) {


                    stopLocationUpdates();


                    autocompleteTask = new DownloadTask(0);

                    String url = buildAutocompleteUrl(charSequence.toString());

                    autocompleteTask.execute(url);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });






        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both flags are set before the pick changes the text, so that change starts no
                // new search and the later camera move is not geocoded in onCameraIdle.
                skipSearch = true;
                searchState = 2;

                KeyboardUtils.hideKeyboard(V2MapsActivity.this);


                ListView lv = (ListView) parent;
                SimpleAdapter adapter = (SimpleAdapter) parent.getAdapter();
                selectedPrediction = (HashMap<String, String>) adapter.getItem(position);

                if (selectedPrediction.get("description") == null || selectedPrediction.get("description").isEmpty()) {
                    return;
                }

                // A description without a comma yields one part, so the block below is skipped and
                // selectedLocationJson keeps its previous content.
                String[] descriptions = selectedPrediction.get("description").split(",");

                DebugLogger.log("descriptions", "Size : " + descriptions.length);

                // The last two comma-separated parts are taken as city and country, the rest as the address
                if (descriptions.length >= 2) {
                    try {

                        selectedLocationJson = new JSONObject();
                        String description = selectedPrediction.get("description");

                        // For "A, B, C", withoutCity first holds "A,  C" and street then holds "A,",
                        // trimmed to "A". So the address is "A", the city "B" and the country "C". With only
                        // "B, C" the address becomes an empty string.
                        String withoutCity = description.replace(descriptions[descriptions.length - 2].trim() + ",", "").trim();
                        String street = withoutCity.replace(descriptions[descriptions.length - 1].trim(), "").trim();

                        // Removes a trailing comma left by the replacements above.
                        if (street.endsWith(",")) {

                            street = street.substring(0, street.lastIndexOf(","));
                        }

                        selectedLocationJson.put("address", street);
                        selectedLocationJson.put("city", descriptions[descriptions.length - 2].trim());
                        selectedLocationJson.put("country", descriptions[descriptions.length - 1].trim());

                        DebugLogger.log("SELECT", selectedLocationJson.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The details download uses the prediction's reference; its parsed result moves
                // the camera and calls updateSelectedLocation with isCity true.
                placeDetailsTask = new DownloadTask(1);

                String url = buildPlaceDetailsUrl(selectedPrediction.get("reference"));

                placeDetailsTask.execute(url);
            }
        });
        // Without a network, InternetIssueActivity is started on top; this screen stays open below
        // it.
        if (!NetworkUtils.isNetworkConnected(this)) {
            Intent i = new Intent(this, InternetIssueActivity.class);
            startActivity(i);
        }

        applyLabels();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops location updates and disconnects the API client so neither keeps running after the
        // screen is gone.
        stopLocationUpdates();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is registered only while the
        // screen is in the foreground.
        unregisterReceiver(gpsReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any request code resets the flag; only request 10000 with the first result granted sets
        // it again.
        hasLocationPermission = false;
        if (requestCode == 10000) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true;
            }
        }
        // On a grant, the map UI, continuous updates and, once the map exists, the cached fix are
        // all refreshed.
        if (hasLocationPermission) {
            updateMyLocationUi();
            startLocationUpdates();
            if (googleMap != null) {
                fetchLastLocation();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }


    /**
     * Despite its parameter name, the value is sent as the reference parameter, unencoded; the
     * query order is reference, sensor, key, then language=en.
     */
    private String buildPlaceDetailsUrl(String placeId) {

        String key = "key=" + getString(com.jalratix.shopnow.R.string.google_maps_key);

        placeId = "reference=" + placeId;

        String sensor = "sensor=false";

        String language = "language=en";

        String parameters = placeId + "&" + sensor + "&" + key + "&" + language;

        String output = "json";

        String url = "https://maps.googleapis.com/maps/api/place/details/" + output + "?" + parameters;

        DebugLogger.log("getPlaceDetailsUrl", url);

        return url;
    }

    /**
     * The text is URL-encoded, so "Pune,India" becomes input=Pune%2CIndia, sent as a text query
     * with language=en.
     */
    private String buildFindPlaceUrl(String address) {

        String key = "key=" + getString(com.jalratix.shopnow.R.string.google_maps_key);


        String sensor = "input=" + Uri.encode(address);

        String inputType = "inputtype=textquery";

        String language = "language=en";

        String parameters = sensor + "&" + inputType + "&" + key + "&" + language;

        String output = "json";

        String url = "https://maps.googleapis.com/maps/api/place/findplacefromtext/" + output + "?" + parameters;

        DebugLogger.log("getPlaceIDByNameUrl", url);

        return url;
    }

    /**
     * A user gesture (1) stops updates, clears the search field, which re-enables searching
     * through the watcher, and lets the next idle geocode. A move made by the code (3) sets state
     * 2 so the idle skips geocoding. Reason 2 only logs.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == 1) {
            Log.v("TAG", "The user gestured on the map.");
            searchState = 1;

            stopLocationUpdates();

            searchView.setText("");

        } else if (reason == 2) {
            Log.v("TAG", "The user tapped something on the map.");
        } else if (reason == 3) {
            Log.v("TAG", "The app moved the camera.");
            searchState = 2;
        }
    }

    /**
     * Reports whether the device has a GPS provider at all, enabled or not; it is false when the
     * service or the provider list is missing.
     */
    private boolean isGpsAvailable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return false;

        List<String> providers = lm.getAllProviders();
        if (providers == null) {
            return false;
        }
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    private int intentFrom = 0;
    private ImageView backIcon;
    private ImageView mapTypeIcon;
    private TextView selectResultView;

    private TextView addressTextView;

    /**
     * Download and parse tasks are stored in these fields only as they are started; the code does
     * not read them back.
     */
    DownloadTask autocompleteTask;

    PlaceParserTask autocompleteParseTask;

    DownloadTask placeDetailsTask;

    PlaceParserTask findPlaceParseTask;

    DownloadTask findPlaceTask;

    PlaceParserTask placeDetailsParseTask;

    DownloadTask reverseGeocodeTask;
    private CustomAutoCompleteTextView searchView;

    /**
     * When true, the next find-place result leads to a place-details download for the found
     * PlaceID instead of reverse geocoding, and the flag is cleared first.
     */
    private boolean pendingDetails = false;

    /**
     * Last suggestion picked; its place_id is copied into the result when its details arrive.
     */
    private HashMap<String, String> selectedPrediction = new HashMap<>();
    /**
     * When the location providers change and GPS is on, calls setupLocationClient, which does
     * nothing once the client exists.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager lm = (LocationManager) Objects.requireNonNull(getSystemService(Context.LOCATION_SERVICE));
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                setupLocationClient();
            }
        }
    };

    /**
     * Reads the whole response body with line breaks removed. Any failure while connecting or
     * reading is logged and gives "", since data is assigned only after the full read. Only an
     * IOException from closing the stream reaches the caller.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.d("Exception ", "while downloading url : " + e.toString());
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Shows the select button and stores the coordinates. With isCity set and a city already
     * stored, the find-place query is city and country; otherwise the Geocoder fills the address
     * fields. It then adds coordinates and a timestamp, checks the location with the backend and,
     * if a query was built, starts the find-place download. An IOException or JSONException skips
     * everything after the point where it occurs, including the backend check.
     */
    private void updateSelectedLocation(LatLng latLng, boolean isCity) {

        selectResultView.setVisibility(View.VISIBLE);

        latitude = latLng.latitude;
        longitude = latLng.longitude;


        DebugLogger.log("findLocationDetails", " mLattitude : " + latitude);
        DebugLogger.log("findLocationDetails", " mLongitude : " + longitude);



        // A target exactly on the equator or the prime meridian is treated as no location, so only
        // the button and coordinates change.
        if (latitude != 0.0 && longitude != 0.0) {

            Geocoder geocoder = new Geocoder(this);

            List<Address> addresses;

            try {

                String url = "";

                // With isCity true and no city key, getString throws JSONException, which is
                // caught below, so no backend check or find-place request follows.
                if (isCity && !selectedLocationJson.getString("city").isEmpty()) {
                    if (!selectedLocationJson.getString("city").isEmpty()) {
                        url = buildFindPlaceUrl(selectedLocationJson.getString("city")
                                + "," + selectedLocationJson.getString("country"));

                        addressTextView.setText(String.format("%s,%s", selectedLocationJson.getString("city"),
                                selectedLocationJson.getString("country")));
                    } else {

                        addressTextView.setText(searchView.getText());
                    }
                } else {
                    // Asks for up to 10 addresses. No result skips the whole address block. The
                    // city is read from the second result, or the first when it is alone.
                    addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 10);

                    if (addresses != null && addresses.size() > 0) {

                        DebugLogger.log("findLocationDetails", "addressList size : " + addresses.size());
                        for (int i = 0; i < addresses.size(); i++) {
                        }
                        String address = addresses.get(0).getAddressLine(0);

                        String city = addresses.get(addresses.size() > 1 ? 1 : 0).getLocality();

                        // When the second result has no locality, the third result is tried next.
                        if (city == null && addresses.size() > 2) {
                            city = addresses.get(2).getLocality();
                        }

                        // Last fallback: AreaFinder runs over each result's first address line and
                        // the first non-empty answer wins; if every answer is empty, city ends as
                        // "" and not null.
                        if (city == null) {

                            for (int i = 0; i < addresses.size(); i++) {
                                city = AreaFinder.findAreaName(addresses.get(i).getAddressLine(0));
                                if (!city.isEmpty()) {
                                    break;
                                }
                            }
                        }

                        String state = addresses.get(0).getAdminArea();
                        String country = addresses.get(0).getCountryName();
                        String postalCode = addresses.get(0).getPostalCode();

                        String knownName = addresses.get(0).getFeatureName();

                        String address0 = addresses.get(0).getAddressLine(0);
                        String address1 = addresses.get(0).getAddressLine(1);
                        String address2 = addresses.get(0).getAddressLine(2);
                        String subLocality1 = addresses.get(0).getSubLocality();
                        String subAdminArea = addresses.get(0).getSubAdminArea();

                        DebugLogger.log("getMaxAddressLineIndex", "Count : " + addresses.get(0).getMaxAddressLineIndex());

                        // These puts can store null values, which JSONObject treats as removing
                        // the key, so missing Geocoder fields are absent from the JSON.
                        selectedLocationJson.put("address", address);
                        selectedLocationJson.put("city", city);
                        selectedLocationJson.put("state", state);
                        selectedLocationJson.put("country", country);
                        selectedLocationJson.put("postalCode", postalCode);
                        selectedLocationJson.put("knownName", knownName);
                        selectedLocationJson.put("locality", address0);
                        selectedLocationJson.put("subLocality", subLocality1);
                        selectedLocationJson.put("subSubAdminArea", subAdminArea);

                        selectedLocationJson.put("locality1", address1);
                        selectedLocationJson.put("locality2", address2);

                        // The visible address is the first address line and the country joined by
                        // two spaces, shown only when both are non-empty; otherwise the text is
                        // left unchanged.
                        if (address0 != null && country != null && !address0.isEmpty() && !country.isEmpty()) {

                            addressTextView.setText(address0 + "  " + country);
                        }

                        // FullAddress joins the parts that are non-null, non-empty and not the
                        // text "null": "12 Main St", "Pune", no state, "India" and "411001" give
                        // "12 Main St, Pune, India, 411001".
                        StringBuilder currentLocationString = new StringBuilder();

                        if (address0 != null && !address0.equalsIgnoreCase("null") && !address0.isEmpty()) {

                            selectedLocationJson.put("locality", address0);
                        }


                        if (address != null && !address.equalsIgnoreCase("null") && !address.isEmpty()) {
                            currentLocationString.append(address);
                            selectedLocationJson.put("address", address);
                        }


                        if (city != null && !city.equalsIgnoreCase("null") && !city.isEmpty()) {
                            currentLocationString.append(", " + city);
                            selectedLocationJson.put("city", city);
                        }


                        if (state != null && !state.equalsIgnoreCase("null") && !state.isEmpty()) {
                            currentLocationString.append(", " + state);
                            selectedLocationJson.put("state", state);
                        }


                        if (country != null && !country.equalsIgnoreCase("null") && !country.isEmpty()) {
                            currentLocationString.append(", " + country);
                            selectedLocationJson.put("country", country);
                        }


                        if (postalCode != null && !postalCode.equalsIgnoreCase("null") && !postalCode.isEmpty()) {
                            currentLocationString.append(", " + postalCode);
                            selectedLocationJson.put("postalCode", postalCode);
                        }

                        String fullAddress = currentLocationString.toString();

                        selectedLocationJson.put("FullAddress", fullAddress);

                        // The find-place query is city and country, else sub-locality and country;
                        // with neither, url stays "" and the PlaceID and neighborhood lookups are
                        // skipped.
                        if (city != null && !city.equalsIgnoreCase("null") && !city.isEmpty()) {

                            url = buildFindPlaceUrl(city + "," + country);

                        } else {
                            if (subLocality1 != null && !subLocality1.equalsIgnoreCase("null") && !subLocality1.isEmpty()) {

                                url = buildFindPlaceUrl(subLocality1 + "," + country);

                            }

                        }
                    }
                }


                selectedLocationJson.put("Lattitude", latitude);
                selectedLocationJson.put("Longitude", longitude);
                selectedLocationJson.put("timestamp", System.currentTimeMillis());

                DebugLogger.log("findLocationDetails mMapSelectedLocationJsonObject", selectedLocationJson.toString());

                // Runs for every selection that gets this far, whichever path filled the fields.
                checkUserLocation();

                findPlaceTask = new DownloadTask(2);
                if (!url.isEmpty()) {
                    findPlaceTask.execute(url);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a reverse-geocoding response whose status is OK. For each result, the first component
     * whose first type is neighborhood is stored, so a later result with a neighborhood overwrites
     * an earlier one. It then takes a PlaceID from the results when none is set. Any exception is
     * printed and keeps what was already written.
     */
    private void parseNeighborhoodData(JSONObject response) {

        DebugLogger.log("setNeighborhoodData", response.toString());
        try {

            if (response.getString("status").equalsIgnoreCase("OK")) {

                JSONArray array = response.getJSONArray("results");
                for (int i = 0; i < array.length(); i++) {


                    JSONArray componentsArray = array.getJSONObject(i).getJSONArray("address_components");

                    for (int j = 0; j < componentsArray.length(); j++) {
                        JSONObject addressComponentObj = componentsArray.getJSONObject(j);

                        String name = addressComponentObj.getString("long_name");

                        JSONArray typesArray = addressComponentObj.getJSONArray("types");
                        String type = typesArray.getString(0);
                        boolean validValue = !TextUtils.isEmpty(name);

                        if (type.equalsIgnoreCase("neighborhood")) {

                            selectedLocationJson.put("neighborhood", name);
                            DebugLogger.log("setNeighborhoodData", selectedLocationJson.toString());
                            break;

                        }


                    }

                }
                // Take the place id of the first (sub)locality result unless one is already set
                for (int i = 0; i < array.length(); i++) {


                    JSONObject addresObj = array.getJSONObject(i);

                    JSONArray typesArray = addresObj.getJSONArray("types");

                    // With && binding tighter than ||, a result is skipped when a PlaceID exists,
                    // its types text lacks "locality" or it lacks "political". Types locality and
                    // political are taken; a result typed only route is skipped. sublocality
                    // matches too because it contains locality.
                    if (((selectedLocationJson.has("PlaceID"))) || (!typesArray.toString().contains("sublocality")) && (!typesArray.toString().contains("locality")) || (!typesArray.toString().contains("political"))) {

                        continue;
                    }

                    selectedLocationJson.put("PlaceID", addresObj.getString("place_id"));

                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the map, registers this class for all four camera events and enables the my-location
     * button before updateMyLocationUi decides on permission. fetchLastLocation then moves to the
     * cached fix if permission is held.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        this.googleMap.setOnCameraIdleListener((GoogleMap.OnCameraIdleListener) this);
        this.googleMap.setOnCameraMoveStartedListener(this);
        this.googleMap.setOnCameraMoveListener((GoogleMap.OnCameraMoveListener) this);
        this.googleMap.setOnCameraMoveCanceledListener((GoogleMap.OnCameraMoveCanceledListener) this);

        this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);

        updateMyLocationUi();


        fetchLastLocation();
    }

    /**
     * Downloads a Google Maps web service response. Task types: 0 autocomplete predictions,
     * 1 place details, 2 find place by name, 3 reverse geocoding.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        /**
         * Chooses which step follows the download in onPostExecute.
         */
        private int taskType = 0;

        public DownloadTask(int taskType) {
            this.taskType = taskType;
        }

        @Override
        protected String doInBackground(String... url) {

            String data = "";

            try {
                // Only the first URL is used; download failures come back as "", which the next
                // parse step rejects.
                data = downloadUrl(url[0]);
                DebugLogger.log("DownloadTask", url[0] + " : " + data);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the UI thread and chains the next step: 0 and 1 go to parsing, 2 stores the
            // first candidate's PlaceID and then starts either place details or reverse geocoding,
            // and 3 reads the neighborhood.
            switch (taskType) {
                case 0:
                    autocompleteParseTask = new PlaceParserTask(0);
                    autocompleteParseTask.execute(result);
                    break;
                case 1:
                    placeDetailsParseTask = new PlaceParserTask(1);
                    placeDetailsParseTask.execute(result);
                    break;
                case 2:
                    findPlaceParseTask = new PlaceParserTask(2);
                    findPlaceParseTask.execute(result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        DebugLogger.log("PLACES_ID", result);

                        // The first candidate's id replaces any PlaceID already stored, so
                        // parseNeighborhoodData later keeps it. A response without candidates, or
                        // one that is not JSON, is caught, and the reverse geocoding below still
                        // runs.
                        if (jsonObject.getJSONArray("candidates").length() > 0) {
                            String placesID = jsonObject.getJSONArray("candidates")
                                    .getJSONObject(0).getString("place_id");
                            selectedLocationJson.put("PlaceID", placesID);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (pendingDetails) {
                        pendingDetails = false;
                        try {
                            placeDetailsTask = new DownloadTask(1);

                            // Without a PlaceID, getString throws JSONException and no details
                            // request starts.
                            String url = buildPlaceDetailsUrl(selectedLocationJson.getString("PlaceID"));

                            placeDetailsTask.execute(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {

                        reverseGeocodeTask = new DownloadTask(3);

                        // Uses the coordinates current when this result arrives, not those of the
                        // request that produced it.
                        String reverseGeoCodeUrl = buildReverseGeocodeUrl(latitude, longitude);

                        reverseGeocodeTask.execute(reverseGeoCodeUrl);
                    }
                    break;
                case 3:

                    DebugLogger.log("result", result);
                    try {
                        parseNeighborhoodData(new JSONObject(result));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * The typed text is URL-encoded, so "Main St" becomes input=Main%20St, followed by sensor, key
     * and language=en.
     */
    private String buildAutocompleteUrl(String place) {

        String key = "key=" + getString(com.jalratix.shopnow.R.string.google_maps_key);

        String type = place;

        String input = "input=" + Uri.encode(type);

        String sensor = "sensor=false";

        String language = "language=en";

        String parameters = input + "&" + sensor + "&" + key + "&" + language;

        String output = "json";

        String url = "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?" + parameters;

        DebugLogger.log("getAutoCompleteUrl", url);

        return url;
    }

    private String buildReverseGeocodeUrl(double latitude, double longitude) {

        String key = "key=" + getString(com.jalratix.shopnow.R.string.google_maps_key);

        // Coordinates are joined by string conversion, so 18.52 and 73.85 give latlng=18.52,73.85.
        String latLong = "latlng=" + latitude + "," + longitude;
        String sensor = "sensor=true";

        String language = "language=en";

        String parameters = latLong + "&" + sensor + "&" + key + "&" + language;

        String output = "json";

        String url = "https://maps.googleapis.com/maps/api/geocode/" + output + "?" + parameters;

        DebugLogger.log("getReverseGeoCodingUrl", url);

        return url;
    }

    /**
     * Parses a downloaded response. Task types: 0 autocomplete predictions, 1 place details;
     * other types are not parsed.
     */
    private class PlaceParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        int taskType = 0;

        public PlaceParserTask(int type) {
            this.taskType = type;
        }

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            // Stays null when the JSON cannot be parsed, the parser throws, or the type is neither
            // 0 nor 1.
            List<HashMap<String, String>> places = null;
            try {


                JSONObject jObject = new JSONObject(jsonData[0]);

                switch (taskType) {
                    case 0:
                        PlacesJsonParser placeJsonParser = new PlacesJsonParser();
                        places = placeJsonParser.parse(jObject);
                        break;
                    case 1:

                        GeocodeParser parser = new GeocodeParser();

                        DebugLogger.log("result jObject : ", jObject.toString());

                        places = parser.parseGeocodeResponse(jObject);
                        break;
                }

            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {

            switch (taskType) {
                case 0:

                    String[] from = {"description"};

                    int[] to = {android.R.id.text1};
                    DebugLogger.log("ParserTask", "" + result);

                    // A failed parse leaves the current suggestion adapter in place.
                    if (result == null) {
                        break;
                    }
                    // Each map's description value is shown as one line in the dropdown.
                    SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), result,
                            android.R.layout.simple_list_item_1, from, to);

                    if (searchView != null) {

                        searchView.setAdapter(adapter);
                        if (result != null && !result.isEmpty()) {
                            searchView.showDropDown();
                        }
                    }
                    break;
                case 1:

                    if (result == null || result.isEmpty()) {
                        break;
                    }
                    // Only the first parsed entry is used; its lat and lng strings become the new
                    // camera target at zoom 16.2.
                    HashMap<String, String> hashMapLoc = result.get(0);

                    double lat = Double.parseDouble(hashMapLoc.get("lat"));
                    double lng = Double.parseDouble(hashMapLoc.get("lng"));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16.2f));

                    try {
                        selectedLocationJson.put("timestamp", System.currentTimeMillis());
                        // The find-place lookup that updateSelectedLocation starts next can
                        // replace this PlaceID with its first candidate's id. A missing city value
                        // removes the city key, which makes that call stop at its city lookup.
                        selectedLocationJson.put("PlaceID", selectedPrediction.get("place_id"));
                        selectedLocationJson.put("city", hashMapLoc.get("city"));
                        selectedLocationJson.put("country", hashMapLoc.get("country"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    updateSelectedLocation(new LatLng(lat, lng), true);
                    break;

            }
        }
    }
}
