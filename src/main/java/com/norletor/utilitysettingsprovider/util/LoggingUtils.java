/*
 * Bridges the logging commands to the capture service. Every start or stop builds a Bundle with
 * "typeOfCommand" and "logging_mode" and starts LogCaptureService for the owner user. A server
 * start first writes "/cache/start-logging.command" holding the maximum time, and the service
 * starts only if that write succeeded. clearStartCommandFile deletes the same file once logging
 * stops. The has* checks only test whether a command file exists at the root of a given path.
 */
package com.norletor.utilitysettingsprovider.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;

import com.norletor.lib.logcaptureservice.LogCaptureService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class LoggingUtils {
    /**
     * usbPath is the parent directory, and the command files sit at its root.
     */
    public static boolean hasLogCurrentState(String usbPath) {
        File logPath = new File(usbPath, "log-current-state.command");
        return logPath.exists();
    }

    public static boolean hasStartLogging(String usbPath) {
        File logPath = new File(usbPath, "start-logging.command");
        return logPath.exists();
    }

    public static void startLogging(Context context, int time) {
        // Seconds are split into minutes and two-digit seconds: 600 gives "10:00" and 75 gives
        // "1:15", each followed by a newline.
        String maxTimeForFile = String.format(Locale.getDefault(), "%d:%02d\n", time / 60, time % 60);
        File file = createStartCommandFile(maxTimeForFile);
        if (file != null) {
            Log.d("LoggingUtils", "Start track logcat in runtime");

            Bundle bundle = new Bundle();
            bundle.putString("typeOfCommand", "start-logging.command");
            bundle.putString("logging_mode", "server_advanced_mode");

            startLogCaptureService(context, bundle);
        } else {
            Log.e("LoggingUtils", "Error while creating start.command file");
        }
    }

    public static void stopLoggingToServer(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("typeOfCommand", "stop-logging.command");
        bundle.putString("logging_mode", "server_advanced_mode");

        startLogCaptureService(context, bundle);
    }

    private static File createStartCommandFile(String text) {
        // This fixed path is shared with clearStartCommandFile, and any existing file there is
        // overwritten.
        File localCommandFile = new File("/cache/", "start-logging.command");
        FileWriter out = null;
        try {
            out = new FileWriter(localCommandFile);
            // A null text leaves an empty file, which still counts as success.
            if (text != null) {
                out.write(text);
            }
        } catch (IOException e) {
            Log.e("LoggingUtils", "Error create log command file: " + localCommandFile, e);
            localCommandFile = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failure on close also discards the file, so startLogging treats it the
                    // same as a failed write.
                    if (localCommandFile != null) {
                        Log.e("LoggingUtils", "Error write log command file: " + localCommandFile, e);
                        localCommandFile = null;
                    }
                }
            }
        }

        return localCommandFile;
    }

    public static void clearStartCommandFile() {
        File startCommandFile = new File("/cache/", "start-logging.command");
        // Only a regular file is deleted; a directory with that name is left alone, and a failed
        // delete is ignored.
        if (startCommandFile.exists() && !startCommandFile.isDirectory()) {
            startCommandFile.delete();
        }
    }

    public static void startLogCaptureServiceForServer(Context context, String typeOfCommand, String storage) {
        Bundle bundle = new Bundle();
        bundle.putString("typeOfCommand", typeOfCommand);
        bundle.putString("storage", storage);
        // Uses the USB stick mode with the given storage value, unlike the server start and stop
        // above.
        bundle.putString("logging_mode", "logs_usb_stick_mode");
        startLogCaptureService(context, bundle);
    }

    private static void startLogCaptureService(Context context, Bundle bundle) {
        Intent i = new Intent(context, LogCaptureService.class);
        i.putExtras(bundle);
        // Starts the service as the owner user, whichever user calls.
        context.startServiceAsUser(i, UserHandle.OWNER);
    }
}
