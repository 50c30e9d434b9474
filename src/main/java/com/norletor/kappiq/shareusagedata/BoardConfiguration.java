/*
 * Reads and resets a hashed build identifier through a content provider's support-id path. The
 * read returns "Unknown" in these cases: the cursor is null or empty, the first row's key does not
 * match, or the query throws IllegalArgumentException.
 */
package com.norletor.kappiq.shareusagedata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class BoardConfiguration {
    private static final String TAG = "BoardConfiguration";
    private static final Uri BASE_URI = Uri.parse("content://com.android.providers.smartsettings");
    private static final Uri SUPPORT_ID_URI = Uri.withAppendedPath(BASE_URI, "supprot_id");

    public static String getHashedBuildNumber(Context context) {
        Cursor cursor = null;
        String retrievedHashedBuildNumber = "Unknown";
        try {
            cursor = context.getContentResolver().query(SUPPORT_ID_URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Column 0 of the first row must hold the path key, and column 1 holds the value.
                if ("supprot_id".equals(cursor.getString(0))) {
                    retrievedHashedBuildNumber = cursor.getString(1);
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Couldn't query uri: " + SUPPORT_ID_URI);
        } finally {
            // Closed in finally, so the cursor is released even when the query or a read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return retrievedHashedBuildNumber;
    }

    public static boolean resetHashedBuildNumber(Context context) {
        try {
            // The update carries no values; only an IllegalArgumentException makes this return
            // false.
            context.getContentResolver().update(SUPPORT_ID_URI, new ContentValues(), null, null);
            return true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Couldn't update uri: " + SUPPORT_ID_URI);
            return false;
        }
    }
}
