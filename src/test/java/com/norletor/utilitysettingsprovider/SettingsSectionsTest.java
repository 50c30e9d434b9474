/*
 * Tests the security, cloud, installed-apps and screen-sharing sections of the settings providers,
 * whose authorities share the prefix com.norletor.utilitysettingsprovider. Each section has a
 * section row with a "disabled" column, field rows at /Settings/<field> with columns such as id,
 * name, value, summary and flags, and option rows at /Settings/<field>/options. The helpers build
 * those URIs and read or write through the content resolver. Tests change the inputs through
 * global settings, broadcasts and Robolectric shadows, and they idle the main looper where a
 * change arrives asynchronously. The static device model is set back after every test.
 */
package com.norletor.utilitysettingsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SMARTBuild;
import android.provider.Settings;

import com.norletor.cloud.downloads.DownloadLinkServer;
import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.app.AppsManager;
import com.norletor.commonframework.app.State;
import com.norletor.commonframework.app.model.App;
import com.norletor.commonframework.app.model.AppInfo;
import com.norletor.settingsprovider.lockdown.LockdownSharedData;
import com.norletor.smartregion.data.RegionProvider;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The security, cloud, installed-apps and screen-sharing sections, driven as the settings UI drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSectionsTest {
    /**
     * Instance fields, so each test method gets them anew with its own JUnit instance.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = app.getContentResolver();
    /**
     * Bit masks for the flags column. Tests AND with them, so other bits in flags never affect a
     * check.
     */
    static final int DISABLED = 1, INVISIBLE = 2;

    /**
     * The section name completes the authority. For example, uri("cloud", "") gives the cloud
     * section root and uri("security", "/Settings/x") gives field x.
     */
    static Uri uri(String section, String path) {
        return Uri.parse("content://com.norletor.utilitysettingsprovider." + section + path);
    }

    /** The section row's "disabled", or a field's column. */
    String get(String section, String field, String column) {
        // A null field queries the section root row. Field names are encoded, so names with spaces
        // such as "Enable performance collecting" still form a valid path.
        try (Cursor c = resolver.query(uri(section, field == null ? "" : "/Settings/" + Uri.encode(field)),
                null, null, null, null)) {
            // Returns null when no row comes back, which tests use to assert that a field is
            // absent.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    int flags(String section, String field) {
        // Integer.parseInt throws NumberFormatException when the field is absent and get returns
        // null.
        return Integer.parseInt(get(section, field, "flags"));
    }

    /**
     * Joins the first two columns of each option row as key=value;, for example "-1=Never;15=15
     * minutes;". Returns an empty string when there are no option rows.
     */
    String options(String section, String field) {
        StringBuilder options = new StringBuilder();
        try (Cursor c = resolver.query(uri(section, "/Settings/" + Uri.encode(field) + "/options"),
                null, null, null, null)) {
            while (c.moveToNext()) options.append(c.getString(0)).append('=').append(c.getString(1)).append(';');
        }
        return options.toString();
    }

    /**
     * Values are sent as strings, so booleans become "true" or "false". A null value is how tests
     * press action fields such as ScreenshareApp. The result is the number of rows updated, and 0
     * means the provider refused.
     */
    int update(String section, String field, Object value) {
        ContentValues values = new ContentValues();
        values.put("value", value == null ? null : value.toString());
        return resolver.update(uri(section, "/Settings/" + Uri.encode(field)), values, null, null);
    }

    /**
     * Runs pending main-looper work, such as delivered broadcasts and posted observer callbacks,
     * before the next read.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void global(String key, int value) {
        Settings.Global.putInt(resolver, key, value);
    }

    @Test
    public void securityJobs() {
        // Turns on the beta feature that the inactivity sign-out field needs to be visible later
        // in this test.
        global("beta_feature_inactivity_sign_out_delay", 1);
        assertEquals("Lock settings", get("security", "lockdown_key", "name"));
        // A non-empty alias and hash lock the settings, and empty strings unlock them. The idle
        // lets the section observe each change.
        LockdownSharedData.setLockdownKey(app, "key", "hash");
        idle();
        assertEquals("Unlock settings", get("security", "lockdown_key", "name"));
        assertEquals("The settings are locked. Unlock them with the key file.",
                get("security", "lockdown_key", "summary"));
        LockdownSharedData.setLockdownKey(app, "", "");
        idle();
        assertEquals("Lock settings", get("security", "lockdown_key", "name"));

        // A boolean field writes through to System TEXT_SHOW_PASSWORD, with false stored as 0.
        assertEquals(1, update("security", "show_password_key", false));
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.TEXT_SHOW_PASSWORD, -1));
        assertEquals("false", get("security", "show_password_key", "value"));

        // Each certificate action field has a single option row whose key is "action" and whose
        // value is the intent action.
        assertEquals("action=com.norletor.credentials.INSTALL_CERTIFICATE;", options("security", "InstallCerts"));
        assertEquals("action=com.android.settings.USER_CREDENTIALS;", options("security", "ViewCerts"));
        assertEquals("action=com.android.settings.TRUSTED_CREDENTIALS;", options("security", "ViewTrustedCerts"));
        // Sending the install action makes the provider start the platform's certificate installer
        // activity.
        app.sendBroadcast(new Intent("com.norletor.credentials.INSTALL_CERTIFICATE"));
        idle();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("android.credentials.INSTALL_AS_USER", installer.getAction());
        assertEquals("com.android.settings.SubSettings", installer.getComponent().getClassName());

        // inactivity sign-out: visible with its beta feature, personalization and no IQ Pro launcher
        assertEquals("-1=Never;15=15 minutes;30=30 minutes;60=1 hour;", options("security", "inactivity_sign_out"));
        assertEquals("-1", get("security", "inactivity_sign_out", "value"));
        assertEquals(0, flags("security", "inactivity_sign_out") & INVISIBLE);
        assertEquals(0, flags("security", "enable_auto_login_key") & INVISIBLE);
        // Writing null sets the field back to its default -1, that is, Never.
        update("security", "inactivity_sign_out", "30");
        assertEquals("30", get("security", "inactivity_sign_out", "value"));
        update("security", "inactivity_sign_out", null);
        assertEquals("-1", get("security", "inactivity_sign_out", "value"));
        // After 30 is stored, turning the beta feature off hides the field, and its value then
        // reads -1.
        update("security", "inactivity_sign_out", "30");
        global("beta_feature_inactivity_sign_out_delay", 0);
        idle();
        assertEquals(INVISIBLE, flags("security", "inactivity_sign_out") & INVISIBLE);
        assertEquals("-1", get("security", "inactivity_sign_out", "value"));
    }

    @Test
    public void cleanupPolicyRules() {
        // With the IQ Pro launcher on, the section hides the sign-in fields checked below.
        global("iq_pro_launcher_enabled", 1);
        String[] boxes = {"browser_reset_key", "launcher_pro_restore_key", "other_app_reset_key"};
        // nothing to clean up at first: keep users signed in, boxes cleared and disabled
        assertEquals("-2", get("security", "board_reset_policy_key", "value"));
        assertEquals("0=Clean-up disabled;-2=Keep users signed in;", options("security", "board_reset_policy_key"));
        // IQ Pro launcher on: sign-in options hidden
        assertEquals(INVISIBLE, flags("security", "inactivity_sign_out") & INVISIBLE);
        assertEquals(INVISIBLE, flags("security", "enable_auto_login_key") & INVISIBLE);

        // Choosing 0 checks and enables all three reset boxes.
        update("security", "board_reset_policy_key", "0");
        for (String box : boxes) {
            assertEquals(box, "true", get("security", box, "value"));
            assertEquals(box, 0, flags("security", box) & DISABLED);
        }
        // Clearing two boxes keeps policy 0. Clearing the last one switches the policy to -2 and
        // disables all three boxes.
        update("security", "browser_reset_key", false);
        update("security", "other_app_reset_key", false);
        assertEquals("0", get("security", "board_reset_policy_key", "value"));
        update("security", "launcher_pro_restore_key", false);
        assertEquals("-2", get("security", "board_reset_policy_key", "value"));
        for (String box : boxes) assertEquals(box, DISABLED, flags("security", box) & DISABLED);

        // Returning to -2 from 0 leaves every box unchecked and disabled, whatever it held before.
        update("security", "board_reset_policy_key", "0");
        update("security", "board_reset_policy_key", "-2");
        for (String box : boxes) {
            assertEquals(box, "false", get("security", box, "value"));
            assertEquals(box, DISABLED, flags("security", box) & DISABLED);
        }
    }

    /**
     * Marks the app as a system app and registers the region provider, which the cloud and user
     * tests read regions from.
     */
    void systemAppWithRegions() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        Robolectric.setupContentProvider(RegionProvider.class, RegionProvider.AUTHORITY);
    }

    /**
     * Adds a row to the region provider's regions table with the given code and display name.
     */
    void addRegion(String code, String name) {
        ContentValues region = new ContentValues();
        region.put("REGION_CODE", code);
        region.put("REGION_NAME", name);
        resolver.insert(Uri.withAppendedPath(RegionProvider.CONTENT_URI, "regions"), region);
    }

    /**
     * Exact match on the message and true or false, unlike the counting substring match in
     * LogCaptureHost.
     */
    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void cloudJobs() {
        systemAppWithRegions();
        // The cloud section starts enabled with region "default" before any region rows exist.
        assertEquals("0", get("cloud", null, "disabled"));
        assertEquals("default", get("cloud", "Region", "value"));
        addRegion("default", "Europe");
        addRegion("US", "United States");
        // The default region's option label is built from its row name, here "Default (Europe)".
        assertEquals("default=Default (Europe);US=United States;", options("cloud", "Region"));

        Bundle value = new Bundle();
        value.putString("value", "US");
        // Validating a switch to US asks the UI for a prompt instead of applying it.
        assertEquals("Prompt", resolver.call(uri("cloud", ""), "validate", "Region", value).getString("type"));
        // The switch result arrives asynchronously, so the test idles before checking the value
        // and the log.
        assertEquals(1, update("cloud", "Region", "US"));
        idle();
        assertEquals("US", get("cloud", "Region", "value"));
        assertTrue(logged("CloudSettings", "onRegionSwitchResult SUCCESS"));
        // An unknown region code is logged as a failure, and the value stays US.
        update("cloud", "Region", "XX");
        idle();
        assertTrue(logged("CloudSettings", "onRegionSwitchResult FAILED_NO_SUCH_REGION"));
        assertEquals("US", get("cloud", "Region", "value"));

        assertEquals(0, flags("cloud", "Region") & DISABLED);
        // With no active network the Region field turns disabled. The no-iQ flag then disables the
        // whole section.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(DISABLED, flags("cloud", "Region") & DISABLED);
        global("no_iq_enabled", 1);
        assertEquals("1", get("cloud", null, "disabled"));
    }

    @Test
    public void installedAppsJobs() {
        // The IQ Pro feature flag enables the installed-apps section, and the field writes global
        // iq_pro_launcher_allow_app_store as 0 or 1.
        global("iq_pro_feature_available", 1);
        assertEquals("0", get("installedapps", null, "disabled"));
        assertEquals("true", get("installedapps", "allow_app_store", "value"));
        assertEquals(1, update("installedapps", "allow_app_store", false));
        assertEquals(0, Settings.Global.getInt(resolver, "iq_pro_launcher_allow_app_store", -1));
        assertEquals("false", get("installedapps", "allow_app_store", "value"));
        global("no_iq_enabled", 1);
        // In no-iQ mode the update is refused with 0 and the section is disabled.
        assertEquals(0, update("installedapps", "allow_app_store", true));
        assertEquals("false", get("installedapps", "allow_app_store", "value"));
        assertEquals("1", get("installedapps", null, "disabled"));
    }

    @Test
    public void visibilityRules() {
        // no IQ Pro feature: installed apps is disabled and has no field
        assertEquals("1", get("installedapps", null, "disabled"));
        // A null id means the field row is missing altogether, not just hidden.
        assertNull(get("installedapps", "allow_app_store", "id"));
        // no-iQ mode hides the clean-up fields
        assertEquals(0, flags("security", "board_reset_policy_key") & INVISIBLE);
        global("no_iq_enabled", 1);
        // The security section itself stays enabled in no-iQ mode. Only its clean-up fields are
        // hidden.
        assertEquals("0", get("security", null, "disabled"));
        assertEquals(INVISIBLE, flags("security", "board_reset_policy_key") & INVISIBLE);
        assertEquals(INVISIBLE, flags("security", "browser_reset_key") & INVISIBLE);
    }

    @Test
    public void anotherUser() {
        systemAppWithRegions();
        global("iq_pro_feature_available", 1);
        // An Android uid spans 100000 ids per user, so 10 * 100000 + 10001 = 1010001 is app id
        // 10001 of user 10, which is not the default user.
        ShadowProcess.setUid(10 * 100000 + 10001);
        for (String field : new String[]{"board_reset_policy_key", "browser_reset_key", "other_app_reset_key"})
            assertEquals(field, INVISIBLE, flags("security", field) & INVISIBLE);
        assertEquals("1", get("cloud", null, "disabled"));
        assertEquals(INVISIBLE, flags("cloud", "Region") & INVISIBLE);
        assertEquals("1", get("installedapps", null, "disabled"));
        assertNull(get("installedapps", "allow_app_store", "id"));
        // the lock state comes by the default user's broadcast
        LockdownSharedData.setLockdownKey(app, "key", "hash");
        app.sendBroadcast(new Intent("norletor.action.common_settings_ui.lockdown_change"));
        idle();
        assertEquals("Unlock settings", get("security", "lockdown_key", "name"));
    }

    /**
     * Package names of the two casting apps used in the selection and download tests.
     */
    static final String SCREENCAST = "com.norletor.smartscreencast", MIRROR = "com.norletor.smartmirror";

    /**
     * SMARTBuild.MODEL is a static field changed by iQM995HasNoScreencastFields, so it is set back
     * to iQV811 after every test.
     */
    @After
    public void resetModel() {
        SMARTBuild.MODEL = ModelType.iQV811;
    }

    @Test
    public void screenSharingJobs() {
        // Each row holds the field id, the global settings key and the default value. The loop
        // checks the default, writes the opposite, then expects the global key as 1 or 0 and the
        // value read back. For example, airplay_enabled goes from true to false and stores 0.
        String[][] fields = {{"require_permission", "prompt_before_automatically_screen_share", "false"},
                {"airplay_enabled", "airplay_enabled", "true"}, {"chromecast_enabled", "chromecast_enabled", "true"},
                {"miracast_enabled", "miracast_enabled", "true"}, {"use_web_player", "use_web_player", "true"},
                {"Enable performance collecting", "Enable performance collecting", "false"},
                {"com.norletor.screencast.miracast_disconnect_wifi", "com.norletor.screencast.miracast_disconnect_wifi", "false"}};
        for (String[] f : fields) {
            assertEquals(f[0], f[2], get("screensharing", f[0], "value"));
            boolean other = !Boolean.parseBoolean(f[2]);
            assertEquals(f[0], 1, update("screensharing", f[0], other));
            assertEquals(f[0], other ? 1 : 0, Settings.Global.getInt(resolver, f[1], -1));
            assertEquals(f[0], String.valueOf(other), get("screensharing", f[0], "value"));
        }
        // A null value for a boolean field is refused with 0.
        assertEquals(0, update("screensharing", "airplay_enabled", null));

        // Pressing ScreenshareApp hides it and the toggles and shows the app choices.
        // ScreenshareTabReset swaps them back.
        update("screensharing", "ScreenshareApp", null);
        assertEquals(INVISIBLE, flags("screensharing", "ScreenshareApp") & INVISIBLE);
        assertEquals(INVISIBLE, flags("screensharing", "airplay_enabled") & INVISIBLE);
        assertEquals(0, flags("screensharing", "app_screenshare") & INVISIBLE);
        assertEquals(0, flags("screensharing", "app_smart_mirror") & INVISIBLE);
        update("screensharing", "ScreenshareTabReset", "");
        assertEquals(0, flags("screensharing", "ScreenshareApp") & INVISIBLE);
        assertEquals(0, flags("screensharing", "airplay_enabled") & INVISIBLE);
        assertEquals(INVISIBLE, flags("screensharing", "app_screenshare") & INVISIBLE);

        // Pressing kill_screencast_app is checked through the last update recorded by the shadow
        // resolver, which targets the screencast app's restart path.
        update("screensharing", "kill_screencast_app", null);
        List<ShadowContentResolver.UpdateStatement> updates = shadowOf(resolver).getUpdateStatements();
        assertEquals("content://com.norletor.smartscreencast.settings.provider/Settings/restart_screencast_app",
                updates.get(updates.size() - 1).getUri().toString());
    }

    /**
     * Registers an activity with a MAIN/LAUNCHER filter, so launcher queries on the package
     * manager find the app as installed.
     */
    void install(String pkg, String activity) throws Exception {
        ComponentName component = new ComponentName(pkg, activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, launcher);
    }

    @Test
    public void castingAppSelection() throws Exception {
        install(SCREENCAST, SCREENCAST + ".MainActivity");
        install(MIRROR, MIRROR + ".MontageActivity");
        // With both apps installed, screencast is selected by default.
        assertEquals(SCREENCAST, get("screensharing", "SelectedPackage", "value"));
        // Selecting mirror stores its package and activity, updates the option rows and
        // force-stops screencast. Selecting screencast back force-stops mirror.
        update("screensharing", "app_smart_mirror", null);
        assertEquals(MIRROR, Settings.Global.getString(resolver, "SelectedPackage"));
        assertEquals(MIRROR + ".MontageActivity", get("screensharing", "SelectedPackageActivity", "value"));
        assertEquals("Mirror", get("screensharing", "ScreenshareApp", "value"));
        assertEquals("name=Mirror;selected=true;", options("screensharing", "app_smart_mirror"));
        assertEquals("name=Screen Share;selected=false;", options("screensharing", "app_screenshare"));
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        assertTrue(am.isPackageForceStopped(SCREENCAST));
        assertFalse(am.isPackageForceStopped(MIRROR));
        update("screensharing", "app_screenshare", null);
        assertEquals(SCREENCAST + ".MainActivity", get("screensharing", "SelectedPackageActivity", "value"));
        assertTrue(am.isPackageForceStopped(MIRROR));
    }

    @Test
    public void castingAppDownload() throws Exception {
        // With mirror not installed, pressing it broadcasts a dialog request whose callback action
        // is START_DOWNLOAD.
        update("screensharing", "app_smart_mirror", null);
        idle();
        Intent dialog = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.norletor.commonsettings.SHOW_DIALOG", dialog.getAction());
        assertEquals("com.norletor.smartscreencast.START_DOWNLOAD", dialog.getStringExtra("CallbackIntentAction"));
        DownloadLinkServer server = DownloadLinkServer.start();
        try {
            // a serial the server does not know: no install, no notification
            startDownload();
            // Polls up to 300 times at 100 ms, about 30 seconds, because the download runs off the
            // main thread.
            for (int i = 0; i < 300 && !logged("SharingAppsProvider", "Requested link is wrong: ''"); i++) Thread.sleep(100);
            assertTrue(logged("SharingAppsProvider", "Requested link is wrong: ''"));
            assertNull(notification());

            // The server is given an http link for this device's serial, and the log asserts the
            // https form of that link.
            server.setLink(Build.getSerial(), "http://localhost/m.apk");
            startDownload();
            for (int i = 0; i < 300 && notification() == null; i++) Thread.sleep(100);
            assertTrue(logged("SharingAppsProvider", "install result: true, link: https://localhost/m.apk"));
            assertEquals(app.getString(R.string.downloading_screen_mirror_app), notification().getStringExtra("summary"));
        } finally {
            server.stop();
        }

        // the app store reports the mirror app installed
        try (ContentProviderClient client = resolver.acquireContentProviderClient(uri("screensharing", ""))) {
            Field apps = ScreenSharingAppsProvider.class.getDeclaredField("appsManager");
            Field listener = AppsManager.class.getDeclaredField("listener");
            apps.setAccessible(true);
            listener.setAccessible(true);
            ((AppsManager.IAppsManagerListener) listener.get(apps.get(client.getLocalContentProvider())))
                    .onAppStateChanged(new AppInfo(new App("app_smart_mirror", MIRROR, false, "https://localhost/m.apk"),
                            State.INSTALLED));
        }
        // After the install report, mirror becomes the selected package and the last broadcast is
        // a "was downloaded" notification.
        assertEquals(MIRROR, get("screensharing", "SelectedPackage", "value"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.norletor.intent.action.NotificationReceiver", sent.get(sent.size() - 1).getAction());
        assertEquals("Mirror was downloaded", sent.get(sent.size() - 1).getStringExtra("summary"));
    }

    /**
     * Sends the dialog callback with the positive button, as if the user had accepted the
     * download.
     */
    void startDownload() {
        app.sendBroadcast(new Intent("com.norletor.smartscreencast.START_DOWNLOAD")
                .putExtra("CallbackResultButtonIdValue", AlertDialog.BUTTON_POSITIVE));
        idle();
    }

    /**
     * Returns the first notification broadcast, or null when none has been sent.
     */
    Intent notification() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.norletor.intent.action.NotificationReceiver".equals(i.getAction()))
                .findFirst().orElse(null);
    }

    /**
     * On the iQM995 model the section keeps the app button and the tab reset, but these four
     * screencast fields have no rows.
     */
    @Test
    public void iQM995HasNoScreencastFields() {
        SMARTBuild.MODEL = ModelType.iQM995;
        assertEquals("ScreenshareApp", get("screensharing", "ScreenshareApp", "id"));
        assertEquals("ScreenshareTabReset", get("screensharing", "ScreenshareTabReset", "id"));
        for (String field : new String[]{"airplay_enabled", "kill_screencast_app", "app_screenshare", "app_smart_mirror"})
            assertNull(field, get("screensharing", field, "id"));
    }
}
