package com.norletor.utilitysettingsprovider;

import android.net.wifi.WifiManager;
import android.util.Log;

public final class WifiManagerVerboseLoggingWrapper {

    private WifiManagerVerboseLoggingWrapper() {
        // empty constructor
    }

    public static boolean isVerboseLoggingEnabled(WifiManager mSMARTWifiManager) {
        if (mSMARTWifiManager == null) {
            Log.e("WifiManagerVerboseLoggingWrapper",
                  "WifiManager is null. Can't check if verbose logging is enabled");
            return false;
        } else {
            return mSMARTWifiManager.getVerboseLoggingLevel() > 0;
        }
    }

    public static void enableVerboseLogging(WifiManager mSMARTWifiManager, Boolean value) {
        if (mSMARTWifiManager == null) {
            Log.e("WifiManagerVerboseLoggingWrapper",
                  "WifiManager is null. Can't check set verbose logging");
        } else {
            mSMARTWifiManager.enableVerboseLogging(value ? 1 : 0);
        }
    }
}
