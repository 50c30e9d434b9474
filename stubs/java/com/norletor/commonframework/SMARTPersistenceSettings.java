// Stand-in for the vendor framework library's SMARTPersistenceSettings: only isIqEnabled, read from
// a Settings.Global flag.
package com.norletor.commonframework;

import android.content.Context;
import android.provider.Settings;

public class SMARTPersistenceSettings {
    /** Settings.Global flag: IQ personalization (sign-in) is on. Unset counts as on. */
    private static final String IQ_ENABLED = "iq_enabled";

    private final Context context;

    public SMARTPersistenceSettings(Context context) {
        this.context = context;
    }

    public boolean isIqEnabled() {
        return Settings.Global.getInt(context.getContentResolver(), IQ_ENABLED, 1) != 0;
    }
}
