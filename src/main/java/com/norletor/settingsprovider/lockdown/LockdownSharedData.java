/*
 * Reads and writes lockdown state through one static ILockdownStorage, using fixed setting names
 * and the caller's ContentResolver. A lock is held as two string entries, a key alias name and a
 * key hash. Wifi and bluetooth flags are stored as separate boolean entries. Observers can watch
 * the hash entry's change URI.
 */
package com.norletor.settingsprovider.lockdown;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.norletor.settingsprovider.lockdown.storage.GlobalLockdownStorage;
import com.norletor.settingsprovider.lockdown.storage.ILockdownStorage;

public class LockdownSharedData {
    private final static String LOCKDOWN_KEY_ALIAS_NAME = "LOCKDOWN_KEY_ALIAS_NAME";
    private final static String LOCKDOWN_KEY_HASH_DATA = "LOCKDOWN_KEY_HASH_DATA";
    private final static String LOCKDOWN_WIFI_ENABLED = "LOCKDOWN_WIFI_ENABLED";
    private final static String LOCKDOWN_BLUETOOTH_ENABLED = "LOCKDOWN_BLUETOOTH_ENABLED";

    /**
     * Static and shared by all methods, so every read and write in this class goes through this
     * one storage object.
     */
    private static ILockdownStorage lockdownStorage = new GlobalLockdownStorage();

    public static String getLockdownKeyAliasName(Context context) {
        return lockdownStorage.getString(context.getContentResolver(), LOCKDOWN_KEY_ALIAS_NAME);
    }
    public static String getLockdownKeyHashData(Context context) {
        return lockdownStorage.getString(context.getContentResolver(), LOCKDOWN_KEY_HASH_DATA);
    }
    public static boolean setLockdownWifiEnabled(Context context, boolean enabled) {
        return lockdownStorage.putBoolean(context.getContentResolver(), LOCKDOWN_WIFI_ENABLED, enabled);
    }
    public static boolean setLockdownBluetoothEnabled(Context context, boolean enabled) {
        return lockdownStorage.putBoolean(context.getContentResolver(), LOCKDOWN_BLUETOOTH_ENABLED, enabled);
    }
    /**
     * Writes the alias before the hash. Because && short-circuits, a failed alias write skips the
     * hash write. A false result can also mean the alias was updated but the hash write failed.
     */
    public static boolean setLockdownKey(Context context, String keyAliasName, String keyHashData) {
        return lockdownStorage.putString(context.getContentResolver(), LOCKDOWN_KEY_ALIAS_NAME, keyAliasName) &&
                lockdownStorage.putString(context.getContentResolver(), LOCKDOWN_KEY_HASH_DATA, keyHashData);
    }
    /**
     * Only the hash entry's URI is returned. setLockdownKey writes the hash last, so a change here
     * follows the alias write.
     */
    public static Uri getLockdownChangeUri() {
        return lockdownStorage.getChangeUri(LOCKDOWN_KEY_HASH_DATA);
    }
    /**
     * Counts as locked only when both entries are non-empty. For example, a stored alias with an
     * empty hash counts as unlocked.
     */
    public static boolean isLocked(Context context) {
        return !TextUtils.isEmpty(getLockdownKeyAliasName(context)) &&
                !TextUtils.isEmpty(getLockdownKeyHashData(context));
    }
}
