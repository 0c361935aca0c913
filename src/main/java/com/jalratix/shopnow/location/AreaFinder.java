package com.jalratix.shopnow.location;

import com.jalratix.shopnow.core.Manager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaFinder {

    // Returns the first comma-separated part of the given place text that matches a known area name.
    // Returns a blank string of "" if no part matches or the stored area list can't be read.
    public static String findAreaName(String addressComponent) {
        String locationUpdateName = ""; // default to blank string

        try {
            // Each comma-separated part is compared as it is
            String[] placeSplit = addressComponent.split(",");
            List<String> shopnowAreas = new ArrayList<>();

            String areaStr = Manager.getInstance().getPrefsStore().getLocationMasterCache();
            JSONObject areaObj = new JSONObject(areaStr);
            JSONArray governorates = areaObj.getJSONArray("Governorates");

            for (int i = 0; i < governorates.length(); i++) {
                JSONObject ggObj = governorates.getJSONObject(i);
                JSONArray areas = ggObj.getJSONArray("Areas");

                for (int j = 0; j < areas.length(); j++) {
                    String name = areas.getJSONObject(j).getString("AreaName");
                    shopnowAreas.add(name);
                }
            }

            // Parts keep their spaces: in "A, B" the second part is " B", which matches only a
            // stored name with that same leading space. The first match in text order wins.
            for (String locStr : placeSplit) {
                if (shopnowAreas.contains(locStr)) {
                    locationUpdateName = locStr;
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locationUpdateName;
    }
}
