package com.norletor.smartregionapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Process;
import android.util.Log;

import com.norletor.smartregionapi.IPC.RegionRequestHandler;

public class SMARTRegionSystemManager extends SMARTRegionManager implements IRegionSystemService {

    private static String TAG = "SMARTRegionSystemManager";

    private RegionRequestHandler handler;
    private Messenger messenger;

    private static boolean isSystemApp(Context context){

        int callingUid = Binder.getCallingUid();
        // root (0) or system uid
        if (callingUid == 0 || callingUid == Process.SYSTEM_UID)
            return true;

        final String packageName = context.getPackageName();
        boolean systemApp = false;

        try {
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            systemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            Log.e(TAG, "App info not found: ", e);
        }

        return systemApp;
    }

    public SMARTRegionSystemManager(Context context) throws SecurityException {
        super(context);
        if (!isSystemApp(context))
            throw new SecurityException(TAG + ": system API is not allowed in non-system app");
        handler = new RegionRequestHandler();
        messenger = new Messenger(handler);
    }

    /**
     * Public API
     * Set region with given code.
     *
     * @param regionCode code (e.g. "D1")
     * @param explicit whether the switch was explicitly requested by the user
     */
    public IRegionSwitchListener.RegionSwitchResult switchRegion(String regionCode, boolean explicit) {

        Bundle args = new Bundle();
        args.putString("REGION_PARAMETER", regionCode);
        args.putBoolean("REGION_EXPLICIT_USER_ACTION_PARAMETER", explicit);

        if (handler.hasSwitchListener() && messenger != null)
            args.putParcelable("RESULT_MESSENGER", messenger);

        try {
            String result = requestWithMethod("METHOD_SWITCH_REGION", args, "REGION_SWITCH_RESULT");
            return IRegionSwitchListener.RegionSwitchResult.valueOf(result);
        } catch (SecurityException e) {
            Log.e(TAG, "switchRegion failed: " + e);
            return IRegionSwitchListener.RegionSwitchResult.FAILED_SECURITY_EXCEPTION;
        } catch (Exception e) {
            Log.e(TAG, "switchRegion failed: " + e);
            return IRegionSwitchListener.RegionSwitchResult.FAILED;
        }
    }

    /**
     * Public API (from system app only)
     * Optional callback to set extended listener for more detailed switch results.
     * Callback is invoked on the main application thread.
     *
     * @param switchListener - callback invoked when the operation completes
     */
    public void setSwitchListener(IRegionSwitchListener switchListener) {
        handler.setSwitchListener(switchListener);
    }
}
