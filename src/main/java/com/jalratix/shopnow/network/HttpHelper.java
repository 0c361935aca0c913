/*
 * Sends JSON requests over HttpURLConnection with GET, POST or PUT and returns the response body
 * parsed as a JSONObject, or null on failure. Each call keeps its connection, stream, body and
 * parsed result in instance fields, and a failing call sets statusCode, which the caller reads
 * through getStatusCode after the call returns. Because these fields are shared, one instance
 * handles one request at a time. Every request adds AppType and AppVersion headers, adds a bearer
 * token when the prefs store reports a login, and closes its connection in a finally block.
 */
package com.jalratix.shopnow.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.DebugLogger;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * The connection of the request in progress; disconnect() closes it and sets it back to null.
     */
    private HttpURLConnection connection;
    private InputStream stream;
    private String body;
    /**
     * body keeps the last response text and responseJson the object parsed from it; responseJson
     * is what a request method returns on success.
     */
    private JSONObject responseJson;
    /**
     * Starts at 500 and is changed only on failure paths, so after a successful call it still
     * holds whatever it held before.
     */
    private int statusCode;
    private Context context;

    public HttpHelper(Context context) {
        // Calls the Manager singleton and discards the result; each request calls it again to
        // reach the prefs store.
        Manager.getInstance();
        statusCode = 500;
        this.context = context;
    }

    private void log(String str) {
        DebugLogger.log("HttpConnectionHelper", str);
    }


    /**
     * Looks up this app's package info and returns its versionName, which is sent as the
     * AppVersion header; if the package manager cannot find the package, an empty string is sent
     * instead.
     */
    private String getAppVersion() {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionNumber = pinfo.versionCode;
            String versionName = pinfo.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Closes the current connection and clears connection and stream, so a later call starts from
     * scratch. A second call does nothing because connection is then null, which matters because
     * each request method calls this both in its failure handler and again in finally.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
            stream = null;
        }
    }

    /**
     * Asks ConnectivityManager for the active network. No active network (null), or one that
     * reports itself as not available, gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean available = activeNetworkInfo != null && activeNetworkInfo.isAvailable();
        DebugLogger.log("HttpConnectionHelper", "isNetworkAvailable : " + available);
        return available;
    }

    /**
     * Sends data as a PUT body and returns the parsed reply. It returns null on 401 or 403, on an
     * empty body, on a body with no '{', and on any caught exception, and each of these cases
     * stores its own code in statusCode first.
     */
    public JSONObject putJson(String urlString, JSONObject data) {
        JSONObject jsonObject = null;
        try {
            log("getConnection");
            // This string is built only for the log line; the body actually sent is written later
            // from data itself.
            String json = data != null ? data.toString() : "No JSON is sending";
            log("JSON :" + json + "\n URL :" + urlString);
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url
                    .openConnection();
            // Both timeouts are 30000 ms (30 s). A timeout while connecting or reading raises
            // SocketTimeoutException, which is mapped to ERROR_TIMEOUT.
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "close");
            // This turns off HTTP keep-alive for the whole process, not only for this connection,
            // in line with the Connection: close header above.
            System.setProperty("http.keepAlive", "false");
            connection.setRequestMethod("PUT");
            if (data != null) {
                // The declared length comes from the UTF-8 bytes, not from the character count,
                // because the body is written as UTF-8. For example, "é" is one char but two
                // bytes. Fixed-length mode has to be set before connect(); when data is null there
                // is no body and no declared length.
                byte[] outputInBytes = data.toString().getBytes("UTF-8");
                connection.setFixedLengthStreamingMode(outputInBytes.length);
            }
            // The bearer token is added only when the prefs store reports a login; otherwise the
            // request goes out without an Authorization header.
            if (Manager.getInstance().getPrefsStore().isLoggedIn()) {
                connection.setRequestProperty("Authorization", "bearer " + Manager.getInstance().getPrefsStore().getAccessToken());
            }
            connection.setRequestProperty("AppType", "Android");
            connection.setRequestProperty("AppVersion", getAppVersion());
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();
            // Logs only whether an Authorization header is present, not its value.
            log("Authorization :" + (connection.getRequestProperty("Authorization") != null ? "present" : "absent"));
            log("AppVersion :" + connection.getRequestProperty("AppVersion"));
            log("User Details :" + Manager.getInstance().getPrefsStore().getUserDetails());
            if (data != null) {
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                wr.write(data.toString());
                wr.flush();
                wr.close();
            }

            log("Status" + connection.getResponseCode());
            // 401 and 403 both map to ERROR_SESSION_EXPIRED and return null before anything is
            // read. Other 4xx and 5xx codes go on to getInputStream, which throws an IOException
            // for them, so they end up as ERROR_INTERNAL.
            if (connection.getResponseCode() == 403 ||
                    connection.getResponseCode() == 401) {
                statusCode = NetworkUtils.ERROR_SESSION_EXPIRED;
                disconnect();
                return jsonObject;
            }
            stream = connection.getInputStream();
            if (null == stream) {
                throw new IOException();
            }
            // The reader uses a 96-char buffer. readLine strips line terminators and each line
            // gets "\n" appended, so a body "a\r\nb" becomes "a\nb\n".
            final int bufferSize = 96;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), bufferSize);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            if (null != stream) {
                stream.close();
            }
            log("receiving" + sb.toString());
            body = sb.toString();
            if (null == body) {
                throw new UnsupportedEncodingException();
            }
            // An empty body is sent through the UnsupportedEncodingException handler, so it ends
            // with statusCode 1804.
            if (body.length() == 0) {
                throw new UnsupportedEncodingException();
            }
            try {
                // Parses only the span from the first '{' to the last '}', dropping any text
                // around it; for example, "xx{"a":1}\n" becomes {"a":1}. When there is no '{',
                // indexOf gives -1 and substring throws, which is handled just below.
                responseJson = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
            } catch (StringIndexOutOfBoundsException e) {
                // A body with no braces ends here with 1804, the same code an empty body gets.
                statusCode = 1804;
                disconnect();
                return jsonObject;
            }

        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException, SocketTimeoutException, SocketException and
            // EOFException all extend IOException. Their handlers must stay above the IOException
            // handler, or their codes would never be set.
            log("UnsupportedEncodingException:" + e.getMessage());
            e.printStackTrace();
            statusCode = 1804;
            disconnect();
            return jsonObject;
        } catch (SocketTimeoutException e) {
            log("SocketTimeoutException:" + e.getMessage());
            e.printStackTrace();
            statusCode = NetworkUtils.ERROR_TIMEOUT;
            disconnect();
            return jsonObject;
        } catch (SocketException e) {
            log("SocketException:" + e.getMessage());
            e.printStackTrace();
            // A SocketException is reported with the same code as a connect or read timeout.
            statusCode = NetworkUtils.ERROR_TIMEOUT;
            disconnect();
            return jsonObject;

        } catch (EOFException e) {
            log("IOException:" + e.getMessage());
            e.printStackTrace();
            // An EOFException gets ERROR_UNKNOWN rather than the ERROR_INTERNAL that other
            // IOExceptions get.
            statusCode = NetworkUtils.ERROR_UNKNOWN;
            disconnect();
            return jsonObject;
        } catch (IOException e) {
            log("IOException:" + e.getMessage());
            e.printStackTrace();
            // Covers a malformed URL, a failed connect or write, and the IOException that
            // getInputStream throws for error codes other than 401 and 403.
            statusCode = NetworkUtils.ERROR_INTERNAL;
            disconnect();
            return jsonObject;
        } catch (JSONException e) {
            log("JSONException:" + e.getMessage());
            e.printStackTrace();
            // Raised by new JSONObject when the trimmed text is not valid JSON, for example
            // {"a":}.
            statusCode = NetworkUtils.ERROR_PARSE;
            disconnect();
            return jsonObject;
        } finally {
            // Runs on every exit, including the early returns above and any runtime exception the
            // handlers do not catch, so the connection is released each time.
            disconnect();
        }
        // Reached only after a successful parse, with responseJson holding this call's result.
        return responseJson;
    }

    /**
     * Follows the same steps, headers, status mapping and cleanup as putJson, with POST as the
     * method.
     */
    public JSONObject postJson(String urlString, JSONObject data) {
        JSONObject jsonObject = null;
        try {
            log("getConnection");
            String json = data != null ? data.toString() : "No JSON is sending";
            log("JSON :" + json + "\n URL :" + urlString);
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "close");
            System.setProperty("http.keepAlive", "false");
            connection.setRequestMethod("POST");
            if (data != null) {
                byte[] outputInBytes = data.toString().getBytes("UTF-8");
                connection.setFixedLengthStreamingMode(outputInBytes.length);
            }
            if (Manager.getInstance().getPrefsStore().isLoggedIn()) {
                connection.setRequestProperty("Authorization", "bearer " + Manager.getInstance().getPrefsStore().getAccessToken());
            }
            connection.setRequestProperty("AppType", "Android");
            connection.setRequestProperty("AppVersion", getAppVersion());
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // connect() comes after every header and fixed-length setting, because the connection
            // accepts no further request properties once it is connected.
            connection.connect();
            log("Authorization :" + (connection.getRequestProperty("Authorization") != null ? "present" : "absent"));
            log("AppVersion :" + connection.getRequestProperty("AppVersion"));
            log("User Details :" + Manager.getInstance().getPrefsStore().getUserDetails());
            if (data != null) {
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                wr.write(data.toString());
                wr.flush();
                wr.close();
            }

            log("Status" + connection.getResponseCode());
            if (connection.getResponseCode() == 403 ||
                    connection.getResponseCode() == 401) {
                statusCode = NetworkUtils.ERROR_SESSION_EXPIRED;
                disconnect();
                return jsonObject;
            }
            stream = connection.getInputStream();
            if (null == stream) {
                throw new IOException();
            }
            final int bufferSize = 96;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), bufferSize);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            if (null != stream) {
                stream.close();
            }
            log("receiving" + sb.toString());
            body = sb.toString();
            if (null == body) {
                throw new UnsupportedEncodingException();
            }
            if (body.length() == 0) {
                throw new UnsupportedEncodingException();
            }
            try {
                // Uses the same brace-trimming parse as putJson, with the same 1804 code when no
                // '{' is found.
                responseJson = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
            } catch (StringIndexOutOfBoundsException e) {
                statusCode = 1804;
                disconnect();
                return jsonObject;
            }

        } catch (UnsupportedEncodingException e) {
            log("UnsupportedEncodingException:" + e.getMessage());
            e.printStackTrace();
            statusCode = 1804;
            disconnect();
            return jsonObject;
        } catch (SocketTimeoutException e) {
            log("SocketTimeoutException:" + e.getMessage());
            e.printStackTrace();
            statusCode = NetworkUtils.ERROR_TIMEOUT;
            disconnect();
            return jsonObject;
        } catch (SocketException e) {
            log("SocketException:" + e.getMessage());
            e.printStackTrace();
            statusCode = NetworkUtils.ERROR_TIMEOUT;
            disconnect();
            return jsonObject;

        } catch (EOFException e) {
            log("IOException:" + e.getMessage());
            e.printStackTrace();
            statusCode = NetworkUtils.ERROR_UNKNOWN;
            disconnect();
            return jsonObject;
        } catch (IOException e) {
            log("IOException:" + e.getMessage());
            e.printStackTrace();
            statusCode = NetworkUtils.ERROR_INTERNAL;
            disconnect();
            return jsonObject;
        } catch (JSONException e) {
            log("JSONException:" + e.getMessage());
            e.printStackTrace();
            statusCode = NetworkUtils.ERROR_PARSE;
            disconnect();
            return jsonObject;
        } finally {
            // Runs on every exit, so a second disconnect() after the early returns does nothing.
            disconnect();
        }
        return responseJson;
    }

    /**
     * Meaningful after a request method returned null, when it holds the code that request set.
     * After a success it is unchanged, which is 500 on a fresh instance.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * GETs the URL with no body and without the Content-Type and Accept headers, then reads and
     * parses the reply the same way as putJson. Unlike the other two methods, it logs the status
     * only after reading the body.
     */
    public JSONObject getJson(String urlString) {
        JSONObject jsonObject = null;
        try {
            log("URL :" + urlString);
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Connection", "close");
            // Turns off keep-alive for the whole process, as the other two methods also do.
            System.setProperty("http.keepAlive", "false");
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            if (Manager.getInstance().getPrefsStore().isLoggedIn()) {
                connection.setRequestProperty("Authorization", "bearer " + Manager.getInstance().getPrefsStore().getAccessToken());
            }
            connection.setRequestProperty("AppType", "Android");
            connection.setRequestProperty("AppVersion", getAppVersion());
            connection.connect();
            log("Authorization :" + (connection.getRequestProperty("Authorization") != null ? "present" : "absent"));
            log("AppVersion :" + connection.getRequestProperty("AppVersion"));
            log("User Details :" + Manager.getInstance().getPrefsStore().getUserDetails());

            // getResponseCode waits for the status line, so a read timeout can surface here as
            // SocketTimeoutException.
            if (connection.getResponseCode() == 403 ||
                    connection.getResponseCode() == 401) {
                statusCode = NetworkUtils.ERROR_SESSION_EXPIRED;
                disconnect();
                return jsonObject;
            }
            stream = connection.getInputStream();
            if (null == stream) {
                throw new IOException();
            }
            // Same reading loop as the other methods: a 96-char buffer and "\n" appended after
            // each line.
            final int bufferSize = 96;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), bufferSize);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            if (null != stream) {
                stream.close();
            }
            sb.toString().replace("\\", "");
            log("receiving" + sb.toString());
            log("Status" + connection.getResponseCode());
            body = sb.toString();
            if (null == body) {
                throw new UnsupportedEncodingException();
            }
            // An empty reply is mapped to 1804 through the UnsupportedEncodingException handler.
            if (body.length() == 0) {
                throw new UnsupportedEncodingException();
            }
            try {
                // Parses the text between the first '{' and the last '}'; a reply with no '{'
                // makes substring throw and ends as 1804.
                responseJson = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
            } catch (StringIndexOutOfBoundsException e) {
                statusCode = 1804;
                disconnect();
                return jsonObject;
            }
        } catch (UnsupportedEncodingException e) {
            log("UnsupportedEncodingException:" + e.getMessage());
            e.printStackTrace();
            statusCode = 1804;
            disconnect();
            return jsonObject;
        } catch (SocketTimeoutException e) {
            log("SocketTimeoutException:" + e.getMessage());
            e.printStackTrace();
            // Timeouts and other socket errors share ERROR_TIMEOUT, as in the other two methods.
            statusCode = NetworkUtils.ERROR_TIMEOUT;
            disconnect();
            return jsonObject;
        } catch (SocketException e) {
            log("SocketException:" + e.getMessage());
            e.printStackTrace();
            statusCode = NetworkUtils.ERROR_TIMEOUT;
            disconnect();
            return jsonObject;

        } catch (EOFException e) {
            log("IOException:" + e.getMessage());
            e.printStackTrace();
            statusCode = NetworkUtils.ERROR_UNKNOWN;
            disconnect();
            return jsonObject;
        } catch (IOException e) {
            log("IOException:" + e.getMessage());
            e.printStackTrace();
            statusCode = NetworkUtils.ERROR_INTERNAL;
            disconnect();
            return jsonObject;
        } catch (JSONException e) {
            log("JSONException:" + e.getMessage());
            e.printStackTrace();
            statusCode = NetworkUtils.ERROR_PARSE;
            disconnect();
            return jsonObject;
        } finally {
            // Releases the connection on every path, including the early returns.
            disconnect();
        }
        return responseJson;
    }

}
