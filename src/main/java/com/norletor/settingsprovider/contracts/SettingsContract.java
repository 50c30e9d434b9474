package com.norletor.settingsprovider.contracts;

/**
 * Terms shared between a settings section and the settings UI.
 */
public final class SettingsContract {

    /**
     * Field states. A field's "flags" column holds them as bits, 1 << ordinal():
     * Disabled 1, Invisible 2, Warning 4.
     */
    public enum FieldFlag {
        Disabled,
        Invisible,
        Warning
    }

    private SettingsContract() {
    }
}
