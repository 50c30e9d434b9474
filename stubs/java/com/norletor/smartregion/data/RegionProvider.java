// Stand-in for the region app's content provider (content://com.norletor.smartregion.data.RegionProvider),
// which SMARTRegionManager and SMARTRegionSystemManager read the cloud regions, the current region and
// the service URLs from. Nothing is built in: regions, service URLs and the current region come in
// through insert() from the run or test:
//   insert .../regions  {REGION_CODE, REGION_NAME}          adds a region (same code: renames it)
//   insert .../url      {SERVICE, URL[, REGION_CODE]}       a service URL for that region, or for any
//                                                           region when REGION_CODE is absent
//   insert .../region   {REGION_CODE}                       makes a known region the current one
// and call("METHOD_SWITCH_REGION", {REGION_PARAMETER}) switches it as the region app does.
package com.norletor.smartregion.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegionProvider extends ContentProvider {

    private static final String TAG = "RegionProvider";

    public static final String AUTHORITY = "com.norletor.smartregion.data.RegionProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String PATH_REGIONS = "regions";
    public static final String PATH_REGION = "region";
    public static final String PATH_URL = "url";

    public static final String REGION_CODE = "REGION_CODE";
    public static final String REGION_NAME = "REGION_NAME";
    public static final String SERVICE = "SERVICE";
    public static final String URL = "URL";

    public static final String METHOD = "METHOD";
    public static final String METHOD_SWITCH_REGION = "METHOD_SWITCH_REGION";
    public static final String REGION_PARAMETER = "REGION_PARAMETER";
    public static final String RESULT_MESSENGER = "RESULT_MESSENGER";
    public static final String REGION_SWITCH_RESULT = "REGION_SWITCH_RESULT";

    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED_NO_SUCH_REGION = "FAILED_NO_SUCH_REGION";
    public static final String FAILED_REGION_ALREADY_SET = "FAILED_REGION_ALREADY_SET";

    private static final int REGIONS = 1;
    private static final int REGION = 2;
    private static final int URL_OF_SERVICE = 3;
    private static final int URLS = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, PATH_REGIONS, REGIONS);
        MATCHER.addURI(AUTHORITY, PATH_REGION, REGION);
        MATCHER.addURI(AUTHORITY, PATH_URL + "/*", URL_OF_SERVICE);
        MATCHER.addURI(AUTHORITY, PATH_URL, URLS);
    }

    /** Region code to region name, in the order inserted. */
    private final Map<String, String> regions = new LinkedHashMap<>();
    /** Region code (or "" for any region) to service name to URL. */
    private final Map<String, Map<String, String>> urls = new LinkedHashMap<>();
    private String currentRegion;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case REGIONS: {
                MatrixCursor cursor = new MatrixCursor(new String[] {REGION_CODE, REGION_NAME});
                for (Map.Entry<String, String> region : regions.entrySet()) {
                    cursor.addRow(new Object[] {region.getKey(), region.getValue()});
                }
                return cursor;
            }
            case REGION: {
                MatrixCursor cursor = new MatrixCursor(new String[] {REGION_CODE});
                if (currentRegion != null) {
                    cursor.addRow(new Object[] {currentRegion});
                }
                return cursor;
            }
            case URL_OF_SERVICE: {
                MatrixCursor cursor = new MatrixCursor(new String[] {URL});
                String url = urlFor(uri.getLastPathSegment());
                if (url != null) {
                    cursor.addRow(new Object[] {url});
                }
                return cursor;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /** The current region's URL for the service, else the one inserted for any region. */
    private String urlFor(String service) {
        if (currentRegion != null) {
            Map<String, String> ofRegion = urls.get(currentRegion);
            if (ofRegion != null && ofRegion.containsKey(service)) {
                return ofRegion.get(service);
            }
        }
        Map<String, String> ofAny = urls.get("");
        return ofAny == null ? null : ofAny.get(service);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (values == null) {
            throw new IllegalArgumentException("No values for " + uri);
        }
        Uri inserted;
        switch (MATCHER.match(uri)) {
            case REGIONS: {
                String code = required(values, REGION_CODE);
                String name = required(values, REGION_NAME);
                regions.put(code, name);
                Log.d(TAG, "Region " + code + " = " + name);
                inserted = Uri.withAppendedPath(uri, code);
                break;
            }
            case URLS: {
                String service = required(values, SERVICE);
                String url = required(values, URL);
                String code = values.getAsString(REGION_CODE);
                String key = code == null ? "" : code;
                Map<String, String> ofRegion = urls.get(key);
                if (ofRegion == null) {
                    ofRegion = new LinkedHashMap<>();
                    urls.put(key, ofRegion);
                }
                ofRegion.put(service, url);
                Log.d(TAG, "URL of " + service + " for " + (code == null ? "any region" : code)
                        + " = " + url);
                inserted = Uri.withAppendedPath(uri, service);
                break;
            }
            case REGION: {
                String code = required(values, REGION_CODE);
                if (!regions.containsKey(code)) {
                    throw new IllegalArgumentException("No such region: " + code);
                }
                currentRegion = code;
                Log.d(TAG, "Current region = " + code);
                inserted = uri;
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        notifyChange(uri);
        return inserted;
    }

    private static String required(ContentValues values, String key) {
        String value = values.getAsString(key);
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("Missing " + key);
        }
        return value;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_SWITCH_REGION.equals(method)) {
            Log.w(TAG, "Unknown method: " + method);
            return null;
        }
        String code = extras == null ? null : extras.getString(REGION_PARAMETER);
        String result;
        synchronized (this) {
            if (code == null || !regions.containsKey(code)) {
                result = FAILED_NO_SUCH_REGION;
            } else if (code.equals(currentRegion)) {
                result = FAILED_REGION_ALREADY_SET;
            } else {
                currentRegion = code;
                result = SUCCESS;
            }
        }
        Log.d(TAG, "Switch to " + code + ": " + result);
        if (SUCCESS.equals(result)) {
            notifyChange(Uri.withAppendedPath(CONTENT_URI, PATH_REGION));
        }

        Bundle response = new Bundle();
        response.putString(REGION_SWITCH_RESULT, result);
        Messenger messenger = extras == null ? null : messengerOf(extras);
        if (messenger != null) {
            Bundle data = new Bundle();
            data.putString(METHOD, METHOD_SWITCH_REGION);
            data.putString(REGION_SWITCH_RESULT, result);
            Message message = Message.obtain();
            message.setData(data);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not send the switch result", e);
            }
        }
        return response;
    }

    @SuppressWarnings("deprecation")
    private static Messenger messengerOf(Bundle extras) {
        if (Build.VERSION.SDK_INT >= 33) {
            return extras.getParcelable(RESULT_MESSENGER, Messenger.class);
        }
        return extras.getParcelable(RESULT_MESSENGER);
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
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
