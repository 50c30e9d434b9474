/*
 * Runs a small state machine for sending logs to a server. captureLogsToServer acts as a toggle:
 * it starts sending when ready, asks for a stop while sending, and only warns while stopping.
 * Starting writes a command file, launches the capture service through LoggingUtils and broadcasts
 * a start intent, with progress shown through DialogUtils broadcasts. onServerFinishedAction feeds
 * results back by reason text, moving to stopping or back to ready, and notifyLoggingStopped
 * broadcasts the stop and deletes the command file. The status lives in each instance, so callers
 * must reuse one helper for the transitions to line up.
 */
package com.norletor.utilitysettingsprovider.util;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norletor.kappiq.shareusagedata.BoardConfiguration;
import com.norletor.utilitysettingsprovider.R;

public class CommandsReceiverHelper {
    private static final String TAG = "CommandsReceiverHelper";
    /**
     * Starts at ready; after a send, the only ways back to ready are setServerStatus or an
     * "entries_sent" reason in onServerFinishedAction.
     */
    private int mServerStatus = STATUS_READY_SEND_LOGS;

    /**
     * The status codes are only compared for equality; their numeric values carry no order.
     */
    private static final int STATUS_READY_SEND_LOGS = 0;
    private static final int STATUS_SENDING_LOGS = 11;
    private static final int STATUS_STOPPING_LOGS = 22;

    public int getServerStatus() {
        return mServerStatus;
    }

    public void setServerStatus(int serverStatus) {
        mServerStatus = serverStatus;
    }

    public void sendLogsToServer(Context context) {
        if (mServerStatus == STATUS_READY_SEND_LOGS) {
            // The status moves to sending before any side effect, so a repeated call is logged as
            // an illegal state instead of starting a second run.
            mServerStatus = STATUS_SENDING_LOGS;
            String supportId= BoardConfiguration.getHashedBuildNumber(context);
            DialogUtils.showProgressDialog(context,
                    context.getString(R.string.progress_dialog_server_label),
                    context.getString(R.string.progress_dialog_logs_being_sent_to_splunk) + " " + supportId ,
                    false);
            // A time of 600 seconds becomes the line "10:00" in the start command file.
            LoggingUtils.startLogging(context, 600);
            Intent intentStartServer = new Intent("com.norletor.utilitysettingsprovider.start_logging_server");
            context.sendBroadcastAsUser(intentStartServer, UserHandle.ALL);
        } else {
            Log.e(TAG, "Illegal state. Can't start Server: " + mServerStatus);
        }
    }

    public void notifyLoggingStopped(Context context, String reason) {
        Log.d(TAG, "Logging stopped cause " + reason);
        Intent intentStopServer = new Intent("com.norletor.utilitysettingsprovider.stop_logging_server");
        // A server error keeps the dialog up with a no-internet message marked as finished and
        // tags the stop intent with "server_error". Any other reason is passed on as "reason" and
        // closes the dialog.
        if (reason.equals("com.norletor.lib.logcaptureservice.LOGS_SERVER_ERROR")) {
            intentStopServer.putExtra ("server_error", "SERVER_NOT_AVAILABLE");
            DialogUtils.progressStateChanged(context,
                    context.getString(R.string.progress_dialog_server_label),
                    context.getString(R.string.splunk_no_internet_warning),
                    true);
        } else {
            intentStopServer.putExtra("reason", reason);
            DialogUtils.dismissDialog(context);
        }
        context.sendBroadcastAsUser(intentStopServer, UserHandle.ALL);
        // The command file is removed after the stop broadcast in both branches.
        LoggingUtils.clearStartCommandFile();
    }

    public void showToast(Context context,Intent intent) {
        // Known keys are replaced with localized text, and "extra" fills the placeholder. Any
        // other message, including null, goes to showToast unchanged, where a null or empty
        // message shows nothing.
        String message = intent.getStringExtra("Message");
        if ("key_no_file_sent".equals(message)) {
            message = context.getString(R.string.no_file_can_be_sent);
        } else if ("key_entries_sent".equals(message)) {
            String extra = intent.getStringExtra("extra");
            message = context.getString(R.string.n_entries_are_sent_successfully, extra);
        } else if ("key_previously_sent".equals(message)) {
            String extra = intent.getStringExtra("extra");
            message = context.getString(R.string.previously_logged_entries_are_sent_successfully, extra);
        }
        showToast(context, message);
    }

    public void showToast(Context context,String message) {
        if (!TextUtils.isEmpty(message)) {
            Context ctx = context.getApplicationContext();
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
        }
    }

    public void captureLogsToServer(Context context) {
        CommonUtils.isNetworkAvailable(context);
        Log.d(TAG, "captureLogsToServer status " + mServerStatus + " vs " + STATUS_SENDING_LOGS);
        switch (mServerStatus) {
            case STATUS_READY_SEND_LOGS: {
                if (CommonUtils.isNetworkAvailable(context)) {
                    sendLogsToServer(context);
                } else {
                    showToast(context, context.getString(R.string.splunk_no_internet_warning));
                }
            }
            break;
            case STATUS_SENDING_LOGS: {
                // Set before the stop request, so a repeated call while stopping only shows the
                // wait toast.
                mServerStatus = STATUS_STOPPING_LOGS;
                LoggingUtils.stopLoggingToServer(context);
            }
            break;
            case STATUS_STOPPING_LOGS: {
                showToast(context, context.getString(R.string.some_entries_still_sending_wait));
            }
            break;
        }
    }

    public boolean onServerFinishedAction(Context context, boolean isLogCaptureSaved, String reasonText) {
        if (reasonText != null) {
            if ("sent-first-entry-reason".equals(reasonText)) {
                Log.d(TAG, reasonText);
                if (isLogCaptureSaved) {
                    // For the first-entry reason the method returns false whatever was passed in;
                    // other reasons return the argument unchanged.
                    isLogCaptureSaved = false;
                }
                String supportId=BoardConfiguration.getHashedBuildNumber(context);
                DialogUtils.progressStateChanged(
                        context,
                        context.getString(R.string.progress_dialog_label),
                        context.getString(R.string.progress_dialog_logs_being_sent_to_splunk) + " " + supportId,
                        true);
            } else if ("stop-logging-command-reason".equals(reasonText)) {
                // Moving to stopping here means a later captureLogsToServer only shows a toast
                // until an "entries_sent" reason resets the status to ready.
                mServerStatus = STATUS_STOPPING_LOGS;
                notifyLoggingStopped(context, reasonText);
            } else if ("entries_sent".equals(reasonText)) {
                mServerStatus = STATUS_READY_SEND_LOGS;
            }
        }
        return isLogCaptureSaved;
    }
}
