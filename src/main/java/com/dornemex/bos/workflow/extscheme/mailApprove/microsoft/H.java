/*
 * GET and postJob both get their connection from open, which rewrites the URL with resolve and
 * sets the timeouts, and both end in read, which sends the request and collects the body. Headers,
 * method and body must be set before read runs, because getResponseCode there sends the request.
 * The class keeps no state, and the two base-URL properties are read again on every call.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP calls to Microsoft identity and Graph, returning the response body. The settings
 * (system properties) "mailApprove.login.url" and "mailApprove.graph.url" replace the base of
 * those services' URLs; they default to the real ones. A status other than 2xx is an IOException
 * carrying the body.
 */
public class H {
    /**
     * resolve swaps this prefix for the property's value and keeps the rest: with
     * mailApprove.graph.url set to X, GRAPH + "/v1.0/users" becomes "X/v1.0/users".
     */
    static final String LOGIN = "https://login.microsoftonline.com";
    static final String GRAPH = "https://graph.microsoft.com";

    public static String GET(String url, Map<String, String> header) throws IOException {
        HttpURLConnection conn = open(url);
        for (Map.Entry<String, String> e : header.entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue());
        }
        return read(conn);
    }

    /** Posts the values as a form (application/x-www-form-urlencoded). */
    public static String postJob(String url, JSONObject data) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            // Each key and value is URL-encoded as UTF-8, so a space becomes "+", and a null value
            // is sent as the text "null". For {"a":"x y","b":1} the body is a=x+y&b=1, with the
            // pairs in the map's iteration order.
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the stream here completes the body before read asks for the response code.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(conn);
    }

    static String resolve(String url) {
        if (url.startsWith(LOGIN)) {
            return System.getProperty("mailApprove.login.url", LOGIN) + url.substring(LOGIN.length());
        }
        if (url.startsWith(GRAPH)) {
            return System.getProperty("mailApprove.graph.url", GRAPH) + url.substring(GRAPH.length());
        }
        return url;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
        // Both timeouts are in milliseconds (30 s to connect, 60 s per read); running over throws
        // a SocketTimeoutException, which is an IOException.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        // For a non-2xx status the error stream is read instead; it can be null when the server
        // sent no body, and the text is then empty.
        InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.transferTo(body);
            }
        }
        String text = body.toString(StandardCharsets.UTF_8);
        if (status < 200 || status >= 300) {
            throw new IOException("HTTP " + status + " " + conn.getURL() + ": " + text);
        }
        return text;
    }
}
