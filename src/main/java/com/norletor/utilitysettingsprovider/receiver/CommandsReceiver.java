/*
 * Receives broadcasts that drive log capture: saving logs to a USB stick, submitting logs to a
 * server, USB mount, unmount and detach, finished bugreports, log service results, boot and remote
 * management calls. The USB state lives in static fields so it outlives a single receiver
 * instance: whether a save is pending, the mount path and the autologs path. The context,
 * diagnostics service proxy and reply messenger are set per instance by initialize before each
 * action is handled. A save request starts capture at once if a stick is already tracked;
 * otherwise capture waits for the mount broadcast, which writes the target directory into a system
 * property and then sets the collection property. When a bugreport finishes, camera plots are
 * saved through the diagnostics service, and its reply starts LogCaptureService with the current
 * storage path. An unmount or detach of the tracked stick clears that state and the temporary log
 * directories.
 */
package com.norletor.utilitysettingsprovider.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ISMARTDiagnosticsService;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.norletor.commonframework.SMARTUsbStorage;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.lib.logcaptureservice.LogCaptureService;
import com.norletor.utilitysettingsprovider.R;
import com.norletor.utilitysettingsprovider.util.CommandsReceiverHelper;
import com.norletor.utilitysettingsprovider.util.CommonUtils;
import com.norletor.utilitysettingsprovider.util.DialogUtils;
import com.norletor.utilitysettingsprovider.util.FileUtil;
import com.norletor.utilitysettingsprovider.util.LoggingUtils;

import java.io.File;

/**
 * Handles the commands from broadcast receiver, and takes appropriate actions.
 */


public class CommandsReceiver extends BroadcastReceiver {

    private static final String    TAG                  = CommandsReceiver.class.getSimpleName();

    // USB volumes are mounted per user on Android P
    private static final boolean   USB_MOUNTED_PER_USER = Build.VERSION.SDK_INT == Build.VERSION_CODES.P;

    /**
     * Set by a save request and cleared only by resetState; while true, further save requests are
     * refused and the next first mount starts capture.
     */
    private static boolean         mLogCaptureUSB       = false;
    /**
     * Handed to the helper on each LOGS_FINISHED broadcast and replaced by the value it returns.
     */
    private static boolean         mLogCaptureSaved     = false;

    // Used instead of mount point when logs saved in the autologs directory
    private static String          mAutologsPath        = null;
    /**
     * Storage path of the tracked stick; later mount broadcasts are ignored while it is set, and
     * only an unmount or detach with the same path clears it.
     */
    private static String          mUsbPath             = null;
    /**
     * Created lazily in initialize and shared by every instance, so the server status it holds
     * persists across broadcasts.
     */
    private static CommandsReceiverHelper mCommandsReceiverHelper;

    private Handler mLogsvcCollectorIRQPollingHandler = null;
    /**
     * A HandlerThread can be started only once, so the logsvc path below can run at most once per
     * receiver instance.
     */
    private HandlerThread mLogsvcCollectorIRQPollingHandlerThread =
            new HandlerThread("LogsvcIRQThread");

    private Runnable mLogsvcCollectorIRQPollingRunnable = new Runnable() {
        @Override
        public void run() {
            captureLoggingSvcLogs(mContext, false);
            // Quitting the looper after this single task lets the background thread end once the
            // logsvc copy and USB capture are done.
            Looper.myLooper().quitSafely();
        }
    };

    private Context                mContext;
    private ISMARTDiagnosticsService mSDS;
    private Messenger              mDiagServiceMessageReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // Must run before dispatch because the branches below rely on mContext, mSDS and
            // mCommandsReceiverHelper.
            initialize(context);

