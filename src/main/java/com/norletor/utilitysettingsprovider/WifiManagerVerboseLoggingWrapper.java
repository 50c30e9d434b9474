/*
 * Static helpers read and set Wi-Fi verbose logging on a given WifiManager; if the manager is null
 * they log an error and do nothing, and the check reports false.
 */
package com.norletor.utilitysettingsprovider;

import android.net.wifi.WifiManager;
import android.util.Log;

public final class WifiManagerVerboseLoggingWrapper {

    private WifiManagerVerboseLoggingWrapper() {
        // empty constructor
    }

    public static boolean isVerboseLoggingEnabled(WifiManager wifiManager) {
        if (wifiManager == null) {
            Log.e("WifiManagerVerboseLoggingWrapper",
                  "WifiManager is null. Can't check if verbose logging is enabled");
            return false;
        } else {
            // Any level above zero counts as enabled, so level 1 or higher yields true.
            return wifiManager.getVerboseLoggingLevel() > 0;
        }
    }

    public static void enableVerboseLogging(WifiManager wifiManager, Boolean value) {
        if (wifiManager == null) {
            Log.e("WifiManagerVerboseLoggingWrapper",
                  "WifiManager is null. Can't check set verbose logging");
        } else {
            // Maps the flag to level 1 for true and 0 for false; value must be non-null because it
            // is unboxed here.
            wifiManager.enableVerboseLogging(value ? 1 : 0);
        }
    }
}
