/*
 * Static helpers that send analytics events through the shared EventManager, which
 * initializeCommonData must set before setEnabled, flush or track are called, because the field
 * starts null. Event names and property keys are string-resource ids that track resolves with the
 * caller's Context. The varargs track builds a JSONObject and passes it to the JSONObject
 * overload. That overload has generateEventData add the app properties and a timestamp, and it
 * hands the resulting Bundle to EventManager.
 */
package com.norletor.kappiq.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import com.norletor.commonframework.metrics.EventManager;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MixPanelWrapper {

    private static final String TAG = "MixpanelWrapper";
    private static final boolean DEBUG = "userdebug".equals(Build.TYPE);
    private static EventManager eventManager = null;
    private static Map<String, Long> timeEvents = new ArrayMap<>();

    public static void initializeCommonData(Context context) {
        Context applicationContext = context.getApplicationContext();
        eventManager = EventManager.getInstance(applicationContext);
    }

    public static void setEnabled(boolean flag) {
        eventManager.setEnabled(flag);
    }

    public static void flush(Context context) {
        eventManager.flush();
    }

    @SafeVarargs
    public static void track(Context context, int eventResId, Pair<Integer, Object>... properties) {
        if (context == null) {
            Log.e(TAG, "can not track for null context");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        // A duplicate key keeps the later value: pairs (R.string.a, 1) then (R.string.a, 2) store
        // 2. A pair that fails to be added is logged, and the remaining pairs are still added.
        for (Pair<Integer, Object> pair : properties) {
            try {
                jsonObject.put(context.getString(pair.first), pair.second);
            } catch (JSONException e) {
                Log.e(TAG, "Failed append property: ", e);
            }
        }
        track(context, eventResId, jsonObject);
    }

    public static void track(Context context, int eventResId, JSONObject properties) {
        if (context == null) {
            Log.e(TAG, "can not track for null context");
            return;
        }
        // getString throws if eventResId is not a string resource, so nothing is tracked in that
        // case.
        String eventName =  context.getString(eventResId);
        eventManager.trackEvent(context, generateEventData(eventName, properties));
    }

    private static void putAppProperties(JSONObject properties) {
        Log.d(TAG, "putAppProperties");
        Map<String, String> applicationProperties = eventManager.getAppProperties();
        if (applicationProperties == null) {
            Log.e(TAG, "Failed to put app properties -> applicationProperties is null");
            return;
        }

        Iterator<Map.Entry<String, String>> iterator = applicationProperties.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, String> mapItem = iterator.next();
            String key = mapItem.getKey();
            try {
                // Entries with empty values are skipped, and an app property replaces a caller
                // property that has the same key.
                if (!mapItem.getValue().isEmpty())
                    properties.put(mapItem.getKey(), mapItem.getValue());
            } catch (JSONException e) {
                Log.e(TAG, "Failed to put app property for: " + key, e);
                e.printStackTrace();
            }
        }
    }

    private static boolean appendCurrentTimestamp(JSONObject properties) {
        try {
            // Stored last, so this value replaces any caller property with the same key.
            properties.put("UTC Event Time", System.currentTimeMillis());
            return true;
        } catch(JSONException e) {
            Log.e(TAG, "Failed append property timestamp: ", e);
        }
        return false;
    }

    private static Bundle generateEventData(String eventName, JSONObject properties) {
        // Logging receives the properties before the app properties and the timestamp are added;
        // the steps below change the caller's JSONObject in place.
        MixPanelUtils.logTrackedEvent(eventName, properties);
        putAppProperties(properties);
        appendCurrentTimestamp(properties);
        Bundle eventData = new Bundle();
        eventData.putString("event_name", eventName);
        // The properties reach EventManager as one serialized JSON string, not as Bundle entries.
        eventData.putString("json_to_string", properties.toString());
        return eventData;
    }
}
