/*
 * Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps SDK, which needs Play
 * services on the device. Nothing is drawn here; it keeps whether the my-location button is on.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
