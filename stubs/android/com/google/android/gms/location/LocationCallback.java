/*
 * Stand-in for com.google.android.gms.location.LocationCallback of Google Play services, which
 * needs Play services on the device. The stand-in FusedLocationProviderClient calls it with each
 * fix that LocationManager reports.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
