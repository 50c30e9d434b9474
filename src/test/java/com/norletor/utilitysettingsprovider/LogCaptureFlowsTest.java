/*
 * Runs whole log capture flows, J9 through J12, from a trigger to their results. A trigger is a
 * settings action, a broadcast, or a command file on a folder mounted as the stick. Results are a
 * metrics server that records posted bodies, files on the stick, and result broadcasts. A test
 * triggers a capture, starts the pending service with runService, then polls with await for
 * broadcasts, log lines or files. It advances ShadowSystemClock so timed log splits complete. The
 * broadcast and action helpers clear recorded broadcasts first, so sent() sees only what the
 * latest step produced. setUp points the host at the server's /metrics URL; tearDown stops both.
 */
package com.norletor.utilitysettingsprovider;

import static com.norletor.utilitysettingsprovider.LogCaptureHost.await;
import static com.norletor.utilitysettingsprovider.LogCaptureHost.logged;
import static com.norletor.utilitysettingsprovider.LogCaptureHost.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.android.providers.smartsettings.SmartSettingsProvider;
import com.norletor.cloud.metrics.MetricsServer;
import com.norletor.lib.logcaptureservice.LogCaptureService;
import com.norletor.utilitysettingsprovider.receiver.CommandsReceiver;
import com.norletor.utilitysettingsprovider.util.CommandsReceiverHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The log capture flows J9 to J12, from the settings action or broadcast to the server or stick. */
@RunWith(RobolectricTestRunner.class)
public class LogCaptureFlowsTest {
    private static final String LIB = "com.norletor.lib.logcaptureservice.";
    private static final String FINISHED = LIB + "LOGS_FINISHED";
    private static final String USB_START = "com.norletor.utilitysettingsprovider.start_logging_usb";
    private static final String USB_STOP = "com.norletor.utilitysettingsprovider.stop_logging_usb";
    private static final String STATE = "com.norletor.utilitysettingsprovider.LOGS_STATE_CHANGED";

