/*
 * Turns a place-details JSON response into a one-element list holding a single map of lat, lng,
 * city and country strings. Coordinates come from result.geometry.location and the names come from
 * result.address_components. Any parse failure is caught, so the map is still built from whatever
 * was read, with 0.0 and empty strings as the defaults.
 */
package com.jalratix.shopnow.location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeParser {
    public List<HashMap<String, String>> parseGeocodeResponse(JSONObject jObject) {
        String city = "";
        String country = "";

        HashMap<String, String> hashMapsLatLng = new HashMap<>();
        List<HashMap<String, String>> hashMapsAddress = new ArrayList<>();

        Double lati = 0.0;
        Double longi = 0.0;

        // Reading the coordinates and the city and country names from the place details
        try {
            // A whole-number coordinate is parsed as Integer, not Double, so both are read with
            // getDouble, which accepts any number.
            lati = jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getDouble("lat");
            longi = jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getDouble("lng");

            JSONArray addressComponents = jObject.getJSONObject("result").getJSONArray("address_components");
            for (int i = 0; i < addressComponents.length(); i++) {

                JSONObject componentObj = addressComponents.getJSONObject(i);
                String types = componentObj.getJSONArray("types").toString();

                // types is the JSON text of the array, so these are substring checks and any type
                // containing locality passes. Every matching component overwrites city, so the
                // last one in the array wins: with sublocality_level_1 first and locality after
                // it, city ends as the locality name.
                if (types.contains("sublocality_level_1") || types.contains("sublocality") || types.contains("locality")) {
                    city = componentObj.getString("long_name");
                }

                if (types.contains("country")) {
                    country = componentObj.getString("long_name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Collecting the values into a single map
        hashMapsLatLng.put("lat", Double.toString(lati));
        hashMapsLatLng.put("lng", Double.toString(longi));
        hashMapsLatLng.put("city", city);
        hashMapsLatLng.put("country", country);
        hashMapsAddress.add(hashMapsLatLng);

        return hashMapsAddress;
    }
}
