package com.norletor.kappiq.analytics;

import android.util.Log;

import org.json.JSONObject;

public final class MixPanelUtils {
    private static final String TAG = "MixPanelUtils";

    /**
     * Logs an event at debug level before it is handed to the analytics service.
     */
    public static void logTrackedEvent(String eventName, JSONObject properties) {
        Log.d(TAG, "Tracked event: " + eventName + " " + properties);
    }

    private MixPanelUtils() {
    }
}
