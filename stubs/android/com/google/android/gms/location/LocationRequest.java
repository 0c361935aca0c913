/*
 * Stand-in for com.google.android.gms.location.LocationRequest of Google Play services, which
 * needs Play services on the device. The stand-in FusedLocationProviderClient passes on every fix
 * LocationManager reports, so priority and intervals are accepted but not kept.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
