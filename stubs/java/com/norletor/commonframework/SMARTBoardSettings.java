// Stand-in for the vendor framework library's SMARTBoardSettings: the board product id is a
// Settings.Global value, and subscribers hear of its changes through a ContentObserver.
package com.norletor.commonframework;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

public class SMARTBoardSettings {
    private static final String TAG = "SMARTBoardSettings";
    /** The key subscribers are told when the board product id changes. */
    public static final String KEY_BOARD_PRODUCT_ID = "SMART_SYSINFO_BOARD_PRODUCT_ID";
    /** Settings.Global value holding the board product id; 0 when unset. */
    private static final String BOARD_PRODUCT_ID = "smart_sysinfo_board_product_id";

    public abstract static class OnSettingChangedListener {
        public abstract void onSettingChanged(String key, Object value);
    }

    private final Context context;

    private SMARTBoardSettings(Context context) {
        this.context = context;
    }

    public static SMARTBoardSettings create(Context context) {
        return new SMARTBoardSettings(context);
    }

    public int getBoardPid() {
        return Settings.Global.getInt(context.getContentResolver(), BOARD_PRODUCT_ID, 0);
    }

    /** Calls the listener on the main thread each time the product id takes a new value. */
    public void subscribe(final OnSettingChangedListener listener) {
        final int[] last = {getBoardPid()};
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(BOARD_PRODUCT_ID),
                false, new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        int pid = getBoardPid();
                        if (pid != last[0]) {
                            last[0] = pid;
                            Log.d(TAG, "Board product id changed: " + pid);
                            listener.onSettingChanged(KEY_BOARD_PRODUCT_ID, pid);
                        }
                    }
                });
    }
}
