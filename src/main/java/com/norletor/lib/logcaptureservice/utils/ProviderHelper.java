/*
 * Reads device status from two content providers through the ContentResolver and turns the rows
 * into plain values. Both methods close their cursor in a finally block, and they log errors
 * instead of throwing. Callers therefore get an empty list or null, never an exception.
 */
package com.norletor.lib.logcaptureservice.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ProviderHelper {
    /**
     * Returns one BaseAccessPoint per row, read from the "ssid" and "level" columns. A null cursor
     * gives an empty list. If either column is missing, every row is skipped, because the index
     * check repeats for each row. An exception partway through returns the access points read
     * before it.
     */
    public static List<BaseAccessPoint> getAccessPoints(Context context) {
        List<BaseAccessPoint> accessPointList = new ArrayList<>();
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(Uri.parse("content://com.norletor.networksettingsprovider.status/Settings/WifiAccessPoints/options"), null, null, null, null);
            if (cursor == null) {
                return accessPointList;
            }
            int columnInSsid = cursor.getColumnIndex("ssid");
            int columnInLevel = cursor.getColumnIndex("level");
            while (cursor.moveToNext()) {
                if(columnInSsid >= 0 && columnInLevel >= 0) {
                    String ssid = cursor.getString(columnInSsid);
                    int level = cursor.getInt(columnInLevel);
                    accessPointList.add(new BaseAccessPoint(ssid, level));
                }
            }
        } catch (Exception e) {
            Log.e("ProviderHelper", "Error while getting string: ", e);
        } finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.e("ProviderHelper", "Error while closing cursor");
                }
            }
        }
        return accessPointList;
    }

    /**
     * Reads "summary" from the first row only; further rows are ignored. The result is null when
     * there is no cursor, no rows, no such column, or an error.
     */
    public static String getSmartCloudStatus(Context context) {
        Cursor cursor = null;
        String summary = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(Uri.parse("content://com.norletor.utilitysettingsprovider.diagnostics/Settings/CommandServiceStatus"), new String[]{"summary"},null, null, null);
            if (cursor == null) {
                return null;
            }
            // An empty cursor gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            int columnIn = cursor.getColumnIndex("summary");
            if (columnIn >= 0) {
                summary = cursor.getString(columnIn);
            } else {
                Log.e("ProviderHelper", "Column doesn't exists.");
            }
        } catch (Exception e) {
            Log.e("ProviderHelper", "Error while getting string: ", e);
        } finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.e("ProviderHelper", "Error while closing cursor");
                }
            }
        }
        return summary;
    }
}
