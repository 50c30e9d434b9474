package com.norletor.settingsprovider.lockdown;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Lockdown key
 */
public final class LockdownKey {
    /**
     * Always exactly 1024 bytes. A file holds a 4-byte header, a writeUTF name (2-byte length plus
     * bytes), then these bytes. For example, the name "abc" gives 4 + 2 + 3 + 1024 = 1033 bytes.
     */
    private final byte[] mKeyData = new byte[1024];
    private String mKeyName;

    public LockdownKey(File inputFile) throws IOException, InvalidKeyException {
        loadKey(inputFile);
    }

    private LockdownKey(String keyName) throws InvalidKeyException {
        if (!isValidKeyName(keyName)) {
            throw new InvalidKeyException("Invalid key name: " + keyName);
        }

        mKeyName = keyName;

        SecureRandom random = new SecureRandom();
        random.nextBytes(mKeyData);
    }

    /**
     * Get the key's name
     * @return the key name
     */
    public String getName() {
        return mKeyName;
    }

    /**
     * Return the key's data
     * @return the byte array data
     */
    public byte[] getData() {
        return mKeyData;
    }

    @Override
    public String toString() {
        // Prints only a hash of the data, never the key bytes.
        return mKeyName + ": " + Arrays.hashCode(mKeyData);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also rejects null.
        if (!(o instanceof LockdownKey)) {
            return false;
        }
        if (this == o) {
            return true;
        }

        LockdownKey that = (LockdownKey) o;

        return this.mKeyName.equals(that.mKeyName) && Arrays.equals(this.mKeyData, that.mKeyData);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, so equal keys hash alike.
        int result = 7;
        result = 59 * result + mKeyName.hashCode();
        result = 59 * result + Arrays.hashCode(mKeyData);
        return result;
    }

    /**
     * Loads the key name and data from a file
     * @param keyFile the key file
     * @throws IOException if the file can't be read
     * @throws InvalidKeyException if the file doesn't hold a valid key
     */
    @SuppressWarnings("resource")
    public void loadKey(File keyFile) throws IOException, InvalidKeyException {
        DataInputStream dis = new DataInputStream(new FileInputStream(keyFile));
        try {
            if (dis.readInt() != KEY_HEADER) {
                throw new InvalidKeyException("No correct header. Skip key file: " + keyFile);
            }

            String keyName = dis.readUTF();
            if (!isValidKeyName(keyName)) {
                throw new InvalidKeyException("Invalid key file: " + keyFile + " name: " + keyName);
            }

            // The name is set before the data is read. If a later step throws, this instance is
            // left with the new name and possibly partly overwritten data.
            mKeyName = keyName;
            // Throws EOFException if the file holds fewer than 1024 data bytes.
            dis.readFully(mKeyData);
            // Any byte after the key data rejects the file.
            if (dis.read() != -1) {
                throw new InvalidKeyException("Key file too big. Skip key file: " + keyFile);
            }
        } finally {
            closeQuietly(dis);
        }
    }

    /**
     * Saves the key to a file
     * @param outputFile the output file
     * @throws IOException if the key can't be written; the output file is deleted
     */
    @SuppressWarnings("resource")
    public void save(File outputFile) throws IOException {
        DataOutputStream dos = null;
        try {
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(outputFile);
                dos = new DataOutputStream(fos);
                dos.writeInt(KEY_HEADER);
                dos.writeUTF(mKeyName);
                dos.write(mKeyData);
                dos.flush();
                // Forces the bytes to the storage device before returning. A failure here is an
                // IOException and deletes the file.
                fos.getFD().sync();
            } catch (IOException e) {
                // Any write or sync failure removes the partial file before the exception is
                // rethrown.
                outputFile.delete();
                throw e;
            }
        } finally {
            if (dos != null) {
                dos.close();
            }
        }
    }

    /**
     * Generates a random key with the value provided as key name
     * @param keyName The name for the key to be generated
     * @return the new key with random data
     */
    public static LockdownKey generate(String keyName) throws InvalidKeyException {
        return new LockdownKey(keyName);
    }

    /**
     * Checks if the keyName String is a valid key name
     * @param keyName the String to validate
     * @return true if the String is a valid key name, false otherwise
     */
    public static boolean isValidKeyName(String keyName) {
        if (keyName == null) {
            return false;
        }
        int length = keyName.length();
        // Names are 1 to 32 chars, with no leading or trailing characters at or below U+0020,
        // which trim() would strip.
        return length >= 1 && length <= 32 && keyName.equals(keyName.trim());
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static final int KEY_HEADER = 0x4b455931;

    public static class InvalidKeyException extends Exception {
        public InvalidKeyException(String msg) {
            super(msg);
        }
    }
}
