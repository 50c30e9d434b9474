package com.norletor.lib.logcaptureservice.utils;

/**
 * A Wi-Fi access point as the network settings provider lists it: SSID and signal level.
 */
public class BaseAccessPoint {
    private final String ssid;
    private final int level;

    public BaseAccessPoint(String ssid, int level) {
        this.ssid = ssid;
        this.level = level;
    }

    public String getSsid() {
        return ssid;
    }

    public int getLevel() {
        return level;
    }
}
