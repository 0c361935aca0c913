/*
 * Builds a Places Find Place from Text request URL for a place name, and downloads any URL's
 * response body as a string. The two static methods share no state, and a URL from buildPlaceIdUrl
 * can be passed to downloadUrl.
 */
package com.jalratix.shopnow.location;

import android.util.Log;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.DebugLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PlaceUrlClient {
    public static String downloadUrl(String _url) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(_url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            // readLine drops line terminators and nothing adds them back, so a multi-line body
            // comes back as one joined line.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.d("Exception ", "while downloading url : " + e.toString());
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;

    }

    public static String buildPlaceIdUrl(String placeName) {

        // Setting the Parameters
        String key = "key=" + Manager.appContext.getString(R.string.google_maps_key);
        // placeName is appended as given, so encoding spaces or ampersands is left to the caller.
        String input = "input=" + placeName;
        String inputtype = "inputtype=textquery";
        String param = input + "&" + inputtype + "&" + key + "&language=en";
        String output = "json";

        // Building the url to the web service- place id
        String url = "https://maps.googleapis.com/maps/api/place/findplacefromtext/" + output + "?" + param;
        // The API key is left out of the log
        DebugLogger.log("getPlaceIDByNameUrl", url.replace(key, "key=hidden"));
        return url;
    }
}
