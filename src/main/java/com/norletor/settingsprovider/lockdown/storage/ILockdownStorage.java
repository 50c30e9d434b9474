/*
 * Describes where lockdown fields live: callers read and write string or boolean values by field
 * name, and get a URI to watch for changes.
 */
package com.norletor.settingsprovider.lockdown.storage;

import android.content.ContentResolver;
import android.net.Uri;

public interface ILockdownStorage {

    Uri getChangeUri(String field);

    String getString(ContentResolver resolver, String field);

    boolean putString(ContentResolver resolver, String field, String value);

    boolean putBoolean(ContentResolver resolver, String field, Boolean value);
}
