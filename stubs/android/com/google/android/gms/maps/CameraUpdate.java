/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK, which needs Play
 * services on the device. The target and zoom a camera move goes to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
