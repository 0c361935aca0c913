/*
 * Lets the user choose a location on a Google map and returns it to the caller as a JSON string
 * plus coordinates. A point comes from a device location fix, from dragging the map, or from an
 * autocomplete pick, and each route ends in findLocationDetails. That method fills the shared
 * selectedLocation object from the platform Geocoder, then chains web requests through
 * DownloadTask and PlaceParserTask: a place-id query, then place details or reverse geocoding with
 * neighborhood data. The cameraMoveReason and placeSelected fields keep camera moves made by the
 * code, and text set by a pick, from starting fresh lookups. Unless the caller's IntentFrom code
 * skips it, the done button sends the found PlaceID to a delivery check endpoint before finishing
 * with the result.
 */
package com.jalratix.shopnow;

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
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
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
 * The class is its own listener for four camera events and for map readiness. The camera listeners
 * are registered in onMapReady after googleMap is assigned, so the camera callbacks can read
 * googleMap directly.
 */
public class MapsActivity extends FragmentActivity implements GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener, OnMapReadyCallback {

    SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private ImageView backIcon, mapTypeIcon;
    /**
     * Tracks the map type currently shown so the toggle knows which type to switch to; it starts
     * in step with the map's default normal type.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private GoogleApiClient googleApiClient;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Latest fix from the fused updates or from the last known location; updateMyLocationEnabled
     * sets it to null when permission is off.
     */
    private Location currentLocation;
    private TextView selectResultView;
    /**
     * Decides what onCameraIdle does. A gesture sets REASON_GESTURE, which lets the idle after the
     * drag look up the new point. A list pick, or a camera move started by the code, sets
     * REASON_API_ANIMATION, which makes the idle only close the suggestion list. Starting at
     * REASON_GESTURE means idles before any such move run a lookup.
     */
    private int cameraMoveReason = GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
    /**
     * Set to true only by a fine-location check or a grant result. onMapReady and
     * updateMyLocationEnabled read it to decide whether the my-location layer and the last known
     * fix are used.
     */
    private boolean locationPermissionGranted = false;
    private TextView addressText;
    private CustomAutoCompleteTextView searchView;
    /**
     * Coordinates of the point last passed to findLocationDetails. They feed the reverse geocoding
     * URL built in DownloadTask mode 2 and the result extras. A value of exactly 0 on either axis
     * makes findLocationDetails skip the lookup.
     */
    private double latitude = 0.0, longitude = 0.0;
    /**
     * Label entries of the MobileMapScreen form taken from stored master data. It stays empty when
     * nothing is stored or no form matches, and the layout texts then stay as they are.
     */
    private JSONArray labels = new JSONArray();
    /**
     * Replaced by a new empty object on each camera idle that runs a lookup, and on a pick whose
     * description has two or more comma parts. Other paths add to or overwrite keys in the current
     * object, so keys such as PlaceID or neighborhood from an earlier lookup can stay until then.
     */
    private JSONObject selectedLocation = new JSONObject(); //store Latitude, Longitude, locality, address, city, state, country, PostalCode, Neighborhood, PlaceId, FullAddress
    /**
     * While true, edits to the search box start no autocomplete request. It is cleared when the
     * box text becomes blank, including the clear done on a map gesture.
     */
    private boolean placeSelected = false;
    /**
     * Adapter row of the chosen suggestion; its description, reference and place_id values are
     * read after the pick.
     */
    private HashMap<String, String> selectedPrediction = new HashMap<>();

    /**
     * Each field holds the most recent task of its kind; starting a new request replaces the
     * reference.
     */
    DownloadTask detailsTask;
    PlaceParserTask detailsParseTask;
    DownloadTask autocompleteTask;
    PlaceParserTask autocompleteParseTask;

