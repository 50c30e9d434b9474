// Stand-in for the vendor framework library's AdvancedSettings: each value is a Settings.Global
// value with the caller's default; setters return the put result.
package com.norletor.commonframework.provider;

import android.content.Context;
import android.provider.Settings;

public final class AdvancedSettings {
    private static final String SHARE_DATA_USAGE = "share_data_usage_enabled";
    private static final String COLLECT_SENSITIVE_BUGREPORT = "collect_sensitive_bugreport";
    private static final String CLEANUP_POLICY = "cleanup_policy";
    private static final String RESET_BROWSER = "reset_browser";
    private static final String RESET_OTHER_APPS = "reset_other_apps";
    private static final String RESTORE_LAUNCHER_IQ_PRO = "restore_launcher_iq_pro";

    private AdvancedSettings() {
    }

    public static boolean isShareDataUsageEnabled(Context context, boolean defaultValue) {
        return getBoolean(context, SHARE_DATA_USAGE, defaultValue);
    }

    public static boolean setShareDataUsageEnabled(Context context, boolean enabled) {
        return putBoolean(context, SHARE_DATA_USAGE, enabled);
    }

    public static boolean isCollectSensitiveBugreport(Context context, boolean defaultValue) {
        return getBoolean(context, COLLECT_SENSITIVE_BUGREPORT, defaultValue);
    }

    public static boolean setCollectSensitiveBugreport(Context context, boolean enabled) {
        return putBoolean(context, COLLECT_SENSITIVE_BUGREPORT, enabled);
    }

    public static int getCleanupPolicy(Context context, int defaultValue) {
        return Settings.Global.getInt(context.getContentResolver(), CLEANUP_POLICY, defaultValue);
    }

    public static boolean setCleanupPolicy(Context context, int policy) {
        return Settings.Global.putInt(context.getContentResolver(), CLEANUP_POLICY, policy);
    }

    public static boolean isResetBrowser(Context context, boolean defaultValue) {
        return getBoolean(context, RESET_BROWSER, defaultValue);
    }

    public static boolean setResetBrowser(Context context, boolean enabled) {
        return putBoolean(context, RESET_BROWSER, enabled);
    }

    public static boolean isResetOtherApps(Context context, boolean defaultValue) {
        return getBoolean(context, RESET_OTHER_APPS, defaultValue);
    }

    public static boolean setResetOtherApps(Context context, boolean enabled) {
        return putBoolean(context, RESET_OTHER_APPS, enabled);
    }

    public static boolean isRestoreLauncherIqPro(Context context, boolean defaultValue) {
        return getBoolean(context, RESTORE_LAUNCHER_IQ_PRO, defaultValue);
    }

    public static boolean setRestoreLauncherIqPro(Context context, boolean enabled) {
        return putBoolean(context, RESTORE_LAUNCHER_IQ_PRO, enabled);
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return Settings.Global.getInt(context.getContentResolver(), key, defaultValue ? 1 : 0) != 0;
    }

    private static boolean putBoolean(Context context, String key, boolean value) {
        return Settings.Global.putInt(context.getContentResolver(), key, value ? 1 : 0);
    }
}
