/*
 * Stand-in for com.google.android.gms.location.LocationServices of Google Play services, which
 * needs Play services on the device. The fused client answers from Android's own LocationManager
 * (see FusedLocationProviderClient) and the settings check always reports the settings satisfied.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(Status.RESULT_SUCCESS));
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
