package com.norletor.settingsprovider;

/**
 * A resource named by its package and entry name rather than by its numeric ID, so it stays
 * meaningful outside the process that looked it up.
 */
public final class ResourceID {
    private final String packageName;
    private final String entryName;

    public ResourceID(String packageName, String entryName) {
        this.packageName = packageName;
        this.entryName = entryName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getEntryName() {
        return entryName;
    }
}
