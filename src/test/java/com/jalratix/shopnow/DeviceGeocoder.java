package com.jalratix.shopnow;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's geocoding service behind android.location.Geocoder (on a phone the platform asks Google's
 * geocoder; under Robolectric there is none and every lookup comes back empty). getFromLocation asks the stand-in
 * server's geocode web API (maps.googleapis.com) and turns each result into an Address as the platform does.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * Replaces the platform method on Geocoder. An empty results array, or a maxResults of zero or
     * less, yields an empty list and never null.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> list = new ArrayList<>();
        // The coordinates are appended in Double's string form, so 29.3364 and 48.0712 give
        // latlng=29.3364,48.0712. Try-with-resources closes the stream on every exit, including
        // the JSONException path.
        try (InputStream in = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + ","
                + longitude + "&key=device&language=en").openStream()) {
            JSONArray results = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
            // Stops at whichever limit comes first: with 3 results and maxResults 1, only the
            // first result is mapped.
            for (int i = 0; i < results.length() && i < maxResults; i++) {
                JSONObject r = results.getJSONObject(i);
                // The locale only tags the Address. The text itself comes in the language the
                // request asked for.
                Address a = new Address(Locale.getDefault());
                a.setAddressLine(0, r.getString("formatted_address"));
                a.setLatitude(r.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                a.setLongitude(r.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
                JSONArray parts = r.getJSONArray("address_components");
                // A later component whose type maps to the same field overwrites an earlier one.
                // For example, two sublocality components leave the second name.
                for (int j = 0; j < parts.length(); j++) {
                    JSONObject p = parts.getJSONObject(j);
                    // Only the first entry of a component's types array decides which field the
                    // component fills.
                    String name = p.getString("long_name"), type = p.getJSONArray("types").getString(0);
                    // The first component becomes the feature name whatever its type, and it can
                    // also fill a typed field below.
                    if (j == 0) a.setFeatureName(name);
                    if (type.equals("route")) a.setThoroughfare(name);
                    if (type.equals("neighborhood") || type.startsWith("sublocality")) a.setSubLocality(name);
                    if (type.equals("locality")) a.setLocality(name);
                    if (type.equals("administrative_area_level_1")) a.setAdminArea(name);
                    if (type.equals("administrative_area_level_2")) a.setSubAdminArea(name);
                    if (type.equals("postal_code")) a.setPostalCode(name);
                    if (type.equals("country")) {
                        a.setCountryName(name);
                        a.setCountryCode(p.getString("short_name"));
                    }
                }
                list.add(a);
            }
        } catch (JSONException e) {
            // Parse failures, including a missing key such as geometry, reach callers only as
            // IOException.
            throw new IOException(e);
        }
        return list;
    }
}
