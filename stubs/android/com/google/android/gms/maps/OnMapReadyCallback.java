/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps SDK, which needs
 * Play services on the device. SupportMapFragment.getMapAsync calls it with the map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
