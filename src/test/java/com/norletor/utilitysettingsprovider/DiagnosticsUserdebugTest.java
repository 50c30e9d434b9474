/*
 * Runs the diagnostics section on a userdebug build with DiagnosticsSettingsProviderTest's static
 * helpers. The Wi-Fi shadow keeps the verbose logging level, so the wifi_verbose_logs field reads
 * back what was written. setUp sets the build type before any test touches the provider. tearDown
 * restores the model that the iQM995 test changes.
 */
package com.norletor.utilitysettingsprovider;

import static com.norletor.utilitysettingsprovider.DiagnosticsSettingsProviderTest.LEVEL;
import static com.norletor.utilitysettingsprovider.DiagnosticsSettingsProviderTest.field;
import static com.norletor.utilitysettingsprovider.DiagnosticsSettingsProviderTest.idle;
import static com.norletor.utilitysettingsprovider.DiagnosticsSettingsProviderTest.reboots;
import static com.norletor.utilitysettingsprovider.DiagnosticsSettingsProviderTest.set;
import static com.norletor.utilitysettingsprovider.DiagnosticsSettingsProviderTest.validate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.net.wifi.WifiManager;
import android.os.SMARTBuild;
import android.os.SystemProperties;

import com.norletor.commonframework.ModelType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.List;

/**
 * The userdebug build. DEBUG_BUILD is read when the provider class loads, at the first access to its
 * authority. An instrumented package that holds no class gives this class a sandbox of its own, so
 * that load happens here, after the build type is set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiagnosticsUserdebugTest.ShadowWifiService.class, instrumentedPackages = "userdebug.sandbox")
public class DiagnosticsUserdebugTest {

    /** Plays the Wi-Fi service's verbose logging level, which Robolectric's shadow does not keep. */
    @Implements(WifiManager.class)
    public static class ShadowWifiService extends ShadowWifiManager {
        /**
         * Starts at 0, which the wifi_verbose_logs field reads as "false" until
         * enableVerboseLogging stores another level.
         */
        private int level;

        @Implementation
        protected void enableVerboseLogging(int level) {
            this.level = level;
        }

        @Implementation
        protected int getVerboseLoggingLevel() {
            return level;
        }
    }

    @Before
    public void setUp() {
        // Has to run before the first provider query, since that query is the class load that
        // reads DEBUG_BUILD.
        ShadowBuild.setType("userdebug");
    }

    @After
    public void tearDown() {
        SMARTBuild.MODEL = ModelType.iQV811;
    }

    @Test
    public void iQV811OffersRebootDebugLevelDragonDataAndWifiLogs() {
        // At level 65, LogcatLogLevelDebug reads true; setting it false leaves "1", that is 65
        // with 64 removed.
        SystemProperties.set(LEVEL, "65");
        assertEquals("true", field("LogcatLogLevelDebug")[2]);
        assertEquals(1, set("LogcatLogLevelDebug", false));
        assertEquals("1", SystemProperties.get(LEVEL));

        assertEquals(1, set("DragonRawData", true));
        assertEquals("true", field("DragonRawData")[2]);

        // The value is read and written through ShadowWifiService's level, false before and true
        // after.
        assertEquals("false", field("wifi_verbose_logs")[2]);
        assertEquals(1, set("wifi_verbose_logs", true));
        assertEquals("true", field("wifi_verbose_logs")[2]);

        // Reboot is guarded by a prompt; once triggered, the reboot with reason "deviceowner"
        // arrives within 1000 ms.
        assertEquals("Prompt", validate("Reboot").getString("type"));
        set("Reboot", null);
        idle(1000);
        assertEquals(List.of("deviceowner"), reboots());
    }

    @Test
    public void iQM995HasNoSensitiveLogsNorDragonDataOnUserdebug() {
        // Unlike the user build of iQM995, userdebug shows the debug level field but not sensitive
        // logs or DragonRawData.
        SMARTBuild.MODEL = ModelType.iQM995;
        assertNotNull(field("LogcatLogLevelDebug"));
        assertNull(field("bugreport_sensitive_logs"));
        assertNull(field("DragonRawData"));
    }
}
