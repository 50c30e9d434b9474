// Stand-in for the vendor framework library's CommonFrameworkUtils: only isNoIqEnabled, read from
// a Settings.Global flag.
package com.norletor.commonframework;

import android.content.Context;
import android.provider.Settings;

public final class CommonFrameworkUtils {
    /** Settings.Global flag: 1 when the board runs without IQ (no-IQ mode). Unset means IQ mode. */
    private static final String NO_IQ_ENABLED = "no_iq_enabled";

    private CommonFrameworkUtils() {
    }

    public static boolean isNoIqEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), NO_IQ_ENABLED, 0) != 0;
    }
}
