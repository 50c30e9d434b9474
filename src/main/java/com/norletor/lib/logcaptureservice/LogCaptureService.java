package com.norletor.lib.logcaptureservice;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ISMARTFileTransfer;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SMARTBuild;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.SMARTUsbStorage;
import com.norletor.kappiq.shareusagedata.BoardConfiguration;
import com.norletor.lib.logcaptureservice.utils.CommonUtils;
import com.norletor.lib.logcaptureservice.utils.USBStickLogCapture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SyncFailedException;

public class LogCaptureService extends IntentService {

    private static final String TAG_LOG_CAPTURE_SERVICE = "SMARTLogCapture-LogCaptureService";

    private final Handler handler = new Handler();

    private BroadcastReceiver resetRoomReceiver;

    // Pending unmount of the storage volume after a capture
    private SMARTUsbStorage.WaitingUnmountOperation waitingUnmountOperation = null;

    // Fields for bridging to the AIDL for SystemService
    private ISMARTFileTransfer fileTransferService;
    private SMARTUsbStorage usbStorageService;
    private SMARTUpdateService updateService;

    // Process running the capture script
    private Process logCaptureProcess;

    // Runnable for the remote mode Splunk logging command
    private static Runnable mRemoteCommand;
    private static HandlerThread mHandlerThread;
    // This is a random object passed to message queue as token
    private static final Object mRemoteMessageToken = new Object();

    private static Context context;

