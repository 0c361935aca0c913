/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Google Play
 * services, which needs Play services on the device. It answers from Android's own
 * LocationManager, whose fixes a run or test sets (under Robolectric with
 * shadowOf(locationManager).setLastKnownLocation(...) or simulateLocation(...)):
 * getLastLocation is the newest last known fix of the GPS and network providers (null when there
 * is none), and requestLocationUpdates starts from that fix and then passes on every fix the two
 * providers report until removeLocationUpdates.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(newestLastKnownLocation());
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        Looper callbackLooper = looper != null ? looper : Looper.myLooper();
        for (String provider : providers())
            locationManager.requestLocationUpdates(provider, 0, 0, listener, callbackLooper);
        listeners.put(callback, listener);

        final Location last = newestLastKnownLocation();
        if (last != null) {
            new Handler(callbackLooper).post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.get(callback) == listener)
                        listener.onLocationChanged(last);
                }
            });
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null)
            locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<String>();
        List<String> all = locationManager.getAllProviders();
        if (all.contains(LocationManager.GPS_PROVIDER))
            providers.add(LocationManager.GPS_PROVIDER);
        if (all.contains(LocationManager.NETWORK_PROVIDER))
            providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    private Location newestLastKnownLocation() {
        Location newest = null;
        for (String provider : providers()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest;
    }
}
