// Stand-in for the vendor framework library's SMARTIQProManager: whether the IQ Pro feature is
// available and its launcher is enabled, each a Settings.Global flag.
package com.norletor.commonframework.iqpro;

import android.content.Context;
import android.provider.Settings;

public class SMARTIQProManager {
    /** Settings.Global flag: the IQ Pro feature is available on this board. Unset means no. */
    private static final String FEATURE_AVAILABLE = "iq_pro_feature_available";
    /** Settings.Global flag: the IQ Pro launcher is enabled. Unset means no. */
    private static final String LAUNCHER_ENABLED = "iq_pro_launcher_enabled";

    private final Context context;

    public SMARTIQProManager(Context context) {
        this.context = context;
    }

    public boolean isIQProFeatureAvailable() {
        return Settings.Global.getInt(context.getContentResolver(), FEATURE_AVAILABLE, 0) != 0;
    }

    public boolean checkIQProLauncherEnabled() {
        return Settings.Global.getInt(context.getContentResolver(), LAUNCHER_ENABLED, 0) != 0;
    }
}
