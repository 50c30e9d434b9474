// Stand-in for the vendor framework library's ScreenShare: only setCanSmartMirrorInstall, which
// sets a Settings.Global flag.
package com.norletor.commonframework.util;

import android.content.Context;
import android.provider.Settings;

public final class ScreenShare {
    /** Settings.Global flag: the mirroring app may be installed on this board. */
    private static final String CAN_SMART_MIRROR_INSTALL = "can_smart_mirror_install";

    private ScreenShare() {
    }

    public static boolean setCanSmartMirrorInstall(Context context) {
        return Settings.Global.putInt(context.getContentResolver(), CAN_SMART_MIRROR_INSTALL, 1);
    }
}
