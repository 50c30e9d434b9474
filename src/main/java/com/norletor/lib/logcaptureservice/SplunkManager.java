/*
 * Runs a blocking logcat capture that writes its output into numbered split files under
 * /cache/logcat_temp and reports progress to a listener. startLogging picks the logcat command and
 * filter label from the model's command and the mode, holds a partial wake lock, then runs
 * CollectSplitLogsRunnable on the calling thread. That loop starts a new split file when the
 * current one reaches 460800 bytes, and it ends on stopLogging, on the model's time limit, or when
 * SplunkUtils counts enough entries. The first split is reported early through
 * notifyFirstEntrySent and the end through notifyProcessStopped. The static mRunning flag is
 * shared by all instances, and reset clears the listener, model and wake lock after each capture.
 */
package com.norletor.lib.logcaptureservice;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.norletor.lib.logcaptureservice.utils.BaseAccessPoint;
import com.norletor.lib.logcaptureservice.utils.CommonUtils;
import com.norletor.lib.logcaptureservice.utils.ProviderHelper;
import com.norletor.lib.logcaptureservice.utils.SplunkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class SplunkManager {

    /**
     * Static, so one flag covers every SplunkManager; since startLogging blocks its own thread,
     * clearing this flag from another thread is how a capture is stopped, which is why it is
     * volatile.
     */
    private static volatile boolean mRunning = false;
    private static final String TAG = SplunkManager.class.getSimpleName();
    private static final String WAKELOCK_TAG = TAG + "-WakeLog";

    private long mStartTime;
    private SplunkModel mModel;
    private Runnable mCollectSplitLogsRunnable;
    private OnSplunkLoggingListener mOnSplunkLoggingListener;
    /**
     * Only the notify methods read this context; once it has been collected they skip the listener
     * callbacks.
     */
    private WeakReference<Context> mWeakContext;
    private PowerManager.WakeLock mWakeLock;

    public SplunkManager(Context context, SplunkModel model) {
        mWeakContext = new WeakReference<Context>(context);
        mModel = model;
    }

    public void removeCallback(OnSplunkLoggingListener listener) {
        // Clears the listener only if it is the one currently registered, so a stale caller cannot
        // drop a newer listener.
        if (listener != null && listener == mOnSplunkLoggingListener) {
            mOnSplunkLoggingListener = null;
        }
    }

    /**
     * Everything here runs on the calling thread, including the capture loop, so this call blocks
     * until the capture ends. The wake lock is released in reset(), which runs when the capture
     * ends, on error paths too.
     */
    public void startLogging(Context context, OnSplunkLoggingListener listener, boolean isRemoteOrUSBStickMode) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            Log.e(TAG, "Couldn't get handle to PowerManager, exiting.");
            return;
        }

        String logCommand = "logcat -v threadtime";
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        mWakeLock.acquire();

        // Now start the real thing.
        mOnSplunkLoggingListener = listener;
        // Every time limit in the capture loop is measured from here, so the clear-logs step and
        // the 100 ms sleep count toward secToLog.
        mStartTime = SystemClock.uptimeMillis();
        if (isRemoteOrUSBStickMode) {
            // start-logging clears the logcat buffer first so the capture holds only new lines,
            // and labels the run with its duration, e.g. Time_Logged:30 for 30 seconds.
            if ("start-logging.command".equals(mModel.getCommand())) {
                mModel.setFilterString("Time_Logged:" + mModel.getSecToLog());
                new ClearLogsRunnable().run();
            } else if ("log-current-state.command".equals(mModel.getCommand())) {
                // -d makes logcat dump the current buffer and exit, and the 10-second limit bounds
                // the run.
                logCommand = "logcat -d";
                mModel.setFilterString("Dump");
                mModel.setSecToLog(10);
            }
        } else {
            mModel.setFilterString("Diagnostics");
        }

        // Any other remote command keeps the plain streaming command and leaves the filter label
        // as it was.
        mCollectSplitLogsRunnable = new CollectSplitLogsRunnable(logCommand);
        // short delay before collecting the logs
        SystemClock.sleep(100);
        mCollectSplitLogsRunnable.run();
    }

    /**
     * A non-null command replaces the model's command, which notifyProcessStopped passes to
     * onComplete; clearing mRunning makes the capture loop exit at its next check.
     */
    public void stopLogging(String command) {
        if (command != null && mModel != null) {
            mModel.setCommand(command);
        }
        if (mRunning) {
            mRunning = false;
        } else {
            Log.e(TAG, "Process already stopped!");
        }
    }

    public boolean isLogging() {
        return mRunning;
    }

    static boolean isRemoteRunning() {
        // Reports running only in remote mode, so a local capture reads as not running here.
        return SplunkLogging.isRemoteMode() ? mRunning : false;
    }

    private class CollectSplitLogsRunnable implements Runnable {
        private String logCommand;
        private Process mStartLoggingProcess;
        private long mTimeElapsed;
        private BufferedInputStream mBis;
        private BufferedOutputStream mBos;

        CollectSplitLogsRunnable(String logCommand) {
            this.logCommand = logCommand;
        }

        public void run() {
            mRunning = true;
            File logcatFolder = new File("/cache/logcat_temp/");
            if (!logcatFolder.exists()) {
                logcatFolder.mkdir();
            } else {
                // clean the folder with the old temporary logs
                CommonUtils.clearFolder(logcatFolder);
            }
            // Example: secToLog 30 gives 30000 ms, compared against the time since mStartTime.
            final int msToLog = mModel.getSecToLog() * 1000; // sec to ms
            // Null when the model was built without a USB filter, in which case logcat gets no -s
            // option.
            final String usbFilterString = mModel.getFilterStringUSBMode();

            byte[] buf = new byte[8192];
            try {
                Runtime r = Runtime.getRuntime();
                if (!Build.MODEL.equals("AM30")) {
                    // Collect no more than 100000 logcat lines
                    logCommand = logCommand + " -m 100000";
                }
                // The argument list is split from the command before the filter is appended, so
                // the string extended below is only what gets logged.
                List<String> commandArgs = new ArrayList<String>(Arrays.asList(logCommand.split(" ")));
                if (usbFilterString != null) {
                    logCommand = logCommand + " -s " + usbFilterString;
                    commandArgs.add("-s");
                    // everything after "--" is read by logcat as a filterspec, never as an option
                    commandArgs.add("--");
                    for (String filterSpec : usbFilterString.trim().split("\\s+")) {
                        if (!filterSpec.isEmpty()) {
                            commandArgs.add(filterSpec);
                        }
                    }
                }
                Log.d(TAG, "Resulting command for collecting logs: " + logCommand);
                // Passing an array runs logcat directly with these arguments, with no shell to
                // split or expand them.
                mStartLoggingProcess = r.exec(commandArgs.toArray(new String[0]));
                mBis = new BufferedInputStream(mStartLoggingProcess.getInputStream());

                // 460800 bytes; correctBufferSize uses the same value, so the two must change
                // together.
                final int maxLengthToLog = (int) (0.5 * 1024 * 900); // 0.45 MB in bytes
                int j = 1; // Keep a trace of how many times we roll over.
                while (mRunning) { // Read the whole length of logcat
                    // Reset for each split file, since the last read of the previous file may have
                    // shrunk it.
                    int numBytes = 8192;
                    // Files are named split_1, split_2 and so on, j counting the rollovers.
                    String splitPath = "/cache/logcat_temp/split_" + j;
                    File splitFile = new File(splitPath);
                    // Open an output stream to the new destination.
                    mBos = new BufferedOutputStream(new FileOutputStream(splitFile));
                    // Transfer bytes from the inputStream to the outputStream.
                    long nBytes = 0;
                    while (nBytes < maxLengthToLog && mRunning) {
                        // Adjust last iteration to write the right number of bytes.
                        long bytesLeft = maxLengthToLog - nBytes;
                        // The first split is cut short so the first entry can be reported early:
                        // for 3 seconds it reads as much as it can, then it stops as soon as any
                        // bytes were written, and with nothing read yet it keeps waiting.
                        if (j == 1) {
                            // try to collect more logs as possible
                            if (!isTimeToLoggingElapsed(3000L)) {
                                if ((maxLengthToLog - nBytes) < 8192) {
                                    // Example: after 455000 bytes the last read asks for 5800, so
                                    // the file ends at exactly 460800.
                                    numBytes = correctBufferSize(nBytes);
                                }
                                // -1 means the split is already full.
                                if (numBytes == -1) {
                                    break;
                                }
                            } else if (nBytes > 0) {
                                break;
                            }
                        } else {
                            if (bytesLeft < 8192) {
                                numBytes = correctBufferSize(nBytes);
                            }
                        }
                        int byteCounter;
                        // If timer has elapsed or an error has occurred get out.
                        if (numBytes == -1 || isTimeToLoggingElapsed(msToLog)) {
                            break;
                        }
                        byteCounter = CommonUtils.copyStream(mBis, mBos, buf, numBytes);

                        if (nBytes != -1) {
                            nBytes += byteCounter;
                        }
                    }
                    mBos.flush();
                    mBos.close();
                    // Nulling the stream keeps the finally block from closing it a second time.
                    mBos = null;
                    if (j == 1) {
                        // Sent once, right after the first split file is closed, so the file is
                        // complete on disk.
                        notifyFirstEntrySent(splitFile);
                    }
                    // time elapsed, stopped or reached max entries to log
                    if (isTimeToLoggingElapsed(msToLog) || !mRunning
                            || SplunkUtils.getEntriesNumber() >= mModel.getEntriesToLog()) {
                        // Stops on the time limit, a stop request, or once SplunkUtils counts at
                        // least entriesToLog entries; otherwise the next split file is opened.
                        break;
                    }
                    j++;
                }
                mBis.close();
                mBis = null;
                mStartLoggingProcess.destroy();
                notifyProcessStopped();
            } catch (IOException ioe) {
                Log.e(TAG, "IOException", ioe);
                // On these paths notifyProcessStopped() is not reached; reset() runs below.
                if (mOnSplunkLoggingListener != null) mOnSplunkLoggingListener.onError(ioe);
            } catch (Exception ex) {
                Log.e(TAG, "Error: ", ex);
                if (mOnSplunkLoggingListener != null) mOnSplunkLoggingListener.onError(ex);
            } finally {
                try {
                    if (mBos != null) mBos.close();
                    if (mBis != null) mBis.close();
                } catch (Exception e) {
                    Log.e(TAG, "Can't close streams");
                }
                // Destroying here also covers the exception paths, where the destroy call in the
                // try block is skipped.
                if (mStartLoggingProcess != null) mStartLoggingProcess.destroy();
                reset();
            }
            mRunning = false;
        }

        private boolean isTimeToLoggingElapsed(long timeInterval) {
            // Also stores the elapsed time in mTimeElapsed as a side effect.
            mTimeElapsed = SystemClock.uptimeMillis() - mStartTime;
            return mTimeElapsed > timeInterval;
        }

        // Correction of buffer size to the remains of bytes
        private int correctBufferSize(long nBytes) {
            // Returns the bytes still allowed in the current split; example: nBytes 460000 gives
            // 800, and 460800 or more gives -1.
            int numBytes = (int) (460800L - nBytes);
            if (numBytes <= 0) {
                return -1;
            }
            return numBytes;
        }
    }

    private class ClearLogsRunnable implements Runnable {
        private Process mClearLogsProcess;
        /**
         * Stays -1 if exec or waitFor throws, so the final log line reports failure.
         */
        private int result = -1;

        public void run() {

            try {
                Runtime r = Runtime.getRuntime();
                String command = "logcat -c";
                mClearLogsProcess = r.exec(command);
                // Waits for logcat -c to exit so the buffer is empty before capture starts; exit
                // code 0 counts as success.
                result = mClearLogsProcess.waitFor();
                mClearLogsProcess.destroy();
            } catch (IOException e) {
                Log.e(TAG, "ClearLogsRunnable IOException: " + e.getMessage());
                e.printStackTrace();
            } catch (InterruptedException e) {
                Log.e(TAG, "ClearLogsRunnable InterruptedException: " + e.getMessage());
                e.printStackTrace();
            } finally {
                final String resultingMsg = result == 0 ? "Success" : "Was not able to clean logcat";
                Log.d(TAG, "ClearLogsRunnable " + resultingMsg);
            }
        }
    }

    private void notifyProcessStopped() {
        final Context context = mWeakContext.get();
        // All three must be present, since the entries are built from the model and delivered to
        // the listener.
        if (context != null && mOnSplunkLoggingListener != null && mModel != null) {
            final List<BaseAccessPoint> accessPoints = ProviderHelper.getAccessPoints(context);
            final String smartCloudStatus = ProviderHelper.getSmartCloudStatus(context);
            final List<String> entriesList = SplunkUtils.prepareEntries(accessPoints, smartCloudStatus,
                    mModel);
            mOnSplunkLoggingListener.onComplete(mModel.getCommand(), entriesList);
        }
        // Runs even when the callback was skipped; it clears the model, so each instance serves
        // one capture.
        reset();
    }

    private void notifyFirstEntrySent(File file) {
        String firstEntry = null;
        final Context context = mWeakContext.get();
        final List<BaseAccessPoint> accessPoints;
        final String smartCloudStatus;
        if (context != null) {
            accessPoints = ProviderHelper.getAccessPoints(context);
            smartCloudStatus = ProviderHelper.getSmartCloudStatus(context);
            try {
                // Index 1 marks the first split; if this throws, firstEntry stays null and the
                // listener still receives null.
                firstEntry = SplunkUtils.prepareLogcatEntry(1, file, mModel, accessPoints,
                        smartCloudStatus);
            } catch (IOException ioe) {
                Log.e(TAG, "IOException", ioe);
            } catch (JSONException je) {
                Log.e(TAG, "JSONException", je);
            }
            if (mOnSplunkLoggingListener != null) {
                mOnSplunkLoggingListener.onFirstEntryCompleted(firstEntry);
            }
        }
    }

    private void reset() {
        mRunning = false;
        mOnSplunkLoggingListener = null;
        mModel = null;
        // reset runs twice on the normal path (from notifyProcessStopped and from finally), and
        // this null check keeps the second call from releasing the lock again.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}
