// Stand-in for the outside services the app calls: the Google Maps web API (geocode, place autocomplete, place
// details, find place from text) answered from the gazetteer in seed.json, the cell-tower location API
// (api.mylnikov.org) answered from the seeded cells, and the KNET / VISA payment gateway pages with the
// merchant return pages. The gateway is a billing stand-in: a payment stays unpaid (failed or cancelled when
// the payer submits or cancels) unless a test marks it paid through POST /__stub/pay.
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OutsideApi {
    static Store st() { return StubServer.store; }
    static JSONObject o(Object... kv) { return StubServer.J.o(kv); }
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    // ------------------------------------------------------------------------------------------------ maps

    static Object maps(StubServer.Req r) {
        String p = r.path.replaceAll("/+$", "");
        // Any non-empty key is accepted here, whereas Google checks the key and answers
        // REQUEST_DENIED for one it does not know.
        if (r.q("key").isEmpty())
            return o("status", "REQUEST_DENIED", "error_message", "You must use an API key to authenticate each request to Google Maps Platform APIs.",
                    "results", new JSONArray(), "predictions", new JSONArray(), "candidates", new JSONArray());
        switch (p) {
            // Only latlng and address are read here, so a request that names only place_id or
            // components gets INVALID_REQUEST, whereas Google's Geocoding API accepts either of
            // those on its own.
            case "/maps/api/geocode/json": {
                List<JSONObject> res = new ArrayList<>();
                if (!r.q("latlng").isEmpty()) {
                    String[] ll = r.q("latlng").split(",");
                    double lat, lng;
                    try { lat = Double.parseDouble(ll[0].trim()); lng = Double.parseDouble(ll[1].trim()); }
                    catch (Exception e) { return o("status", "INVALID_REQUEST", "results", new JSONArray()); }
                    JSONObject area = st().nearestPlace(lat, lng, true);
                    if (area != null && area.optDouble("DistanceKm") < 25) res = reverse(lat, lng, area);
                } else if (!r.q("address").isEmpty()) {
                    for (JSONObject pl : search(r.q("address"), false)) res.add(result(pl));
                } else return o("status", "INVALID_REQUEST", "results", new JSONArray());
                return o("status", res.isEmpty() ? "ZERO_RESULTS" : "OK", "results", res);
            }
            case "/maps/api/place/autocomplete/json": {
                List<JSONObject> preds = new ArrayList<>();
                String in = r.q("input").trim();
                if (in.isEmpty()) return o("status", "INVALID_REQUEST", "predictions", new JSONArray());
                for (JSONObject pl : search(in, true)) {
                    if (preds.size() == 5) break;
                    String second = secondary(pl);
                    int at = pl.optString("Name").toLowerCase().indexOf(in.toLowerCase());
                    preds.add(o("description", pl.optString("Name") + ", " + second, "place_id", pl.optString("PlaceID"), "reference", pl.optString("PlaceID"),
                            "structured_formatting", o("main_text", pl.optString("Name"), "secondary_text", second),
                            "matched_substrings", at < 0 ? List.of() : List.of(o("offset", at, "length", in.length())), "types", types(pl)));
                }
                return o("status", preds.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", preds);
            }
            case "/maps/api/place/details/json": {
                String id = r.q("place_id").isEmpty() ? r.q("reference") : r.q("place_id");
                if (id.isEmpty()) return o("status", "INVALID_REQUEST");
                JSONObject pl = st().place(id);
                if (pl == null) return o("status", "NOT_FOUND");
                JSONObject res = result(pl);
                StubServer.J.put(res, "name", pl.optString("Name"));
                return o("status", "OK", "result", res);
            }
            // The inputtype and fields parameters are ignored, and each candidate always carries
            // the same four fields. Google requires inputtype and returns only the fields that
            // were asked for, and it answers a missing input with INVALID_REQUEST where this gives
            // ZERO_RESULTS.
            case "/maps/api/place/findplacefromtext/json": {
                List<JSONObject> c = new ArrayList<>();
                for (JSONObject pl : search(r.q("input"), false)) {
                    if (c.size() == 1) break;
                    c.add(o("place_id", pl.optString("PlaceID"), "name", pl.optString("Name"), "formatted_address", pl.optString("Name") + ", " + secondary(pl),
                            "geometry", o("location", o("lat", pl.optDouble("Lat"), "lng", pl.optDouble("Lng")))));
                }
                return o("status", c.isEmpty() ? "ZERO_RESULTS" : "OK", "candidates", c);
            }
            default:
                return new StubServer.Raw(404, "application/json", o("status", "NOT_FOUND").toString());
        }
    }

    static String country() { return st().settings.optString("Country", "Kuwait"); }

    /** The locality a place lies in: its served area, else the nearest locality. */
    static JSONObject areaPlace(JSONObject pl) {
        if (pl.optString("Type").equals("locality")) return pl;
        if (!pl.has("AreaID")) return st().nearestPlace(pl.optDouble("Lat"), pl.optDouble("Lng"), true);
        for (JSONObject a : st().places()) if (a.optString("Type").equals("locality") && a.optInt("AreaID") == pl.optInt("AreaID")) return a;
        return pl;
    }

    static String secondary(JSONObject pl) {
        JSONObject a = areaPlace(pl);
        return a == pl ? country() : a.optString("Name") + ", " + country();
    }

    static List<String> types(JSONObject pl) {
        String t = pl.optString("Type");
        return t.equals("locality") ? List.of("locality", "political") : t.equals("route") ? List.of("route")
                : t.equals("point_of_interest") ? List.of(t, "establishment") : List.of(t, "point_of_interest", "establishment");
    }

    /** A geocoder result for a place: neighborhood, locality (the area), governorate and country components. */
    static JSONObject result(JSONObject pl) {
        JSONObject area = areaPlace(pl);
        List<JSONObject> comps = new ArrayList<>();
        if (area != pl) comps.add(o("long_name", pl.optString("Name"), "short_name", pl.optString("Name"), "types", types(pl)));
        if (!pl.optString("Neighborhood").isEmpty())
            comps.add(o("long_name", pl.optString("Neighborhood"), "short_name", pl.optString("Neighborhood"), "types", List.of("neighborhood", "political")));
        comps.add(o("long_name", area.optString("Name"), "short_name", area.optString("Name"), "types", List.of("locality", "political")));
        comps.add(o("long_name", area.optString("Governorate"), "short_name", area.optString("Governorate"), "types", List.of("administrative_area_level_1", "political")));
        // The short name is always KW, even when the Country setting names another country,
        // whereas Google gives the actual country's own code.
        comps.add(o("long_name", country(), "short_name", "KW", "types", List.of("country", "political")));
        return answer(pl.optString("PlaceID"), comps, types(pl), pl);
    }

    /** A geocoder result made of these address components, the first naming it. */
    static JSONObject answer(String placeId, List<JSONObject> comps, Object types, JSONObject at) {
        StringBuilder addr = new StringBuilder();
        for (JSONObject c : comps)
            if (c == comps.get(0) || !c.optJSONArray("types").optString(0).startsWith("administrative")) addr.append(addr.length() == 0 ? "" : ", ").append(c.optString("long_name"));
        // location_type is always APPROXIMATE here, whereas Google reports ROOFTOP,
        // RANGE_INTERPOLATED, GEOMETRIC_CENTER or APPROXIMATE depending on how exact the result
        // is.
        return o("place_id", placeId, "formatted_address", addr.toString(), "address_components", comps, "types", types,
                "geometry", o("location", o("lat", at.optDouble("Lat"), "lng", at.optDouble("Lng")), "location_type", "APPROXIMATE"));
    }

    /** Reverse geocoding, most precise first: the nearest place of the point's area, then each wider part of its address. */
    static List<JSONObject> reverse(double lat, double lng, JSONObject area) {
        JSONObject spot = area;
        double best = Double.MAX_VALUE;
        for (JSONObject pl : st().places()) {
            double d = Store.km(lat, lng, pl.optDouble("Lat"), pl.optDouble("Lng"));
            if (!pl.optString("Type").equals("locality") && d < best && areaPlace(pl).optString("PlaceID").equals(area.optString("PlaceID"))) { best = d; spot = pl; }
        }
        List<JSONObject> res = new ArrayList<>(List.of(result(spot)));
        List<JSONObject> comps = Store.list(res.get(0).optJSONArray("address_components"));
        for (int i = 1; i < comps.size(); i++) {
            JSONArray types = comps.get(i).optJSONArray("types");
            res.add(types.optString(0).equals("locality") ? result(area)
                    : answer(area.optString("PlaceID") + "-" + types.optString(0), comps.subList(i, comps.size()), types, area));
        }
        return res;
    }

    /** Places whose name matches the text: exact first, then prefix, then containing; "Area, Kuwait" style input is split. */
    static List<JSONObject> search(String text, boolean partial) {
        List<String> parts = new ArrayList<>();
        for (String s : text.split(",")) if (!s.trim().isEmpty() && !s.trim().equalsIgnoreCase(country())) parts.add(s.trim().toLowerCase());
        List<JSONObject> exact = new ArrayList<>(), prefix = new ArrayList<>(), contains = new ArrayList<>();
        if (parts.isEmpty()) return exact;
        String q = parts.get(0);
        for (JSONObject pl : st().places()) {
            String n = pl.optString("Name").toLowerCase();
            if (n.equals(q)) exact.add(pl);
            else if (n.startsWith(q)) prefix.add(pl);
            else if (n.contains(q) || partial && (n + " " + secondary(pl).toLowerCase()).contains(q)) contains.add(pl);
        }
        exact.addAll(prefix);
        exact.addAll(contains);
        return exact;
    }

    // ------------------------------------------------------------------------------------------------ cell location

    static Object cell(StubServer.Req r) {
        if (!r.path.startsWith("/geolocation/cell")) return new StubServer.Raw(404, "application/json", o("result", 404, "message", "Not found").toString());
        for (JSONObject c : Store.list(st().seed.optJSONArray("Cells")))
            if (String.valueOf(c.optInt("mcc")).equals(r.q("mcc")) && String.valueOf(c.optInt("mnc")).equals(r.q("mnc"))
                    && String.valueOf(c.optInt("lac")).equals(r.q("lac")) && String.valueOf(c.optInt("cellid")).equals(r.q("cellid")))
                return o("result", 200, "data", o("lat", c.optDouble("Lat"), "lon", c.optDouble("Lng"), "range", c.optInt("Range"), "time", Store.today().toString()));
        return o("result", 404, "data", new JSONObject(), "message", "Cell not found");
    }

    // ------------------------------------------------------------------------------------------------ payment gateway

    /** Gateway hosts that the app's payment web views permit: KNET's test host (both KNET views), the card gateway (the VISA view). */
    static final List<String> GATEWAYS = List.of("kpaytest.com.kw", "gateway.example");

    static String pageUrl(Store.Payment p) {
        return "https://" + GATEWAYS.get(p.kind.equals("knet") ? 0 : 1) + "/gateway/" + p.kind + "?PaymentID=" + p.id;
    }

    /** Where the gateway sends the payer after submit or cancel, by the payment's actual state. */
    static String resultUrl(Store.Payment p) {
        boolean paid = p.state.equals("paid");
        if (p.kind.equals("visa")) {
            String msg = paid ? "Approved" : p.state.equals("cancelled") ? "Cancelled" : "Declined";
            return p.returnUrl + (p.returnUrl.contains("?") ? "&" : "?") + "PaymentID=" + p.id + "&vpc_Message=" + msg + "&vpc_TxnResponseCode=" + (paid ? "0" : "7");
        }
        String base = paid ? p.returnUrl : p.errorUrl;
        String result = paid ? "CAPTURED" : p.state.equals("cancelled") ? "CANCELED" : "NOT CAPTURED";
        return base + (base.contains("?") ? "&" : "?") + "PaymentID=" + p.id + "&Result=" + enc(result) + "&TrackID=" + p.track
                + "&TranID=" + (paid ? p.tran : "") + "&Ref=" + p.ref + "&UDF1=" + p.udf1;
    }

    static Object gateway(StubServer.Req r) throws Exception {
        String path = r.path, lower = path.toLowerCase();
        Store.Payment p = st().payments.get(r.q("PaymentID"));
        if (GATEWAYS.contains(r.host) && lower.startsWith("/gateway/")) {
            if (p == null) return StubServer.Raw.html("Payment", "<h3>Unknown payment</h3>");
            if (lower.equals("/gateway/submit") || lower.equals("/gateway/cancel")) {
                if (p.state.equals("pending")) st().fail(p, lower.endsWith("submit") ? "failed" : "cancelled");
                return payerTo(p);
            }
            String brand = p.kind.equals("visa") ? "VISA card payment" : "KNET payment";
            String id = "<input type=\"hidden\" name=\"PaymentID\" value=\"" + p.id + "\">";
            return StubServer.Raw.html(brand, "<h2>" + brand + "</h2><p>Merchant: Shop<br>Payment ID: " + p.id + "<br>Track ID: " + p.track
                    + "<br>Amount: " + Store.kd(p.amount) + "<br>Status: <b id=\"state\">" + p.state + "</b></p>"
                    + "<p>This test gateway takes no card details and charges nothing.</p>"
                    + "<form action=\"/gateway/submit\" method=\"get\" name=\"form\">" + id + "<button type=\"submit\">Submit</button></form>"
                    + "<form action=\"/gateway/cancel\" method=\"get\" name=\"cancel\">" + id + "<button type=\"submit\">Cancel</button></form>");
        }
        if (lower.contains("/knetresponse/")) {
            if (p == null) return StubServer.Raw.html("Payment", "<h3>Unknown payment</h3>");
            if (r.host.equals("www.merchant.example"))
                return StubServer.Raw.redirect("https://payments-portal.example/whitelabel/getpaymentresponse?" + (p.state.equals("paid")
                        ? "encrp=" + Store.hex(16) + "&PaymentID=" + p.id : "ErrorCode=" + enc(p.state.toUpperCase()) + "&PaymentID=" + p.id));
            return resultPage(p);
        }
        if (lower.equals("/testapi/visaresponse")) {
            if (p == null) return StubServer.Raw.html("Payment", "<h3>Unknown payment</h3>");
            return StubServer.Raw.redirect("https://gateway.example/whitelabel/paymentresult?PaymentID=" + p.id + "&vpc_Message="
                    + (p.state.equals("paid") ? "Approved" : p.state.equals("cancelled") ? "Cancelled" : "Declined"));
        }
        if (r.host.equals("payments-portal.example") && lower.startsWith("/whitelabel/getpaymentresponse")
                || r.host.equals("gateway.example") && lower.startsWith("/whitelabel/"))
            return p == null ? StubServer.Raw.html("Payment", "<h3>Unknown payment</h3>") : resultPage(p);
        return null;
    }

    /** As KNET does: the gateway hands the result to the merchant's response URL, then sends the payer to the page the merchant names, else to that URL. */
    static StubServer.Raw payerTo(Store.Payment p) throws Exception {
        String to = resultUrl(p);
        URI u = URI.create(to);
        StubServer.Req m = new StubServer.Req();
        m.method = "GET"; m.host = u.getHost(); m.path = u.getRawPath();
        StubServer.parseParams(u.getRawQuery(), m.query);
        Object answer = StubServer.dispatch(m);
        return StubServer.Raw.redirect(answer instanceof StubServer.Raw && ((StubServer.Raw) answer).location != null ? ((StubServer.Raw) answer).location : to);
    }

    static StubServer.Raw resultPage(Store.Payment p) {
        return StubServer.Raw.html("Payment result", "<h2>" + (p.state.equals("paid") ? "Payment successful" : "Payment " + p.state) + "</h2><p>Payment ID: "
                + p.id + "<br>Amount: " + Store.kd(p.amount) + "</p>");
    }
}
