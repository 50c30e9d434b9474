/*
 * Holds one option row as a key and value set once at construction; BaseSMARTSettingProvider
 * builds one of these per simple choice of a field.
 */
package com.norletor.settingsprovider;

/**
 * A fixed key and value.
 */
public class BasicSettingOption implements SettingsExtendedOption {
    private final String key;
    private final Object value;

    public BasicSettingOption(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