    /**
     * Request used for continuous updates: a fix about every 5 s, not faster than every 4 s, at
     * high accuracy. It differs from the 30 s request built in setupLocationClient, which serves
     * only the settings check.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(4000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Installs CrashReporter as the default handler for uncaught exceptions on threads without
        // a handler of their own, before the rest of setup can throw.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(MapsActivity.this));
        backIcon = (ImageView)findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        searchView = findViewById(R.id.places_autocomplete);
        // The caller's IntentFrom code picks the done-button path. 1209 or 1210 use the
        // single-meal check, 1205 returns the location without a server check, and any other value
        // uses the delivery check.
        if(getIntent().hasExtra("IntentFrom")){
            intentFrom = getIntent().getIntExtra("IntentFrom", 0);
            if(intentFrom == 1209 || intentFrom == 1210)
                singleMealMode = true;
        }
        //Check GPS
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && isGpsProviderAvailable(MapsActivity.this)) {
            setupLocationClient();
        } else {
            setupLocationClient();
        }

        mapTypeIcon = findViewById(R.id.map_type_icon);
        // Switches between normal and satellite maps and swaps the icon; taps before onMapReady do
        // nothing.
        mapTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(googleMap != null){
                    if( mapType == GoogleMap.MAP_TYPE_NORMAL){
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        mapType = GoogleMap.MAP_TYPE_SATELLITE;
                        mapTypeIcon.setImageResource(R.drawable.ic_layers_white_24dp);
                    }
                    else{
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                        mapTypeIcon.setImageResource(R.drawable.satellite);
                    }
                }
            }
        });

        // Hidden until findLocationDetails first runs, so the done button appears only once a
        // point has been sent for lookup.
        selectResultView = findViewById(R.id.select_result);
        selectResultView.setVisibility(View.GONE);
        selectResultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLogger.log("Done onClick", "MapSelectedLocationJsonObject : "+selectedLocation.toString());
                // The done button needs an "address" key. It is written by a list selection with
                // at least two description parts or by a Geocoder lookup with at least one result.
                if(selectedLocation.has("address")) {
                    // Both checks need a non-empty PlaceID and do nothing without one; only
                    // checkDelivery with IntentFrom 1205 finishes without it.
                    if(singleMealMode)
                        checkSingleMealAvailable();
                    else
                        checkDelivery();
                }else
                    Toast.makeText(MapsActivity.this, R.string.please_select_palce, Toast.LENGTH_SHORT).show();
            }
        });

        Places.getGeoDataClient(this, null);
        Places.getPlaceDetectionClient(this, null);
        // Assigned before getMapAsync and before the API client can report a connection, because
        // onMapReady and onConnected both lead to calls on this client.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        addressText = findViewById(R.id.dragg_result);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady. When permission is already held,
        // checkLocationPermission sets the flag here, and onMapReady reads it to request the last
        // known fix; otherwise the grant result does that once the map exists.
        mapFragment.getMapAsync(this);
        checkLocationPermission();
        // Suggestions may show after one character, but onTextChanged only requests them once the
        // trimmed text is longer than two characters.
        searchView.setThreshold(1);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Example: typing "ab" sends nothing, while typing "abc" stops location updates
                // and starts a mode 0 download, whose result PlaceParserTask turns into the
                // dropdown. Stopping updates keeps a new fix from moving the camera while the user
                // searches.
                if(charSequence.toString().trim().isEmpty())
                    placeSelected = false;
                if(placeSelected)
                    return;
                String url;
                if(charSequence.toString().trim().length()>2) {
                    stopLocationUpdates();
                    autocompleteTask = new DownloadTask(0);
                    url = getAutocompleteUrl(charSequence.toString());
                    autocompleteTask.execute(url);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // While this is set, text changes start no autocomplete request until the box is
                // emptied.
                placeSelected = true;
                // Marks the coming camera move as code-driven, so the idle after PlaceParserTask
                // moves the camera keeps the picked data instead of clearing selectedLocation and
                // looking up again.
                cameraMoveReason = GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION;
                //Hide Keyboard
                KeyboardUtils.hideKeyboard(MapsActivity.this);
                ListView lv = (ListView) adapterView;
                SimpleAdapter adapter = (SimpleAdapter) adapterView.getAdapter();

                // Get map location (latitude/longitude) for the selected place
                selectedPrediction = (HashMap<String, String>) adapter.getItem(position);
                // The last two comma parts are taken as city and country and removed from the
                // description to leave the street part. Example: "12 Main St, Springfield, USA"
                // splits into three parts. Removing "Springfield," gives "12 Main St,  USA", and
                // removing "USA" and trimming gives "12 Main St,". Cutting the trailing comma
                // leaves address "12 Main St".
                String[] descriptions = selectedPrediction.get("description").split(",");
                String address = "";
                DebugLogger.log("descriptions", "Size : "+descriptions.length);
                // With fewer than two parts, selectedLocation is kept as it was; the details
                // request below runs in both cases.
                if(descriptions.length >=2) {
                    try {
                        selectedLocation = new JSONObject();
                        address = selectedPrediction.get("description").replace(descriptions[descriptions.length - 2].trim()+",", "").trim();
                        address = address.replace(descriptions[descriptions.length - 1].trim(), "").trim();
                        if(address.endsWith(","))
                            address = address.substring(0, address.lastIndexOf(","));

                        selectedLocation.put("address", address);
                        selectedLocation.put("city", descriptions[descriptions.length - 2].trim());
                        selectedLocation.put("country", descriptions[descriptions.length - 1].trim());
                        DebugLogger.log("SELECT", selectedLocation.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Mode 1 parses the details response with GeocodeParser, moves the camera to the
                // place and calls findLocationDetails with selected set to true.
                detailsTask = new DownloadTask(1);
                String url = getPlaceDetailsUrl(selectedPrediction.get("reference"));
                detailsTask.execute(url);
            }
        });

        // Without a connection the issue screen opens on top, while this screen still finishes its
        // setup.
        if(!NetworkUtils.isNetworkConnected(MapsActivity.this))
            startActivity(new Intent(MapsActivity.this, InternetIssueActivity.class));
        // Runs last so the views it relabels have already been found; loaded labels replace the
        // layout texts.
        loadLabels();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the GPS receiver is registered only while
        // the screen is in the foreground.
        unregisterReceiver(gpsStateReceiver);
    }

    @Override
    protected void onDestroy() {
        // Stops the fused updates and hides the progress bar before the API client is
        // disconnected.
        stopLocationUpdates();
        if (googleApiClient != null)
            googleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Takes the first form named MobileMapScreen and, for each of its labels with a known key,
     * sets the text for the saved locale code. A label with no value for that locale makes
     * getString throw, which ends the loop with the earlier labels already applied.
     */
    private void loadLabels() {
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
            return;
        }

