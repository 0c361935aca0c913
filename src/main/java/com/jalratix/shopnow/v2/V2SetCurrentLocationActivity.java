/*
 * Lets the user pick an area from a backend list and marks the stored area, or else the one
 * detected by GPS, as selected. Loading the list leads to a permission check, and once a Google
 * API client connects, fused-location updates run each fix through the platform Geocoder into the
 * shared locationDetails object. A chain of AsyncTasks then fills in more fields: a Places
 * find-by-text request supplies PlaceID, Geocoding adds a neighbourhood and may supply PlaceID,
 * and the list is redrawn to select the match. A map screen offers a manual pick whose result is
 * stored directly, and choosing an area saves it and loads the dashboard.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.PermissionUtils;
import com.jalratix.shopnow.location.AreaFinder;
import com.jalratix.shopnow.location.GeocodeParser;
import com.jalratix.shopnow.location.PlacesJsonParser;
import com.jalratix.shopnow.v2.adapter.AreaListAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2SetCurrentLocationActivity extends AppCompatActivity {
    /**
     * Filled from the backend "Areas" array; populatePlaces writes a "selected" flag into these
     * same JSONObjects, so the flag survives between redraws.
     */
    private JSONArray areas = new JSONArray();
    /**
     * Backing list for AreaListAdapter, rebuilt from areas on each populatePlaces call.
     */
    private List<JSONObject> places = new ArrayList<>();
    private RecyclerView placeList;
    private AreaListAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Read from the "IntentFrom" extra with 0 as default; the value 7000 makes a map pick finish
     * this screen without opening the dashboard.
     */
    private int intentFrom = 0;
    /**
     * Collects the detected location across the callback, the Geocoder and the download and parser
     * tasks. The field is never replaced, so keys from an earlier fix stay until a later step
     * overwrites or removes them.
     */
    private JSONObject locationDetails = new JSONObject();
    /**
     * When true, the next find-place result fetches place details for the PlaceID and clears this
     * flag; when false, that result starts reverse geocoding instead.
     */
    private boolean needsPlaceId = false;

    /**
     * Set by findLocationDetails and read later by the find-place result to build the
     * reverse-geocoding url, so a newer fix arriving in between changes which coordinates get
     * reverse geocoded.
     */
    private double latitude = 0;
    private double longitude = 0;
    private FusedLocationProviderClient locationClient;
    private Location lastLocation;
    private GoogleApiClient googleApiClient;


    /**
     * Each task field holds the latest task of its kind; a fresh instance is made for every run
     * because an AsyncTask can execute only once.
     */
    DownloadTask placeDetailsTask;


    DownloadTask geocodeTask;


    DownloadTask reverseGeocodeTask;


    ParserTask placesParserTask;


    ParserTask detailsParserTask;


    ParserTask placeIdParserTask;

    /**
     * Receives fused-location fixes requested by requestLocationUpdates and starts the address
     * lookup for each one.
     */
    private LocationCallback locationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {

            // A null result carries no fix, so nothing changes and updates continue.
            if (locationResult == null) {
                return;
            }

            // Getting Current Location
            Location location = locationResult.getLastLocation();

            if (location != null) {
                lastLocation = location;
                DebugLogger.log("location","Latitude : " + lastLocation.getLatitude());
                DebugLogger.log("location","Longitude : " + lastLocation.getLongitude());

                LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                DebugLogger.log("TAG","latLng : "+latLng);
                DebugLogger.log("TAG","Accuracy : "+lastLocation.getAccuracy());
                findLocationDetails(latLng, false);
                // getAccuracy is a radius in metres: a fix at 120 m starts a lookup and keeps
                // updates running, while one at 35 m starts its lookup and then stops further
                // fixes.
                if (lastLocation.getAccuracy() <= 50) {
                    removeLocationUpdates();
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain place_list_rcv, since placeList is used without a null check.
        setContentView(R.layout.v2_activity_set_current_location);
        placeList = findViewById(R.id.place_list_rcv);
        layoutManager = new LinearLayoutManager(this);
        placeList.setLayoutManager(layoutManager);

        if (getIntent().hasExtra("IntentFrom")) {
            intentFrom = getIntent().getIntExtra("IntentFrom", 0);
        }

        Places.getGeoDataClient(this, null);
        Places.getPlaceDetectionClient(this, null);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Loading the area list comes first; its callback calls checkLocationPermission, which is
        // how a missing permission gets requested on first start.
        fetchPlacesList();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both branches call connectLocationClient, so the client is built in onCreate whatever
        // the GPS state; updates still wait for a granted permission in requestLocationUpdates.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && isGpsProviderAvailable(this)) {
            connectLocationClient();
        } else {
            connectLocationClient();
        }
    }

    /**
     * Fires on any provider change, including GPS being switched off; only the GPS-on case acts,
     * by rechecking permission and reconnecting.
     */
    private BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager locationManager = (LocationManager) Objects.requireNonNull(getSystemService(Context.LOCATION_SERVICE));
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                checkLocationPermission();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two must stay paired.
        unregisterReceiver(gpsStateReceiver);
    }

    @Override
    protected void onDestroy() {
        // Updates are removed before the client disconnects so no further fix reaches a finishing
        // activity.
        removeLocationUpdates();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 100 comes from openMap, where fine or coarse location is enough, and code
            // 10000 from checkLocationPermission. A denial does nothing in either case.
            case 100:
                if (PermissionUtils.anyGranted(grantResults)) {
                    Intent intent = new Intent(V2SetCurrentLocationActivity.this, V2MapsActivity.class);
                    startActivityForResult(intent, 1233);
                }
                break;
            case 10000:
                // The client was already built and connected in onCreate, so the grant starts the
                // updates itself.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationUpdates();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume so that enabling GPS from settings restarts the permission check
        // and the connection. It is unregistered in onPause.
        registerReceiver(gpsStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * Reports whether the device has a GPS provider at all, enabled or not; a missing
     * LocationManager or provider list counts as no.
     */
    private boolean isGpsProviderAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // Retrieve all location providers
        List<String> providers = locationManager.getAllProviders();
        if (providers == null) {
            return false;
        }
        // Check if GPS provider is available
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    private void connectLocationClient() {
        // The null check builds the client and runs the settings check only once, however often
        // the receiver or the list load call this method.
        if (googleApiClient == null) {
            // Build the Google API client
            GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(this);

            // Add the location services API
            googleApiClientBuilder.addApi(LocationServices.API);

            // Register connection callbacks
            googleApiClientBuilder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                // Connection, not permission, triggers updates here; requestLocationUpdates itself
                // returns early if neither location permission is held.
                @Override
                public void onConnected(Bundle bundle) {
                    // Start location updates once the client is connected
                    requestLocationUpdates();
                }

                // Reconnecting leads to onConnected again, which requests updates again with the
                // same callback.
                @Override
                public void onConnectionSuspended(int i) {
                    // Connection to Google Play services was lost
                    googleApiClient.connect();
                }
            });

            // Register connection failed listener
            googleApiClientBuilder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                // A failed connection is only logged; no retry happens, so no fixes arrive until
                // the GPS receiver or another path reconnects.
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    // Handle connection failure
                    Log.d("Location error", "Location error " + connectionResult.getErrorCode());
                }
            });

            // Build the client
            googleApiClient = googleApiClientBuilder.build();
            googleApiClient.connect();

            // This request only feeds the settings check; the updates themselves use
            // createLocationRequest, with a 5 s interval and 4 s fastest interval.
            LocationRequest request = LocationRequest.create();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(30 * 1000);
            request.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(request);
            // setAlwaysShow keeps the settings dialog offered when the check asks for a
            // resolution.
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case 6:
                            // Prompt the user to enable location settings
                            try {
                                // Show the dialog
                                status.startResolutionForResult(V2SetCurrentLocationActivity.this, 199);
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
     * Only fine location counts here. With it granted, the call to connectLocationClient does
     * nothing once the client exists; without it, code 10000 leads back to
     * onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            connectLocationClient();
        } else {
            ActivityCompat.requestPermissions(V2SetCurrentLocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * Closes the screen without saving anything.
     */
    public void backPress(View view) {
        finish();
    }

    /**
     * Asks for high-accuracy fixes about every 5 s, and at most every 4 s, until a fix reaches 50
     * m accuracy.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(4000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    /**
     * Sends the language, the Android id as both DeviceID and UDID, an empty TagIDs list, the
     * ClearTempCarts flag and the stored PlaceID. On success it caches the response, opens the
     * dashboard and finishes this screen.
     */
    public void postDashboardDetails() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("DeviceID", Manager.getInstance().getAndroidId());
            jsonObject.put("UDID", Manager.getInstance().getAndroidId());
            jsonObject.put("TagIDs", new JSONArray());
            jsonObject.put("ClearTempCarts", Manager.getInstance().clearTempCarts);
            jsonObject.put("PlaceID", Manager.getInstance().getPrefsStore().getPlaceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The progress label is the one configured on Manager, or the please_wait string when that
        // label is empty.
        RequestTask task = new RequestTask(V2SetCurrentLocationActivity.this,
                4001,
                "https://backend.example/whitelabel/api/dashboard/details",
                true,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty()
                        ? getString(R.string.please_wait)
                        : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse apiResponse) {
                        // The response data is cached as its JSON text before the dashboard opens,
                        // so the dashboard can read it from the prefs store.
                        JSONObject jsonObject = (JSONObject) apiResponse.data;
                        Manager.getInstance().getPrefsStore().setDashboardScreenCache(jsonObject.toString());
                        startActivity(new Intent(V2SetCurrentLocationActivity.this, LandingDashboardActivity.class));
                        finish();
                    }
                });
        task.execute(jsonObject);
    }

    /**
     * Requests the area list for the saved locale; a successful reply fills areas, draws the list
     * and then runs the permission check.
     */
    public void fetchPlacesList() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestTask task = new RequestTask(V2SetCurrentLocationActivity.this,
                4001,
                "https://backend.example/whitelabel/api/location/places",
                true,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty()
                        ? getString(R.string.please_wait)
                        : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse apiResponse) {
                        try {
                            JSONObject jsonObject = (JSONObject) apiResponse.data;
                            // A reply without "Areas" throws here, so neither the list nor the
                            // permission check runs for it.
                            areas = jsonObject.getJSONArray("Areas");
                            populatePlaces();
                            checkLocationPermission();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        task.execute(jsonObject);
    }

    /**
     * Marks each area as selected or not, then rebuilds the adapter. It runs after the list loads
     * and again after each reverse-geocoding result, so the selection can move to a newly detected
     * PlaceID.
     */
    private void populatePlaces() {
        try {
            String placeId = Manager.getInstance().getPrefsStore().getPlaceId();
            // With no stored area, the area detected from the GPS fix is the one ticked.
            if (placeId.isEmpty()) {
                placeId = locationDetails.optString("PlaceID");
            }
            // Clearing first keeps repeated calls from adding each area twice.
            places.clear();
            for (int i = 0; i < areas.length(); i++) {
                JSONObject jsonObject = areas.getJSONObject(i);
                // With placeId "abc" and areas carrying PlaceIDs "abc" and "xyz", the first gets
                // selected=true and the second false; an area without PlaceID throws and leaves
                // the previous adapter in place.
                if (placeId.equals(jsonObject.getString("PlaceID"))) {
                    jsonObject.put("selected", true);
                } else {
                    jsonObject.put("selected", false);
                }
                places.add(jsonObject);
            }
            // A new adapter is set on every call, so the RecyclerView shows the fresh selected
            // flags.
            adapter = new AreaListAdapter(placeList, this, places);
            placeList.setAdapter(adapter);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * The chosen area is stored before the dashboard request is built, so that request runs after
     * the save.
     */
    public void saveLocation(JSONObject jsonObject) {
        Manager.getInstance().getPrefsStore().setUserPlaceInfo(jsonObject.toString());
        postDashboardDetails();
    }

    /**
     * Either fine or coarse location is enough to open the map; with neither granted, both are
     * requested under code 100 and the map opens from onRequestPermissionsResult.
     */
    public void openMap(View view) {
        if (ContextCompat.checkSelfPermission(V2SetCurrentLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(V2SetCurrentLocationActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(V2SetCurrentLocationActivity.this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 100);
        } else {
            Intent intent = new Intent(V2SetCurrentLocationActivity.this, V2MapsActivity.class);
            startActivityForResult(intent, 1233);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful return from the map screen (code 1233) with PLACE_DATA is handled; a
        // cancel leaves this screen open.
        if (requestCode == 1233 && resultCode == RESULT_OK) {
            if (intent != null && intent.hasExtra("PLACE_DATA")) {
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("PLACE_DATA"));
                    // AreaName uses the state when city is empty: city "", state "Kerala", country
                    // "India" gives "Kerala,India". A missing city, state or country key throws,
                    // so nothing is stored and the screen stays.
                    jsonObject.put("AreaName", (jsonObject.getString("city").isEmpty()
                            ? jsonObject.getString("state") : jsonObject.getString("city"))
                            + "," + jsonObject.getString("country"));
                    // When the map result carries validate_response, its Locations object is
                    // stored in place of the map data, so the AreaName just built is not saved.
                    if (jsonObject.has("validate_response")) {
                        JSONObject location = jsonObject.getJSONObject("validate_response").getJSONObject("Locations");
                        Manager.getInstance().getPrefsStore().setUserPlaceInfo(location.toString());
                    } else {
                        Manager.getInstance().getPrefsStore().setUserPlaceInfo(jsonObject.toString());
                    }

                    // With intentFrom 7000 the screen just finishes; otherwise the dashboard opens
                    // first.
                    if (intentFrom != 7000) {
                        startActivity(new Intent(V2SetCurrentLocationActivity.this, LandingDashboardActivity.class));
                    }
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fine or coarse permission is enough here, unlike checkLocationPermission, which asks only
     * for fine.
     */
    private void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A null Looper delivers fixes on the calling thread's looper, which is the main thread
        // for each caller here.
        locationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);
    }

    /**
     * Safe to call repeatedly, as from the accuracy check and again in onDestroy.
     */
    private void removeLocationUpdates() {
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Fills locationDetails for one coordinate and may start the find-place request. With
     * bySubLocality true and a city already stored, the Geocoder is skipped and the stored city
     * and country build the query. Otherwise the Geocoder's addresses supply the fields. Both
     * paths then record the coordinates and timestamp.
     */
    private void findLocationDetails(LatLng latLng, boolean bySubLocality) {
        latitude = latLng.latitude;
        longitude = latLng.longitude;

        DebugLogger.log("findLocationDetails", " mLattitude : " + latitude);
        DebugLogger.log("findLocationDetails", " mLongitude : " + longitude);

        // A coordinate of exactly zero on either axis skips the whole lookup, leaving
        // locationDetails unchanged.
        if (latitude != 0 && longitude != 0) {
            Geocoder gc = new Geocoder(this);
            try {
                String placeIdUrl = "";
                // getString throws when locationDetails has no "city", which is caught below and
                // ends the call before coordinates are stored; the short-circuit keeps this from
                // happening on the GPS path.
                if (bySubLocality && !locationDetails.getString("city").isEmpty()) {
                    if (!locationDetails.getString("city").isEmpty()) {
                        placeIdUrl = getPlaceIDByNameUrl(locationDetails.getString("city") + "," + locationDetails.getString("country"));
                    }
                } else {
                    // Asks for up to 10 addresses; the Geocoder call blocks and may throw
                    // IOException, which ends the call before coordinates are stored.
                    List<Address> addressList = gc.getFromLocation(latLng.latitude, latLng.longitude, 10);
                    // Parsing runs when the geocoder returns at least one address. With no
                    // result, only the coordinates and the timestamp are updated, and no place-id
                    // lookup starts because placeIdUrl stays empty.
                    if (addressList != null && addressList.size() > 0) {
                        DebugLogger.log("findLocationDetails", "addressList size : " + addressList.size());
                        for (int i = 0; i < addressList.size(); i++) {
                            DebugLogger.log("findLocationDetails", "Address " + i + ": " + addressList.get(i).getAddressLine(0));
                            DebugLogger.log("findLocationDetails", "Locality " + i + ": " + addressList.get(i).getLocality());
                        }
                        String address = addressList.get(0).getAddressLine(0);

                        // The city comes from the second address (the first when it is alone),
                        // then the third, then from AreaFinder scanning each address line in
                        // order, and the first non-empty name wins. If none yields a name, city
                        // keeps the last value AreaFinder returned.
                        String city = addressList.get(addressList.size() > 1 ? 1 : 0).getLocality();
                        if (city == null && addressList.size() > 2) {
                            city = addressList.get(2).getLocality();
                        }
                        if (city == null) {
                            for (int i = 0; i < addressList.size(); i++) {
                                DebugLogger.log("findLocationDetails", "Address " + i + ": " + addressList.get(i).getAddressLine(0));
                                city = AreaFinder.findAreaName(addressList.get(i).getAddressLine(0));
                                if (!city.isEmpty()) {
                                    break;
                                }
                            }
                        }

                        // All fields other than city come from the first address only.
                        String state = addressList.get(0).getAdminArea();
                        String country = addressList.get(0).getCountryName();
                        String postalCode = addressList.get(0).getPostalCode();
                        String knownName = addressList.get(0).getFeatureName();
                        String sub1 = addressList.get(0).getAddressLine(0);
                        String sub2 = addressList.get(0).getAddressLine(1);
                        String sub3 = addressList.get(0).getAddressLine(2);
                        String subLocality = addressList.get(0).getSubLocality();
                        String subAdminArea = addressList.get(0).getSubAdminArea();

                        int count = addressList.get(0).getMaxAddressLineIndex();
                        DebugLogger.log("getMaxAddressLineIndex", "Count : " + count);

                        // With org.json, putting a null value removes the key, so a field this
                        // address lacks drops out instead of keeping an older fix's value.
                        locationDetails.put("address", address);
                        locationDetails.put("city", city);
                        locationDetails.put("state", state);
                        locationDetails.put("country", country);
                        locationDetails.put("postalCode", postalCode);
                        locationDetails.put("knownName", knownName);
                        locationDetails.put("locality", sub1);
                        locationDetails.put("subLocality", subLocality);
                        locationDetails.put("subSubAdminArea", subAdminArea);
                        locationDetails.put("locality1", sub2);
                        locationDetails.put("locality2", sub3);

                        // FullAddress joins the non-blank parts in order: address "12 Main St",
                        // city "Springfield", state "IL", country "USA" and no postal code give
                        // "12 Main St, Springfield, IL, USA". A blank address makes it start with
                        // ", ".
                        StringBuilder sb = new StringBuilder();
                        if (sub1 != null && !sub1.equalsIgnoreCase("null") && !sub1.isEmpty()) {
                            locationDetails.put("locality", sub1);
                        }
                        if (address != null && !address.equalsIgnoreCase("null") && !address.isEmpty()) {
                            sb.append(address);
                            locationDetails.put("address", address);
                        }
                        if (city != null && !city.equalsIgnoreCase("null") && !city.isEmpty()) {
                            sb.append(", " + city);
                            locationDetails.put("city", city);
                        }
                        if (state != null && !state.equalsIgnoreCase("null") && !state.isEmpty()) {
                            sb.append(", " + state);
                            locationDetails.put("state", state);
                        }
                        if (country != null && !country.equalsIgnoreCase("null") && !country.isEmpty()) {
                            sb.append(", " + country);
                            locationDetails.put("country", country);
                        }
                        if (postalCode != null && !postalCode.equalsIgnoreCase("null") && !postalCode.isEmpty()) {
                            sb.append(", " + postalCode);
                            locationDetails.put("postalCode", postalCode);
                        }

                        String fullAddress = sb.toString();
                        locationDetails.put("FullAddress", fullAddress);
                        // The place-id query prefers city, then subLocality, each joined with the
                        // country as "name,country"; with neither, placeIdUrl stays empty.
                        if (city != null && !city.equalsIgnoreCase("null") && !city.isEmpty()) {
                            placeIdUrl = getPlaceIDByNameUrl(city + "," + country);
                        } else if (subLocality != null && (!subLocality.equalsIgnoreCase("null") && !subLocality.isEmpty())) {
                            placeIdUrl = getPlaceIDByNameUrl(subLocality + "," + country);
                        }
                    }
                }

                // Coordinates and timestamp are stored on every path that reaches here, even when
                // no address was found.
                locationDetails.put("Lattitude", latitude);
                locationDetails.put("Longitude", longitude);
                locationDetails.put("timestamp", System.currentTimeMillis());

                DebugLogger.log("findLocationDetails mMapSelectedLocationJsonObject", locationDetails.toString());

                // The task is created even when the url is empty but only executed otherwise, so
                // the place-id chain starts only when a query could be built.
                geocodeTask = new DownloadTask(2);
                if (!placeIdUrl.isEmpty()) {
                    geocodeTask.execute(placeIdUrl);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads one url off the main thread, then dispatches on type in onPostExecute; type 2
     * drives the rest of the detection chain.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        // 0: places, 1: place details, 2: place id by name, 3: reverse geocoding
        private int type = 0;

        public DownloadTask(int type) {
            this.type = type;
        }

        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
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
            switch (type) {
                case 0:

                    placesParserTask = new ParserTask(0);
                    placesParserTask.execute(result);
                    break;
                case 1:

                    detailsParserTask = new ParserTask(1);
                    detailsParserTask.execute(result);
                    break;
                case 2:

                    // A type 2 ParserTask does no parsing and passes a null list to its
                    // onPostExecute, which has no case for it.
                    placeIdParserTask = new ParserTask(2);
                    placeIdParserTask.execute(result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        DebugLogger.log("PLACES_ID", result);

                        // The first candidate's place_id becomes PlaceID. An empty or unparsable
                        // reply is caught here, and the branch below still runs, so reverse
                        // geocoding happens even without a new PlaceID.
                        JSONArray jsoresults = jsonObject.getJSONArray("candidates");

                        if (jsoresults.length() > 0) {
                            JSONObject couponBranch = jsoresults.getJSONObject(0);
                            String placeid = couponBranch.getString("place_id");
                            locationDetails.put("PlaceID", placeid);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Clearing the flag before the request means only one details lookup follows
                    // each time it is set.
                    if (needsPlaceId) {
                        needsPlaceId = false;
                        String url = null;
                        try {
                            placeDetailsTask = new DownloadTask(1);
                            // A missing PlaceID throws here and no details request starts.
                            url = getPlaceDetailsUrl(locationDetails.getString("PlaceID"));
                            placeDetailsTask.execute(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        reverseGeocodeTask = new DownloadTask(3);
                        // Uses the latitude and longitude fields as they are when this result
                        // arrives, not the values that built the place-id query.
                        String url = getReverseGeoCodingUrl(latitude, longitude);
                        reverseGeocodeTask.execute(url);
                    }
                    break;
                case 3:
                    DebugLogger.log("result", result);

                    try {
                        // An unparsable reply throws before populatePlaces, so the list keeps its
                        // earlier selection.
                        JSONObject jsonObject = new JSONObject(result);
                        parseNeighborhoodData(jsonObject);
                        populatePlaces();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

            }

        }
    }

    /**
     * Parses a downloaded JSON reply off the main thread; type 0 uses PlacesJsonParser and type 1
     * uses GeocodeParser, and their result lists reach onPostExecute.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
        // 0: places, 1: place details, 2: no parsing
        int type = 0;

        public ParserTask(int type) {
            this.type = type;
        }

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            // Any parse error is logged and leaves the returned list null.
            JSONObject jObject;
            List<HashMap<String, String>> places = null;
            PlacesJsonParser placeJsonParser;
            try {
                jObject = new JSONObject(jsonData[0]);
                switch (type) {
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
        protected void onPostExecute(List<HashMap<String, String>> list) {
            String[] from;
            int[] to;

            switch (type) {
                case 0:
                    from = new String[]{"description"};
                    to = new int[]{android.R.id.text1};
                    DebugLogger.log("ParserTask", list + "");
                    SimpleAdapter adapter = new SimpleAdapter(getBaseContext(),
                            list,
                            android.R.layout.simple_list_item_1,
                            from,
                            to);
                    break;
                case 1:

                    // Reads the first entry's "lat" and "lng" strings as doubles; the inner
                    // latitude and longitude hide the fields, which findLocationDetails then sets
                    // from the LatLng.
                    HashMap<String, String> al = list.get(0);
                    double latitude = Double.parseDouble(al.get("lat"));
                    double longitude = Double.parseDouble(al.get("lng"));
                    try {
                        locationDetails.put("timestamp", System.currentTimeMillis());
                        locationDetails.put("city", al.get("city"));
                        locationDetails.put("country", al.get("country"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // bySubLocality true makes findLocationDetails build the place-id query from
                    // the city just stored instead of calling the Geocoder.
                    findLocationDetails(new LatLng(latitude, longitude), true);
                    break;
            }
        }
    }

    /**
     * Reads a Geocoding reply: stores a neighbourhood name and, if locationDetails has no PlaceID
     * yet, takes one from the first locality-type result. Any error is caught and printed, leaving
     * what was already stored.
     */
    private void parseNeighborhoodData(JSONObject jObject) {
        DebugLogger.log("setNeighborhoodData", jObject.toString());
        try {
            // Any status other than "OK" leaves locationDetails unchanged.
            if (!jObject.getString("status").equalsIgnoreCase("OK")) {
                return;
            }

            JSONArray jsonArray = jObject.getJSONArray("results");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONArray results = jsonObject.getJSONArray("address_components");
                for (int j = 0; j < results.length(); j++) {
                    JSONObject jResult = results.getJSONObject(j);

                    String longName = jResult.getString("long_name");
                    JSONArray jTypes = jResult.getJSONArray("types");

                    // Only the first type of each component is checked, so a component listing
                    // "neighborhood" second is not matched.
                    String type = jTypes.getString(0);

                    TextUtils.isEmpty(longName);
                    // The break leaves only the inner loop, so each result can store a
                    // neighbourhood and the last result with one wins.
                    if (type.equalsIgnoreCase("neighborhood")) {
                        locationDetails.put("neighborhood", longName);
                        DebugLogger.log("setNeighborhoodData", locationDetails.toString());
                        break;
                    }
                }
            }

            // Stops at the first political result whose types include locality or sublocality, or
            // at once when PlaceID was already set by the find-place step.
            for (int k = 0; k < jsonArray.length(); k++) {
                JSONObject jsonObject = jsonArray.getJSONObject(k);
                JSONArray types = jsonObject.getJSONArray("types");
                if (!locationDetails.has("PlaceID")) {
                    // The check is a substring test on the JSON text of the types array, so
                    // "sublocality_level_1" also matches.
                    if (types.toString().contains("sublocality") || types.toString().contains("locality")) {
                        if (types.toString().contains("political")) {
                            locationDetails.put("PlaceID", jsonObject.getString("place_id"));
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the url, reads the whole response body and returns it as one string. A failure inside
     * the try is logged and returns whatever was read so far, usually ""; only a failed close in
     * finally throws IOException.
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

            String line = "";
            // Lines are appended without separators, which keeps JSON valid but drops the line
            // breaks.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            Log.d("Exception ", "while downloading url : " + e.toString());
        } finally {
            // The stream and connection are released whether or not reading succeeded.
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
     * Builds a Places find-place-from-text query for the given text, with the app's maps key and
     * English results; the text is inserted as given.
     */
    private String getPlaceIDByNameUrl(String input) {
        String key = "key=" + getString(R.string.google_maps_key);

        String inputreq = "input=" + input;

        String inputType = "inputtype=textquery&";
        String sensor = key;

        // Output format
        String output = "json";

        // For input "Springfield,USA" the parameters read
        // "input=Springfield,USA&inputtype=textquery&key=…&language=en"; inputType already ends in
        // "&", so key follows directly.
        String parameters = inputreq + "&" + inputType + sensor + "&language=en";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/place/findplacefromtext/"
                + output + "?" + parameters;

        DebugLogger.log("getPlaceIDByNameUrl", url);
        return url;
    }

    /**
     * Builds the Google Geocoding API url for reverse geocoding the given coordinates.
     *
     * @return Geocoding request url
     */
    private String getReverseGeoCodingUrl(double latitude, double longitude) {
        String key = "key=" + getString(R.string.google_maps_key);

        String latlng = "latlng=" + latitude + "," + longitude;

        String sensor = "sensor=true&" + key;

        // Output format
        String output = "json";

        // For 12.5 and 77.25 the parameters read
        // "latlng=12.5,77.25&sensor=true&key=…&language=en", using Java's default double
        // formatting.
        String parameters = latlng + "&" + sensor + "&language=en";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/geocode/"
                + output + "?" + parameters;


        DebugLogger.log("getReverseGeoCodingUrl", url);
        return url;
    }

    /**
     * Builds the Google Places details url for the given place reference.
     *
     * @return Place details request url
     */
    private String getPlaceDetailsUrl(String reference) {
        String key = "key=" + getString(R.string.google_maps_key);

        // The value passed in is the PlaceID from the find-place result, sent as the "reference"
        // parameter.
        String place_reference = "reference=" + reference;

        String sensor = "sensor=false&" + key;

        // Output format
        String output = "json";

        String parameters = place_reference + "&" + sensor + "&language=en";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/place/details/"
                + output + "?" + parameters;
        DebugLogger.log("getPlaceDetailsUrl", url);
        return url;
    }
}
