/*
 * Stand-in for com.google.android.gms.location.places.PlaceDetectionClient of the Google Places
 * SDK for Android, which no registry serves here. Places.getPlaceDetectionClient returns it; the
 * app calls nothing on it.
 */
package com.google.android.gms.location.places;

import android.content.Context;

public class PlaceDetectionClient {

    PlaceDetectionClient(Context context) {
    }
}
