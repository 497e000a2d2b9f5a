/*
 * Stand-in for the Adjust tracking SDK; the tracking service is not rebuilt. It keeps and logs
 * the events tracked and the session parameters added, where a test can read them.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Adjust {

    private static final String TAG = "Adjust";

    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    public static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();

    public static synchronized void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event);
        trackedEvents.add(event);
    }

    public static synchronized void addSessionCallbackParameter(String key, String value) {
        Log.i(TAG, "addSessionCallbackParameter " + key + "=" + value);
        sessionCallbackParameters.put(key, value);
    }
}
