/*
 * Carries only the response type; the provider's "validate" call writes its name as "type", and
 * PromptValidationResponse adds dialog texts on top.
 */
package com.norletor.settingsprovider.validation;

import com.norletor.settingsprovider.contracts.ValidationContract.ResponseType;

/**
 * The answer to a "validate" call.
 */
public class ValidationResponse {
    private final ResponseType type;

    public ValidationResponse(ResponseType type) {
        this.type = type;
    }

    public ResponseType getType() {
        return type;
    }
}
