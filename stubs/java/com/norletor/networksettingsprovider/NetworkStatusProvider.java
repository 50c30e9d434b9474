// Stand-in for the network settings app's status provider
// (content://com.norletor.networksettingsprovider.status), which ProviderHelper reads the visible
// Wi-Fi access points from for log entries. Query .../Settings/WifiAccessPoints/options gives a row
// per WifiManager.getScanResults() entry: ssid and level (the scan result's signal level in dBm).
// A run sets the scan results with Robolectric's ShadowWifiManager.
package com.norletor.networksettingsprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class NetworkStatusProvider extends ContentProvider {

    private static final String TAG = "NetworkStatusProvider";

    public static final String AUTHORITY = "com.norletor.networksettingsprovider.status";
    public static final String COLUMN_SSID = "ssid";
    public static final String COLUMN_LEVEL = "level";

    private static final int ACCESS_POINT_OPTIONS = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "Settings/WifiAccessPoints/options", ACCESS_POINT_OPTIONS);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (MATCHER.match(uri) != ACCESS_POINT_OPTIONS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_SSID, COLUMN_LEVEL});
        WifiManager wifiManager =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Log.w(TAG, "No WifiManager");
            return cursor;
        }
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                cursor.addRow(new Object[] {result.SSID, result.level});
            }
        }
        Log.d(TAG, cursor.getCount() + " access points");
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported: insert " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported: update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported: delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
