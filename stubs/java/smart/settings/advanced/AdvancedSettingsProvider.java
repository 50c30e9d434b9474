// Stand-in for the advanced settings app's provider
// (content://smart.settings.advanced.AdvancedSettingsProvider), which util.CommonUtils reads and sets
// the chatty logs switch through. Query .../<key> gives a row with column "value" (no row while the
// key is unset); update .../Settings/<key> with ContentValues "value" stores it (a null value unsets
// it). Values are kept as strings in this provider's SharedPreferences.
package smart.settings.advanced;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

public class AdvancedSettingsProvider extends ContentProvider {

    private static final String TAG = "AdvancedSettingsProvider";

    public static final String AUTHORITY = "smart.settings.advanced.AdvancedSettingsProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String COLUMN_VALUE = "value";

    private static final String PREFS = "advanced_settings";

    private static final int KEY = 1;
    private static final int SETTINGS_KEY = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // UriMatcher takes the first child that matches a segment and never backtracks,
        // so "Settings/*" has to come before "*".
        MATCHER.addURI(AUTHORITY, "Settings/*", SETTINGS_KEY);
        MATCHER.addURI(AUTHORITY, "*", KEY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (MATCHER.match(uri) != KEY) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_VALUE});
        String value = prefs().getString(uri.getLastPathSegment(), null);
        if (value != null) {
            cursor.addRow(new Object[] {value});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != SETTINGS_KEY) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (values == null || !values.containsKey(COLUMN_VALUE)) {
            Log.w(TAG, "No value to set for " + uri);
            return 0;
        }
        String key = uri.getLastPathSegment();
        String value = values.getAsString(COLUMN_VALUE);
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
        Log.d(TAG, key + " = " + value);
        getContext().getContentResolver().notifyChange(Uri.withAppendedPath(CONTENT_URI, key), null);
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported: insert " + uri);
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
