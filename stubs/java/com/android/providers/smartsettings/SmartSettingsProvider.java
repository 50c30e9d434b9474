// Stand-in for the board settings provider of the platform (content://com.android.providers.smartsettings),
// which BoardConfiguration reads the support ID from. Query .../supprot_id (sic) gives one row
// ["supprot_id", <id>], the id a SHA-256 hash of the device serial (Build.getSerial()) and a salt kept
// in this provider's SharedPreferences; update .../supprot_id makes a new salt, and so a new id.
package com.android.providers.smartsettings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SmartSettingsProvider extends ContentProvider {

    private static final String TAG = "SmartSettingsProvider";

    public static final String AUTHORITY = "com.android.providers.smartsettings";
    public static final String PATH_SUPPORT_ID = "supprot_id";
    public static final Uri SUPPORT_ID_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_SUPPORT_ID);

    /** Column 0 holds the literal "supprot_id", column 1 the id. */
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";

    private static final String PREFS = "smartsettings_support_id";
    private static final String KEY_SALT = "salt";

    private static final int SUPPORT_ID = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, PATH_SUPPORT_ID, SUPPORT_ID);
    }

    private final SecureRandom random = new SecureRandom();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_NAME, COLUMN_VALUE});
        cursor.addRow(new Object[] {PATH_SUPPORT_ID, hash(serial(), salt())});
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        checkUri(uri);
        prefs().edit().putString(KEY_SALT, newSalt()).commit();
        Log.d(TAG, "New salt, so a new support ID");
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    private static void checkUri(Uri uri) {
        if (MATCHER.match(uri) != SUPPORT_ID) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored salt; the first query makes and stores one. */
    private String salt() {
        String salt = prefs().getString(KEY_SALT, null);
        if (salt == null) {
            salt = newSalt();
            prefs().edit().putString(KEY_SALT, salt).commit();
        }
        return salt;
    }

    private String newSalt() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return toHex(bytes);
    }

    private static String serial() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to read the serial: " + e.getMessage());
            return Build.UNKNOWN;
        }
    }

    private static String hash(String serial, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest((salt + ":" + serial).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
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
