/*
 * Callbacks for a logging run: first entry written, completion with paths, or failure.
 */
package com.norletor.lib.logcaptureservice;

import java.util.List;

public interface OnSplunkLoggingListener {
    void onFirstEntryCompleted(String path);

    void onComplete(String command, List<String> absolutePaths);

    void onError(Throwable throwable);
}
