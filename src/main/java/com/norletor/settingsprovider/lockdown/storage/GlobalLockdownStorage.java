/*
 * Backs the lockdown storage contract with the device-wide Settings.Global table, so each read,
 * write and change URI for a field name refers to the same global key.
 */
package com.norletor.settingsprovider.lockdown.storage;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

public class GlobalLockdownStorage implements ILockdownStorage {

    @Override
    public Uri getChangeUri(String field) {
        return Settings.Global.getUriFor(field);
    }

    @Override
    public String getString(ContentResolver resolver, String field) {
        return Settings.Global.getString(resolver, field);
    }

    @Override
    public boolean putString(ContentResolver resolver, String field, String value) {
        return Settings.Global.putString(resolver, field, value);
    }

    @Override
    public boolean putBoolean(ContentResolver resolver, String field, Boolean value) {
        // Booleans are stored as the integer 1 for true and 0 for false rather than as a string.
        return Settings.Global.putInt(resolver, field, value ? 1 : 0);
    }
}