            String action = intent.getAction();
            if ("com.norletor.utilitysettingsprovider.LOG_CAPTURE_SAVE".equals(action)) {
                Log.d(TAG, "Save logs to USB");
                if (mLogCaptureUSB) {
                    Log.e(TAG, "Already collecting logs");
                    return;
                }

                // The flag is set before the owner-user check, so a request from another user
                // still marks a save as pending, though nothing more happens here.
                mLogCaptureUSB = true;
                if (!SMARTUserHandle.isOwnerUser()) {
                    return;
                }

                // With a stick already tracked, capture starts now; otherwise a waiting dialog is
                // shown and capture is triggered later by the mount broadcast.
                if (mUsbPath != null) {
                    captureLogsToUSB(context, true, false);
                } else {
                    DialogUtils.showProgressDialog(context,
                            context.getString(R.string.progress_dialog_label),
                            context.getString(R.string.progress_dialog_waiting_for_usb), false);

                    if (USB_MOUNTED_PER_USER) {
                        remountVolumesToOwner(context);
                    }
                }
            } else if ("com.norletor.utilitysettingsprovider.LOG_CAPTURE_SUBMIT".equals(action)) {
                Log.d(TAG, "Submit logs to SMART");

                // The network is checked only when the caller sets isImproveExperienceEnabled;
                // otherwise it stays false.
                boolean serverAccessible = false;
                if (intent.getBooleanExtra(
                    "isImproveExperienceEnabled", false)) {
                    serverAccessible =
                            CommonUtils.isNetworkAvailable(context);
                }
                // Upload is refused only when the helper reports status 0 and no network was
                // found. For example, status 0 with the extra false logs an error, while any
                // non-zero status uploads regardless.
                if (mCommandsReceiverHelper.getServerStatus() == 0 && !serverAccessible) {
                    Log.e(TAG, "Error. serverAccessible " + serverAccessible + ", server status "
                            + mCommandsReceiverHelper.getServerStatus());
                } else {
                    mCommandsReceiverHelper.captureLogsToServer(context);
                }
            } else if ("com.norletor.intent.USB_STORAGE_MOUNTED".equals(action)) {
                // Only the first mount is handled; another stick is ignored until the tracked one
                // is gone.
                if (mUsbPath == null) {
                    mUsbPath = intent.getStringExtra("storage-path");
                    Log.i(TAG, "usb mounted " + mUsbPath + " - " + intent.getDataString());
                    boolean hasAutologs = CommonUtils.hasAutologs(mUsbPath);
                    boolean hasLogCurrentState = LoggingUtils.hasLogCurrentState(mUsbPath);
                    boolean hasStartLogging = LoggingUtils.hasStartLogging(mUsbPath);
                    // With no pending save and none of the three markers on the stick, nothing
                    // happens, but mUsbPath stays set.
                    if (!mLogCaptureUSB && !hasAutologs &&
                        !hasLogCurrentState && !hasStartLogging) {
                        return;
                    }
                    // On Android P a non-owner user only remounts volumes to the owner and
                    // captures nothing; mUsbPath still stays set.
                    if (USB_MOUNTED_PER_USER && !SMARTUserHandle.isOwnerUser()) {
                        remountVolumesToOwner(context);
                        return;
                    }

                    if (mLogCaptureUSB || hasAutologs) {
                        if (hasAutologs) {
                            mAutologsPath = mUsbPath + "/autologs";
                        }
                        // An autologs stick with persist.logd.svc.startlog equal to 1 gets logsvc
                        // logs compressed onto it on the background thread before capture.
                        // Otherwise capture runs directly, with automaticRun true when no save was
                        // requested, so no dialog is shown.
                        if (hasAutologs
                                && SystemProperties.getInt("persist.logd.svc.startlog",
                                0) == 1) {

                            mLogsvcCollectorIRQPollingHandlerThread.start();
                            mLogsvcCollectorIRQPollingHandler =
                                    new Handler(mLogsvcCollectorIRQPollingHandlerThread.getLooper());
                            mLogsvcCollectorIRQPollingHandler.post(mLogsvcCollectorIRQPollingRunnable);
                        } else {
                            captureLogsToUSB(context, false, !mLogCaptureUSB);
                        }
                    }

                    // Only one command marker is acted on; log-current-state wins when both are
                    // present.
                    if (hasLogCurrentState) {
                        LoggingUtils.startLogCaptureServiceForServer(context,
                                "log-current-state.command", mUsbPath);
                    } else if (hasStartLogging) {
                        LoggingUtils.startLogCaptureServiceForServer(context,
                                "start-logging.command", mUsbPath);
                    }
                }
            } else if ("com.norletor.intent.USB_STORAGE_UNMOUNTED".equals(action)) {
                String usbMountPoint = intent.getStringExtra("storage-path");
                usbGone(usbMountPoint, false);
            } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                final StorageVolume storageVolume = intent.getParcelableExtra(
                        StorageVolume.EXTRA_STORAGE_VOLUME);
                if (storageVolume != null) {
                    // The mount point is rebuilt from the volume UUID, e.g. "/storage/ABCD", and
                    // usbGone acts only if this equals mUsbPath.
                    String usbMountPoint = "/storage/" + storageVolume.getUuid();
                    usbGone(usbMountPoint, true);
                }
            } else if ("android.intent.action.BUGREPORT_FINISHED".equals(action) ||
                    "com.android.internal.intent.action.BUGREPORT_FINISHED".equals(action)) {
                // If the camera plot save cannot be started, the capture service is started
                // directly; otherwise it starts from the diagnostics reply.
                if (!startSaveCameraPlot()) {
                    Log.e(TAG, "Failed to start save camera plots");
                    startLogCaptureService();
                }
            } else if ("com.norletor.lib.logcaptureservice.LOGS_SENT".equals(action)) {
                mCommandsReceiverHelper.showToast(context, intent);
            } else if ("com.norletor.lib.logcaptureservice.LOGS_FINISHED".equals(action)) {
                String reason = intent.getStringExtra("reason");
                mLogCaptureSaved =
                        mCommandsReceiverHelper.onServerFinishedAction(context, mLogCaptureSaved,
                                                                       reason);
            } else if ("com.norletor.lib.logcaptureservice.LOGS_SERVER_ERROR".equals(action)) {
                Log.e(TAG, "Server Error");
                mCommandsReceiverHelper.notifyLoggingStopped(context, action);
                // Status 0 makes later submit requests depend on the network check.
                mCommandsReceiverHelper.setServerStatus(0);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                cleanTempFiles(context);
            } else if ("com.norletor.action.REMOTE_MANAGEMENT_CALL".equals(action)) {
                Log.d(TAG, "Received call splunk from smartcli");
                // Forwards the remote call, with all its extras, to the capture service.
                startLogCaptureService(context, intent);
            }
        }
    }

    /**
     * Acts only on the tracked stick. On Android P a non-owner user just clears the static state;
     * otherwise logging stops, the state and temp files are cleared, and the dialog is updated. A
     * detach passes no texts, while an unmount shows the can-be-ejected message.
     */
    private void usbGone(String usbMountPoint, boolean detached) {
        if (usbMountPoint != null && usbMountPoint.equals(mUsbPath)) {
            Log.d(TAG, "detached: logs changed");
            if (USB_MOUNTED_PER_USER && !SMARTUserHandle.isOwnerUser()) {
                resetState();
            } else {
                reset(mContext);
                if (detached) {
                    DialogUtils.progressStateChanged(mContext, null, null, true);
                } else {
                    DialogUtils.progressStateChanged(mContext,
                            mContext.getString(R.string.progress_dialog_label),
                            mContext.getString(R.string.progress_dialog_usb_stick_could_be_ejected),
                            true);
                }
            }
        }
    }

    /**
     * Logs go under the autologs path when it is set, otherwise under the stick root. For example,
     * mUsbPath "/storage/ABCD" with autologs gives "/storage/ABCD/autologs/smartlogs". A manual
     * request on an already tracked stick opens a new dialog; one started by the mount updates the
     * waiting dialog instead.
     */
    private void captureLogsToUSB(Context context, boolean usbWasInserted, boolean automaticRun) {
        context.sendBroadcastAsUser(
            new Intent("com.norletor.utilitysettingsprovider.start_logging_usb"), UserHandle.ALL);

        String smartlogsDirectory;
        if (mAutologsPath != null) {
            smartlogsDirectory = mAutologsPath +
                    "/smartlogs";
        } else {
            smartlogsDirectory = mUsbPath + "/smartlogs";
        }
        FileUtil.createDirectory(new File(smartlogsDirectory));

        if (!automaticRun) {
            if (usbWasInserted) {
                DialogUtils.showProgressDialog(context,
                        context.getString(R.string.progress_dialog_label),
                        context.getString(R.string.progress_dialog_collecting_logs),
                        false);
            } else {
                DialogUtils.progressStateChanged(context,
                        context.getString(R.string.progress_dialog_label),
                        context.getString(R.string.progress_dialog_collecting_logs),
                        false);
            }
        }
        // The target directory is written before startCollectDumpstateLogs sets the collection
        // property.
        SystemProperties.set("debug.collect.device.path", smartlogsDirectory);

        startCollectDumpstateLogs(context);
    }

    private void startCollectDumpstateLogs(Context context) {
        // The value 2 is written only on the platform 995 model when the build is userdebug or the
        // sensitive bugreport setting is on; every other case writes 1.
        if (Build.TYPE.equals("userdebug") ||
                AdvancedSettings.isCollectSensitiveBugreport(context, false)) {
            if (SMARTBuild.MODEL.isPlatform995()) {
                SystemProperties.set("debug.collect.device.logs", "2");
            } else {
                SystemProperties.set("debug.collect.device.logs", "1");
            }
        } else {
            SystemProperties.set("debug.collect.device.logs", "1");
        }
    }

    /**
     * Runs on the background thread. It copies the Bluetooth log into /data/logsvc, compresses
     * that directory into the stick's autologs folder under the name logsvc, then captures with
     * automaticRun false, so the dialog is always shown.
     */
    private void captureLoggingSvcLogs(Context context, boolean usbWasInserted) {
        String strLogDir = "/data/logsvc";
        DialogUtils.showProgressDialog(context,
                context.getString(R.string.progress_dialog_label),
                context.getString(R.string.progress_dialog_collecting_logs),
                false);
        CommonUtils.copyBluetoothLogToDir(strLogDir);

        File logDir = new File(strLogDir);
        CommonUtils.compressDirContents(logDir,
                mUsbPath + "/autologs", "logsvc");
        captureLogsToUSB(context, usbWasInserted, false);
    }

    /**
     * Leaves mLogCaptureSaved and the helper's server status untouched.
     */
    private static void resetState() {
        mLogCaptureUSB = false;
        mAutologsPath = null;
        mUsbPath = null;
    }

    private void reset(Context context) {
        Log.i(TAG, "reset");
        // Tells every user that USB logging stopped before the state is cleared.
        context.sendBroadcastAsUser(
            new Intent("com.norletor.utilitysettingsprovider.stop_logging_usb"), UserHandle.ALL);

        resetState();
        cleanTempFiles(context);
    }

    private void cleanTempFiles(Context context) {
        FileUtil.clean(new File("/cache/smartlogs"));
        FileUtil.clean(new File(context.getFilesDir() + "/smartlogs"));
    }

    /**
     * Reinitializes only when the context differs. The no-argument Handler binds to the looper of
     * the thread calling onReceive, so diagnostics replies are handled there.
     */
    private void initialize(Context context) {
        if (mContext != context) {
            mContext = context;
            mSDS = getSDS(context);
            if (mCommandsReceiverHelper == null) {
                mCommandsReceiverHelper = new CommandsReceiverHelper();
            }
            mDiagServiceMessageReceiver = new Messenger(new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // camera plot save finished
                        case 43: {
                            // An arg1 of 0 means the save failed, but the capture service is
                            // started in either case.
                            int status = msg.arg1;
                            if (status == 0) {
                                Log.e(TAG, "Failed to save camera plots");
                            } else {
                                Log.d(TAG, "Save camera plots complete");
                            }
                            onCameraPlotSaveDone();
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
    }

    private ISMARTDiagnosticsService getSDS(Context context) {
        // Returns null when the service binder is unavailable, which makes startSaveCameraPlot
        // report false.
        return ISMARTDiagnosticsService.Stub.asInterface(
                (IBinder) context.getSystemService("SMARTDiagnosticsService"));
    }

    /**
     * Returns true only when the proxy exists and accepts the request to write plots to /cache; a
     * false result or any exception makes the caller fall back.
     */
    private boolean startSaveCameraPlot() {
        if (mSDS != null) {
            Log.d(TAG, "startSaveCameraPlot()");
            try {
                if (!mSDS.saveCameraPlot(mDiagServiceMessageReceiver, "/cache")) {
                    return false;
                }
            } catch (Exception re) {
                Log.e(TAG, "Failed to send save camera plots message directly to diagnostic service", re);
                return false;
            }
            return true;
        }
        return false;
    }

    private void onCameraPlotSaveDone() {
        startLogCaptureService();
    }

    private void startLogCaptureService(Context context, Intent i) {
        // The incoming intent is copied and retargeted at LogCaptureService, keeping its action
        // and extras, and started for the current user.
        Intent intent = new Intent(i);
        intent.setClass(context, LogCaptureService.class);
        context.startServiceAsUser(intent, SMARTUserHandle.CURRENT);
    }

    private void startLogCaptureService() {
        Intent intent = new Intent(mContext, LogCaptureService.class);
        // The autologs path is used once and then cleared, so a later start falls back to
        // mUsbPath, which may be null.
        if (mAutologsPath != null) {
            intent.putExtra("storage", mAutologsPath);
            mAutologsPath = null;
        } else {
            intent.putExtra("storage", mUsbPath);
        }
        // If USB will be mounted per user, need to start LogCaptureService for owner user
        mContext.startServiceAsUser(intent, USB_MOUNTED_PER_USER ?
                SMARTUserHandle.OWNER : SMARTUserHandle.CURRENT);
        Log.i(TAG, "start service");
    }

    private static void remountVolumesToOwner(Context context) {
        SMARTUsbStorage storage = new SMARTUsbStorage(context);
        // Every volume returned here is remounted to the owner; a null result does nothing.
        String[] usbMountPoints = storage.getNotAccessibleVolumes(0);
        if (usbMountPoints != null) {
            for (String usbMountPoint : usbMountPoints) {
                storage.remountVolumeToOwner(usbMountPoint, true);
            }
        }
    }
}
