/*
 * Static helpers for a device settings app: a network check, a delayed reboot and factory reset
 * posted to the main thread, log archiving and copying to a destination folder, and reading or
 * writing a "chatty_logs" flag through a content provider. compressDirContents zips a directory
 * into a temporary tmp.zip inside it, then copies that file to a timestamped name in the
 * destination and deletes it. copyBluetoothLogToDir copies one fixed log file. Both go through
 * copy and closeQuietly and log errors instead of throwing, so callers learn of failures only from
 * the log.
 */
package com.norletor.utilitysettingsprovider.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();
    /**
     * The read uses this root with the key appended, while the write in setChattyEnabled appends
     * the key after a "/Settings" segment.
     */
    private static final Uri ASP_AUTHORITY_URI =
            Uri.parse( "content://" + "smart.settings.advanced.AdvancedSettingsProvider");

    private static final Uri ASP_UPDATE_AUTHORITY_URI =
            Uri.parse( "content://" + "smart.settings.advanced.AdvancedSettingsProvider" + "/Settings");

    /**
     * True only when usbPath/autologs exists and is a directory. A null path gives false.
     */
    public static boolean hasAutologs(String usbPath) {
        if (usbPath != null) {
            String autologsPath = usbPath + "/autologs";
            File file = new File(autologsPath);
            if (file.exists() && file.isDirectory()) {
                Log.d(TAG, "autologs directory exists");
                return true;
            }
        }
        Log.w(TAG, "autologs directory not found!");
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which is reported as unavailable; otherwise the
        // result is whether that network is connected right now.
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        boolean enabled = false;
        if (networkInfo != null) {
            enabled = networkInfo.isConnected();
        }
        Log.d(TAG, "isNetworkEnabled: " + enabled);
        return enabled;
    }

    private static void postDelayed(Context context, Runnable runnable, int delayInMillis) {
        // A new Handler on the main looper is made each time, so the runnable runs on the main
        // thread whatever thread calls this.
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(runnable, delayInMillis);
    }

    public static void rebootBoardDelay(final Context context) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // If the service lookup gives null, nothing is scheduled and the reboot is only logged as
        // failed.
        if (powerManager != null) {
            final int rebootTimeInMilis = 1000;
            Log.d(TAG, "Rebooting the board with delay: " + rebootTimeInMilis + " ms");
            postDelayed(context, new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Rebooting the board");
                    // Runs one second after the call; the reason string is passed to PowerManager
                    // as given.
                    powerManager.reboot("deviceowner");
                }
            }, rebootTimeInMilis);
        } else {
            Log.e(TAG, "Cannot perform reboot. PowerManager is null");
        }
    }

    public static void resetBoardDelay(final Context context) {
        // Start factory reset after 1 sec delay
        postDelayed(context, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Triggering factory reset.");
                Intent resetIntent = new Intent(Intent.ACTION_MASTER_CLEAR);
                // Sent with plain sendBroadcast rather than sendBroadcastAsUser, after the same
                // one-second delay used by rebootBoardDelay.
                context.sendBroadcast(resetIntent);
            }
        }, 1000);
    }

    public static void compressDirContents(File sourceToZip, String strZipDest, String strZipNamePrefix) {

        // Format the destination directory and zip name strings
        String strZipFilePath;

        // Adds a trailing slash so the prefix is joined as a file name; for example "/mnt/usb"
        // becomes "/mnt/usb/".
        if (!strZipDest.endsWith("/")) {
            strZipDest += "/";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS");
        String strDateStamp = sdf.format(new Date()) + ".zip";
        // With prefix "logs", the result is the destination, then "logs.", then the timestamp down
        // to milliseconds, then ".zip".
        strZipFilePath = strZipDest+strZipNamePrefix+"."+strDateStamp;

        // Temporary zip file inside the source directory
        String strTmpZip = sourceToZip.getAbsolutePath() + "/tmp.zip";

        Log.d(TAG, "zip file path is " + strZipFilePath + ", tmp zip: " + strTmpZip);
        // listFiles returns null when the path is not a readable directory. A null or empty
        // listing skips zipping and goes straight to the copy step.
        if (sourceToZip.listFiles() != null && sourceToZip.listFiles().length > 0) {
            FileOutputStream fos = null;

            // Create a zip file stream
            try {
                fos = new FileOutputStream(strTmpZip);
            } catch (FileNotFoundException fnfZipEx) {
                Log.e(TAG, "Caught FileNotFoundException creating zip stream", fnfZipEx);
                return;
            }

            ZipOutputStream zos = new ZipOutputStream(fos);

            // Iterate over each file in the source directory and add it to the zip
            for (File file : sourceToZip.listFiles()) {

                // Skips tmp.zip and any other archive already in the directory.
                if (file.getName().endsWith(".zip")) continue;

                BufferedInputStream in = null;
                // Create a new file stream to pull in the source file
                try {
                    in = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()));
                } catch (FileNotFoundException fnfEx) {
                    Log.e(TAG, "Caught FileNotFoundException creating in file stream for " + file.getAbsolutePath(), fnfEx);
                    // A file that cannot be opened is left out, and the loop goes on to the next
                    // one.
                    continue;
                }

                try {
                    Log.i(TAG, "Adding file " + file.getName() + ", size: " + file.length());

                    String strFileName = file.getName();
                    // Entry names not ending in ".log" or ".txt" get ".txt" appended, so
                    // "events.bin" is stored as "events.bin.txt".
                    if (!(strFileName.endsWith(".log") || strFileName.endsWith(".txt"))) {
                        strFileName = strFileName+".txt";
                    }

                    // Create an entry in the zip for the file and copy the file contents into the zip
                    ZipEntry ze = new ZipEntry(strFileName);
                    zos.putNextEntry(ze);
                    copy(in, zos);
                    // After each entry, forces whatever has reached the file descriptor so far
                    // onto storage.
                    fos.getFD().sync();
                    zos.closeEntry();

                    // Close the input file stream
                    in.close();
                } catch (IOException ioInEx) {
                    Log.e(TAG, "Caught IOException zipping file entry " + file.getName(), ioInEx);
                    closeQuietly(in);
                    // A read or write error stops the loop from adding more files, but the archive
                    // is still closed below and then copied.
                    break;
                }
            }

            try {
                zos.flush();
                fos.getFD().sync();
                zos.close();
            } catch (IOException ioExZipClose) {
                Log.e(TAG, "Error closing zip file stream", ioExZipClose);
                closeQuietly(zos);
                closeQuietly(fos);
            }
        }

        // Now that the zip is created and closed, copy the file into the destination
        Log.d(TAG, "copying" + strZipFilePath + " to destination");
        File tmpZip = new File(strTmpZip);
        // The copy runs whenever tmp.zip exists, whether or not this call created it.
        if (tmpZip != null) {
            if (tmpZip.exists()) {
                FileChannel fcins = null;
                FileOutputStream fos = null;

                try {
                    fcins = new FileInputStream(strTmpZip).getChannel();
                }
                catch (FileNotFoundException fnfInEx) {
                    Log.e(TAG, "Caught FileNotFoundException creating stream to copy zip to destination", fnfInEx);
                    return;
                }

                try {
                    fos = new FileOutputStream(strZipFilePath);
                }
                catch (FileNotFoundException fnfOutEx) {
                    Log.e(TAG, "Caught FileNotFoundException creating stream to copy zip to destination", fnfOutEx);
                    closeQuietly(fcins);
                    return;
                }

                try {
                    FileChannel fcons = fos.getChannel();
                    // Copies the whole temporary archive, from position 0, into the timestamped
                    // file in one channel transfer.
                    fcons.transferFrom(fcins, 0, fcins.size());
                    fos.flush();
                    fos.getFD().sync();
                    fcons.close();
                    fcins.close();
                }
                catch (IOException ioEx) {
                    Log.e(TAG, "Caught IOException streaming data through channel", ioEx);
                    closeQuietly(fos);
                    closeQuietly(fcins);
                }

                // The temporary archive is deleted after the copy attempt, even when the transfer
                // failed. An earlier return on a failed open leaves it in place.
                tmpZip.delete();
            }
        }
    }

    public static void copyBluetoothLogToDir(String strDestDir) {
        // Same trailing-slash rule as compressDirContents; the copy keeps the source name
        // "firmware_events.log".
        if (!strDestDir.endsWith("/")) {
            strDestDir += "/";
        }
        Log.d(TAG, "copyBluetoothLogToDir - to dir "+strDestDir);
        File btLogFile = new File("/data/misc/bluetooth/logs/firmware_events.log");
        if (btLogFile != null) {
            // If the path is missing or is a directory, the method does nothing and logs nothing.
            if (btLogFile.exists()) {
                if (btLogFile.isFile()) {
                    BufferedInputStream in = null;
                    try {
                        in = new BufferedInputStream(new FileInputStream(btLogFile.getAbsolutePath()));
                    } catch (FileNotFoundException fnfEx) {
                        Log.e(TAG, "Caught FileNotFoundException opening bluetooth log " + btLogFile.getAbsolutePath(), fnfEx);
                        return;
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(strDestDir+btLogFile.getName());
                    } catch (FileNotFoundException fnfEx) {
                        Log.e(TAG, "Caught FileNotFoundException opening bluetooth log " + btLogFile.getAbsolutePath(), fnfEx);
                        closeQuietly(in);
                        return;
                    }
                    try {
                        // On success both streams are closed here; on error they are closed
                        // quietly and the method returns.
                        long lRead = copy(in, fos);
                        Log.d(TAG, "read " + lRead + " bytes from file");
                        fos.getFD().sync();
                        fos.close();
                        in.close();
                    } catch (IOException ioEx) {
                        Log.e(TAG, "Caught IOException copying bluetooth log " + btLogFile.getAbsolutePath(), ioEx);
                        closeQuietly(fos);
                        closeQuietly(in);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Closes a stream left open by an error; a failure to close is only logged.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ioExClose) {
            Log.e(TAG, "Error closing stream", ioExClose);
        }
    }

    /**
     * Copies all bytes from the input stream to the output stream, flushing the output
     * stream after each write. Does not close either stream.
     *
     * @param from the input stream to read from
     * @param to the output stream to write to
     * @return the number of bytes written
     * @throws IOException if an I/O error occurs
     */
     private static long copy(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[1024];
        int iLen = 0;
        long lResult = 0;
        // Stops when read returns 0 or -1. A 2500-byte input takes reads of 1024, 1024 and 452
        // bytes and returns 2500.
        while ((iLen = from.read(buf)) > 0) {
            to.write(buf, 0, iLen);
            to.flush();
            lResult += iLen;
        }
        return lResult;
    }

    public static boolean isChattyEnabled(Context context) {
        // Defaults to true, and stays true when the query throws, returns no cursor or has no
        // rows.
        boolean chattyValue = true;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(ASP_AUTHORITY_URI, "chatty_logs"), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Boolean.parseBoolean gives true only for "true", ignoring case; anything else,
                // including null, gives false.
                chattyValue = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("value")));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error", ex);
        } finally {
            // The cursor is closed in finally, so an exception while reading still releases it.
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "isChattyEnabled: " + chattyValue);
        return chattyValue;
    }

    public static boolean setChattyEnabled(Context context, boolean enabled) {
        ContentValues values = new ContentValues();
        // Stored as a Boolean under "value", the same column that isChattyEnabled reads back as a
        // string.
        values.put("value", enabled);
        try {
            context.getContentResolver().update(
                    Uri.withAppendedPath(ASP_UPDATE_AUTHORITY_URI, "chatty_logs"), values, null, null);
        } catch (Exception ex) {
            Log.e(TAG, "Error", ex);
        }
        // The result is true in every case; an update error is only logged.
        return true;
    }
}
