package com.jalratix.shopnow.location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesJsonParser {
    /**
     * Reads a place autocomplete response into one map per prediction, holding "description",
     * "reference" and "place_id". A prediction missing one of these is left out; a response
     * without "predictions" gives an empty list.
     */
    public List<HashMap<String, String>> parse(JSONObject jObject) {
        List<HashMap<String, String>> places = new ArrayList<>();

        try {
            JSONArray predictions = jObject.getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                try {
                    JSONObject prediction = predictions.getJSONObject(i);
                    HashMap<String, String> place = new HashMap<>();
                    place.put("description", prediction.getString("description"));
                    place.put("reference", prediction.getString("reference"));
                    place.put("place_id", prediction.getString("place_id"));
                    places.add(place);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return places;
    }
}
