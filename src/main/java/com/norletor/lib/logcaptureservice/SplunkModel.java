/*
 * Carries the settings for one capture run: the command, how many seconds and entries to log, an
 * optional USB-mode logcat filter and a label string set by the manager. Identity for equals and
 * hashCode comes from the identifier, which stays null until setIdentifier is called.
 */
package com.norletor.lib.logcaptureservice;

/**
 * Holds a group of variables that are used as parameters
 * for doing splunk logging
 */

public class SplunkModel {
    private String identifier;
    private String command;
    private String filterString;
    private String filterStringUSBMode;
    private int secToLog;
    private int entriesToLog;

    /**
     * Leaves the USB filter null, so the capture adds no -s option.
     */
    SplunkModel(String command, int secToLog, int entriesToLog) {
        this(command, secToLog, null, entriesToLog);
    }

    SplunkModel(String command, int secToLog, String filterStringUSBMode, int entriesToLog) {
        this.command = command;
        this.secToLog = secToLog;
        this.filterStringUSBMode = filterStringUSBMode;
        this.entriesToLog = entriesToLog;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getFilterString() {
        return filterString;
    }

    public int getSecToLog() {
        return secToLog;
    }

    public String getCommand() {
        return command;
    }

    public String getFilterStringUSBMode() {
        return filterStringUSBMode;
    }

    public int getEntriesToLog() {
        return entriesToLog;
    }

    public void setSecToLog(int secToLog) {
        this.secToLog = secToLog;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setFilterString(String filterString) {
        // The literal "empty" is stored as an empty string; null and other values are stored
        // unchanged.
        this.filterString = "empty".equals(filterString) ? "" : filterString;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // A String argument compares equal when it matches the identifier; any other object falls
        // back to identity.
        if (obj instanceof String) {
            return obj.equals(identifier);
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // A model without an identifier hashes to 0.
        return identifier != null ? identifier.hashCode() : 0;
    }
}
