/*
 * Immutable holder for one app entry: the constructor sets seven values once and each getter
 * returns one of them unchanged, with no checks on null or empty strings.
 */
package com.norletor.utilitysettingsprovider.screencastingapps;

/**
 * This class represents the GUI properties of a screen casting app.
 */
public class CastingAppInfo {
    private final String fieldId;
    private final String packageName;
    private final String activity;
    private final String requestDownloadUrl;
    /**
     * Stored as plain ints; nothing in this class checks or resolves them.
     */
    private final int nameResource;
    private final int iconResource;
    /**
     * Only stored and reported by isDownloadable(); nothing here reads it together with
     * requestDownloadUrl.
     */
    private final boolean isDownloadable;

    /**
     * Arguments are stored in the order given, so swapping the two adjacent String or int
     * parameters still compiles but fills the wrong fields.
     */
    public CastingAppInfo(String fieldId, String packageName, String activity, String requestDownloadUrl,
                          int nameResource, int iconResource, boolean isDownloadable) {
        this.fieldId = fieldId;
        this.packageName = packageName;
        this.activity = activity;
        this.requestDownloadUrl = requestDownloadUrl;
        this.nameResource = nameResource;
        this.iconResource = iconResource;
        this.isDownloadable = isDownloadable;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivity() {
        return activity;
    }

    public String getRequestDownloadUrl() {
        return requestDownloadUrl;
    }

    public int getNameResource() {
        return nameResource;
    }

    public int getIconResource() {
        return iconResource;
    }

    public boolean isDownloadable() {
        return isDownloadable;
    }
}
