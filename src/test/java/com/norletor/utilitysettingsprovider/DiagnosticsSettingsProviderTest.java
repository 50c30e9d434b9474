/*
 * Drives the diagnostics section through its content URI on a user build, checking several things.
 * It covers which fields each model shows, where set values land (system properties, Settings, the
 * support ID provider), what actions broadcast, track and reboot, and how log, USB and network
 * broadcasts change field flags and summaries. Delayed work such as reboots and the master-clear
 * broadcast runs only when the helpers advance the main looper, which lets tests check timing to
 * the millisecond. The helpers are static and package-visible so DiagnosticsUserdebugTest reuses
 * them. tearDown restores SMARTBuild.MODEL and resets the EventManager singleton, because both are
 * static and outlive a single test.
 */
package com.norletor.utilitysettingsprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.providers.smartsettings.SmartSettingsProvider;
import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.metrics.EventManager;
import com.norletor.settingsprovider.lockdown.LockdownSharedData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import smart.settings.advanced.AdvancedSettingsProvider;

/** The diagnostics section as the settings UI drives it, on a user (not userdebug) build. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsSettingsProviderTest {
    static final Uri SECTION = Uri.parse("content://com.norletor.utilitysettingsprovider.diagnostics");
    /**
     * The debug level property; values are compared as strings such as "65" and "67".
     */
    static final String LEVEL = "persist.smart.config.debuggable";
    private static final String PKG = "com.norletor.utilitysettingsprovider.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers both providers so that queries to their authorities resolve in the sandbox;
        // the support ID at SUPPORT_ID_URI is read from the first.
        Robolectric.setupContentProvider(SmartSettingsProvider.class, SmartSettingsProvider.AUTHORITY);
        Robolectric.setupContentProvider(AdvancedSettingsProvider.class, AdvancedSettingsProvider.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Tests that switch the model rely on this reset, so the next test sees iQV811 again.
        SMARTBuild.MODEL = ModelType.iQV811;
        EventManager.getInstance(app).reset();
    }

    static ContentResolver resolver() {
        // Fetches the application on each call, so the static helpers also work when called from
        // DiagnosticsUserdebugTest.
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The field's flags, summary and value as the UI reads them; null when there is no such field. */
    static String[] field(String id) {
        // Reads columns 8, 5 and 10 by index, so a change in the provider's column order breaks
        // every caller. A missing field gives null rather than an empty array.
        try (Cursor c = resolver().query(Uri.withAppendedPath(SECTION, "Settings/" + id), null, null, null, null)) {
            return c.moveToFirst() ? new String[] {c.getString(8), c.getString(5), c.getString(10)} : null;
        }
    }

    static int set(String id, Boolean value) {
        ContentValues values = new ContentValues();
        // A Boolean null is stored as null, which is how the action fields are triggered.
        values.put("value", value);
        return resolver().update(Uri.withAppendedPath(SECTION, "Settings/" + id), values, null, null);
    }

    static Bundle validate(String id) {
        // Sends an empty Bundle, so no "value" key reaches the validator.
        return resolver().call(SECTION, "validate", id, new Bundle());
    }

    static void idle(long millis) {
        // Advances the looper's clock by the given time and runs every task due by then; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<String> reboots() {
        // Reboot requests recorded by the shadow PowerManager, in order, as reason strings.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).getRebootReasons();
    }

    private String text(int id) {
        return app.getString(id);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling after sending lets the registered receivers run before the test reads fields.
        idle(0);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void valuesAreReadAndSetThroughTheirStores() {
        // A user build of the iQV811 has none of the userdebug fields.
        for (String id : new String[] {"Reboot", "LogcatLogLevelDebug", "DragonRawData"}) {
            // Passing the id as the message names which userdebug field leaked into the user
            // build.
            assertNull(id, field(id));
        }
        // Setting DaemonLogLevelSpm true raises the level from 65 to 67 (65 | 2), keeping the
        // value already there.
        SystemProperties.set(LEVEL, "65");
        assertEquals(1, set("DaemonLogLevelSpm", true));
        assertEquals("67", SystemProperties.get(LEVEL));

        // LoggerSvcOnOff reads its value back as "true"; switching it off writes "0" to the start
        // property and "1" to the clear property.
        assertEquals(1, set("LoggerSvcOnOff", true));
        assertEquals("true", field("LoggerSvcOnOff")[2]);
        set("LoggerSvcOnOff", false);
        assertEquals("0", SystemProperties.get("persist.logd.svc.startlog"));
        assertEquals("1", SystemProperties.get("logd.svc.clearlog"));

        // chatty_logs starts "true" before any value is stored.
        assertEquals("true", field("chatty_logs")[2]);
        assertEquals(1, set("chatty_logs", false));
        assertEquals("false", field("chatty_logs")[2]);

        // HashedSerial shows column 1 of the support ID row from SmartSettingsProvider.
        try (Cursor c = resolver().query(SmartSettingsProvider.SUPPORT_ID_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(c.getString(1), field("HashedSerial")[2]);
        }

        // Sharing is on until a value is stored. A changed AllowUsageStats reboots the board 1 s
        // later; the same value again does not.
        assertEquals("true", field("AllowUsageStats")[2]);
        assertEquals(1, set("AllowUsageStats", false));
        assertEquals("false", field("AllowUsageStats")[2]);
        // At 999 ms no reboot has happened; one more millisecond reaches the 1000 ms delay.
        idle(999);
        assertTrue(reboots().isEmpty());
        idle(1);
        assertEquals(List.of("deviceowner"), reboots());
        // Storing the same false again still reports one row but schedules no reboot, so 2000 ms
        // later there is still just one.
        assertEquals(1, set("AllowUsageStats", false));
        idle(2000);
        assertEquals(1, reboots().size());
    }

    @Test
    public void actionsTrackResetSendLogCommandsAndRenewTheSupportId() throws Exception {
        // Locking first makes the tracked factory reset event record settings_locked as true.
        LockdownSharedData.setLockdownKey(app, "key", "hash");
        // Saves the support ID before the actions run, so the check after them can show that
        // HashedSerial renewed it.
        String supportId = field("HashedSerial")[2];
        set("FactoryReset", null);
        set("HashedSerial", null);
        // The factory reset is the first tracked event; its JSON payload carries the firmware
        // version and the lock state under the parameter names taken from resources.
        List<Bundle> events = EventManager.getInstance(app).getTrackedEvents();
        assertEquals(text(R.string.action_factory_reset), events.get(0).getString("event_name"));
        JSONObject json = new JSONObject(events.get(0).getString("json_to_string"));
        assertEquals(SMARTBuild.BUILD_VERSION, json.getString(text(R.string.param_fw_version)));
        assertTrue(json.getBoolean(text(R.string.param_settings_locked)));
        assertNotEquals(supportId, field("HashedSerial")[2]);
        // The reset itself waits 1000 ms: no broadcast at 999 ms, then ACTION_MASTER_CLEAR and a
        // "deviceowner" reboot.
        idle(999);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        idle(1);
        assertEquals(Intent.ACTION_MASTER_CLEAR, lastBroadcast().getAction());
        assertEquals(List.of("deviceowner"), reboots());

        set("SaveLogFileUsb", null);
        // SaveLogFileUsb sends LOG_CAPTURE_SAVE; SubmitLogFile and StopServerLogging both send
        // LOG_CAPTURE_SUBMIT.
        assertEquals(PKG + "LOG_CAPTURE_SAVE", lastBroadcast().getAction());
        for (String id : new String[] {"SubmitLogFile", "StopServerLogging"}) {
            set(id, null);
            assertEquals(PKG + "LOG_CAPTURE_SUBMIT", lastBroadcast().getAction());
            // With no share_data_usage_enabled stored, isImproveExperienceEnabled comes out true
            // even though the default passed is false.
            assertTrue(lastBroadcast().getBooleanExtra("isImproveExperienceEnabled", false));
        }

        // FactoryReset validates as a Prompt; all five bundle strings are checked at once as
        // arrays.
        Bundle prompt = validate("FactoryReset");
        assertArrayEquals(new String[] {"Prompt", text(R.string.factory_reset_label), text(R.string.master_clear_desc),
                        text(R.string.reset), text(R.string.cancel)},
                new String[] {prompt.getString("type"), prompt.getString("title"), prompt.getString("message"),
                        prompt.getString("ok"), prompt.getString("cancel")});
        // AllowUsageStats gives no ok label, unlike the prompts that offer one.
        assertNull(validate("AllowUsageStats").getString("ok"));
        // The SubmitLogFile prompt's ok label depends on connectivity: the log-capturing-to-server
        // text with a network, the save text once the active network is null.
        assertEquals(text(R.string.start_log_capturing_to_splunk), validate("SubmitLogFile").getString("ok"));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(text(R.string.save_log_capturing), validate("SubmitLogFile").getString("ok"));
    }

    @Test
    public void logAndUsbStateBroadcastsFlipTheLogFields() {
        // With no stick mounted, SaveLogFileUsb has flags "1", the insert-USB summary and no
        // value.
        assertArrayEquals(new String[] {"1", text(R.string.insert_usb_summary), null}, field("SaveLogFileUsb"));
        // A volume is mounted at the cache directory before the mount broadcast, which then
        // enables SaveLogFileUsb with an empty summary.
        ShadowStorageVolumes.mount("public:8,1", app.getCacheDir().getPath());
        broadcast("com.norletor.intent.USB_STORAGE_MOUNTED");
        assertEquals("0", field("SaveLogFileUsb")[0]);
        assertEquals("", field("SaveLogFileUsb")[1]);

        // While server logging runs, SubmitLogFile has flags "2", StopServerLogging "0" and
        // SaveLogFileUsb "1".
        broadcast(PKG + "start_logging_server");
        assertEquals("2", field("SubmitLogFile")[0]);
        assertEquals("0", field("StopServerLogging")[0]);
        assertEquals("1", field("SaveLogFileUsb")[0]);
        // A stop broadcast carrying SERVER_NOT_AVAILABLE re-enables SubmitLogFile with the
        // server-not-available summary and sets StopServerLogging back to "2".
        app.sendBroadcast(new Intent(PKG + "stop_logging_server").putExtra("server_error", "SERVER_NOT_AVAILABLE"));
        idle(0);
        assertArrayEquals(new String[] {"0", text(R.string.server_not_available_try_later), null}, field("SubmitLogFile"));
        assertEquals("2", field("StopServerLogging")[0]);
        assertEquals("0", field("SaveLogFileUsb")[0]);

        // While USB logging runs, SaveLogFileUsb shows the collecting-logs summary and
        // SubmitLogFile has flags "1"; stopping sets both back to "0".
        broadcast(PKG + "start_logging_usb");
        assertArrayEquals(new String[] {"1", text(R.string.progress_dialog_collecting_logs), null}, field("SaveLogFileUsb"));
        assertEquals("1", field("SubmitLogFile")[0]);
        broadcast(PKG + "stop_logging_usb");
        assertEquals("0", field("SaveLogFileUsb")[0]);
        assertEquals("0", field("SubmitLogFile")[0]);

        // Clearing the volumes before the unmount broadcast puts SaveLogFileUsb back to its
        // insert-USB state.
        ShadowStorageVolumes.volumes.clear();
        broadcast("com.norletor.intent.USB_STORAGE_UNMOUNTED");
        assertArrayEquals(new String[] {"1", text(R.string.insert_usb_summary), null}, field("SaveLogFileUsb"));

        // TouchCalibration has flags "2" until the board product id 148 is written to
        // Settings.Global; idle(0) lets the provider react to that change.
        assertEquals("2", field("TouchCalibration")[0]);
        Settings.Global.putInt(app.getContentResolver(), "smart_sysinfo_board_product_id", 148);
        idle(0);
        assertEquals("0", field("TouchCalibration")[0]);

        // With no active network, SubmitLogFile has flags "1" and the check-internet summary.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("1", field("SubmitLogFile")[0]);
        assertEquals(text(R.string.check_interner_summary), field("SubmitLogFile")[1]);
    }

    @Test
    public void submitStaysDisabledWithoutUsageSharing() {
        // With usage sharing off, SubmitLogFile has flags "1", validates with the save-log-file
        // title, and gets "3" rather than "2" while server logging runs.
        Settings.Global.putInt(app.getContentResolver(), "share_data_usage_enabled", 0);
        assertEquals("1", field("SubmitLogFile")[0]);
        assertEquals(text(R.string.save_log_file_label), validate("SubmitLogFile").getString("title"));
        broadcast(PKG + "start_logging_server");
        assertEquals("3", field("SubmitLogFile")[0]);
        set("StopServerLogging", null);
        // The default true passed here makes the false that comes back a value actually sent.
        assertFalse(lastBroadcast().getBooleanExtra("isImproveExperienceEnabled", true));
    }

    @Test
    public void userBuildOfIQM995OffersSensitiveLogsPromptingOnlyWhileOff() {
        // On a user build of iQM995, validating sensitive logs while off gives the full message;
        // once on, it validates as Allowed.
        SMARTBuild.MODEL = ModelType.iQM995;
        assertEquals(text(R.string.bugreport_sensitive_logs_full_message),
                validate("bugreport_sensitive_logs").getString("message"));
        assertEquals(1, set("bugreport_sensitive_logs", true));
        assertEquals("true", field("bugreport_sensitive_logs")[2]);
        assertEquals("Allowed", validate("bugreport_sensitive_logs").getString("type"));
    }

    @Test
    public void loggingFieldsOnlyOn811And995Platforms() {
        // AM30 gets none of the logging fields checked in this loop.
        SMARTBuild.MODEL = ModelType.AM30;
        for (String id : new String[] {"LoggerSvcOnOff", "DaemonLogLevelRaw", "bugreport_sensitive_logs"}) {
            assertNull(id, field(id));
        }
    }
}
