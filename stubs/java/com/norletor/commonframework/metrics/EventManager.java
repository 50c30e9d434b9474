// Stand-in for the vendor framework library's EventManager (the analytics service). Nothing is
// sent anywhere: tracked events are kept in memory while enabled, where a test can read them.
package com.norletor.commonframework.metrics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventManager {
    private static final String TAG = "EventManager";
    private static EventManager instance;

    private final List<Bundle> trackedEvents = new ArrayList<>();
    private boolean enabled = true;

    private EventManager() {
    }

    public static synchronized EventManager getInstance(Context context) {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.d(TAG, "Analytics " + (enabled ? "enabled" : "disabled"));
    }

    public synchronized void trackEvent(Context context, Bundle eventData) {
        if (!enabled) {
            Log.d(TAG, "Analytics disabled, dropped event " + eventData.getString("event_name"));
            return;
        }
        trackedEvents.add(new Bundle(eventData));
        Log.d(TAG, "Tracked event " + eventData.getString("event_name"));
    }

    public synchronized void flush() {
        Log.d(TAG, "Flush: " + trackedEvents.size() + " events tracked");
    }

    /** No app properties are added here. */
    public Map<String, String> getAppProperties() {
        return new HashMap<>();
    }

    /** The events tracked so far, oldest first. */
    public synchronized List<Bundle> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    /** Forgets the tracked events and enables tracking again, as new. */
    public synchronized void reset() {
        trackedEvents.clear();
        enabled = true;
    }
}
