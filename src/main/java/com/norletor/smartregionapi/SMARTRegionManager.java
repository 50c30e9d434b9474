/*
 * Reads region data from a content provider at a fixed authority: the current region code, a
 * per-service URL, and the region codes with their display names. Each is read by querying a path
 * appended to the provider URI. Method calls go through ContentResolver.call, where a
 * SecurityException is passed on to the caller and any other failure yields null. Query failures
 * are logged and produce null or an empty map rather than an exception.
 */
package com.norletor.smartregionapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class SMARTRegionManager implements IRegionService {

    private static String TAG = "SMARTRegionManager";

    static final Uri PROVIDER_URI = Uri.parse("content://com.norletor.smartregion.data.RegionProvider");
    protected Context appContext;

    public SMARTRegionManager(Context context) {
        // The application context is kept so the manager does not hold a short-lived context.
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the named column of the first row only; a null cursor, an empty result, a missing
     * column or any exception all yield null. For example, getURL("panorama") appends url/panorama
     * to the provider URI and reads the URL column.
     */
    static String querySingleValue(Context context, String path, String field) {
        String value = null;
        Uri uri = Uri.withAppendedPath(PROVIDER_URI, path);
        Cursor mCur = null;
        try {
            mCur = context.getContentResolver().query(uri, null, null, null, null);
            if (mCur != null) {
                if (mCur.moveToFirst()) {
                    final int columnIndex = mCur.getColumnIndex(field);
                    if (columnIndex > -1) {
                        value = mCur.getString(columnIndex);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (mCur != null)
                mCur.close();
        }
        return value;
    }

    protected Map<String, String> getLocalizedRegions() {

        // LinkedHashMap keeps the cursor's row order; a repeated region code keeps its first
        // position but takes the later name.
        Map<String, String> regions = new LinkedHashMap<>();
        Uri uri = Uri.withAppendedPath(PROVIDER_URI, "regions");

        Cursor mCur = null;
        try {
            mCur = appContext.getContentResolver().query(uri, null, null, null, null);
            if (mCur != null) {
                final int regionCodeColumn = mCur.getColumnIndex("REGION_CODE");
                final int regionNameColumn = mCur.getColumnIndex("REGION_NAME");
                // Both columns must exist, otherwise the map is returned empty.
                if(regionCodeColumn > -1 && regionNameColumn > -1) {
                    while (mCur.moveToNext())
                        regions.put(mCur.getString(regionCodeColumn), mCur.getString(regionNameColumn));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (mCur != null)
                mCur.close();
        }

        return regions;
    }

    private Bundle callMethod(String method, Bundle args) {
        Bundle response = null;
        try {
            response = appContext.getContentResolver().call(PROVIDER_URI, method, null, args);
        } catch(SecurityException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return response;
    }

    protected String requestWithMethod(String method, Bundle args, String key) {
        Bundle response = callMethod(method, args);
        String result = null;
        // A missing response and a missing key both give null.
        if (response != null) {
            if (response.containsKey(key))
                result = response.getString(key);
        }
        return result;
    }

    /**
     * Public API
     * Returns url for specified service according to current region
     *
     * @param serviceName request name (e.g. "panorama")
     */
    public String getURL(String serviceName) {

        String url = querySingleValue(appContext, "url/" + serviceName, "URL");

        if (TextUtils.isEmpty(url))
            Log.w(TAG, "Empty URL was provided for " + serviceName);

        return url;
    }

    /**
     * Public API
     * Return current region code
     */
    public String getRegion() {
        return querySingleValue(appContext, "region/", "REGION_CODE");
    }

    /**
     * Public API
     * Return all available regions
     */
    public Map<String, String> getRegionNames(){
        return getLocalizedRegions();
    }

}
