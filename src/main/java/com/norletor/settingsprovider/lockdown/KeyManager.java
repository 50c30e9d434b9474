package com.norletor.settingsprovider.lockdown;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.SyncFailedException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates, loads and validates lock keys
 */
class KeyManager {
    private static final String LOG_TAG = "Lockdown:KeyManager";

    /**
     * This value is mixed into every stored hash, so hashes only match those made with the same
     * password.
     */
    private final String mPassword;
    private final FilenameFilter mKeysFileFilter = new KeyFilenameFilter();
    /**
     * Keyed by key name, so names are unique within one instance.
     */
    private final Map<String, KeyInfo> mKeyInfo = new HashMap<>();
    private String mStoragePath;

    /**
     * Constructor for KeyManager.
     *
     * @param password password used for the hashing of keys.
     */
    public KeyManager(String password) {
        mPassword = password;
    }

    /**
     * Initialize the KeyManager with the key file. To simply load the key from the
     * existing key file, call it with the existing key file name.
     *
     * @param keysFile the key file with the path
     * @return true if the file is loaded successfully
     */
    public boolean initFromFile(File keysFile) {
        Log.d(LOG_TAG, "initFromFile(): " + keysFile);
        try {
            // Cleared first so that keys from an earlier init never survive a failed or empty
            // load.
            mKeyInfo.clear();
            mStoragePath = keysFile.getParent();
            // getParent() is null for a bare file name. A directory is required because every
            // later file access resolves against it.
            if (mStoragePath != null) {
                // A missing file is not an error: init succeeds with no keys, so createKey can
                // write the file.
                if (keysFile.exists()) {
                    // loadKey's result is ignored, so an unreadable file still returns true, with
                    // no keys loaded.
                    loadKey(keysFile.getName());
                }
                return true;
            } else {
                Log.e(LOG_TAG, "Invalid key file name: " + keysFile);
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to load key: " + keysFile, e);
            return false;
        }
    }

    /**
     * Checks if the key exists in the KeyManager
     *
     * @param keyName the key name
     * @return true if key exists
     */
    public boolean isKeyExists(String keyName) {
        return mKeyInfo.containsKey(keyName);
    }

    /**
     * Creates a key using the filename and name provided as arguments.
     *
     * @param keyFileName file name to create the key to
     * @param keyName     name of the key to create
     * @return true if the key was created successfully
     */
    public boolean createKey(String keyFileName, String keyName) {
        Log.d(LOG_TAG, "createKey(): " + keyName);
        if (!isValidNewKeyName(keyName)) {
            Log.w(LOG_TAG, "Can't create key: " + keyName);
            return false;
        }
        try {
            if (generateKeyAndSave(keyFileName, keyName)) {
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to create key: " + keyName, e);
        }
        // Any failure removes the file at keyFileName, including one written just before the
        // failure.
        deleteKeyFile(keyFileName);

        return false;
    }

    /**
     * Removes the key associated with the keyName
     *
     * @param keyName the name of the key to remove
     * @return true if the key was removed successfully, false otherwise
     */
    public boolean removeKey(String keyName) {
        Log.d(LOG_TAG, "removeKey(): " + keyName);
        KeyInfo ki = mKeyInfo.get(keyName);
        if (ki == null) {
            Log.w(LOG_TAG, "Invalid key name. Can't remove key: " + keyName);
            return false;
        }
        // The map entry is dropped only after the file is gone. A file that is already missing
        // counts as deleted.
        if (deleteKeyFile(ki.filename)) {
            mKeyInfo.remove(keyName);
            return true;
        }
        return false;
    }

    /**
     * Lists all key names in that KeyManager instance
     *
     * @return the List of the key names
     */
    public List<String> getKeyNames() {
        Log.d(LOG_TAG, "getKeys():");

        // A copy, so callers cannot change the map through it. The order follows the HashMap and
        // is unspecified.
        List<String> keyNames = new ArrayList<>(mKeyInfo.keySet());
        for (String keyName : keyNames) {
            Log.d(LOG_TAG, keyName);
        }
        return keyNames;
    }

    /**
     * Gets the key hash data as a string for use in the LockdownManager
     *
     * @param keyName name of the key
     * @return the key hash string
     */
    public String getKeyHash(String keyName) {
        Log.d(LOG_TAG, "getKeyHash(): " + keyName);
        KeyInfo ki = mKeyInfo.get(keyName);
        if (ki == null) {
            Log.w(LOG_TAG, "Invalid key name. Can't validate: " + keyName);
            return null;
        }

        // A SHA-512 digest is 64 bytes, which gives 88 Base64 characters. Base64.DEFAULT wraps at
        // 76 characters and adds newlines, and validate decodes with the same flag.
        return Base64.encodeToString(ki.hash, Base64.DEFAULT);
    }

    /**
     * Validate keyName and key Hash Data
     *
     * @param keyName the name of the key
     * @param keyHashData the key hash data
     * @return true if name and hash data are validated, false other wise
     */
    public boolean validate(String keyName, String keyHashData) {
        Log.d(LOG_TAG, "validate(): " + keyName);
        KeyInfo ki = mKeyInfo.get(keyName);
        if (ki == null) {
            Log.w(LOG_TAG, "Invalid key name. Can't validate: " + keyName);
            return false;
        }

        try {
            byte[] keyHash = Base64.decode(keyHashData, Base64.DEFAULT);
            // Mitigates timing attacks by using isEqual()
            return MessageDigest.isEqual(keyHash, ki.hash);
        } catch (IllegalArgumentException iae) {
            Log.e(LOG_TAG, "Invalid key hash", iae);
            return false;
        }
    }

    /**
     * Checks if this is a valid key name
     *
     * @param keyName the key name
     * @return true if this is a valid key name, false otherwise
     */
    public boolean isValidNewKeyName(String keyName) {
        // The format is checked before duplicates against already loaded keys.
        if (!LockdownKey.isValidKeyName(keyName)) {
            return false;
        }
        if (mKeyInfo.containsKey(keyName)) {
            Log.d(LOG_TAG, "Duplicate key name: " + keyName);
            return false;
        }
        return true;
    }

    private boolean generateKeyAndSave(String keyFileName, String keyName) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        try {
            LockdownKey key = LockdownKey.generate(keyName);
            // The hash enters the map only after the file is saved, so the map never holds a key
            // without a file.
            if (saveKey(keyFileName, key)) {
                addHashedKey(keyFileName, key);
                return true;
            }
        } catch (LockdownKey.InvalidKeyException ike) {
            Log.e(LOG_TAG, "Invalid key name: " + keyFileName + ": ", ike);
        }
        return false;
    }

    private boolean loadKey(String keyFileName) {
        Log.d(LOG_TAG, "loadKey(): " + keyFileName);
        try {
            File file = new File(mStoragePath, keyFileName);
            LockdownKey key = new LockdownKey(file);

            // The first key loaded under a name wins; later ones with that name are ignored.
            if (!isKeyExists(key.getName())) {
                addHashedKey(keyFileName, key);
                return true;
            }
            Log.w(LOG_TAG, "Ignore duplicate key name: " + key.getName());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to load key from file " + keyFileName + ": ", e);
        }
        return false;
    }

    private boolean saveKey(String keyFileName, LockdownKey key) {
        Log.d(LOG_TAG, "saveKey(): " + keyFileName);
        try {
            key.save(new File(mStoragePath, keyFileName));
            return true;
        } catch (SyncFailedException sfe) {
            Log.w(LOG_TAG, "Failed to flush key: " + key.getName());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to save key: " + key.getName(), e);
        }
        return false;
    }

    private void addHashedKey(String keyFileName, LockdownKey key) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Digest of the 1024 key bytes followed by the UTF-8 password bytes: 64 bytes out. Only
        // the digest is kept, never the raw key data.
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update(key.getData());
        md.update(mPassword.getBytes("UTF-8"));
        mKeyInfo.put(key.getName(), new KeyInfo(keyFileName, key.getName(), md.digest()));
    }

    private boolean deleteKeyFile(String keyFileName) {
        try {
            File keysFile = new File(mStoragePath, keyFileName);
            return !keysFile.exists() || keysFile.delete();
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Failed to delete key file: " + keyFileName, e);
        }
        return false;
    }

    private static class KeyFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".key");
        }
    }

    private static class KeyInfo {
        final String filename;
        final String name;
        final byte[] hash;

        KeyInfo(String filename, String keyName, byte[] keyHash) {
            this.filename = filename;
            this.name = keyName;
            this.hash = keyHash;
        }
    }
}