    /**
     * Gives each test a fresh folder that is deleted afterwards; usb is created inside it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private MetricsServer server;
    private File usb;

    @Before
    public void setUp() throws Exception {
        // The host is started before the metrics URL is set on the application it returns.
        app = LogCaptureHost.start();
        server = MetricsServer.start();
        LogCaptureHost.setMetricsUrl(app, server.getUrl("/metrics"));
        // The folder that the mount broadcasts report as the stick's storage path.
        usb = tmp.newFolder("usb");
    }

    @After
    public void tearDown() {
        server.stop();
        LogCaptureHost.stop();
    }

    @Test
    public void j9SavesLogsToUsb() throws Exception {
        // The capture script is copied to /system/bin, replacing any earlier copy.
        installCaptureScript();
        // Before a stick is present, the action opens a progress dialog that asks for one.
        action("SaveLogFileUsb");
        assertEquals(app.getString(R.string.progress_dialog_waiting_for_usb),
                sent("com.norletor.commonsettings.ACTION_OPEN_PROGRESS_DIALOG").getStringExtra("userMessage"));
        // Mounting after the request sends USB_START, creates smartlogs on the stick and points
        // the two debug.collect properties at it.
        mounted(usb.getPath());
        assertNotNull(sent(USB_START));
        assertTrue(new File(usb, "smartlogs").isDirectory());
        assertEquals(usb + "/smartlogs", SystemProperties.get("debug.collect.device.path"));
        assertEquals("1", SystemProperties.get("debug.collect.device.logs"));

        // An older zip with an early modification time is left on the stick to show that the
        // capture keeps it.
        File older = new File(usb, "logs-old.zip");
        older.createNewFile();
        older.setLastModified(1000000L);
        // BUGREPORT_FINISHED starts the capture service with the stick path as "storage".
        broadcast(new Intent("android.intent.action.BUGREPORT_FINISHED"));
        assertEquals(usb.getPath(), runService(app).getStringExtra("storage"));
        // The result reports code 0, a "Logs saved to <stick>" output and unmount code 0.
        Intent result = awaitResult();
        assertEquals(0, result.getIntExtra("resultCode", -1));
        assertTrue(result.getStringExtra("scriptOutput").startsWith("Logs saved to " + usb));
        assertEquals(0, result.getIntExtra("unmountCode", -1));
        String[] left = usb.list();
        Arrays.sort(left);
        assertEquals("logs-old.zip", left[1]);
        // After sorting, the new zip, named with the support ID, digits, dots and dashes, sorts
        // before logs-old.zip.
        assertTrue(left[0], left[0].matches(supportId() + "-[-0-9.]+-logs\\.zip"));

        // The unmount sends USB_STOP and a state message that the stick can be ejected.
        broadcast(new Intent("com.norletor.intent.USB_STORAGE_UNMOUNTED").putExtra("storage-path", usb.getPath()));
        assertNotNull(sent(USB_STOP));
        assertEquals(app.getString(R.string.progress_dialog_usb_stick_could_be_ejected),
                sent(STATE).getStringExtra("userMessage"));
    }

    @Test
    public void j9CaptureResults() throws Exception {
        File copy = new File(tmp.getRoot(), "copy.zip");
        // Starts the service directly with an output URI, so the zip goes to that file and the
        // stick folder stays empty.
        Intent capture = new Intent(app, LogCaptureService.class).putExtra("storage", usb.getPath())
                .putExtra("scriptLocation", new File("stubs/bin/capture.sh").getAbsolutePath())
                .putExtra("com.android.settings.smartlogcapture.OUTPUT_FILE_URI", Uri.fromFile(copy).toString());
        app.startService(capture);
        runService(app);
        assertEquals(0, awaitResult().getIntExtra("resultCode", -1));
        // A zip file starts with the bytes "PK"; ISO-8859-1 maps each byte to one char.
        assertEquals("PK", new String(Files.readAllBytes(copy.toPath()), "ISO-8859-1").substring(0, 2));
        assertEquals(0, usb.list().length);

        // /bin/false exits with 1, which comes back as resultCode.
        app.startService(capture.putExtra("scriptLocation", "/bin/false"));
        runService(app);
        assertEquals(1, awaitResult().getIntExtra("resultCode", 0));

        // A script that writes more than a pipe holds to both streams still ends.
        File verbose = tmp.newFile("verbose.sh");
        // Writes 100000 lines to stdout and to stderr and exits 3; the result carries exit code 3
        // and output "1".
        Files.write(verbose.toPath(), "#!/bin/sh\nseq 100000\nseq 100000 >&2\nexit 3\n".getBytes());
        verbose.setExecutable(true);
        app.startService(capture.putExtra("scriptLocation", verbose.getPath()));
        runService(app);
        Intent verboseResult = awaitResult();
        assertEquals(3, verboseResult.getIntExtra("resultCode", 0));
        assertEquals("1", verboseResult.getStringExtra("scriptOutput"));

        // A script that cannot be started gives resultCode -5 and the output "java error".
        app.startService(capture.putExtra("scriptLocation", "/nonexistent/capture.sh"));
        runService(app);
        Intent missing = awaitResult();
        assertEquals(-5, missing.getIntExtra("resultCode", 0));
        assertEquals("java error", missing.getStringExtra("scriptOutput"));
    }

    @Test
    public void j9UsbStateAndAutologs() throws Exception {
        // Mounting a stick with no pending request and no autologs folder sends no USB_START.
        mounted("/storage/ABCD-1234");
        assertNull(sent(USB_START));
        File path = new File("/storage/ABCD-1234");
        // Detaching the device with this volume sends USB_STOP and a finished state with no title,
        // and resets the flow.
        StorageVolume volume = new StorageVolume("id", path, path, "stick",
                false, true, false, false, false, 0, UserHandle.SYSTEM, null, "ABCD-1234", "mounted");
        broadcast(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED")
                .putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, volume));
        assertNotNull(sent(USB_STOP));
        assertTrue(sent(STATE).getBooleanExtra("progressFinish", false));
        assertNull(sent(STATE).getStringExtra("title"));

        // The state was reset: an autologs folder on the next stick starts a capture unasked.
        new File(usb, "autologs").mkdir();
        mounted(usb.getPath());
        assertNotNull(sent(USB_START));
        assertNull(sent(STATE));
        // The autologs capture writes under the autologs folder, not the stick root.
        assertEquals(usb + "/autologs/smartlogs", SystemProperties.get("debug.collect.device.path"));
        // The internal BUGREPORT_FINISHED action also starts the service, with the autologs folder
        // as storage.
        broadcast(new Intent("com.android.internal.intent.action.BUGREPORT_FINISHED"));
        assertEquals(usb + "/autologs", shadowOf(app).getNextStartedService().getStringExtra("storage"));

        // Boot completion removes /cache/smartlogs along with anything inside it.
        new File("/cache/smartlogs/old").mkdirs();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(new File("/cache/smartlogs").exists());
    }

    @Test
    public void j10SendsLogsToServer() throws Exception {
        // A single scan result gives the metadata's networks list one entry, SSID "Lab".
        ScanResult network = new ScanResult();
        network.SSID = "Lab";
        network.level = -40;
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(network));
        // The tombstone and ANR files appear as their own entries later in the run, and the
        // tombstones folder is emptied.
        Files.write(Paths.get("/data/tombstones/tombstone_00"), "tomb\n".getBytes());
        Files.write(Paths.get("/data/anr/anr_00"), "anr\n".getBytes());

        action("SubmitLogFile");
        // The action writes a start command of "10:00\n" and enables StopServerLogging.
        assertEquals("10:00\n", new String(Files.readAllBytes(Paths.get("/cache/start-logging.command"))));
        assertEquals(0, flags("StopServerLogging"));
        assertEquals("server_advanced_mode", runService(app).getStringExtra("logging_mode"));
        // The first entry goes out once its split time has passed, which is reported as
        // sent-first-entry-reason.
        firstEntryAfter(1);
        assertNotNull(sent(FINISHED, "reason", "sent-first-entry-reason"));
        JSONObject first = metadata(0);
        assertTrue(first.getString("Identifier").startsWith(supportId() + "_"));
        assertEquals("iQV811", first.getString("Model"));
        assertEquals(1, first.getInt("Number"));
        assertEquals("Diagnostics", first.getString("Filter_String"));
        assertFalse(first.getBoolean("noiq"));
        assertEquals("Lab", first.getJSONArray("networks").getJSONObject(0).getString("ssid"));
        assertTrue(first.getString("Logcat").contains("Resulting command"));

        // Stopping sends every remaining entry, four bodies in all, with the tombstone in body 2
        // and the ANR in body 3.
        action("StopServerLogging");
        assertEquals("stop-logging.command", runService(app).getStringExtra("typeOfCommand"));
        await(() -> sent(FINISHED, "reason", "entries_sent") != null);
        assertNotNull(sent(FINISHED, "reason", "stop-logging-command-reason"));
        assertNotNull(sent("com.norletor.utilitysettingsprovider.stop_logging_server", "reason", "stop-logging-command-reason"));
        assertEquals(4, server.getBodies().size());
        assertEquals("tomb\n", metadata(2).getString("Tombstone"));
        assertEquals("anr\n", metadata(3).getString("ANR"));
        assertEquals(0, new File("/data/tombstones").list().length);
        // The toast reports "3/3" entries sent, and the server status returns to 0.
        assertEquals(app.getString(R.string.n_entries_are_sent_successfully, "3/3"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, helper().getServerStatus());
        assertFalse(new File("/cache/start-logging.command").exists());
    }

    @Test
    public void j10ServerDownThenEarlierEntriesFirst() throws Exception {
        int closedPort;
        // Binding to port 0 takes a free port, and closing it leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LogCaptureHost.setMetricsUrl(app, "https://localhost:" + closedPort + "/metrics");
        action("SubmitLogFile");
        runService(app);
        // With no server, three I/O stream errors are logged before LOGS_SERVER_ERROR, and the
        // stop broadcast carries SERVER_NOT_AVAILABLE.
        await(() -> logged("SplunkManager", "Resulting command") == 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        await(() -> sent(LIB + "LOGS_SERVER_ERROR") != null);
        assertEquals(3, logged("ReportLog", "I/O Stream error"));
        assertEquals("SERVER_NOT_AVAILABLE",
                sent("com.norletor.utilitysettingsprovider.stop_logging_server").getStringExtra("server_error"));
        assertEquals(0, helper().getServerStatus());
        // The unsent split stays in /cache/Logs so a later submit can send it.
        assertTrue(new File("/cache/Logs/logs_output_split_1").exists());

        LogCaptureHost.setMetricsUrl(app, server.getUrl("/metrics"));
        action("SubmitLogFile");
        runService(app);
        // With the server back, the kept entry goes first, reported as "1/1" previously sent
        // entries.
        await(() -> sent(LIB + "LOGS_SENT", "Message", "key_previously_sent") != null);
        assertEquals("1/1", sent(LIB + "LOGS_SENT").getStringExtra("extra"));
        assertEquals(app.getString(R.string.previously_logged_entries_are_sent_successfully, "1/1"),
                ShadowToast.getTextOfLatestToast());
        // Two because the logged count covers this test's earlier failed capture too.
        firstEntryAfter(2);
        action("StopServerLogging");
        runService(app);
        await(() -> sent(FINISHED, "reason", "entries_sent") != null);
    }

    @Test
    public void j11UsbCommandFiles() throws Exception {
        installCaptureScript();
        File command = new File(usb, "start-logging.command");
        // The command asks for entries from one tag, 5 seconds of logging and 2 entries.
        Files.write(command.toPath(), (
                "filter_string=" + LogCaptureHost.TAG + " time_to_log=0:05 entries_to_log=2\n").getBytes());
        mounted(usb.getPath());
        Intent started = runService(app);
        assertEquals("logs_usb_stick_mode", started.getStringExtra("logging_mode"));
        assertEquals("start-logging.command", started.getStringExtra("typeOfCommand"));
        await(() -> logged("SplunkManager", "Resulting command") == 1);
        // Logged after the capture starts, under a tag the filter leaves out.
        Log.i("OtherTag", "left out");
        firstEntryAfter(1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        await(() -> sent(FINISHED, "reason", "entries_sent") != null);
        JSONObject first = metadata(0);
        // time_to_log=0:05 shows up as Time_Logged 5 and as the filter string "Time_Logged:5".
        assertEquals("Time_Logged:5", first.getString("Filter_String"));
        assertEquals(5, first.getInt("Time_Logged"));
        assertTrue(first.getString("Logcat").contains(LogCaptureHost.TAG));
        assertFalse(first.getString("Logcat").contains("OtherTag"));
        assertEquals(4, server.getBodies().size());
        assertEquals(2, metadata(1).getInt("Number"));

        // Unmounting and clearing the bodies makes the dump's body index 0.
        broadcast(new Intent("com.norletor.intent.USB_STORAGE_UNMOUNTED").putExtra("storage-path", usb.getPath()));
        server.clearBodies();
        command.delete();
        // An empty log-current-state.command runs a "logcat -d" dump. After 11 seconds it reports
        // code 0 with filter "Dump" and Time_Logged 10.
        Files.write(new File(usb, "log-current-state.command").toPath(), new byte[0]);
        mounted(usb.getPath());
        assertEquals("log-current-state.command", runService(app).getStringExtra("typeOfCommand"));
        await(() -> logged("SplunkManager", "logcat -d") == 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertEquals(0, awaitResult().getIntExtra("resultCode", -1));
        assertEquals("Dump", metadata(0).getString("Filter_String"));
        assertEquals(10, metadata(0).getInt("Time_Logged"));
        // The dump includes the earlier line that the tag filter left out.
        assertTrue(metadata(0).getString("Logcat").contains("left out"));
        assertEquals(2, usb.list().length);
    }

    @Test
    public void j12RemoteCallSendsQuietly() throws Exception {
        // A remote call starts a 5-second capture in remote mode.
        broadcast(new Intent("com.norletor.action.REMOTE_MANAGEMENT_CALL")
                .putExtra("typeOfCommand", "start-logging.command")
                .putExtra("logging_mode", "logs_remote_mode").putExtra("timeToLog", 5));
        assertEquals("logs_remote_mode", runService(app).getStringExtra("logging_mode"));
        firstEntryAfter(1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        await(() -> logged("SplunkLogging", "Delete Splunk folder") == 1);
        assertEquals(4, server.getBodies().size());
        assertEquals(2, metadata(1).getInt("Number"));
        // A remote capture sends its entries but broadcasts neither LOGS_SENT nor LOGS_FINISHED.
        assertNull(sent(LIB + "LOGS_SENT"));
        assertNull(sent(FINISHED));
    }

    /** Moves the clock past the first entry's 3 s once capture n runs; waits for the next split. */
    private void firstEntryAfter(int captures) throws Exception {
        // The logged count covers the whole test, so captures is the number of captures started so
        // far.
        await(() -> logged("SplunkManager", "Resulting command") == captures);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        await(() -> new File("/cache/logcat_temp/split_2").exists());
    }

