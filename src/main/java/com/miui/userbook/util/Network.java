/*
 * Provides the HTTP downloads the app needs, through a shared open step. open connects with
 * connect and read timeouts and turns any answer other than 200 into an IOException, after
 * disconnecting. downloadXml returns the whole body as a UTF-8 string and lets failures propagate.
 * downloadFile streams the body into a caller's file and reports failure as false.
 */
package com.miui.userbook.util;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Network {
    private static final String TAG = "Userbook";
    /**
     * Thirty seconds in milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * The body of a successful answer, decoded as UTF-8. Throws IOException when the server can't
     * be reached or does not answer 200.
     */
    public static String downloadXml(Context context, URL url) throws IOException {
        // A non-200 answer throws from open, before any body is read.
        HttpURLConnection conn = open(url);
        try {
            InputStream in = conn.getInputStream();
            String body = StringUtil.convertStreamToString(in, "utf-8");
            in.close();
            return body;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Writes the body of the answer into out and closes it. True when the whole body was written.
     */
    public static boolean downloadFile(Context context, String url, FileOutputStream out) {
        HttpURLConnection conn = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it also
            // ends in false.
            conn = open(new URL(url));
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The body is copied in 8 KB chunks until end of stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return true;
        } catch (IOException e) {
            Log.v(TAG, "downloadFile failed: " + url, e);
            // On failure the file may hold a partial body.
            return false;
        } finally {
            try {
                // out is closed on every path, so the caller must not write to it afterwards; a
                // failing close is ignored.
                out.close();
            } catch (IOException e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn;
    }
}
