/*
 * Static helpers for fetching over HTTPS. They check connectivity, build a URL-encoded query and
 * perform a GET that reduces the HTTP code to OK, UNAUTHORIZED or ERROR, keeping the body. They
 * also read a string member from a Gson element. performHttpsGet reads the body through read and
 * disconnects on every path. No state is kept between calls.
 */
package com.belletro.apps.unobreakingnewsds.helps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Network calls used by the fetcher modules: query building, HTTPS GET and JSON member lookup.
 */
public class NetworkHelper {
    private static final String TAG = "BNDS_NETWORK_HELPER";

    /**
     * Outcome of a request. ERROR covers a failed connection and any other status.
     */
    public enum HttpStatus {
        OK, UNAUTHORIZED, ERROR
    }

    public static class HttpServerResponse {
        private final HttpStatus status;
        private final String response;

        HttpServerResponse(HttpStatus status, String response) {
            this.status = status;
            this.response = response;
        }

        public HttpStatus getStatus() {
            return status;
        }

        public String getResponse() {
            return response;
        }
    }

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private NetworkHelper() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null and the result is false. A network that exists but
        // is not connected also gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * URL-encoded query, e.g. "key=a%20b&num=10".
     */
    public static String getHttpQuery(List<AbstractMap.SimpleEntry<String, String>> params)
            throws UnsupportedEncodingException {
        // Entries are joined in list order, and an empty list gives an empty string. For example,
        // ("q","x") then ("start","11") gives "q=x&start=11".
        StringBuilder query = new StringBuilder();
        for (AbstractMap.SimpleEntry<String, String> param : params) {
            // The separator goes before every entry except the first.
            if (query.length() > 0) query.append('&');
            query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    /**
     * Never null. A failed connection gives ERROR with no body.
     */
    public static HttpServerResponse performHttpsGet(String url, Map<String, String> headers) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode is what sends the request. Opening the connection and setting the
            // headers alone do not send it.
            int code = connection.getResponseCode();
            // For codes of 400 and above the body is in the error stream. That stream can be null,
            // so body may be null even when a reply came.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? null : read(in);
            if (code == HttpURLConnection.HTTP_OK) return new HttpServerResponse(HttpStatus.OK, body);
            // Codes 401 and 403 both map to UNAUTHORIZED. Any other code, for example a 404 or
            // 500, falls through to ERROR with whatever body was read.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                return new HttpServerResponse(HttpStatus.UNAUTHORIZED, body);
            }
            return new HttpServerResponse(HttpStatus.ERROR, body);
        } catch (IOException e) {
            Log.e(TAG, "GET failed: " + e.getMessage());
            return new HttpServerResponse(HttpStatus.ERROR, null);
        } finally {
            // This runs on every path, including the early returns above.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads to the end in 8 KB chunks and decodes the bytes as UTF-8 only once all have arrived. A
     * multi-byte character split across two chunks therefore still decodes correctly. The stream
     * is closed even when a read throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The member's string value. Throws when the member is missing or is not a string.
     */
    public static String getJsonValue(JsonElement element, String name) {
        // getAsJsonObject throws if element is not an object, and get returns null for an absent
        // member.
        JsonElement value = element.getAsJsonObject().get(name);
        if (value == null) throw new IllegalArgumentException("No member " + name);
        return value.getAsString();
    }
}
