/*
 * Fakes the platform side for log capture tests under Robolectric. start() marks the app as a
 * system app and registers three content providers. It then notes which device folders are
 * missing, creates some of them, empties /tmp/logcat.buffer and points ShadowLog's stream at that
 * file, so every log line is appended to it. stop() undoes this: it closes the stream, deletes the
 * folders that start() noted, quits the service's worker thread and resets static fields of the
 * capture classes through reflection. Call start() before the other helpers and stop() after each
 * test, because the list of made folders and those static fields outlive a single test.
 */
package com.norletor.utilitysettingsprovider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.android.providers.smartsettings.SmartSettingsProvider;
import com.norletor.lib.logcaptureservice.LogCaptureService;
import com.norletor.lib.logcaptureservice.SplunkLogging;
import com.norletor.networksettingsprovider.NetworkStatusProvider;
import com.norletor.smartregion.data.RegionProvider;
import com.norletor.utilitysettingsprovider.receiver.CommandsReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Plays the platform for the log capture tests: the other apps' providers, the device folders,
 * logcat's buffer (the stand-in logcat serves /tmp/logcat.buffer), started services and waits.
 */
public class LogCaptureHost {
    /**
     * Tag of the tick lines that await writes. Tests can also log under it.
     */
    public static final String TAG = "LogCaptureTest";
    /**
     * Folders or files that did not exist when start() ran. stop() deletes each one recursively
     * and then clears the list. It is static, so a start() with no matching stop() leaves entries
     * behind for the next test.
     */
    private static final List<File> made = new ArrayList<>();

    /**
     * Returns the Robolectric application after the providers, folders and log file are in place.
     */
    public static Application start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Adds FLAG_SYSTEM to the app's own ApplicationInfo, so code that reads those flags sees a
        // system app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // Registers real provider instances, so resolver calls to these three authorities reach
        // them within the test.
        Robolectric.setupContentProvider(SmartSettingsProvider.class, SmartSettingsProvider.AUTHORITY);
        Robolectric.setupContentProvider(NetworkStatusProvider.class, NetworkStatusProvider.AUTHORITY);
        Robolectric.setupContentProvider(RegionProvider.class, RegionProvider.AUTHORITY);
        // Existence is checked before the mkdirs calls below, otherwise nothing would be recorded.
        // For example, if /data exists but /data/anr does not, only /data/anr (and any other
        // absent path) is recorded, so stop() never deletes the pre-existing /data.
        for (String root : new String[] {"/cache", "/data", "/data/tombstones", "/data/anr", "/data/misc",
                "/system", "/system/bin", "/system/bin/capture.sh"}) {
            if (!new File(root).exists()) made.add(new File(root));
        }
        // mkdirs also creates missing parents, such as /data. A parent that was absent is already
        // in the list, so its whole tree is removed later.
        new File("/cache").mkdirs();
        new File("/data/tombstones").mkdirs();
        new File("/data/anr").mkdirs();
        // Opening without append and closing at once truncates the file, so each test starts with
        // an empty buffer.
        new FileOutputStream("/tmp/logcat.buffer").close();
        // Opened in append mode with autoflush, so each log line reaches the file as soon as it is
        // written.
        ShadowLog.stream = new PrintStream(new FileOutputStream("/tmp/logcat.buffer", true), true);
        return app;
    }

    /** Removes the device folders made and resets the static state of the capture classes. */
    public static void stop() {
        // Closed before it is cleared, so the file handle is released and later tests do not write
        // into this test's buffer.
        ShadowLog.stream.close();
        ShadowLog.stream = null;
        // Removes only what start() found missing, deepest entries first through rm.
        for (File root : made) rm(root);
        made.clear();
        // Reads the service's private static worker thread. Quitting it keeps a thread from this
        // test from running into the next one.
        HandlerThread worker = ReflectionHelpers.getStaticField(LogCaptureService.class, "mHandlerThread");
        if (worker != null) worker.quit();
        ReflectionHelpers.setStaticField(LogCaptureService.class, "mHandlerThread", null);
        // Resets the retry counter, the remote flag and the manager, so the next test starts as if
        // logging had never run.
        ReflectionHelpers.setStaticField(SplunkLogging.class, "attemptsCount", 0);
        ReflectionHelpers.setStaticField(SplunkLogging.class, "mIsRemote", new AtomicBoolean());
        ReflectionHelpers.setStaticField(SplunkLogging.class, "mSplunkManager", null);
        // These receiver fields are cleared to null and its two flags to false below, since they
        // keep their values across tests.
        for (String f : new String[] {"mUsbPath", "mAutologsPath", "mCommandsReceiverHelper"}) {
            ReflectionHelpers.setStaticField(CommandsReceiver.class, f, null);
        }
        ReflectionHelpers.setStaticField(CommandsReceiver.class, "mLogCaptureUSB", false);
        ReflectionHelpers.setStaticField(CommandsReceiver.class, "mLogCaptureSaved", false);
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries.
     * listFiles returns null for a plain file or a missing path, which ends the recursion. A
     * failed delete is ignored.
     */
    public static void rm(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) rm(child);
        file.delete();
    }

    /**
     * Inserts a row into the region provider's url table with SERVICE=metrics, so a lookup for the
     * metrics service returns the given url.
     */
    public static void setMetricsUrl(Application app, String url) {
        ContentValues values = new ContentValues();
        values.put("SERVICE", "metrics");
        values.put("URL", url);
        app.getContentResolver().insert(
                RegionProvider.CONTENT_URI.buildUpon().appendPath("url").build(), values);
    }

    /** Runs the service last started, as the platform would, and gives its intent. */
    public static Intent runService(Application app) {
        // getNextStartedService removes the intent it returns, so repeated calls handle started
        // services one by one in order.
        Intent intent = shadowOf(app).getNextStartedService();
        // Creates the service and delivers the intent with flags 0 and start id 1, the way the
        // platform would for a first start.
        Robolectric.buildService(LogCaptureService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Waits for the condition, writing a log line now and then so a following logcat reads on. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times with 50 ms sleeps, about 15 seconds. Each round logs a tick line
        // and runs pending main-looper tasks, so callbacks posted by the code under test can
        // finish.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Log.i(TAG, "tick " + i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle after the loop runs tasks posted during the last sleep before the final
        // check. The assertion fails the test on a timeout.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts entries for the tag whose message contains the text as a substring. For example,
     * "tick 1" matches both "tick 1" and "tick 10".
     */
    public static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /** The last broadcast of the action whose extra key (or none) has the value. */
    public static Intent sent(Application app, String action, String key, String value) {
        Intent found = null;
        // Scans every broadcast and keeps overwriting found, so the latest match wins. The result
        // is null when nothing matches. A null key matches on the action alone.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction()) && (key == null || value.equals(i.getStringExtra(key)))) {
                found = i;
            }
        }
        return found;
    }
}
