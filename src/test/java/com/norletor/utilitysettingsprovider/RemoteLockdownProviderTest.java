/*
 * Tests the remote lockdown provider through ContentResolver.call. The method name is
 * lock_settings or unlock_settings, the argument is a key file path and a "force" extra is passed,
 * and the returned "status" is 1 when the call is accepted and 0 when it is refused. Each test
 * creates key files in a temporary folder and checks the effect through LockdownSharedData, global
 * settings, the tracked metric events and the name of the security section's lockdown_key row.
 * tearDown resets the calling uid and the tracked events, because both would otherwise carry over
 * to the next test.
 */
package com.norletor.utilitysettingsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.norletor.commonframework.metrics.EventManager;
import com.norletor.settingsprovider.lockdown.LockdownKey;
import com.norletor.settingsprovider.lockdown.LockdownSharedData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RemoteLockdownProviderTest {
    /**
     * Authority of the remote lockdown provider. Every call goes to this URI.
     */
    private static final Uri URI = Uri.parse("content://com.norletor.utilitysettingsprovider.remotelockdown");

    /**
     * Each test gets a fresh folder, which is deleted afterwards, so key files never leak between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Puts back the default calling uid set in forceOnlyForSystemUid and clears the tracked
     * events, so get(0) in lockThenUnlock sees only that test's event.
     */
    @After
    public void tearDown() {
        ShadowBinder.reset();
        EventManager.getInstance(app).reset();
    }

    /**
     * Generates a key with the given alias, saves it to a new file and returns the path used as
     * the call argument. Two keys made with the same name are still different keys, which
     * refusedCalls relies on.
     */
    private String key(String name) throws Exception {
        File file = folder.newFile();
        LockdownKey.generate(name).save(file);
        return file.getPath();
    }

    /**
     * The force flag travels as the int 1 or 0. Bundle.getInt returns 0 when "status" is missing,
     * so a reply without a status reads as a refusal.
     */
    private int call(String method, String arg, boolean force) {
        Bundle extras = new Bundle();
        extras.putInt("force", force ? 1 : 0);
        return resolver.call(URI, method, arg, extras).getInt("status");
    }

    /**
     * Idles the main looper first, so a lock state change posted by the provider reaches the
     * security section before its row is read.
     */
    private String lockdownFieldName() {
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = resolver.query(Uri.parse(
                "content://com.norletor.utilitysettingsprovider.security/Settings/lockdown_key"), null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("name"));
        }
    }

    @Test
    public void lockThenUnlock() throws Exception {
        String key = key("Room 12");
        // ADB is turned on first, so the test can see a normal lock turn it off, while a forced
        // lock in forceOnlyForSystemUid leaves it on.
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        assertEquals("Lock settings", lockdownFieldName());

        assertEquals(1, call("lock_settings", key, false));
        assertEquals("Room 12", LockdownSharedData.getLockdownKeyAliasName(app));
        assertEquals(1, Settings.Global.getInt(resolver, "LOCKDOWN_WIFI_ENABLED", -1));
        assertEquals(0, Settings.Global.getInt(resolver, "LOCKDOWN_BLUETOOTH_ENABLED", -1));
        assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, -1));
        // The lock is expected to be the first event tracked since tearDown cleared the list.
        assertEquals("Settings Locked", EventManager.getInstance(app).getTrackedEvents().get(0).getString("event_name"));
        assertEquals("Unlock settings", lockdownFieldName());

        assertEquals(1, call("unlock_settings", key, false));
        assertFalse(LockdownSharedData.isLocked(app));
        assertEquals("Lock settings", lockdownFieldName());
    }

    @Test
    public void refusedCalls() throws Exception {
        // An empty file, which is not a valid key.
        String bad = folder.newFile().getPath();
        // An empty path and an invalid file are both refused while unlocked, yet an unlock with
        // the invalid file returns 1 because nothing is locked.
        assertEquals(0, call("lock_settings", "", false));
        assertEquals(0, call("lock_settings", bad, false));
        assertEquals(1, call("unlock_settings", bad, false)); // not locked

        String key = key("k");
        assertEquals(1, call("lock_settings", key, false));
        String hash = LockdownSharedData.getLockdownKeyHashData(app);
        // While locked, a second lock with another key is refused, as are unlocks with a key of
        // the same name, a key of another name, or the invalid file.
        assertEquals(0, call("lock_settings", key("other"), false));
        assertEquals(0, call("unlock_settings", key("k"), false)); // same name, other key
        assertEquals(0, call("unlock_settings", key("other"), false));
        assertEquals(0, call("unlock_settings", bad, false));
        // An unknown method name returns status 0.
        assertEquals(0, call("lock", key, false));
        // After all the refused calls, the alias and the stored hash are still those of the first
        // lock.
        assertEquals("k", LockdownSharedData.getLockdownKeyAliasName(app));
        assertEquals(hash, LockdownSharedData.getLockdownKeyHashData(app));
    }

    @Test
    public void forceOnlyForSystemUid() throws Exception {
        String key = key("k");
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        // With the default calling uid, force does not bypass the normal path and the call is
        // refused.
        assertEquals(0, call("lock_settings", key, true));
        assertFalse(LockdownSharedData.isLocked(app));

        // With the system uid, a forced lock is accepted and ADB stays at 1 instead of being
        // turned off.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertEquals(1, call("lock_settings", key, true));
        assertEquals("k", LockdownSharedData.getLockdownKeyAliasName(app));
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, -1));

        ShadowBinder.reset();
        // A forced unlock with no key is refused for a non-system caller and accepted for the
        // system uid.
        assertEquals(0, call("unlock_settings", null, true));
        assertTrue(LockdownSharedData.isLocked(app));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertEquals(1, call("unlock_settings", null, true));
        assertFalse(LockdownSharedData.isLocked(app));
    }
}
