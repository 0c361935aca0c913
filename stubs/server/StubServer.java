// Stand-in for the app's backend servers (all the *.example hosts under /whitelabel/api), the Google Maps web
// API, the cell-location API and the KNET/VISA payment gateway pages. One HTTPS server on 127.0.0.1:443 answers
// for every host the app names; the JVM of the app reaches it through a hosts file and a trust store (run.sh).
// This file: TLS setup, request dispatch, the login check, JSON helpers, placeholder images and the test-only
// endpoints under /__stub/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** A request as the handlers see it. */
    static class Req {
        String method, host, path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        JSONObject body = new JSONObject();
        Map<String, String> headers = new HashMap<>();
        Store.User user;
        String token;

        String s(String k) { String v = body.optString(k, query.getOrDefault(k, form.getOrDefault(k, ""))); return v.equals("null") ? "" : v.trim(); }
        int i(String k) { try { return (int) Math.round(Double.parseDouble(s(k))); } catch (NumberFormatException e) { return 0; } }
        double d(String k) { try { return Double.parseDouble(s(k)); } catch (NumberFormatException e) { return 0; } }
        boolean b(String k) { return body.optBoolean(k, Boolean.parseBoolean(s(k))); }
        JSONArray a(String k) { JSONArray a = body.optJSONArray(k); return a == null ? new JSONArray() : a; }
        String q(String k) { return query.getOrDefault(k, ""); }
    }

    /** A refused request: Status false with the message (HTTP 200, as the app expects). */
    static class Fail extends RuntimeException { Fail(String m) { super(m); } }

    /** An HTTP-level answer other than JSON (HTML, redirects, images, 401). */
    static class Raw {
        int code; String type; byte[] data; String location;
        Raw(int code, String type, String text) { this.code = code; this.type = type; this.data = text.getBytes(StandardCharsets.UTF_8); }
        static Raw redirect(String to) { Raw r = new Raw(302, "text/html", "<a href=\"" + to + "\">continue</a>"); r.location = to; return r; }
        static Raw html(String title, String bodyHtml) {
            return new Raw(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                    + title + "</title></head><body style=\"font-family:sans-serif\">" + bodyHtml + "</body></html>");
        }
    }

    interface Handler { Object handle(Req r) throws Exception; }

    record Route(String method, boolean login, Handler h) {}

    static final Map<String, Route> API = new HashMap<>();
    static Store store;
    static Path seedFile;

    /** Registers an app endpoint by its path under /whitelabel/api/ (case-insensitive), e.g. "dashboard/details". */
    static void on(String method, String path, boolean login, Handler h) { API.put(path.toLowerCase(), new Route(method, login, h)); }

    public static void main(String[] args) throws Exception {
        // args: seed.json keystore.p12 storepass readyFile [port]
        seedFile = Path.of(args[0]);
        store = new Store(new JSONObject(Files.readString(seedFile)));
        ShopApi.register();
        SingleMealApi.register();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { ks.load(in, args[2].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        Path ready = Path.of(args[3]);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { Files.deleteIfExists(ready); } catch (Exception ignored) { }
            server.stop(0);
            System.out.println("stub server stopped");
        }));
        Files.writeString(ready, "127.0.0.1:" + port + "\n");
        System.out.println("stub server listening on 127.0.0.1:" + port + " (" + API.size() + " app endpoints)");
    }

    static void serve(HttpExchange ex) {
        Req r = new Req();
        int code = 500;
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            r.host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            r.path = ex.getRequestURI().getRawPath();
            parseParams(ex.getRequestURI().getRawQuery(), r.query);
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
            byte[] in = ex.getRequestBody().readAllBytes();
            String text = new String(in, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) r.body = new JSONObject(text);
            else if (!text.isEmpty()) parseParams(text, r.form);
            Object out;
            synchronized (store) { out = dispatch(r); }
            Raw raw = out instanceof Raw ? (Raw) out : new Raw(200, "application/json; charset=utf-8", out.toString());
            code = raw.code;
            if (raw.location != null) ex.getResponseHeaders().set("Location", raw.location);
            ex.getResponseHeaders().set("Content-Type", raw.type);
            // One request a connection: a pooled connection the server has dropped fails a PUT, which is not retried.
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(raw.code, raw.data.length == 0 ? -1 : raw.data.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(raw.data); }
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
            System.out.println(r.method + " " + r.host + r.path + " -> " + code + (r.user != null ? " (user " + r.user.id + ")" : ""));
        }
    }

    static Object dispatch(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/__stub/")) return testOnly(r);
        if (p.startsWith("/images/")) return image(p);
        if (r.host.equals("maps.googleapis.com")) return OutsideApi.maps(r);
        if (r.host.equals("api.mylnikov.org")) return OutsideApi.cell(r);
        Object gw = OutsideApi.gateway(r);
        if (gw != null) return gw;
        String key = p.toLowerCase().startsWith("/whitelabel/api/") ? p.substring(16).toLowerCase()
                : p.equalsIgnoreCase("/testapi/Gateway") ? "testapi/gateway" : null;
        Route route = key == null ? null : API.get(key.replaceAll("/+$", ""));
        if (route == null) return new Raw(404, "application/json", J.o("Status", false, "Message", "No such endpoint: " + p).toString());
        if (!route.method.equals(r.method))
            return new Raw(405, "application/json", J.o("Status", false, "Message", "Use " + route.method + " for " + p).toString());
        String auth = r.headers.getOrDefault("authorization", "");
        if (auth.toLowerCase().startsWith("bearer ")) {
            r.token = auth.substring(7).trim();
            r.user = store.userForToken(r.token);
        }
        if (route.login && r.user == null)
            return new Raw(401, "application/json", J.o("Message", "Authorization has been denied for this request.").toString());
        try {
            Object out = route.h.handle(r);
            return out instanceof JSONObject ? inLanguage(out, r.s("LanguageCode")) : out;
        } catch (Fail f) {
            return J.o("Status", false, "Message", f.getMessage());
        }
    }

    /** An answer in the language that the request asks for: a seeded entry's form in that language (e.g. "ar": {"MenuName": ..})
     *  stands in for the texts it holds; no answer carries the forms themselves. */
    static Object inLanguage(Object v, String lang) {
        if (v instanceof JSONArray) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < ((JSONArray) v).length(); i++) a.put(inLanguage(((JSONArray) v).opt(i), lang));
            return a;
        }
        if (!(v instanceof JSONObject)) return v;
        JSONObject o = (JSONObject) v, form = o.optJSONObject(lang), c = new JSONObject();
        for (String k : o.keySet())
            if (!(o.opt(k) instanceof JSONObject && isLanguage(k))) J.put(c, k, form != null && form.has(k) ? form.opt(k) : inLanguage(o.opt(k), lang));
        return c;
    }

    static boolean isLanguage(String code) {
        for (JSONObject l : Store.list(store.seed.optJSONArray("Languages"))) if (l.optString("Code").equals(code)) return true;
        return false;
    }

    /** Endpoints for tests and runs only; the app never calls them. */
    static Object testOnly(Req r) throws Exception {
        switch (r.path) {
            case "/__stub/otp": {
                String code = store.currentOtp(r.q("mobile"));
                return code == null ? new Raw(404, "application/json", J.o("Message", "No OTP issued for " + r.q("mobile")).toString())
                        : J.o("mobile", r.q("mobile"), "otp", code);
            }
            case "/__stub/pay": {
                if (!r.method.equals("POST")) return new Raw(405, "application/json", J.o("Message", "POST only").toString());
                Store.Payment pay = r.q("PaymentID").isEmpty() ? store.lastPendingPayment() : store.payments.get(r.q("PaymentID"));
                if (pay == null) return new Raw(404, "application/json", J.o("Message", "No such pending payment").toString());
                if (!pay.state.equals("pending"))
                    return new Raw(409, "application/json", J.o("Message", "Payment " + pay.id + " is already " + pay.state).toString());
                store.capture(pay);
                return pay.json();
            }
            case "/__stub/payments": {
                JSONArray a = new JSONArray();
                for (Store.Payment p : store.payments.values()) a.put(p.json());
                return J.o("Payments", a);
            }
            case "/__stub/devices": {   // what the app registered with appuser/save
                return J.o("Devices", new JSONArray(store.devices.values()));
            }
            case "/__stub/notifications": {   // every user's notifications with their read state
                JSONArray a = new JSONArray();
                for (Store.Note n : store.notes) a.put(J.o("RecordID", n.id, "UserID", n.userId, "Message", n.msg, "IsRead", n.read));
                return J.o("Notifications", a);
            }
            case "/__stub/release": {
                // A new Android version of the app is published: the dashboards announce it as the latest.
                if (!r.method.equals("POST")) return new Raw(405, "application/json", J.o("Message", "POST only").toString());
                J.put(store.settings, "LatestAndroidVersion", r.q("version"));
                return J.o("Message", "latest Android version is " + r.q("version"));
            }
            case "/__stub/reset": {
                if (!r.method.equals("POST")) return new Raw(405, "application/json", J.o("Message", "POST only").toString());
                store = new Store(new JSONObject(Files.readString(seedFile)));
                return J.o("Message", "state reset to seed");
            }
            default:
                return new Raw(404, "application/json", J.o("Message", "unknown test endpoint").toString());
        }
    }

    static final Map<String, byte[]> IMAGES = new HashMap<>();

    /** A small placeholder PNG for any image name, tinted by the name so different images differ. */
    static Raw image(String path) throws Exception {
        byte[] png = IMAGES.get(path);
        if (png == null) {
            int h = path.hashCode();
            BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(120 + (h & 0x7f), 120 + ((h >> 8) & 0x7f), 120 + ((h >> 16) & 0x7f)));
            g.fillRect(0, 0, 96, 64);
            g.setColor(Color.WHITE);
            g.drawRect(4, 4, 87, 55);
            g.dispose();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bo);
            png = bo.toByteArray();
            IMAGES.put(path, png);
        }
        Raw r = new Raw(200, "image/png", "");
        r.data = png;
        return r;
    }

    static void parseParams(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            try { into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)); }
            catch (IllegalArgumentException e) { into.put(k, v); }
        }
    }

    /** JSON helpers (Android's org.json throws checked exceptions). */
    static class J {
        static JSONObject o(Object... kv) {
            JSONObject o = new JSONObject();
            for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
            return o;
        }
        static JSONObject put(JSONObject o, String k, Object v) {
            try { o.put(k, v == null ? JSONObject.NULL : v instanceof Collection ? new JSONArray((Collection<?>) v) : v); }
            catch (JSONException e) { throw new IllegalStateException(e); }
            return o;
        }
        static JSONObject ok(String msg, Object... kv) { JSONObject o = o(kv); put(o, "Status", true); put(o, "Message", msg); return o; }
        static JSONObject copy(JSONObject src) { try { return new JSONObject(src.toString()); } catch (JSONException e) { throw new IllegalStateException(e); } }
    }
}
