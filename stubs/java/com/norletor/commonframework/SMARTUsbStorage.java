// Stand-in for the vendor framework library's SMARTUsbStorage (the device's USB storage service).
// There is no storage service here: an operation completes at once with code 0, reported to its
// callback on a handler; no volume is held back from the owner.
package com.norletor.commonframework;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class SMARTUsbStorage {
    private static final String TAG = "SMARTUsbStorage";

    public SMARTUsbStorage(Context context) {
    }

    /**
     * Runs the operation now; its code goes to the operation's callback, on the operation's own
     * handler if it has one, else on this handler. Nothing fails here, so nothing is retried.
     */
    public void executeOperation(MountOperation operation, Handler handler, int retries, long delayMillis) {
        operation.report(operation.execute(), handler);
    }

    /** Mount points of volumes the given user cannot reach: none here. */
    public String[] getNotAccessibleVolumes(int userId) {
        return new String[0];
    }

    public boolean remountVolumeToOwner(String mountPoint, boolean force) {
        Log.i(TAG, "Remount to owner: " + mountPoint + " (no storage service here)");
        return true;
    }

    public interface IMountOperation {
        /** Runs the operation and returns its result code. */
        int execute();

        interface IResult {
            void onMountOperationResult(MountOperation operation, int code);
        }
    }

    public abstract static class MountOperation implements IMountOperation {
        public final String mountPoint;
        private final IResult result;
        private final Handler handler;

        protected MountOperation(String mountPoint, IResult result, Handler handler) {
            this.mountPoint = mountPoint;
            this.result = result;
            this.handler = handler;
        }

        void report(final int code, Handler fallback) {
            if (result == null) {
                return;
            }
            Handler target = handler != null ? handler : fallback;
            target.post(() -> result.onMountOperationResult(this, code));
        }
    }

    public static class UnmountOperation extends MountOperation {
        private final boolean force;

        public UnmountOperation(Context context, String mountPoint, boolean force, IResult result, Handler handler) {
            super(mountPoint, result, handler);
            this.force = force;
        }

        @Override
        public int execute() {
            Log.i(TAG, "Unmount " + mountPoint + " (force " + force + "): no storage service here");
            return 0;
        }
    }

    /** Waits up to a timeout for the wrapped operation; close() ends the wait. */
    public static class WaitingUnmountOperation extends MountOperation {
        private final MountOperation operation;
        private final long timeoutMillis;

        public WaitingUnmountOperation(Context context, MountOperation operation, long timeoutMillis) {
            super(operation.mountPoint, null, null);
            this.operation = operation;
            this.timeoutMillis = timeoutMillis;
        }

        @Override
        public int execute() {
            Log.d(TAG, "Waiting up to " + timeoutMillis + " ms for " + mountPoint);
            return operation.execute();
        }

        @Override
        void report(int code, Handler fallback) {
            operation.report(code, fallback);
        }

        public void close() {
            Log.d(TAG, "Stopped waiting for " + mountPoint);
        }
    }
}