    public LogCaptureService() {
        super("LogCaptureService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create AIDL references for our interface bridges.
        context = getApplicationContext();
        fileTransferService = ISMARTFileTransfer.Stub
                .asInterface((IBinder) getApplicationContext().getSystemService("SMARTFileTransferService"));
        usbStorageService = new SMARTUsbStorage(getApplicationContext());
        updateService = SMARTUpdateService.create(getApplicationContext());
    }

    /**
     * Handle a request to collect and export logs.
     * This is run on the service's background worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (mHandlerThread == null) {
            //Create Handler Thread with its own looper, then start it up.
            mHandlerThread = new HandlerThread(LogCaptureService.class.getSimpleName());
            mHandlerThread.start();
        }
        if (intent == null) return;

        String command = intent.getStringExtra("typeOfCommand");
        Log.d(TAG_LOG_CAPTURE_SERVICE, "onHandleIntent command: " + command);
        // Storage path defaults to /cache when not supplied
        String usbPath = intent.getStringExtra("storage");
        usbPath = TextUtils.isEmpty(usbPath) ? "/cache" : usbPath;
        if (command == null) {
            // This is bc we're saving out to USB stick (or /cache..)
            saveLogsOnUSB(usbPath, intent);
            return;
        }
        String mode = intent.getStringExtra("logging_mode");
        Log.d(TAG_LOG_CAPTURE_SERVICE, "onHandleIntent command: " + command + " mode: " + mode);
        if (mode == null) return;
        collectAndSendLog(intent, command, usbPath, mode);
    }

    private void collectAndSendLog(Intent intent, String command, String usbPath, String mode) {
        Handler workerHandler = new Handler(mHandlerThread.getLooper());
        if ("logs_remote_mode".equals(mode)) {
            mRemoteCommand = () -> sendSplunkLog(mode, command, usbPath, intent);
            workerHandler.removeCallbacksAndMessages(mRemoteMessageToken);
            workerHandler.postAtTime(mRemoteCommand, mRemoteMessageToken, SystemClock.uptimeMillis());
            return;
        }

        if ("stop-logging.command".equals(intent.getStringExtra("typeOfCommand"))) {
            SplunkLogging.stopLogging();
            return;
        }

        workerHandler.removeCallbacksAndMessages(null);
        if (SplunkManager.isRemoteRunning()) {
            SplunkLogging.stopLogging();
            workerHandler.postDelayed(mRemoteCommand, 1000);
        }
        Runnable localCommand = () -> sendSplunkLogThenSaveUsb(mode, command, usbPath, intent);
        workerHandler.postAtFrontOfQueue(localCommand);
    }

    void sendSplunkLog(String mode, String command, String usbPath, Intent intent) {
        SplunkLogging.collectAndSendLog(this, mode,
                getSplunkModel(mode, command, usbPath, intent));
    }

    void sendSplunkLogThenSaveUsb(String mode, String command, String usbPath, Intent intent) {
        SplunkLogging.collectAndSendLog(this, mode,
                getSplunkModel(mode, command, usbPath, intent));
        if ("logs_usb_stick_mode".equals(mode)
                && "log-current-state.command".equals(command)) {
            saveLogsOnUSB(usbPath, intent);
        }
    }

    private SplunkModel getSplunkModel(String mode, String command, String usbPath, Intent intent) {
        if ("logs_usb_stick_mode".equals(mode)
                && "start-logging.command".equals(command)) {

            USBStickLogCapture usbStickLogCapture =
                    new USBStickLogCapture(new File(usbPath + "/" + command));
            return new SplunkModel(command,
                    usbStickLogCapture.getTimeToLog(),
                    usbStickLogCapture.getFilterString(),
                    usbStickLogCapture.getEntriesToLog());
        }
        return new SplunkModel(command,
                intent.getIntExtra("timeToLog", 0),
                intent.getIntExtra("entryToLog", 50));
    }

    /**
     * Method to perform log capture and save to USB stick.
     */
    private void saveLogsOnUSB(String usbPath, Intent intent) {
        SMARTUpdateService.WakeLock wakeLock = null;
        // Prepare the results intent that will be sent to the callback activity
        Intent result = new Intent("LogCaptureResult");

        try {
            Log.d(TAG_LOG_CAPTURE_SERVICE, "Model Type: " + SMARTBuild.MODEL);
            Log.d(TAG_LOG_CAPTURE_SERVICE, "USB Path: " + usbPath);

            // Add a listener for when the activity requests for this service to shutdown.
            // Registered once per service lifetime; onDestroy unregisters it.
            if (resetRoomReceiver == null) {
                resetRoomReceiver = new ResetRoomBroadcastReceiver();
                IntentFilter intentFilter = new IntentFilter("com.norletor.action.REQUEST_APP_CLOSE");

                registerReceiver(resetRoomReceiver, intentFilter);
            }

            // Acquire a WakeLock if available to make sure the system
            // doesn't goto sleep while the service is running.
            if (updateService != null) {
                wakeLock = updateService.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LogCaptureService");
                wakeLock.acquire();
            }

            final Runtime r = Runtime.getRuntime();

            //Default values if not supplied
            String captureScriptLocation = intent.getStringExtra("scriptLocation");

            if(captureScriptLocation == null || captureScriptLocation.isEmpty())
            {
                captureScriptLocation = "/system/bin/capture.sh";
            }
            String outputDirectoryPath = usbPath +"/";
            String logCapturePath = usbPath + "/smartlogs";

            String modelName = Build.MODEL;
            String mode = CommonFrameworkUtils.isNoIqEnabled(context) ? "noiq-mode" : "iq-mode";

            // If flavor is an AMx, get remote logs and place in their own capture log dir...
            if(SMARTBuild.MODEL.isAMx()) {
                getRemoteLogs(new File("/cache/scalerlogs"), logCapturePath);
            }

            String shellScriptToExecute = captureScriptLocation + " " +
                    outputDirectoryPath + " " +
                    logCapturePath + " " +
                    modelName + " " +
                    mode;

            Log.d(TAG_LOG_CAPTURE_SERVICE, "Output Directory: " + outputDirectoryPath);
            Log.d(TAG_LOG_CAPTURE_SERVICE, "Executing command: " + shellScriptToExecute);
            logCaptureProcess = r.exec(shellScriptToExecute);

            // Both streams are read to their end before waitFor, so the script never blocks on a
            // full pipe: std-err on its own thread, std-out here.
            final InputStream errorStream = logCaptureProcess.getErrorStream();
            new Thread(() -> {
                try {
                    while (errorStream.read() != -1) { }
                } catch (IOException ignored) { }
            }).start();

            // Captures the first line of std-out from the shell command
            InputStream is = logCaptureProcess.getInputStream();


            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String output = br.readLine();
            while (br.readLine() != null) { }

            int code = logCaptureProcess.waitFor();
            Log.d(TAG_LOG_CAPTURE_SERVICE, "Shell stdout: " + output + "\n" + code);


            result.putExtra("resultCode", code);
            result.putExtra("scriptOutput", output);

            switch (code) {
                case 0:
                    Log.d(TAG_LOG_CAPTURE_SERVICE, "Shell returned 0, success");
                    break;
                case 127:
                    Log.d(TAG_LOG_CAPTURE_SERVICE, "Shell returned 127, command not found");
                    break;
                default:
                    Log.d(TAG_LOG_CAPTURE_SERVICE, "Shell return code: " + code);
            }

            br.close();

            //If the capture was successful make sure to move it to the correct location
            if (code == 0) {
                //Remove Tmp Directory if successful.
                File temporaryDirectory = new File(logCapturePath);
                deleteDirectory(temporaryDirectory);

                // Now we rename the Log capture from its default name to our new desired name
                String fileFromPath = getLastCreatedLogsFilePath(usbPath);
                String fileRenamed = outputDirectoryPath + generateZipFileName();
                boolean isFileRenamed = CommonUtils.renameFile(fileFromPath, fileRenamed);

                if (intent.getStringExtra("com.android.settings.smartlogcapture.OUTPUT_FILE_URI") != null) {
                    File fileFrom;
                    Uri fileToUri;

                    // If we can't rename the file, rename path is not needed, and
                    // fileRenamed will point to whatever fileFromPath is.
                    boolean isRenamePathNeed = !isFileRenamed;
                    fileFrom = new File(isRenamePathNeed ? fileFromPath : fileRenamed);
                    fileToUri = Uri.parse(intent.getExtras().getString("com.android.settings.smartlogcapture.OUTPUT_FILE_URI"));

                    Log.d(TAG_LOG_CAPTURE_SERVICE, "Moving Files From: " + fileFrom);
                    Log.d(TAG_LOG_CAPTURE_SERVICE, "Moving Files To: " + intent.getExtras().getString("com.android.settings.smartlogcapture.OUTPUT_FILE_URI"));

                    // To move the file we first copy the file to the output file Uri location
                    // and then delete the source.
                    CopyLogFileToOutputFileUri(fileFrom.getPath(), fileToUri);

                    if (fileFrom.exists() && !fileFrom.isDirectory()) {
                        fileFrom.delete();
                    }
                }
            }

            // On AMx and 811 models clean up the temporary files left in the
            // output directory after the capture.
            if (SMARTBuild.MODEL.isAMx() ||
                    SMARTBuild.MODEL == ModelType.iQH811 || SMARTBuild.MODEL == ModelType.iQV811) {
                cleanupTemporaryFiles(new File(outputDirectoryPath));
            }

        } catch (IOException ioe) {
            Log.e(TAG_LOG_CAPTURE_SERVICE, "Couldn't execute r.exec string: ", ioe);
            result.putExtra("resultCode", -5);
            result.putExtra("scriptOutput", "java error");
        } catch (InterruptedException ie) {
            Log.e(TAG_LOG_CAPTURE_SERVICE, "Shell process was interrupted", ie);
            result.putExtra("resultCode", -4);
            result.putExtra("scriptOutput", "java error");
        } catch (Exception e) {
            Log.e(TAG_LOG_CAPTURE_SERVICE, "(General Handler) An error occurred.", e);
            result.putExtra("resultCode", -127);
            result.putExtra("scriptOutput", "java error");
        } finally {
            String volume_path = (usbPath.endsWith("/autologs"))
                    ? usbPath.substring(0, usbPath.length() - "/autologs".length())
                    : usbPath;

            final SMARTUpdateService.WakeLock wakeLockF = wakeLock;
            SMARTUsbStorage.IMountOperation.IResult callback = new SMARTUsbStorage.IMountOperation.IResult() {
                @Override
                public void onMountOperationResult(SMARTUsbStorage.MountOperation operation, int unmountCode) {
                    Log.i(TAG_LOG_CAPTURE_SERVICE, "Unmount volume: " + operation.mountPoint + ", completed with status: " + unmountCode);
                    result.putExtra("unmountCode", unmountCode);
                    // Send the result to the calling activity for processing
                    LocalBroadcastManager.getInstance(LogCaptureService.this).sendBroadcast(result);

                    if (wakeLockF != null) {
                        wakeLockF.release();
                    }
                }
            };
            // Unmount the storage location once the capture is finished
            SMARTUsbStorage.UnmountOperation operation = new SMARTUsbStorage.UnmountOperation(this, volume_path, false, callback, handler);
            waitingUnmountOperation = new SMARTUsbStorage.WaitingUnmountOperation(this, operation, 60000L);
            usbStorageService.executeOperation(waitingUnmountOperation, handler, 5, 1000L);
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG_LOG_CAPTURE_SERVICE, "on Destroy");
        if (logCaptureProcess != null) {
            logCaptureProcess.destroy();
        }
        Log.d(TAG_LOG_CAPTURE_SERVICE, "Finished Destroying");
        if (resetRoomReceiver != null) {
            unregisterReceiver(resetRoomReceiver);
        }
        Log.d(TAG_LOG_CAPTURE_SERVICE, "Finished Reset Receiver");
        if (waitingUnmountOperation != null)
            waitingUnmountOperation.close();
        super.onDestroy();
    }

    /**
     * This method returns the path of the newly created capture file
     * in dirPath.
     */
    private String getLastCreatedLogsFilePath(String dirPath) {
        String logsFilePrefix = "logs";
        File logFile = CommonUtils.getLastModifiedFile(CommonUtils.getFilesByPrefix(dirPath, logsFilePrefix));
        return logFile.getPath();
    }

    /**
     * This method return format: hashedBuildNumber-timestamp-logs.zip
     */
    private String generateZipFileName() {
        String fmt = "%s-%s-logs.zip";
        String hashedBuildNumber = BoardConfiguration.getHashedBuildNumber(this);
        String timeStamp = CommonUtils.getTimestamp();
        return String.format(fmt, hashedBuildNumber, timeStamp);
    }

    /**
     * Delete a directory to remove the temporary directory
     * after successfully moving the dump state file to an external source.
     */
    private boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Private method for copying the log file to the output file uri once it has been completed.
     */
    private void CopyLogFileToOutputFileUri(String inFilePath, Uri outFileUri) throws FileNotFoundException, IOException {
        byte[] buffer = new byte[32768];
        // The streams and the descriptor are closed on every path, failures included.
        try (FileInputStream inFileInputStream = new FileInputStream(inFilePath);
             ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(outFileUri, "w");
             FileOutputStream outFileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
            Log.d(TAG_LOG_CAPTURE_SERVICE, "Copying Log File from " + inFilePath + " to " + outFileUri);
            int bytes_read = 0;
            while ((bytes_read = inFileInputStream.read(buffer, 0, buffer.length)) > 0) {
                outFileOutputStream.write(buffer, 0, bytes_read);
            }

            inFileInputStream.close();
            try { //The file output stream may fail to sync to the output file.
                outFileOutputStream.getFD().sync();
            } catch (SyncFailedException e) {
                Log.e(TAG_LOG_CAPTURE_SERVICE, "Unable to sync log capture output file");
            }
            outFileOutputStream.close();
            pfd.close();
        }
    }

    private void getRemoteLogs(File temporaryDirectoryPath, String logCapturePath) {
        Log.d(TAG_LOG_CAPTURE_SERVICE, "getRemoteLogs");
        if (fileTransferService != null) {
            try {
                if (!fileTransferService.isServiceReady()) {
                    Log.d(TAG_LOG_CAPTURE_SERVICE, "Failed to collect remote logs: service not ready");
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.d(TAG_LOG_CAPTURE_SERVICE, "Collecting remote logs");

            try {
                File scalerDirectory = new File("/cache/scalerlogs");
                if (!scalerDirectory.exists()) {
                    scalerDirectory.mkdirs();
                }
                File kernel = new File(temporaryDirectoryPath, "remote_kernel.log");
                File system = new File(temporaryDirectoryPath, "remote_system.log");
                if (!fileTransferService.getRemoteLog(kernel.getAbsolutePath(), "kernel")) {
                    Log.d(TAG_LOG_CAPTURE_SERVICE, "Kernel logs created at " + kernel.getAbsolutePath());
                }
                if (!fileTransferService.getRemoteLog(system.getAbsolutePath(), "system")) {
                    Log.d(TAG_LOG_CAPTURE_SERVICE, "System logs created at " + system.getAbsolutePath());
                }

                File dir = new File(logCapturePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                CopyLogFileToOutputFileUri("/cache/scalerlogs/remote_system.log", Uri.fromFile(new File(logCapturePath + "/remote_system.log")));
                CopyLogFileToOutputFileUri("/cache/scalerlogs/remote_kernel.log", Uri.fromFile(new File(logCapturePath + "/remote_kernel.log")));

                deleteDirectory(scalerDirectory);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG_LOG_CAPTURE_SERVICE, "Failed to collect remote logs: service not started");
        }
    }

    /**
     * Private method for cleaning up the output dir where we dump our logs
     */
    private void cleanupTemporaryFiles(File outDir) {
        if (!outDir.exists()) {
            Log.w(TAG_LOG_CAPTURE_SERVICE, "Dir " + outDir.getPath() + " does not exist.");
            return;
        }

        if (!outDir.isDirectory()) {
            Log.w(TAG_LOG_CAPTURE_SERVICE, "File " + outDir.getPath() + " does not seem to be a directory.");
            return;
        }

        // Delete the logcat dir.
        deleteDirectory(new File(outDir.getPath() + "/smartlogs"));

        File[] files = outDir.listFiles();
        if (files == null) {
            Log.w(TAG_LOG_CAPTURE_SERVICE, "Failed to list files for dir " + outDir.getPath());
            return;
        }

        for (File file : files) {
            final String fNameLower = file.getName().toLowerCase();
            if(fNameLower.startsWith("dumpstate"))
                deleteFile(file);
            if(fNameLower.startsWith("smartlogs-"))
                deleteFile(file);
        }
    }

    private void deleteFile(File file) {
        try {
            file.delete();
            Log.d(TAG_LOG_CAPTURE_SERVICE, "Deleted " + file.getName() + " successfully");
        } catch (Exception ex){
            Log.e(TAG_LOG_CAPTURE_SERVICE, "Error deleting file " + file.getPath(), ex);
        }
    }

    /**
     * A broadcast receiver that stops this service when the app is asked to close.
     */
    private class ResetRoomBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG_LOG_CAPTURE_SERVICE, "on ResetRoom message received.");
            //TODO: We should kill the active log capture process if it is still running.  Get the PID and kill it
            LogCaptureService.this.stopSelf();
        }
    }

    public static Context getContext() {
        return context;
    }

}
