/*
 * Exercises the log capture rules under Robolectric against a local metrics server: parsing of the
 * USB stick command file, the JSON layout of logcat, tombstone and ANR entries, release of the
 * wake lock when a capture fails, and the return codes, broadcasts and retry count of sending.
 * setUp points the host at the server and puts the application into LogCaptureService's static
 * context; tearDown undoes both and restores the model that one test changes. Private methods of
 * SplunkLogging are reached through reflection.
 */
package com.norletor.lib.logcaptureservice;

import static com.norletor.utilitysettingsprovider.LogCaptureHost.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.SMARTBuild;
import android.os.SystemProperties;

import com.norletor.cloud.metrics.MetricsServer;
import com.norletor.commonframework.ModelType;
import com.norletor.lib.logcaptureservice.utils.BaseAccessPoint;
import com.norletor.lib.logcaptureservice.utils.SplunkUtils;
import com.norletor.lib.logcaptureservice.utils.USBStickLogCapture;
import com.norletor.smartregion.data.RegionProvider;
import com.norletor.utilitysettingsprovider.LogCaptureHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/** The rules under the flows: the stick's command file, the entries, their sending and retries. */
@RunWith(RobolectricTestRunner.class)
public class LogCaptureRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private MetricsServer server;

    @Before
    public void setUp() throws Exception {
        app = LogCaptureHost.start();
        server = MetricsServer.start();
        LogCaptureHost.setMetricsUrl(app, server.getUrl("/metrics"));
        // The service keeps its context in a static field, so it is set here and cleared in
        // tearDown to keep tests from sharing it.
        ReflectionHelpers.setStaticField(LogCaptureService.class, "context", app);
    }

    @After
    public void tearDown() {
        server.stop();
        LogCaptureHost.stop();
        ReflectionHelpers.setStaticField(LogCaptureService.class, "context", null);
        // logcatEntryContent switches the model to iQH811; this puts iQV811 back for the next
        // test.
        SMARTBuild.MODEL = ModelType.iQV811;
    }

    @Test
    public void usbStickCommandFile() throws Exception {
        // An empty file gives the defaults: 600 seconds, 50 entries, no filter.
        stick("", 600, 50, null);
        // Keys may come in any order; time_to_log is minutes:seconds, so 5:30 is 5 × 60 + 30 =
        // 330.
        stick("filter_string=Wifi:D time_to_log=5:30 entries_to_log=7", 330, 7, "Wifi:D");
        // The unknown key colour is ignored, and 0:01 with one entry is still accepted.
        stick("time_to_log=0:01 entries_to_log=1 colour=red", 1, 1, null);
        stick("time_to_log=29:59 entries_to_log=50", 1799, 50, null);
        // 30:00 (1800 s) and 0 entries are out of range, so both fall back to the defaults, while
        // 29:59 (1799 s) above is kept.
        stick("time_to_log=30:00 entries_to_log=0", 600, 50, null);
        // A seconds part of 60 and 51 entries fall back too; the filter keeps everything after its
        // first '=', giving "a=b".
        stick("time_to_log=1:60 entries_to_log=51 filter_string=a=b", 600, 50, "a=b");
        // Malformed tokens ("5" with no colon, "x", a key with no '=') are skipped, and the later
        // time_to_log=1:10 gives 70 seconds.
        stick("time_to_log=5 entries_to_log=x filter_string time_to_log=1:10 entries_to_log=3", 70, 3, null);
        // A file that does not exist still yields the default time.
        USBStickLogCapture none = new USBStickLogCapture(new File(tmp.getRoot(), "none"));
        assertEquals(600, none.getTimeToLog());
    }

    @Test
    public void logcatEntryContent() throws Exception {
        // This model together with the property below is expected to report Model as "PHT".
        SMARTBuild.MODEL = ModelType.iQH811;
        SystemProperties.set("ro.smart.phantom_train", "true");
        // The second argument is the seconds to log, echoed later as Time_Logged 30.
        SplunkModel model = new SplunkModel("start-logging.command", 30, 50);
        model.setIdentifier("id_2401011200");
        model.setFilterString("Diagnostics");
        File split = tmp.newFile("split_3");
        Files.write(split.toPath(), "first line\nsecond line\n".getBytes());
        // The split number 3 names the output file and becomes the Number field; the split file
        // itself is expected to be deleted.
        String path = SplunkUtils.prepareLogcatEntry(3, split, model,
                Collections.singletonList(new BaseAccessPoint("Lab", -40)), "Connected");
        assertEquals("/cache/Logs/logs_output_split_3", path);
        assertFalse(split.exists());
        JSONObject entry = new JSONArray(new String(Files.readAllBytes(new File(path).toPath()))).getJSONObject(0);
        assertEquals("logs", entry.getString("metricLabel"));
        JSONObject meta = entry.getJSONObject("metadata");
        assertEquals("id_2401011200", meta.getString("Identifier"));
        assertEquals("PHT", meta.getString("Model"));
        assertEquals(3, meta.getInt("Number"));
        assertTrue(meta.getString("Logcat").startsWith("first line"));
        assertEquals("Diagnostics", meta.getString("Filter_String"));
        assertEquals(30, meta.getInt("Time_Logged"));
        assertFalse(meta.getBoolean("noiq"));
        assertEquals(-40, meta.getJSONArray("networks").getJSONObject(0).getInt("level"));
        assertEquals("Connected", meta.getString("cloud_status"));

        // With zero seconds, an empty split and null networks and status, Logcat is empty and the
        // optional keys are left out.
        model.setSecToLog(0);
        JSONObject bare = new JSONArray(new String(Files.readAllBytes(new File(SplunkUtils.prepareLogcatEntry(
                2, tmp.newFile("split_2"), model, null, null)).toPath()))).getJSONObject(0).getJSONObject("metadata");
        assertEquals("", bare.getString("Logcat"));
        assertFalse(bare.has("Time_Logged") || bare.has("networks") || bare.has("cloud_status"));
    }

    @Test
    public void tombstonesSplitIntoEntries() throws Exception {
        // One million bytes in a single tombstone are expected to come out as three tombstone
        // entries, followed by one ANR entry.
        byte[] big = new byte[1000000];
        Arrays.fill(big, (byte) 'a');
        Files.write(new File("/data/tombstones/tombstone_01").toPath(), big);
        SplunkModel model = new SplunkModel("stop-logging.command", 0, 50);
        model.setIdentifier("id");
        List<String> entries = SplunkUtils.prepareEntries(null, null, model);
        assertEquals(Arrays.asList("/cache/Logs/tombstone_output_1", "/cache/Logs/tombstone_output_2",
                "/cache/Logs/tombstone_output_3", "/cache/Logs/anr_output_1"), entries);
        // The source tombstones are removed once their entries are written.
        assertEquals(0, new File("/data/tombstones").list().length);
        // The combined files are closed as well as deleted.
        try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
            // Resolves each descriptor under /proc/self/fd to its target; none may still point at
            // a combined output file in /cache.
            assertFalse(open.map(LogCaptureRulesTest::link).anyMatch(f -> f.matches("/cache/(tombstone|anr)_output.*")));
        }
    }

    @Test
    public void failedCaptureLetsGo() throws Exception {
        // A file where the split folder goes makes the first split fail to open.
        File splits = new File("/cache/logcat_temp");
        // Clears whatever sits at the split folder path so a plain file can take its place.
        LogCaptureHost.rm(splits);
        splits.createNewFile();
        try {
            SplunkLogging.collectAndSendLog(app, "server_advanced_mode", new SplunkModel("start-logging.command", 5, 50));
            // The failure is logged exactly once and the wake lock taken for the capture is
            // released.
            assertEquals(1, logged("SplunkLogging", "Can't save logs to file"));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

            SplunkManager manager = new SplunkManager(app, new SplunkModel("start-logging.command", 5, 50));
            // Starting through SplunkManager under the same failure must not leave the wake lock
            // held either.
            manager.startLogging(app, null, false);
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            manager.stopLogging("stop-logging.command");
        } finally {
            // Removed even when an assertion fails, so later tests can create the split folder.
            splits.delete();
        }
    }

    @Test
    public void sendResults() throws Exception {
        File good = json("good", "[{\"a\":1}]");
        File bad = json("bad", "not json");
        // send returns 0 on success and deletes the file.
        assertEquals(0, ReportLog.send(app, good.getPath()));
        assertFalse(good.exists());
        // Invalid JSON gets the server's 400 back and the file is kept for another try.
        assertEquals(400, ReportLog.send(app, bad.getPath()));
        assertTrue(bad.exists());
        // The good file was deleted above, so -1 is expected.
        assertEquals(-1, ReportLog.send(app, good.getPath()));
        // Once a RegionProvider is registered, the bad file also gives -1 and stays.
        Robolectric.setupContentProvider(RegionProvider.class, RegionProvider.AUTHORITY);
        assertEquals(-1, ReportLog.send(app, bad.getPath()));
        assertTrue(bad.exists());
    }

    @Test
    public void retriesAndCounts() throws Exception {
        File good = json("good", "[{\"a\":1}]");
        File bad = json("bad", "not json");
        // One of two entries reaches the server: LOGS_SENT reports "1/2" and the server holds one
        // body.
        assertTrue(sendEntries(good, bad));
        assertEquals("1/2", sent("LOGS_SENT").getStringExtra("extra"));
        assertEquals(1, server.getBodies().size());

        ShadowLog.clear();
        shadowOf(app).clearBroadcastIntents();
        assertFalse(sendEntries(bad));
        // Three 400 errors are logged, one per attempt; then LOGS_SERVER_ERROR is broadcast
        // instead of LOGS_SENT and the attempt counter is back to 0.
        assertEquals(3, logged("SplunkLogging", "returned error code 400"));
        assertTrue(sent("LOGS_SERVER_ERROR") != null && sent("LOGS_SENT") == null);
        assertEquals(0, (int) ReflectionHelpers.getStaticField(SplunkLogging.class, "attemptsCount"));

        // A file left in /cache/Logs is picked up by send(context, true), which reports Message
        // key_previously_sent and "0/1" because the bad entry still fails.
        new File("/cache/Logs").mkdir();
        Files.move(bad.toPath(), new File("/cache/Logs/left").toPath());
        assertEquals(0, (int) ReflectionHelpers.callStaticMethod(SplunkLogging.class, "send",
                ClassParameter.from(Context.class, app), ClassParameter.from(boolean.class, true)));
        assertEquals("key_previously_sent", sent("LOGS_SENT").getStringExtra("Message"));
        assertEquals("0/1", sent("LOGS_SENT").getStringExtra("extra"));
    }

    /**
     * Writes the text to a fresh temp file and checks the time, entry count and filter parsed from
     * it.
     */
    private void stick(String text, int time, int entries, String filter) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes());
        USBStickLogCapture capture = new USBStickLogCapture(file);
        assertEquals(time, capture.getTimeToLog());
        assertEquals(entries, capture.getEntriesToLog());
        assertEquals(filter, capture.getFilterString());
    }

    /**
     * Gives a descriptor link's target, or an empty string when it can't be read, such as a
     * descriptor closed during the listing.
     */
    private static String link(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            return "";
        }
    }

    private File json(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Calls the private static sendEntriesToSplunk with the files' paths and returns its result.
     */
    private boolean sendEntries(File... files) {
        List<String> paths = new java.util.ArrayList<>();
        for (File f : files) paths.add(f.getPath());
        return ReflectionHelpers.callStaticMethod(SplunkLogging.class, "sendEntriesToSplunk",
                ClassParameter.from(Context.class, app), ClassParameter.from(List.class, paths));
    }

    /**
     * Finds the broadcast with the given action under the log capture service's prefix, or null
     * when none was sent.
     */
    private android.content.Intent sent(String action) {
        return LogCaptureHost.sent(app, "com.norletor.lib.logcaptureservice." + action, null, null);
    }
}
