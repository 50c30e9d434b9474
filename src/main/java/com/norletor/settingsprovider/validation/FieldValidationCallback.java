package com.norletor.settingsprovider.validation;

/**
 * Asked by the section's "validate" call before a field takes a new value.
 */
public interface FieldValidationCallback {
    ValidationResponse validateField(String fieldID, Object newValue);
}
