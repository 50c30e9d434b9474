package com.norletor.settingsprovider;

/**
 * One row of a field's options: .../Settings/<field id>/options gives a key and a value per option.
 */
public interface SettingsExtendedOption {
    String getKey();

    Object getValue();
}
