/*
 * Deletes a file or a whole directory tree, and creates a directory with any missing parents. Both
 * results are only logged or ignored, never returned.
 */
package com.norletor.utilitysettingsprovider.util;

import android.util.Log;

import java.io.File;

public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    public static void clean(File deleteFile) {
        // A directory whose listing fails gets only the delete attempt below.
        if (deleteFile.isDirectory() && deleteFile.listFiles() != null) {
            // Children are cleaned first, depth-first, because File.delete fails on a non-empty
            // directory.
            for (File child : deleteFile.listFiles())
                clean(child);
        }
        deleteFile.delete();
    }

    public static void createDirectory(File sourcePathDirectory) {
        boolean isExists=sourcePathDirectory.exists();
        Log.i(TAG, "Is exists "+String.valueOf(isExists));
        if (!isExists) {
            Log.i(TAG, sourcePathDirectory.getAbsolutePath());
            boolean isCreated=sourcePathDirectory.mkdirs();
            Log.i(TAG, "is created "+isCreated);
        }
    }
}