        try {
            JSONArray forms = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            for (int j = 0; j < forms.length(); j++) {
                if (forms.getJSONObject(j).getString("FormName").equals("MobileMapScreen")) {
                    labels = forms.getJSONObject(j).getJSONArray("Labels");
                    break;
                }
            }

            for (int i = 0; i < labels.length(); i++) {
                JSONObject curObj = labels.getJSONObject(i);

                String langCode = Manager.getSavedLocale();

                if (curObj.getString("LabelKey").equals("please_drag_map_to_your_address")) {
                    String value = curObj.getString(langCode);
                    // This is the same view as addressText, so a later lookup replaces the hint
                    // with the found address.
                    TextView dragHintText = findViewById(R.id.dragg_result);
                    dragHintText.setText(value);
                }
                if (curObj.getString("LabelKey").equals("select_location")) {
                    String value = curObj.getString(langCode);
                    TextView selectLocationText = findViewById(R.id.select_result);
                    selectLocationText.setText(value);
                }
                if (curObj.getString("LabelKey").equals("find_your_location")) {
                    String value = curObj.getString(langCode);
                    searchView.setHint(value);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds and connects the API client only while none exists, so later calls, such as from the
     * GPS receiver, do nothing. A successful connection starts fused updates, a suspension
     * reconnects, and a failure is only logged.
     */
    private void setupLocationClient() {
        //Init Google API Client
        if (googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(MapsActivity.this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    requestLocationUpdates();
                }

                @Override
                public void onConnectionSuspended(int i) {
                    // Reconnects at once; the next onConnected requests updates again.
                    googleApiClient.connect();
                }

            });
            builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    Log.d("Location error", "Location error " + connectionResult.getErrorCode());
                }
            });
            googleApiClient = builder.build();
            googleApiClient.connect();

