/*
 * Checks the lockdown key file format, KeyManager loading, and that lockWithFileKey's hash follows
 * the device serial. file() builds key files by hand so each format rule can be broken on its own;
 * tearDown resets the shadowed serial.
 */
package com.norletor.settingsprovider.lockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LockdownKeyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ShadowBuild.reset();
    }

    /**
     * Writes a 4-byte int header, the name in writeUTF form (2-byte length, then its bytes) and
     * dataBytes zero bytes.
     */
    private File file(int header, String name, int dataBytes) throws Exception {
        File file = folder.newFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(header);
            out.writeUTF(name);
            out.write(new byte[dataBytes]);
        }
        return file;
    }

    @Test
    public void keyFileRules() throws Exception {
        int header = 0x4b455931;
        String longest = "n234567890123456789012345678901x";
        // A 32-character name with the accepted header and exactly 1024 data bytes loads.
        assertEquals(longest, new LockdownKey(file(header, longest, 1024)).getName());
        // A wrong header or one data byte too many is rejected as invalid; one byte too few runs
        // out of input with EOFException.
        assertThrows(LockdownKey.InvalidKeyException.class, () -> new LockdownKey(file(header + 1, "k", 1024)));
        assertThrows(LockdownKey.InvalidKeyException.class, () -> new LockdownKey(file(header, "k", 1025)));
        assertThrows(EOFException.class, () -> new LockdownKey(file(header, "k", 1023)));
        // An empty name, a leading space, a newline or 33 characters is refused both when reading
        // and when generating.
        for (String name : new String[]{"", " k", "k\n", longest + "y"}) {
            assertThrows(LockdownKey.InvalidKeyException.class, () -> new LockdownKey(file(header, name, 1024)));
            assertThrows(LockdownKey.InvalidKeyException.class, () -> LockdownKey.generate(name));
        }
        assertThrows(FileNotFoundException.class, () -> new LockdownKey(new File(folder.getRoot(), "none")));

        File saved = folder.newFile();
        LockdownKey key = LockdownKey.generate("k");
        key.save(saved);
        // Header 4 + length 2 + name "k" 1 + key 1024 = 1031 bytes, and reading it back gives an
        // equal key.
        assertEquals(4 + 2 + 1 + 1024, saved.length());
        assertEquals(key, new LockdownKey(saved));
    }

    @Test
    public void keyManagerRules() throws Exception {
        KeyManager manager = new KeyManager("serial");
        // A file with header 0 still reports success but adds no key names; a missing file returns
        // false.
        assertTrue(manager.initFromFile(file(0, "k", 1024)));
        assertTrue(manager.getKeyNames().isEmpty());
        assertFalse(manager.initFromFile(new File("bare.key")));
    }

    @Test
    public void hashDependsOnSerial() throws Exception {
        LockdownHelper helper = new LockdownHelper(context);
        File file = folder.newFile();
        LockdownKey.generate("k").save(file);
        ShadowBuild.setSerial("A1");
        // The same key and serial give the same hash twice.
        String hash = helper.lockWithFileKey(file, null, false).hash;
        assertEquals(hash, helper.lockWithFileKey(file, null, false).hash);
        assertTrue(helper.persistLockdown("k", hash));

        ShadowBuild.setSerial("B2");
        // Under another serial the hash differs and unlocking with the persisted name fails until
        // the serial is restored.
        assertNotEquals(hash, helper.lockWithFileKey(file, null, false).hash);
        assertFalse(helper.unlockWithFileKey(file, "k"));
        ShadowBuild.setSerial("A1");
        assertTrue(helper.unlockWithFileKey(file, "k"));
    }
}
