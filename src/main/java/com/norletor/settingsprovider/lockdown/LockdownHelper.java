package com.norletor.settingsprovider.lockdown;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * Lockdown system.
 */
public class LockdownHelper {
    private static final String LOG_TAG = "LockdownManager";

    /**
     * Developer options and ADB are turned off on lock for every build type except userdebug.
     */
    private static boolean LOCKDOWN_DISABLE_ADB = !Build.TYPE.equals("userdebug");

    private final Context mContext;

    public LockdownHelper(Context context) {
        mContext = context;
    }

    /**
     * Gets the name of the lock key
     *
     * @return the key name
     */
    public String getLockKeyName() {
        return LockdownSharedData.getLockdownKeyAliasName(mContext);
    }

    /**
     * Check the lockdown status
     *
     * @return true is the system is locked, false otherwise
     */
    public boolean isLocked() {
        return LockdownSharedData.isLocked(mContext);
    }

    /**
     * Create a lock key from a keystore file and lock the system
     *
     * @param keyFile the keystore file
     * @param currentKeyName optional key name in the keystore file
     * @param overwrite if true, and the key currentKeyName already exists, the key is overwritten
     * @return key info if successful
     */
    public KeyInfo lockWithFileKey(File keyFile, String currentKeyName, boolean overwrite) {
        // A fresh KeyManager per call, so no key state carries over between calls.
        KeyManager keyManager = createKeyManager();
        if (!keyManager.initFromFile(keyFile)) {
            Log.e(LOG_TAG, "lockWithFileKey: Failed to init key manager");
            return null;
        }
        if (currentKeyName != null) {
            // An existing key is replaced only when overwrite is set. Otherwise its current hash
            // is returned.
            if (keyManager.isKeyExists(currentKeyName) && overwrite) {
                Log.d(LOG_TAG, "lockWithFileKey: remove old key " + currentKeyName);
                if (!keyManager.removeKey(currentKeyName)) {
                    Log.e(LOG_TAG, "lockWithFileKey: Failed to remove old key");
                    return null;
                }
            }
            if (!keyManager.isKeyExists(currentKeyName)) {
                Log.d(LOG_TAG, "lockWithFileKey: Creating new key " + currentKeyName);
                // The new key is written under keyFile's own name in keyFile's directory.
                if (!keyManager.createKey(keyFile.getName(), currentKeyName)) {
                    Log.e(LOG_TAG, "lockWithFileKey: Failed to create a key");
                    return null;
                }
            }
            // This does not lock. The caller passes the returned name and hash to persistLockdown.
            return new KeyInfo(currentKeyName, keyManager.getKeyHash(currentKeyName));
        } else {
            // initFromFile loads a single file holding one key, so this list has at most one
            // entry.
            List<String> existingKeys = keyManager.getKeyNames();
            if (existingKeys.isEmpty()) {
                Log.e(LOG_TAG, "lockWithFileKey: Failed to init key manager");
                return null;
            }
            return new KeyInfo(existingKeys.get(0), keyManager.getKeyHash(existingKeys.get(0)));
        }
    }

    /**
     * Unlock and remove key data from a keyfile
     *
     * @param keyFile   the keystore file
     * @param lockKeyName the existing key name in the keystore file
     * @return true if successful
     */
    public boolean unlockWithFileKey(File keyFile, String lockKeyName) {
        KeyManager keyManager = createKeyManager();
        // A failed init and a missing key both return the same false.
        if (!keyManager.initFromFile(keyFile) || !keyManager.isKeyExists(lockKeyName)) {
            Log.w(LOG_TAG, "unlockWithFileKey: no key found");
            return false;
        }
        String keyHashData = LockdownSharedData.getLockdownKeyHashData(mContext);
        // The stored hash must match the one derived from the key file with this device's serial.
        if (!keyManager.validate(lockKeyName, keyHashData)) {
            Log.e(LOG_TAG, "unlockWithFileKey: failed to validate with key " + lockKeyName);
            return false;
        }

        // Successful unlock, here we remove the stored lock data
        if (!LockdownSharedData.setLockdownKey(mContext, null, null)) {
            Log.e(LOG_TAG, "unlockWithFileKey: failed to store unlock data");
            return false;
        }
        return true;
    }

    /**
     * Locks the system with the provided key name and key hash data
     *
     * @param keyName the key name of the key used to lock
     * @param keyHashData the hash data of the key used to lock
     * @return true if successful
     */
    public boolean persistLockdown(String keyName, String keyHashData) {
        // Both values must be non-empty, because isLocked treats either one being empty as
        // unlocked.
        if (TextUtils.isEmpty(keyName) || TextUtils.isEmpty(keyHashData)) {
            Log.e(LOG_TAG, "persistLockdown: invalid lock key name or hash");
            return false;
        }


        // An existing lock is never replaced. It must be unlocked first.
        if (LockdownSharedData.isLocked(mContext)) {
            Log.e(LOG_TAG, "persistLockdown: failed to lock already locked board");
            return false;
        }

        // Developer options are turned off before the key is stored. They stay off if storing
        // fails afterwards.
        if (LOCKDOWN_DISABLE_ADB && !lockDeveloperOptions()) {
            Log.e(LOG_TAG, "persistLockdown: failed to lock board");
            return false;
        }

        if (!LockdownSharedData.setLockdownKey(mContext, keyName, keyHashData)) {
            Log.e(LOG_TAG, "persistLockdown: failed to store lock data");
            return false;
        }


        return true;
    }

    /**
     * Disable development settings options and adb.
     * @return true if successful
     */
    public boolean lockDeveloperOptions() {
        // Both writes run even when the first one fails.
        boolean setting = Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        boolean adb = Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        return setting && adb;
    }

    private static KeyManager createKeyManager() {
        // The device serial is the hash password, so one key file yields a different hash on each
        // device. Build.getSerial() throws SecurityException without the privileged phone-state
        // permission.
        return new KeyManager(Build.getSerial());
    }

    /**
     * Data class containing information about the inserted lock key
     */
    public static class KeyInfo {
        public final String name;
        public final String hash;

        public KeyInfo(String keyName, String keyHash) {
            this.name = keyName;
            this.hash = keyHash;
        }
    }
}
