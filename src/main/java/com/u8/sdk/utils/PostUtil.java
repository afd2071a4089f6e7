/*
 * Sends a JSON string as an HTTP POST on a new thread for each call and hands the response body,
 * or null on any failure, to a PostUtilsListener. getPostRetsult starts the thread and post does
 * the blocking request. The listener runs on that worker thread, so callers must switch to the
 * main thread themselves before touching views.
 */
package com.u8.sdk.utils;

import android.util.Log;

import com.u8.sdk.U8SDK;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body off the main thread and hands the answer to a listener.
 */
public class PostUtil {

    private static PostUtil instance;

    public static synchronized PostUtil getInstance() {
        if (instance == null) {
            instance = new PostUtil();
        }
        return instance;
    }

    /** listener.onRet gets the answer's body, or null when the POST fails; it runs off the main thread. */
    public void getPostRetsult(final String json, final String url, final PostUtilsListener listener) {
        new Thread() {
            public void run() {
                listener.onRet(post(json, url));
            }
        }.start();
    }

    private String post(String json, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connect and read each time out after 10 seconds, and a timeout ends in the catch
            // with null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.close();
            // getInputStream throws for an HTTP error status, so a 4xx or 5xx answer also yields
            // null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e(U8SDK.TAG, "POST " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }
}
