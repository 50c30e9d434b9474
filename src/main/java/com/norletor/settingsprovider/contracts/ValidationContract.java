package com.norletor.settingsprovider.contracts;

/**
 * Terms of the "validate" call a section answers before a field changes.
 */
public final class ValidationContract {

    /**
     * Allowed: the change may go ahead. Prompt: the UI asks the user first.
     */
    public enum ResponseType {
        Allowed,
        Prompt
    }

    private ValidationContract() {
    }
}
