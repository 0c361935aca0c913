/*
 * Stand-in for com.google.android.gms.location.LocationSettingsRequest of Google Play services,
 * which needs Play services on the device. The stand-in settings check is always satisfied, so
 * the requests it is asked about are not kept.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }

    private LocationSettingsRequest() {
    }
}
