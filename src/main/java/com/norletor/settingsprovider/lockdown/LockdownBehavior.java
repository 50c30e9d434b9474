package com.norletor.settingsprovider.lockdown;

/**
 * What a field or a whole section does while the board is locked (LockdownSharedData.isLocked).
 */
public enum LockdownBehavior {
    /** Shown and usable as usual. */
    Accessible,
    /** A field is reported Invisible; a section is reported disabled. */
    Invisible
}
