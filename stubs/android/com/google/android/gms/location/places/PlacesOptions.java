/*
 * Stand-in for com.google.android.gms.location.places.PlacesOptions of the Google Places SDK for
 * Android, which no registry serves here. The app passes none (null).
 */
package com.google.android.gms.location.places;

public final class PlacesOptions {

    private PlacesOptions() {
    }
}