    private JSONObject metadata(int body) throws Exception {
        // Each posted body is a JSON array; only its first element's metadata is read.
        return new JSONArray(server.getBodies().get(body)).getJSONObject(0).getJSONObject("metadata");
    }

    /** The board settings provider's support ID. */
    private String supportId() {
        try (Cursor c = app.getContentResolver().query(SmartSettingsProvider.SUPPORT_ID_URI, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(1);
        }
    }

    private Intent awaitResult() throws Exception {
        // Clearing the broadcasts afterwards keeps the next awaitResult from finding this result
        // again.
        await(() -> sent("LogCaptureResult") != null);
        Intent result = sent("LogCaptureResult");
        shadowOf(app).clearBroadcastIntents();
        return result;
    }

    private void installCaptureScript() throws Exception {
        Files.createDirectories(Paths.get("/system/bin"));
        Files.copy(Paths.get("stubs/bin/capture.sh"), Paths.get("/system/bin/capture.sh"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private void action(String field) {
        // Clearing first lets sent() see only what this action broadcasts.
        shadowOf(app).clearBroadcastIntents();
        ContentValues values = new ContentValues();
        // Any value triggers an action field; "1" is sent as the settings UI would.
        values.put("value", "1");
        app.getContentResolver().update(settings(field), values, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int flags(String field) {
        try (Cursor c = app.getContentResolver().query(settings(field), null, null, null, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow("flags"));
        }
    }

    private static Uri settings(String field) {
        return Uri.parse("content://com.norletor.utilitysettingsprovider.diagnostics/Settings/" + field);
    }

    private void mounted(String path) {
        broadcast(new Intent("com.norletor.intent.USB_STORAGE_MOUNTED").putExtra("storage-path", path));
    }

    private void broadcast(Intent intent) {
        // Recorded broadcasts are cleared before sending, so sent() sees only what this broadcast
        // caused.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent sent(String action) {
        return LogCaptureHost.sent(app, action, null, null);
    }

    private Intent sent(String action, String key, String value) {
        return LogCaptureHost.sent(app, action, key, value);
    }

    private static CommandsReceiverHelper helper() {
        // Reads the private static field by reflection to check the receiver's server status.
        return ReflectionHelpers.getStaticField(CommandsReceiver.class, "mCommandsReceiverHelper");
    }
}
