/*
 * Sends dialog requests as broadcasts to all users, and the dialogs are drawn by whatever receives
 * these actions. Each method builds one intent with extras and returns at once; nothing here waits
 * for a reply.
 */
package com.norletor.utilitysettingsprovider.util;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

public class DialogUtils {
    public static void showProgressDialog(Context context, String strTitle, String strMessage, boolean isProgressFinish) {
        Intent intent = new Intent("com.norletor.commonsettings.ACTION_OPEN_PROGRESS_DIALOG");
        intent.putExtra("title", strTitle);
        intent.putExtra("userMessage", strMessage);
        intent.putExtra("progressFinish", isProgressFinish);
        context.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * Carries the same three extras as showProgressDialog but under a different action, the
     * LOGS_STATE_CHANGED constant at the bottom of the class.
     */
    public static void progressStateChanged(Context context, String strTitle, String strMessage, boolean progressFinish) {
        Intent intent = new Intent(KEY_ACTION_LOG_STATE_CHANGED);
        intent.putExtra("title", strTitle);
        intent.putExtra("userMessage", strMessage);
        intent.putExtra("progressFinish", progressFinish);
        context.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * The callback action string is only carried in the intent for the receiver; this method does
     * nothing else with it.
     */
    public static void showDialog(Context context, int dialogType, String strTitle, String strMessage, boolean okBtn, String okText, boolean cancelBtn, String cancelText, boolean cancelable, String callbackIntentAction) {
        Intent intent = new Intent("com.norletor.commonsettings.SHOW_DIALOG");
        intent.putExtra("title", strTitle);
        intent.putExtra("userMessage", strMessage);
        intent.putExtra("type", dialogType);
        intent.putExtra("okButton", okBtn);
        intent.putExtra("okText", okText);
        intent.putExtra("cancelButton", cancelBtn);
        intent.putExtra("cancelText", cancelText);
        intent.putExtra("cancelable", cancelable);
        intent.putExtra("CallbackIntentAction", callbackIntentAction);
        context.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    public static void dismissDialog(Context context) {
        Intent intent = new Intent("com.norletor.commonsettings.SHOW_DIALOG");
        // Dismissal reuses the SHOW_DIALOG action with no extras other than type -1. That value is
        // what separates this broadcast from a request to show a dialog.
        intent.putExtra("type", -1);
        context.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    private static final String KEY_ACTION_LOG_STATE_CHANGED = "com.norletor.utilitysettingsprovider.LOGS_STATE_CHANGED";
}