            // This request only feeds the device location settings check; setAlwaysShow asks for
            // the enable dialog to be shown.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30000);
            locationRequest.setFastestInterval(5000);
            LocationSettingsRequest.Builder builderForSetting = new LocationSettingsRequest.Builder();
            builderForSetting.addLocationRequest(locationRequest);
            builderForSetting.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builderForSetting.build());

            //The result variable holds the state of the location settings

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        // Only RESOLUTION_REQUIRED is handled, by starting the system dialog with
                        // request code 199; other statuses, success included, do nothing here.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Ask to turn on GPS automatically
                                status.startResolutionForResult(MapsActivity.this, 199);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            });

        }
    }

    /**
     * Each fix moves the camera to it at zoom 15.2 and looks up the new camera target without the
     * selected flag. Updates stop once a fix reports an accuracy of 50 m or better: a 65 m fix
     * keeps updates running, while a 30 m fix stops them and hides the progress bar.
     */
    private LocationCallback locationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null)
                return;
            Location location = locationResult.getLastLocation();
            if (location != null && googleMap != null) {
                currentLocation = location;
                DebugLogger.log("location", "Latitude : " + currentLocation.getLatitude());
                DebugLogger.log("location", "Longitude : " + currentLocation.getLongitude());

                //Move Map camera to new location
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 15.2f));
                // The camera move above is started by the code, so onCameraMoveStarted switches
                // cameraMoveReason, and the idle that follows does not repeat this lookup; the
                // target read here is the point just moved to.
                LatLng latLng = googleMap.getCameraPosition().target;
                DebugLogger.log("TAG", "latLng : " + latLng);
                DebugLogger.log("TAG", "Accuracy : " + currentLocation.getAccuracy());
                findLocationDetails(latLng, false);
                if (currentLocation.getAccuracy()<=50)
                    stopLocationUpdates();
            }
        }
    };

    /**
     * Either fine or coarse permission is enough here, while checkLocationPermission looks only at
     * fine. Without either, this returns before the progress bar is shown. It is called from
     * onConnected of the GoogleApiClient and on a permission grant.
     */
    private void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        findViewById(R.id.map_loading_progressBar).setVisibility(View.VISIBLE);
        // A null looper delivers the callbacks on the calling thread's looper, here the main
        // thread, where the callback touches the map and views.
        this.fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);
    }

    /**
     * Because the progress bar is hidden here, every caller that stops updates (a search, a
     * gesture, an accurate fix, onDestroy) also clears the spinner.
     */
    private void stopLocationUpdates() {
        findViewById(R.id.map_loading_progressBar).setVisibility(View.GONE);
        if (this.fusedLocationClient != null && locationCallback != null)
            this.fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Shows or hides the my-location layer and button to match the permission flag. Without
     * permission it also clears currentLocation and asks again through checkLocationPermission
     * when the system says a rationale should be shown.
     */
    private void updateMyLocationEnabled() {
        if(googleMap == null)
            return;
        try {
            if (locationPermissionGranted) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                currentLocation = null;
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                    checkLocationPermission();
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        googleMap = gMap;
        // Listeners are set only after googleMap is assigned, which the camera callbacks rely on
        // when they read it.
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnCameraMoveCanceledListener(this);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        // The my-location layer then follows the current permission flag, and a last known fix is
        // requested if the flag is set.
        updateMyLocationEnabled();
        requestCurrentLocation();
    }

    /**
     * Gives a first position from the last known fix, which may be null. It runs once both the
     * map is ready and permission is granted. Continuous updates start separately.
     */
    private void requestCurrentLocation() {
        try {
            if (locationPermissionGranted) {
                @SuppressWarnings("MissingPermission") final Task<Location> locationResult =
                        fusedLocationClient.getLastLocation();
                locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task){
                        if (task.isSuccessful()) {
                            // Set the map's camera position to the current location of the device.
                            currentLocation = task.getResult();
                            // A null last fix, which the fused client can return, leaves the
                            // camera where it is.
                            if (currentLocation != null)
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),
                                        currentLocation.getLongitude()), 15.2f));
                        } else {
                            Log.d("TAG", "Current location is null. Using defaults.");
                            Log.e("TAG", "Exception: %s", task.getException());
                            // On failure the my-location button is turned off.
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
     * Only fine location is checked and requested, and request code 10000 is matched in
     * onRequestPermissionsResult. When permission is already granted this only sets the flag;
     * fused updates start from onConnected instead.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    @Override
    public void onCameraMove() {
        // Logging only; the lookup waits for onCameraIdle.
        Log.v("TAG", "The camera is moving.");
        DebugLogger.log("TAG", "onCameraMove latLng : "+googleMap.getCameraPosition().target);
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.v("TAG", "Camera movement canceled.");
    }

    /**
     * A code-driven move only closes the suggestion list, which keeps the data from a pick or a
     * fix. After a gesture, the old selection is dropped and the new camera target is looked up,
     * so the done button needs this new lookup to write an address again.
     */
    @Override
    public void onCameraIdle() {
        if(cameraMoveReason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION){
            searchView.dismissDropDown();
            return;
        }
        LatLng latLng = googleMap.getCameraPosition().target;
        DebugLogger.log("TAG", "onCameraIdle latLng : "+latLng);

        DebugLogger.log("TAG", "onCameraIdle mMapSelectedLocationJsonObject : "+selectedLocation.toString());
        selectedLocation = new JSONObject();
        findLocationDetails(latLng, false);

    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Log.v("TAG", "The user gestured on the map.");
            cameraMoveReason = GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
            stopLocationUpdates();
            // Clearing the search text fires onTextChanged with blank text, which resets
            // placeSelected; no autocomplete request follows because the text is empty.
            searchView.setText("");

        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Log.v("TAG", "The user tapped something on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Log.v("TAG", "The app moved the camera.");
            // Moves started by the code, such as moveCamera after a fix or a pick, map to
            // REASON_API_ANIMATION so the next idle skips the lookup. A move reported as
            // REASON_API_ANIMATION is only logged and leaves the field as it was.
            cameraMoveReason = GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION;
        }
    }

    /**
     * The flag is cleared first, so a result for another request code, an empty grant array or a
     * denial all leave permission off. After a denial, updateMyLocationEnabled calls
     * checkLocationPermission, which asks again only while the system would still show a rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        locationPermissionGranted = false;
        if (requestCode == 10000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationPermissionGranted = true;
                // Starts fused updates right after the grant, because requestLocationUpdates
                // returns early whenever it runs without permission, including from onConnected.
                requestLocationUpdates();
                // Moving the camera to the last known fix needs the map; if the map is not ready
                // yet, onMapReady requests the fix instead.
                if (googleMap != null)
                    requestCurrentLocation();
            }
        }
        updateMyLocationEnabled();
    }

    /**
     * Reacts to location provider changes: once GPS is on, it calls setupLocationClient, which
     * builds the client only when none exists.
     */
    private BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            LocationManager manager = (LocationManager) Objects.requireNonNull(getSystemService(LOCATION_SERVICE));
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//check for gps
                setupLocationClient();
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Registered for the providers-changed broadcast here and removed in onPause.
        registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * Builds a Place Details request with the given value as the reference parameter, English
     * results and the key from resources. Mode 2 also passes a PlaceID here when the details fetch
     * follows a place-id query.
     */
    private String getPlaceDetailsUrl(String ref) {
        // Obtaining place details
        String key = "key=" + getString(R.string.google_maps_key);
        String reference = "reference=" + ref;
        String sensor = "sensor=false&" + key + "&language=en";
        String parameters = reference + "&" + sensor;
        String output = "json";
        String url = "https://maps.googleapis.com/maps/api/place/details/" + output + "?" + parameters;
        DebugLogger.log("getPlaceDetailsUrl", url);
        return url;
    }

    private String getAutocompleteUrl(String param) {
        String key = "key=" + getString(R.string.google_maps_key);
        // Uri.encode makes the typed text fit for a URL; for example "Main St" becomes
        // "input=Main%20St".
        String input = "input=" + Uri.encode(param);
        String sensor = "sensor=false&" + key + "&language=en";
        String parameters = input + "&" + sensor;
        String output = "json";
        String url = "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?" + parameters;
        DebugLogger.log("getAutoCompleteUrl", url);

        return url;
    }

    private String getReverseGeocodingUrl(double lat, double lng) {
        String key = "key=" + getString(R.string.google_maps_key);
        // Coordinates are joined with Java's default double formatting; for example 12.5 and 77.25
        // give "latlng=12.5,77.25".
        String latlng = "latlng=" + lat + "," + lng;
        String sensor = "sensor=true&" + key + "&language=en";
        String parameters = latlng + "&" + sensor;
        String output = "json";

        String url = "https://maps.googleapis.com/maps/api/geocode/" + output + "?" + parameters;

        DebugLogger.log("getReverseGeoCodingUrl", url);
        return url;
    }

    /**
     * Find Place from Text query; findLocationDetails passes it "city,country" or
     * "sublocality,country".
     */
    private String getPlaceIdUrl(String param) {

        String key = "key=" + getString(R.string.google_maps_key);
        String input = "input=" + Uri.encode(param);
        String sensor = "inputtype=textquery&" + key + "&language=en";
        String parameters = input + "&" + sensor;
        String output = "json";
        String url = "https://maps.googleapis.com/maps/api/place/findplacefromtext/" + output + "?" + parameters;
        DebugLogger.log("getPlaceIDByNameUrl", url);
        return url;
    }

    /**
     * Reads the whole body into one string with the line breaks dropped. Any failure while
     * connecting or reading is logged and yields an empty string, including an HTTP error status
     * where getInputStream throws. Only an error while closing propagates. Callers then parse the
     * empty string as JSON, which throws and is caught there.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // Reading data from url
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.d("Exception ", "while downloading url : " + e.toString());
        } finally {
            if (iStream != null)
                iStream.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return data;
    }

    /**
     * True when the device lists a GPS provider at all, whether or not it is enabled.
     */
    private boolean isGpsProviderAvailable(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        List<String> providerList = locationManager.getAllProviders();
        return providerList != null && providerList.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Downloads one URL on a worker thread, then continues on the main thread by mode: 0 is
     * autocomplete, 1 place details, 2 the place-id query and 3 reverse geocoding.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        private int mode = 0;

        public DownloadTask(int m) {
            mode = m;
        }

        @Override
        protected String doInBackground(String... url) {
            // An empty string is returned on failure, so the next step meets a parse error rather
            // than null.
            String data = "";
            try {
                // Fetching the data from web service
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

            switch (mode) {
                case 0:
                    autocompleteParseTask = new PlaceParserTask(0);
                    autocompleteParseTask.execute(result);
                    break;

                case 1:
                    detailsParseTask = new PlaceParserTask(1);
                    detailsParseTask.execute(result);
                    break;

                case 2:
                    placeIdParseTask = new PlaceParserTask(2);
                    placeIdParseTask.execute(result);

                    // Takes the first candidate's place_id as PlaceID. A missing candidates array
                    // or an empty body throws and is caught, which leaves PlaceID as it was, and
                    // the chain still continues below.
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String place_id = "";
                        DebugLogger.log("PLACES_ID", result);

                        if (jsonObject.getJSONArray("candidates").length() > 0) {
                            JSONArray candidatesArr = jsonObject.getJSONArray("candidates");
                            place_id = candidatesArr.getJSONObject(0).getString("place_id");
                            selectedLocation.put("PlaceID", place_id);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The flag is cleared before use, so one place-id result leads to at most one
                    // details fetch, and that fetch is skipped if getString finds no PlaceID.
                    // Otherwise reverse geocoding runs for the latitude and longitude held at this
                    // moment.
                    if(fetchDetailsAfterPlaceId) {
                        fetchDetailsAfterPlaceId = false;
                        try {
                            detailsTask = new DownloadTask(1);
                            String url = getPlaceDetailsUrl(selectedLocation.getString("PlaceID"));
                            detailsTask.execute(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        reverseGeocodeTask = new DownloadTask(3);
                        String url = getReverseGeocodingUrl(latitude, longitude);
                        reverseGeocodeTask.execute(url);
                    }
                    break;

                case 3:
                    DebugLogger.log("result", result);
                    try {
                        // The mode 3 result feeds setNeighborhoodData; a body that fails to parse
                        // is only logged.
                        JSONObject jsonObject = new JSONObject(result);
                        setNeighborhoodData(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

            }

        }
    }

    /**
     * Parses a JSON body on a worker thread: mode 0 uses PlacesJsonParser to build suggestion
     * rows, and mode 1 uses GeocodeParser to build place rows. Any parse error returns null, which
     * onPostExecute treats as no result.
     */
    private class PlaceParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
        int mode = 0;

        public PlaceParserTask(int m) {
            mode = m;
        }

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            List<HashMap<String, String>> places = null;
            PlacesJsonParser placeJsonParser;
            JSONObject jObject;
            try {
                jObject = new JSONObject(jsonData[0]);

                switch (mode) {
                    case 0:
                        placeJsonParser = new PlacesJsonParser();
                        places = placeJsonParser.parse(jObject);
                        break;

                    case 1:
                        GeocodeParser geocodeParser = new GeocodeParser();
                        DebugLogger.log("result jObject : ", jObject.toString());
                        places = geocodeParser.parseGeocodeResponse(jObject);
                        break;
                }
            } catch (Exception e) {
                Log.d("Exception", e.toString());

            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {

            switch (mode) {
                case 0:
                    String[] from = new String[]{"description"};
                    int[] to = new int[]{android.R.id.text1};
                    DebugLogger.log("ParserTask", "" + result);
                    // A null result leaves the current adapter in place; an empty list replaces it
                    // but shows no dropdown.
                    if (result == null)
                        break;
                    // Each row's "description" value fills the single text line of the built-in
                    // list item layout.
                    SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), result, android.R.layout.simple_list_item_1, from, to);

                    if (searchView != null) {
                        searchView.setAdapter(adapter);
                        if (result != null && !result.isEmpty())
                            searchView.showDropDown();
                    }
                    break;

                case 1:
                    // Only the first parsed place is used; its lat and lng strings become the
                    // camera target.
                    if (result == null || result.isEmpty())
                        break;
                    HashMap<String, String> hmPlace = result.get(0);
                    double lat = Double.parseDouble(hmPlace.get("lat"));
                    double lng = Double.parseDouble(hmPlace.get("lng"));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15.2f));

                    try {
                        // City and country from the details response overwrite those split from
                        // the description, and PlaceID comes from the picked suggestion. In
                        // org.json, putting a null value removes the key.
                        selectedLocation.put("timestamp", System.currentTimeMillis());
                        selectedLocation.put("PlaceID", selectedPrediction.get("place_id"));
                        selectedLocation.put("city", hmPlace.get("city"));
                        selectedLocation.put("country", hmPlace.get("country"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // With selected true and a non-empty city, findLocationDetails skips the
                    // Geocoder and queries the place id for this city and country.
                    findLocationDetails(new LatLng(lat, lng), true);
                    break;
            }
        }
    }

    /**
     * Records the point, then either trusts a pick's city or reverse geocodes with the platform
     * Geocoder. It writes the results into selectedLocation and starts the place-id query that
     * leads on to details or reverse geocoding. For a point with latitude or longitude exactly 0,
     * only the done button is shown.
     */
    private void findLocationDetails(LatLng latLng, boolean selected) {

        selectResultView.setVisibility(View.VISIBLE);

        latitude = latLng.latitude;
        longitude = latLng.longitude;
        DebugLogger.log("findLocationDetails", " mLattitude : " + latitude);
        DebugLogger.log("findLocationDetails", " mLongitude : " + longitude);
        String placesIDUrl ="";
        if (latitude != 0 && longitude != 0) {
            Geocoder geocoder = new Geocoder(this);
            try {
                List<Address> addressList;
                // If "city" is absent, getString throws a JSONException, which the catch below
                // logs; the coordinates are then not written and no query is sent. An empty city
                // falls through to the Geocoder.
                if(selected && !selectedLocation.getString("city").isEmpty()){
                    if(!selectedLocation.getString("city").isEmpty())
                        placesIDUrl = getPlaceIdUrl(selectedLocation.getString("city")+","+selectedLocation.getString ("country"));
                }else{
                // Up to 10 results are requested. The branch below needs at least one. City is
                // read from the second result (the first when it is alone), then the third.
                addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 10);

                String address = "", city = "", state = "", country = "";
                String postalCode = "", knownName = "", locality = "", sub_locality = "", locality1 = "", locality2 = "";
                // With no Geocoder result, only coordinates and timestamp are written and
                // no place-id query is sent.
                if (addressList != null && addressList.size() > 0) {
                    DebugLogger.log("findLocationDetails", "addressList size : " + addressList.size());
                    for (int i = 0; i < addressList.size(); i++) {
                        DebugLogger.log("findLocationDetails", "Address " + i + ": " + addressList.get(i).getAddressLine(0));
                        DebugLogger.log("findLocationDetails", "Locality " + i + ": " + addressList.get(i).getLocality());
                    }

                    address = addressList.get(0).getAddressLine(0);
                    city = addressList.get(addressList.size() > 1 ? 1 : 0).getLocality();
                    if(city == null && addressList.size() > 2)
                        city = addressList.get(2).getLocality();


                    // When no result gives a locality, the address lines are scanned in order with
                    // AreaFinder, and the first non-empty name found becomes the city.
                    if(city == null) {
                        for (int i = 0; i < addressList.size(); i++) {
                            DebugLogger.log("findLocationDetails", "Address " + i + ": " + addressList.get(i).getAddressLine(0));
                            city = AreaFinder.findAreaName(addressList.get(i).getAddressLine(0));
                            if (!city.isEmpty())
                                break;
                        }
                    }
                    // State, country, postal code and the remaining fields come from the first
                    // result only, even when the city came from another result.
                    state = addressList.get(0).getAdminArea();
                    country = addressList.get(0).getCountryName();
                    postalCode = addressList.get(0).getPostalCode();

                    knownName = addressList.get(0).getFeatureName();
                    locality = addressList.get(0).getAddressLine(0);
                    locality1 = addressList.get(0).getAddressLine(1);
                    locality2 = addressList.get(0).getAddressLine(2);
                    sub_locality = addressList.get(0).getSubLocality();
                    String subAdminArea = addressList.get(0).getSubAdminArea();

                    // With 'n' lines in the address the highest index is 'n-1' (0, 1, 2, 3, ....(n-1))
                    DebugLogger.log("getMaxAddressLineIndex", "Count : " + addressList.get(0).getMaxAddressLineIndex());

                    // Raw values are written first. Because org.json removes a key whose value is
                    // null, a field the Geocoder leaves out also removes any older value under
                    // that key.
                    selectedLocation.put("address", address);
                    selectedLocation.put("city", city);
                    selectedLocation.put("state", state);
                    selectedLocation.put("country", country);
                    selectedLocation.put("postalCode", postalCode);
                    selectedLocation.put("knownName", knownName);
                    selectedLocation.put("locality", locality);
                    selectedLocation.put("subLocality", sub_locality);
                    selectedLocation.put("subSubAdminArea", subAdminArea);
                    selectedLocation.put("locality1", locality1);
                    selectedLocation.put("locality2", locality2);

                    // Otherwise the text shown under the map keeps its previous value.
                    if (locality != null && !locality.isEmpty() && country != null && !country.isEmpty())
                        addressText.setText(locality + "  " + country);
                    // FullAddress joins, in the order address, city, state, country, postal code,
                    // the parts that are non-null, non-empty and not the text "null". Example: "12
                    // Main St", "Springfield", a null state, "USA" and "62701" give "12 Main St,
                    // Springfield, USA, 62701".
                    StringBuilder sb = new StringBuilder();

                    if (locality != null && !locality.equalsIgnoreCase("null") && !locality.isEmpty()) {
                        selectedLocation.put("locality", locality);
                    }
                    if (address != null && !address.equalsIgnoreCase("null") && !address.isEmpty()) {
                        sb.append(address);
                        selectedLocation.put("address", address);
                    }
                    if (city != null && !city.equalsIgnoreCase("null") && !city.isEmpty()) {
                        sb.append(", " + city);
                        selectedLocation.put("city", city);
                    }
                    if (state != null && !state.equalsIgnoreCase("null") && !state.isEmpty()) {
                        sb.append(", " + state);
                        selectedLocation.put("state", state);
                    }
                    if (country != null && !country.equalsIgnoreCase("null") && !country.isEmpty()) {
                        sb.append(", " + country);
                        selectedLocation.put("country", country);
                    }
                    if (postalCode != null && !postalCode.equalsIgnoreCase("null") && !postalCode.isEmpty()) {
                        sb.append(", " + postalCode);
                        selectedLocation.put("postalCode", postalCode);
                    }

                    String address1 = sb.toString();
                    selectedLocation.put("FullAddress", address1);

                    // The place-id query uses "city,country" when a city was found, otherwise
                    // "sublocality,country"; with neither, none is sent.
                    if (city != null && !city.equalsIgnoreCase("null") && !city.isEmpty())
                        placesIDUrl = getPlaceIdUrl(city + "," + country);
                    else if (sub_locality != null && !sub_locality.equalsIgnoreCase("null") && !sub_locality.isEmpty())
                        placesIDUrl = getPlaceIdUrl(sub_locality + "," + country);
                    else
                        placesIDUrl = "";
                } else {
                    placesIDUrl = "";
                }
                }
                // Every path that reaches here writes these, the pick path and the no-result path
                // included; the key spelling matches the result extras.
                selectedLocation.put("Lattitude", latitude);
                selectedLocation.put("Longitude", longitude);
                selectedLocation.put("timestamp", System.currentTimeMillis());
                DebugLogger.log("findLocationDetails mMapSelectedLocationJsonObject", selectedLocation.toString());
                // The task object is created in every case but started only with a non-empty URL,
                // so reverse geocoding and neighborhood data follow only when a place-id query was
                // sent.
                placeIdTask = new DownloadTask(2);
                if (!placesIDUrl.isEmpty())
                    placeIdTask.execute(placesIDUrl);
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads a reverse geocoding response whose status is OK. It stores a neighborhood name from
     * each result that has a component whose first type is neighborhood, so a later result
     * overwrites an earlier one: results naming "A" then "B" leave "B". Any exception ends
     * processing, keeping what was already stored.
     */
    private void setNeighborhoodData(JSONObject jsonObject) {
        DebugLogger.log("setNeighborhoodData", jsonObject.toString());
        try {
            if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                JSONArray resultArray = jsonObject.getJSONArray("results");
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONArray addressComponentArray = resultArray.getJSONObject(i).getJSONArray("address_components");
                    for (int j = 0; j < addressComponentArray.length(); j++) {
                        JSONObject addressJsonObject = addressComponentArray.getJSONObject(j);
                        String value = addressJsonObject.getString("long_name");
                        String types = addressJsonObject.getJSONArray("types").getString(0);

                        TextUtils.isEmpty(value);
                        if (types.equalsIgnoreCase("neighborhood")) {
                            selectedLocation.put("neighborhood", value);
                            DebugLogger.log("setNeighborhoodData", selectedLocation.toString());
                            break;
                        }
                    }
                }
                // Only when no PlaceID is set yet, the first result whose types mention political
                // together with locality or sublocality supplies one. The check runs on the text
                // of the types array, so "locality" also matches inside "sublocality".
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject addressJsonObject = resultArray.getJSONObject(i);
                    JSONArray typesArray = addressJsonObject.getJSONArray("types");
                    if (!selectedLocation.has("PlaceID") && (typesArray.toString().contains("sublocality") || typesArray.toString().contains("locality")) && typesArray.toString().contains("political")) {
                        selectedLocation.put("PlaceID", addressJsonObject.getString("place_id"));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Code read from the IntentFrom extra; 0 when the extra is absent.
     */
    private int intentFrom = 0;
    /**
     * Read and cleared in DownloadTask mode 2 to choose a details fetch over reverse geocoding.
     */
    private boolean fetchDetailsAfterPlaceId = false;
    private boolean singleMealMode = false;
    /**
     * IntentFrom 1205 returns the selection at once. Otherwise the PlaceID, saved locale and
     * kitchen id are posted to the delivery check. Success returns RESULT_OK with the selection
     * JSON and coordinates, failure shows the server message, and a session-expired error also
     * clears the stored prefs and finishes with result code 202. Without a PlaceID nothing is sent
     * and no message is shown.
     */
    private void checkDelivery() {
        if(intentFrom == 1205){
            Intent intent = new Intent();
            intent.putExtra("PLACE_DATA", selectedLocation.toString());
            intent.putExtra("Lattitude", latitude);
            intent.putExtra("Longitude", longitude);
            setResult(RESULT_OK, intent);
            finish();
        }else {
            JSONObject data = new JSONObject();
            try {
                if (selectedLocation.has("PlaceID") && !selectedLocation.getString("PlaceID").isEmpty()) {
                    data.put("LanguageCode", Manager.getSavedLocale());
                    data.put("PlaceID", selectedLocation.getString("PlaceID"));
                    data.put("KitchenID", Manager.getInstance().kitchenId);
                    // The wait text is the stored label, or the string resource when that label is
                    // empty.
                    RequestTask task = new RequestTask(MapsActivity.this, 4001, "https://api.shop.example/whitelabel/api/profile/checkdelivery", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty()?getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
                        @Override
                        public void onTaskResult(ApiResponse result) {
                            if (result.success) {
                                Intent intent = new Intent();
                                intent.putExtra("PLACE_DATA", selectedLocation.toString());
                                intent.putExtra("Lattitude", latitude);
                                intent.putExtra("Longitude", longitude);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(MapsActivity.this, result.message, Toast.LENGTH_LONG).show();
                                if(result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED){
                                    Manager.getInstance().getPrefsStore().clearAll();
                                    setResult(202);
                                    finish();
                                }
                            }
                        }
                    });
                    task.execute(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Latest place-id parse task and the place-id and reverse geocoding downloads, each replaced
     * when a new one starts.
     */
    PlaceParserTask placeIdParseTask;
    DownloadTask placeIdTask, reverseGeocodeTask;
    /**
     * Sends the same request and handles the result as the server path of checkDelivery does, but
     * to the single-meal endpoint; there is no IntentFrom shortcut here.
     */
    private void checkSingleMealAvailable() {
        try {
            if (selectedLocation.has("PlaceID") && !selectedLocation.getString("PlaceID").isEmpty()) {
                JSONObject data = new JSONObject();
                data.put("LanguageCode", Manager.getSavedLocale());
                data.put("PlaceID", selectedLocation.getString("PlaceID"));
                data.put("KitchenID", Manager.getInstance().kitchenId);
                DebugLogger.log("checkForSingleMealServiceAvailable", data.toString());
                RequestTask task = new RequestTask(MapsActivity.this, 4001, "https://api.shop.example/whitelabel/api/profile/checksinglemealdelivery", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty()?getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse result) {
                        if (result.success) {
                            Intent intent = new Intent();
                            intent.putExtra("PLACE_DATA", selectedLocation.toString());
                            intent.putExtra("Lattitude", latitude);
                            intent.putExtra("Longitude", longitude);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Toast.makeText(MapsActivity.this, result.message, Toast.LENGTH_LONG).show();
                            if(result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED){
                                Manager.getInstance().getPrefsStore().clearAll();
                                setResult(202);
                                finish();
                            }
                        }
                    }
                });
                task.execute(data);
            }
        }catch(JSONException e){
        e.printStackTrace();
    }

    }
}
