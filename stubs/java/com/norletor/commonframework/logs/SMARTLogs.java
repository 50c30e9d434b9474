// Stand-in for the vendor framework library's SMARTLogs: log levels are the bits of system property
// persist.smart.config.debuggable; Dragon raw data is a system property of its own.
package com.norletor.commonframework.logs;

import android.os.SystemProperties;
import android.util.Log;

public final class SMARTLogs {
    private static final String TAG = "SMARTLogs";
    private static final String LOG_LEVEL = "persist.smart.config.debuggable";
    private static final String DRAGON_RAW_DATA = "persist.smart.config.dragon_rawdata";
    private static final int DEBUG_LOG_LEVEL = 64;

    private SMARTLogs() {
    }

    public static boolean isLogLevelEnabled(int bit) {
        return (SystemProperties.getInt(LOG_LEVEL, 0) & bit) != 0;
    }

    public static void setLogLevel(int bit, boolean enabled) {
        int level = SystemProperties.getInt(LOG_LEVEL, 0);
        level = enabled ? level | bit : level & ~bit;
        SystemProperties.set(LOG_LEVEL, Integer.toString(level));
        Log.d(TAG, "Log level " + bit + (enabled ? " on" : " off") + ", " + LOG_LEVEL + "=" + level);
    }

    public static boolean isDebugLogLevelEnabled() {
        return isLogLevelEnabled(DEBUG_LOG_LEVEL);
    }

    public static boolean isDragonRawDataEnabled() {
        return SystemProperties.getBoolean(DRAGON_RAW_DATA, false);
    }

    public static void setDragonRawDataLogLevel(boolean enabled) {
        SystemProperties.set(DRAGON_RAW_DATA, enabled ? "1" : "0");
        Log.d(TAG, "Dragon raw data " + (enabled ? "on" : "off"));
    }
}
