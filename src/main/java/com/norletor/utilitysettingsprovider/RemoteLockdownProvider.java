/*
 * Content provider that locks or unlocks settings lockdown through call(), with the key file path
 * passed as the string argument. A lock derives a key name and hash from the file through
 * LockdownHelper, persists them, then records the current Wi-Fi and Bluetooth states; an unlock
 * checks the file against the stored key name. A force flag in the extras lets the system uid set
 * or clear the stored key directly. Each successful call sends an analytics event. The query,
 * insert, update, delete and getType methods return only null or 0.
 */
package com.norletor.utilitysettingsprovider;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.SMARTBuild;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.settingsprovider.lockdown.LockdownHelper;
import com.norletor.settingsprovider.lockdown.LockdownSharedData;

import java.io.File;

public class RemoteLockdownProvider extends ContentProvider {

    /**
     * Held around the LockdownHelper work in both lock and unlock; a forced unlock returns before
     * reaching it.
     */
    private final Object mSyncObject = new Object();
    private LockdownHelper mLockdownHelper;

    @Override
    public boolean onCreate() {
        mLockdownHelper = new LockdownHelper(getContext());

        // Initialize mix panel data
        MixPanelWrapper.initializeCommonData(getContext().getApplicationContext());
        // Analytics sending follows the share-data-usage advanced setting, read once here at
        // creation.
        boolean improveExperienceSwitch = AdvancedSettings.isShareDataUsageEnabled(getContext(), true);
        if (improveExperienceSwitch) {
            MixPanelWrapper.setEnabled(true);
        } else {
            MixPanelWrapper.setEnabled(false);
        }

        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {

        Log.d("RemoteLockdownProvider", "call: " + method + " (" + arg + "," + extras + ")");

        boolean success = false;
        boolean isLocking = false;

        if ("lock_settings".equals(method)) {
            // Any nonzero integer under "force" requests a forced operation; missing extras or a
            // missing key mean 0.
            boolean forceFlag = extras != null && extras.getInt("force", 0) != 0;
            success = lockSettings(arg, forceFlag);
            isLocking = true;
        } else if ("unlock_settings".equals(method)) {
            boolean forceFlag = extras != null && extras.getInt("force", 0) != 0;
            success = unlockSettings(arg, forceFlag);
        } else {
            Log.w("RemoteLockdownProvider", "Unknown call method: " + method);
        }

        // Unknown methods leave success false, so they send no event and return status 0.
        if(success) {
            sendMixPanelEvent(isLocking);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("status", success ? 1 : 0);

        return bundle;
    }

    private boolean lockSettings(String keyFilePath, boolean forced) {
        Log.d("RemoteLockdownProvider", "lockSettings: " + keyFilePath + " (force="+forced+")");
        // Permission is checked before the path, so a forced lock from any uid other than system
        // fails even with a valid file.
        if(forced && !checkCallingPermission()){
            Log.e("RemoteLockdownProvider", "lockSettings: no permission to force lock");
            return false;
        }

        if(TextUtils.isEmpty(keyFilePath)) {
            Log.e("RemoteLockdownProvider", "lockSettings: key file - null");
            return false;
        }

        boolean status = false;

        File keyFile = new File(keyFilePath);
        synchronized (mSyncObject) {
            try {

                // Only a result carrying a hash goes on; a null result or a null hash leaves
                // status false.
                LockdownHelper.KeyInfo keyInfo = mLockdownHelper.lockWithFileKey(keyFile, null, false);
                if (keyInfo != null && keyInfo.hash != null) {

                    // A forced lock writes the key straight to shared lockdown data; otherwise the
                    // helper persists it.
                    if (forced)
                        status = LockdownSharedData.setLockdownKey(getContext(), keyInfo.name, keyInfo.hash);
                    else
                        status = mLockdownHelper.persistLockdown(keyInfo.name, keyInfo.hash);

                    // The radio states are recorded only after the key is stored, and each write
                    // runs only if the previous one succeeded, so status turns false as soon as
                    // one step fails.
                    if (status) {
                        status = LockdownSharedData.setLockdownWifiEnabled(getContext(), isWifiEnabled());
                        if(status)
                            status = LockdownSharedData.setLockdownBluetoothEnabled(getContext(), isBluetoothEnabled());
                    }
                }

            } catch (Exception e) {
                // The exception is logged, and status keeps whatever value the last completed step
                // set.
                Log.e("RemoteLockdownProvider", "lockSettings: ", e);
            }
        }

        Log.i("RemoteLockdownProvider", "lockSettings: with key file " + keyFilePath + " complete with status: " + status);

        return status;
    }

    private boolean unlockSettings(String keyFilePath, boolean forced) {
        Log.d("RemoteLockdownProvider", "unlockSettings: " + keyFilePath + " (force="+forced+")");
        if(forced) {
            if(!checkCallingPermission()){
                Log.e("RemoteLockdownProvider", "unlockSettings: no permission to force unlock");
                return false;
            } else {
                // A forced unlock ignores the key file and clears both the stored key name and
                // hash, outside the lock.
                return LockdownSharedData.setLockdownKey(getContext(), null, null);
            }
        }

        if(TextUtils.isEmpty(keyFilePath)) {
            Log.e("RemoteLockdownProvider", "unlockSettings: key file - null");
            return false;
        }

        boolean status = false;

        File keyFile = new File(keyFilePath);
        synchronized (mSyncObject) {
            try {
                // The file is checked against the currently stored key name; an already unlocked
                // state counts as success.
                if (mLockdownHelper.isLocked()) {
                    String keyName = mLockdownHelper.getLockKeyName();
                    status = mLockdownHelper.unlockWithFileKey(keyFile, keyName);
                }
                else {
                    Log.i("RemoteLockdownProvider", "unlockSettings: board is not locked already");
                    status = true;
                }

            } catch (Exception e) {
                Log.e("RemoteLockdownProvider", "unlockSettings: ", e);
            }
        }

        Log.i("RemoteLockdownProvider", "unlockSettings: with key file " + keyFilePath + " complete with status: " + status);

        return status;
    }

    private void sendMixPanelEvent(boolean locking) {
        // Lock and unlock events differ only in the action name; both carry the firmware build
        // version and the source "RM".
        int actionResources = locking ?
                R.string.action_settings_lock :
                R.string.action_settings_unlock;

        MixPanelWrapper.track(
                getContext().getApplicationContext(),
                actionResources,
                new Pair[]{new Pair<>(R.string.param_fw_version, SMARTBuild.BUILD_VERSION),
                new Pair<>(R.string.param_source, "RM")});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // Only the system uid is allowed to force lock or unlock
    private boolean checkCallingPermission(){
        // On rejection the calling pid and the package name for the calling uid are logged.
        if (Binder.getCallingUid() != Process.SYSTEM_UID) {
            String packageName = getContext().getPackageManager().getNameForUid(Binder.getCallingUid());
            Log.e("RemoteLockdownProvider", "access denied for pid: "+Binder.getCallingPid()+", uid: "+packageName);
            return false;
        }
        return true;
    }

    public boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    public boolean isBluetoothEnabled() {
        boolean enabled = false;
        // A device without a Bluetooth adapter reports Bluetooth as disabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            enabled = bluetoothAdapter.isEnabled();
        }
        return enabled;
    }
}
