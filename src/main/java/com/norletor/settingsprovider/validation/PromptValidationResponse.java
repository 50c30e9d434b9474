package com.norletor.settingsprovider.validation;

import android.content.Context;

import com.norletor.settingsprovider.contracts.ValidationContract.ResponseType;

/**
 * Asks the UI to confirm the change with a dialog. A null text is left out of the dialog; a null
 * ok text leaves the dialog with its cancel button only.
 */
public class PromptValidationResponse extends ValidationResponse {
    private final String title;
    private final String message;
    private final String okText;
    private final String cancelText;

    /**
     * String resource IDs; 0 means that text is absent.
     */
    public PromptValidationResponse(Context context, int title, int message, int ok, int cancel) {
        this(getString(context, title), getString(context, message),
                getString(context, ok), getString(context, cancel));
    }

    public PromptValidationResponse(String title, String message, String ok, String cancel) {
        super(ResponseType.Prompt);
        this.title = title;
        this.message = message;
        this.okText = ok;
        this.cancelText = cancel;
    }

    private static String getString(Context context, int resID) {
        return resID != 0 ? context.getString(resID) : null;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getOkText() {
        return okText;
    }

    public String getCancelText() {
        return cancelText;
    }
}
