/*
 * Stand-in for com.google.android.gms.location.places.GeoDataClient of the Google Places SDK for
 * Android, which no registry serves here. Places.getGeoDataClient returns it; the app calls
 * nothing on it.
 */
package com.google.android.gms.location.places;

import android.content.Context;

public class GeoDataClient {

    GeoDataClient(Context context) {
    }
}
