/*
 * Exercises the section contract purely through a ContentResolver, the way a client sees it. A
 * section row sits at the authority root, the field list under "Settings", one field under
 * "Settings/<id>" and its options under ".../options". Writes go through an update carrying a
 * "value" column, and checks through a "validate" call. The helpers at the bottom build field URIs
 * and read columns by name, so the assertions do not depend on column order. Lockdown state
 * persists through LockdownSharedData across test methods, so the @After step clears it.
 */
package com.norletor.settingsprovider.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.norletor.settingsprovider.lockdown.LockdownSharedData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The section contract, through the sections as the manifest registers them.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseSMARTSettingProviderTest {
    /**
     * No provider is set up in this class, so these authorities resolve only through the providers
     * the manifest registers.
     */
    private static final Uri SECURITY = Uri.parse("content://com.norletor.utilitysettingsprovider.security");
    private static final Uri DIAGNOSTICS = Uri.parse("content://com.norletor.utilitysettingsprovider.diagnostics");
    private static final Uri APPS = Uri.parse("content://com.norletor.utilitysettingsprovider.installedapps");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Clears the lockdown key and hash so that a locked state set by one test cannot hide fields
     * or sections in the next.
     */
    @After
    public void unlock() {
        LockdownSharedData.setLockdownKey(app, null, null);
    }

    @Test
    public void contractPaths() {
        // Every column is read with getString, so numeric columns such as priority and disabled
        // compare as strings like "700" and "0".
        Cursor section = query(SECURITY);
        assertEquals("Security", get(section, "name"));
        assertEquals("system", get(section, "category"));
        assertEquals("700", get(section, "priority"));
        assertEquals("0", get(section, "disabled"));

        // The checks after moveToFirst and moveToNext rely on the field list's order: lockdown_key
        // first, show_password_key second.
        Cursor fields = resolver.query(Uri.withAppendedPath(SECURITY, "Settings"), null, null, null, null);
        fields.moveToFirst();
        assertEquals("lockdown_key", get(fields, "id"));
        fields.moveToNext();
        assertEquals("show_password_key", get(fields, "id"));

        Cursor field = query(field(SECURITY, "show_password_key"));
        assertEquals("Make passwords visible", get(field, "name"));
        assertEquals("Boolean", get(field, "type"));
        assertEquals("true", get(field, "value"));

        // Options come back as key/value rows; the first option of InstallCerts carries the intent
        // action it launches.
        Cursor options = resolver.query(Uri.withAppendedPath(field(SECURITY, "InstallCerts"), "options"), null, null, null, null);
        options.moveToFirst();
        assertEquals("action", get(options, "key"));
        assertEquals("com.norletor.credentials.INSTALL_CERTIFICATE", get(options, "value"));

        // The update reports one changed row and writes through to Settings.System; the default of
        // 1 passed to getInt means reading 0 proves the write happened.
        assertEquals(1, update(field(SECURITY, "show_password_key"), "false"));
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.TEXT_SHOW_PASSWORD, 1));

        // An Action runs its action.
        assertEquals(1, update(field(DIAGNOSTICS, "SaveLogFileUsb"), null));
        assertEquals("com.norletor.utilitysettingsprovider.LOG_CAPTURE_SAVE",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void valuesAreTypedByTheField() {
        // A Boolean field gets a Boolean, whatever form the UI sends.
        assertEquals(1, update(field(SECURITY, "show_password_key"), "0"));
        assertEquals("false", get(query(field(SECURITY, "show_password_key")), "value"));
        // A Choice field gets a String.
        ContentValues values = new ContentValues();
        // An Integer -2 is put here instead of a String; the Choice field stores it as the String
        // "-2".
        values.put("value", -2);
        assertEquals(1, resolver.update(field(SECURITY, "board_reset_policy_key"), values, null, null));
        assertEquals("-2", get(query(field(SECURITY, "board_reset_policy_key")), "value"));
    }

    @Test
    public void unknownFieldHasNoRowOptionsOrUpdate() {
        // An unknown id yields an empty cursor rather than null, so moveToFirst is checked
        // directly instead of going through the query helper.
        assertFalse(resolver.query(field(SECURITY, "nope"), null, null, null, null).moveToFirst());
        assertFalse(resolver.query(Uri.withAppendedPath(field(SECURITY, "nope"), "options"), null, null, null, null).moveToFirst());
        assertEquals(0, update(field(SECURITY, "nope"), "1"));
        // Validating an unknown id answers "Allowed" rather than failing or returning null.
        assertEquals("Allowed", resolver.call(SECURITY, "validate", "nope", new Bundle()).getString("type"));
    }

    @Test
    public void validateWithoutCallback() {
        // chatty_logs is validated against the diagnostics section; with no callback the answer is
        // a bare "Allowed" with no title.
        Bundle allowed = validate("chatty_logs");
        assertEquals("Allowed", allowed.getString("type"));
        assertNull(allowed.getString("title"));
    }

    @Test
    public void lockedBoardHidesInvisibleFieldsAndSections() {
        // With this Global flag set to 1, the installed-apps section starts enabled, giving a
        // baseline before the lock.
        Settings.Global.putInt(resolver, "iq_pro_feature_available", 1);
        assertEquals("0", get(query(APPS), "disabled"));
        assertEquals("0", get(query(field(SECURITY, "InstallCerts")), "flags"));

        // Setting the lockdown key makes the provider react on the main looper; idling it lets
        // that happen before the next queries.
        LockdownSharedData.setLockdownKey(app, "key", "hash");
        shadowOf(Looper.getMainLooper()).idle();

        // Invisible behaviour: the field turns invisible and the section disabled.
        assertEquals("2", get(query(field(SECURITY, "InstallCerts")), "flags"));
        assertEquals("1", get(query(APPS), "disabled"));
        // Accessible behaviour: unchanged.
        assertEquals("0", get(query(field(SECURITY, "lockdown_key")), "flags"));
        assertEquals("0", get(query(SECURITY), "disabled"));
    }

    private static Uri field(Uri section, String id) {
        return Uri.withAppendedPath(section, "Settings/" + id);
    }

    /**
     * Leaves the cursor open and on its first row, ignoring whether a row exists, so callers that
     * expect a row read column values straight away.
     */
    private Cursor query(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * ContentValues keeps a null value as null, which is what the Action updates send.
     */
    private int update(Uri uri, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        return resolver.update(uri, values, null, null);
    }

    /**
     * Unlike the diagnostics test's helper, this one sends an empty-string "value" in the extras.
     */
    private Bundle validate(String id) {
        Bundle extras = new Bundle();
        extras.putString("value", "");
        return resolver.call(DIAGNOSTICS, "validate", id, extras);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a renamed
     * column fails loudly instead of reading a wrong index.
     */
    private static String get(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
