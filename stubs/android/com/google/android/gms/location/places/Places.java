/*
 * Stand-in for com.google.android.gms.location.places.Places of the Google Places SDK for
 * Android, which no registry serves here and which needs Play services on the device. The app
 * only creates the two clients and never uses them; its place searches go over HTTP.
 */
package com.google.android.gms.location.places;

import android.content.Context;

public class Places {

    private Places() {
    }

    public static GeoDataClient getGeoDataClient(Context context, PlacesOptions options) {
        return new GeoDataClient(context);
    }

    public static PlaceDetectionClient getPlaceDetectionClient(Context context, PlacesOptions options) {
        return new PlaceDetectionClient(context);
    }
}
