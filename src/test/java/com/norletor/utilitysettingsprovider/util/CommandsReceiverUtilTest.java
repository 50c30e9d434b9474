/*
 * Checks, under Robolectric, the send-logs status cycle of CommandsReceiverHelper, the command
 * files LoggingUtils writes under /cache, and the zipping and cleanup helpers of CommonUtils and
 * FileUtil. Each test runs between LogCaptureHost.start and stop. Side effects are read through
 * Robolectric: started services from the app shadow's queue and shown messages from ShadowToast.
 * The zip test works in JUnit temporary folders, except for the Bluetooth log, which it writes to
 * a fixed absolute path.
 */
package com.norletor.utilitysettingsprovider.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.norletor.utilitysettingsprovider.LogCaptureHost;
import com.norletor.utilitysettingsprovider.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** The receiver's send-logs cycle, its command files and the file helpers of the USB flows. */
@RunWith(RobolectricTestRunner.class)
public class CommandsReceiverUtilTest {
    /**
     * JUnit gives each test fresh folders and removes them when the test ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new application for each test; tearDown pairs with this start.
        app = LogCaptureHost.start();
    }

    @After
    public void tearDown() {
        LogCaptureHost.stop();
    }

    @Test
    public void sendingCycle() {
        // The status reads 11 after the first capture, when logging starts, and 22 after the
        // second, when logging stops in server_advanced_mode. It goes back to 0 once the server
        // reports entries_sent.
        CommandsReceiverHelper helper = new CommandsReceiverHelper();
        helper.captureLogsToServer(app);
        assertEquals(11, helper.getServerStatus());
        assertEquals("start-logging.command", started().getStringExtra("typeOfCommand"));
        helper.sendLogsToServer(app);
        // getNextStartedService removes each intent it returns, so null here means
        // sendLogsToServer started no service after the start-logging intent was taken.
        assertNull(shadowOf(app).getNextStartedService());

        helper.captureLogsToServer(app);
        assertEquals(22, helper.getServerStatus());
        Intent stop = started();
        assertEquals("stop-logging.command", stop.getStringExtra("typeOfCommand"));
        assertEquals("server_advanced_mode", stop.getStringExtra("logging_mode"));
        // A third capture while the status is 22 only shows the wait message and starts no
        // service.
        helper.captureLogsToServer(app);
        assertEquals(app.getString(R.string.some_entries_still_sending_wait), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // With success true, the reason sent-first-entry-reason gives false and the reason other
        // gives true, and neither changes status 22; success false with entries_sent then resets
        // the status to 0.
        assertFalse(helper.onServerFinishedAction(app, true, "sent-first-entry-reason"));
        assertTrue(helper.onServerFinishedAction(app, true, "other"));
        assertEquals(22, helper.getServerStatus());
        helper.onServerFinishedAction(app, false, "entries_sent");
        assertEquals(0, helper.getServerStatus());

        // With no active network, a capture keeps the status at 0 and shows the no-internet
        // warning instead.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        helper.captureLogsToServer(app);
        assertEquals(0, helper.getServerStatus());
        assertEquals(app.getString(R.string.splunk_no_internet_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandFiles() throws Exception {
        // The 75 passed in is written as 1:15, since 75 = 1 × 60 + 15, and the start intent
        // carries server_advanced_mode.
        LoggingUtils.startLogging(app, 75);
        assertEquals("1:15\n", new String(Files.readAllBytes(Paths.get("/cache/start-logging.command"))));
        assertEquals("server_advanced_mode", started().getStringExtra("logging_mode"));
        // Only the start command file exists at this point, so the log-current-state check is
        // false.
        assertTrue(LoggingUtils.hasStartLogging("/cache"));
        assertFalse(LoggingUtils.hasLogCurrentState("/cache"));
        LoggingUtils.clearStartCommandFile();
        assertFalse(new File("/cache/start-logging.command").exists());

        // With the whole /cache folder removed, startLogging starts no service.
        LogCaptureHost.rm(new File("/cache"));
        LoggingUtils.startLogging(app, 600);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void logsvcZip() throws Exception {
        File bt = new File("/data/misc/bluetooth/logs/firmware_events.log");
        bt.getParentFile().mkdirs();
        // The Bluetooth log is then copied into logsvc, next to dmesg and old.zip.
        Files.write(bt.toPath(), "bt".getBytes());
        File logsvc = tmp.newFolder("logsvc");
        Files.write(new File(logsvc, "dmesg").toPath(), "kernel".getBytes());
        Files.write(new File(logsvc, "old.zip").toPath(), "zip".getBytes());
        CommonUtils.copyBluetoothLogToDir(logsvc.getPath());
        File autologs = tmp.newFolder("usb", "autologs");
        // Zips logsvc into autologs as logsvc.<stamp>.zip; the pattern checked below allows only
        // digits, dots and hyphens in the stamp.
        CommonUtils.compressDirContents(logsvc, autologs.getPath(), "logsvc");

        String[] zips = autologs.list();
        assertEquals(1, zips.length);
        assertTrue(zips[0], zips[0].matches("logsvc\\.[-0-9.]+\\.zip"));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(autologs, zips[0]))) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // Sorted in natural order, so the check does not depend on the order of entries in the
        // zip. The expected list shows dmesg stored as dmesg.txt and old.zip left out, and the
        // next check shows that no tmp.zip is left in logsvc.
        names.sort(null);
        assertEquals("[dmesg.txt, firmware_events.log]", names.toString());
        assertFalse(new File(logsvc, "tmp.zip").exists());
        // hasAutologs is true for the usb folder that holds autologs, and false both for a folder
        // without one and for null.
        assertTrue(CommonUtils.hasAutologs(autologs.getParent()));
        assertFalse(CommonUtils.hasAutologs(logsvc.getPath()) || CommonUtils.hasAutologs(null));

        FileUtil.createDirectory(new File(autologs, "smartlogs/x"));
        // clean removes autologs itself, along with the nested smartlogs/x.
        FileUtil.clean(autologs);
        assertFalse(autologs.exists());
    }

    /**
     * Takes the next started-service intent off the shadow's queue; each call uses up one intent.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedService();
    }
}
