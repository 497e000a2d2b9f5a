/*
 * Fetches a URL's body as text over HTTP GET, trying again on failure. Each try opens a fresh
 * connection with 10-second connect and read limits, and only a 200 response ends the loop early.
 * Other statuses and I/O errors are logged, and the next try starts.
 */
package com.draneza.game.Emperor;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {

    private static final String TAG = "##Emperor#NetUtils";

    /**
     * HTTP GET tried up to retryTimes times. Returns the body of the first 200 response as UTF-8
     * text, or "" once the last try has failed.
     */
    public static String get(String url, int retryTimes) {
        // With a retryTimes of 0 or less the loop never runs, so no request is made and "" comes
        // back. With 2 tries and two 500 responses, two requests are made, then "".
        for (int i = 0; i < retryTimes; i++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // A redirect, a 500 or any other non-200 status is not read; it is logged below
                // and counts as a failed try.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int readSize;
                    while ((readSize = inputStream.read(buffer)) > 0) {
                        body.write(buffer, 0, readSize);
                    }
                    inputStream.close();
                    // The bytes are decoded only once all of them are in, so a multi-byte UTF-8
                    // character split across two 1024-byte reads still comes out whole. The
                    // finally block disconnects even on this return.
                    return body.toString("UTF-8");
                }
                Log.e(TAG, "get " + url + " response:" + connection.getResponseCode());
            } catch (IOException e) {
                Log.e(TAG, "get " + url + " err:" + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return "";
    }
}
