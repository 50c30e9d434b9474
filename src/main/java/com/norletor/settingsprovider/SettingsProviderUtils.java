package com.norletor.settingsprovider;

import android.os.UserHandle;

public final class SettingsProviderUtils {

    /**
     * @return true when this process runs as user 0, the board's default user.
     */
    public static boolean isDefaultUser() {
        return UserHandle.myUserId() == 0;
    }

    private SettingsProviderUtils() {
    }
}
