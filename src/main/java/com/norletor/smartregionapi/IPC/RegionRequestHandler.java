/*
 * Receives result messages on the main looper and forwards them to registered listeners. The
 * Bundle's METHOD entry selects the mapping-fetch or region-switch path, and the matching result
 * string is converted to its enum constant before the callback. Messages that match neither path
 * fall through to the default Handler handling.
 */
package com.norletor.smartregionapi.IPC;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norletor.smartregionapi.IRegionRequestListener;
import com.norletor.smartregionapi.IRegionSwitchListener;

public class RegionRequestHandler extends Handler {

    /**
     * Both listeners are volatile so that a value set from another thread is seen by handleMessage
     * on the main thread.
     */
    private volatile IRegionRequestListener requestListener;
    private volatile IRegionSwitchListener switchListener;

    public RegionRequestHandler() {
        super(Looper.getMainLooper());
    }

    public void setSwitchListener(IRegionSwitchListener switchListener) {
        this.switchListener = switchListener;
    }

    public boolean hasSwitchListener() {
        return switchListener != null;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();

        if (data != null && data.containsKey("METHOD")) {
            String method = data.getString("METHOD");
            if ("METHOD_FETCH_MAPPING".equals(method) && data.containsKey("REQUEST_RESULT")) {
                try {
                    // Copied to a local so that a concurrent change cannot make the field null
                    // between the check and the call.
                    IRegionRequestListener localRequestListener = requestListener;
                    if (localRequestListener != null)
                        localRequestListener.onMappingFetchResult(IRegionRequestListener.RegionResponse.valueOf(data.getString("REQUEST_RESULT")));
                } catch (Exception e1) {
                    // A result string that names no constant makes valueOf throw, as does a null
                    // one; the exception is logged and the message still counts as handled.
                    Log.e("RegionRequestHandler", e1.toString());
                }
                return;
            }
            else if ("METHOD_SWITCH_REGION".equals(method) && data.containsKey("REGION_SWITCH_RESULT")) {
                try {
                    IRegionSwitchListener localSwitchListener = switchListener;
                    if (localSwitchListener != null)
                        localSwitchListener.onRegionSwitchResult(IRegionSwitchListener.RegionSwitchResult.valueOf(data.getString("REGION_SWITCH_RESULT")));
                } catch (Exception e1) {
                    Log.e("RegionRequestHandler", e1.toString());
                }
                return;
            }
        }
        super.handleMessage(msg);
    }
}
