/*
 * Gathers logcat parts, tombstones and ANR traces from fixed folders, passes each piece to
 * ReportLog to build an entry file, and collects the resulting entry paths. prepareEntries runs
 * the three stages in order, each in its own try so a failure in one still lets the next run. Each
 * stage clears its temp folder in finally. Tombstones and ANRs are first joined into one file
 * under /cache/, then cut into parts with CommonUtils.createSplitFile and numbered from 1. Their
 * source folders under /data/ are emptied only after every part is handled.
 */
package com.norletor.lib.logcaptureservice.utils;

import android.util.Log;

import com.norletor.lib.logcaptureservice.ReportLog;
import com.norletor.lib.logcaptureservice.SplunkModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SplunkUtils {
    private static final String TAG = SplunkUtils.class.getSimpleName();

    public static int getEntriesNumber() {
        // Count is the number of entries in /cache/logcat_temp/ plus one; a folder that cannot be
        // listed counts as empty.
        File[] logCaptures = new File("/cache/logcat_temp/").listFiles();
        return (logCaptures != null ? logCaptures.length : 0) + 1;
    }

    public static List<String> prepareEntries(List<BaseAccessPoint> baseAccessPoints, String smartCloudStatus, SplunkModel splunkModel) {
        File logcatFolder = new File("/cache/logcat_temp/");
        File tombstoneFolder = new File("/cache/tomb_temp/");
        File anrFolder = new File("/cache/anr_temp/");
        List<String> entriesList = new ArrayList<>();
        // Logcat entries are numbered from 2, and the number goes up for every listed file,
        // including any that prepareLogcatEntry returns null for.
        int i = 2;
        try {

            File[] files = logcatFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    String path = prepareLogcatEntry(i, file, splunkModel, baseAccessPoints, smartCloudStatus);
                    // A null from prepareLogcatEntry, returned for directories or missing files,
                    // is added to the list as-is.
                    entriesList.add(path);
                    ++i;
                }
            } else {
                Log.e(TAG, "No file to send.");
            }
        } catch (IOException ioe) {
            Log.e(TAG, "IOException", ioe);
        } catch (JSONException je) {
            Log.e(TAG, "JSONException", je);
        } finally {
            // Runs even after an exception, so split files not yet processed are deleted without
            // becoming entries.
            CommonUtils.clearFolder(logcatFolder);
        }

        try {
            prepareTombstones(entriesList, tombstoneFolder, splunkModel.getIdentifier());
        } catch (IOException ioe) {
            Log.e(TAG, "IOException", ioe);
        } catch (JSONException je) {
            Log.e(TAG, "JSONException", je);
        } finally {
            CommonUtils.clearFolder(tombstoneFolder);
            // The joined tombstone file is removed here as well, because prepareTombstones deletes
            // it only on success.
            File tombstoneOutFile = new File("/cache/", "tombstone_output");
            if (CommonUtils.exists(tombstoneOutFile)) {
                Log.e(TAG, "Delete tombstone out file.");
                tombstoneOutFile.delete();
            }
        }

        try {
            prepareANRs(entriesList, anrFolder, splunkModel.getIdentifier());
        } catch (IOException ioe) {
            Log.e(TAG, "IOException", ioe);
        } catch (JSONException je) {
            Log.e(TAG, "JSONException", je);
        } finally {
            CommonUtils.clearFolder(anrFolder);
            File anrOutFile = new File("/cache/", "anr_output");
            if (CommonUtils.exists(anrOutFile)) {
                Log.e(TAG, "Delete anr out file.");
                anrOutFile.delete();
            }
        }
        return entriesList;
    }

    /**
     * The entry name is "logs_output_" plus the file's bare name: "/cache/logcat_temp/part1"
     * becomes "logs_output_part1" before ReportLog.replaceJsonToSplunkPath. The source file is
     * deleted only if ReportLog.prepareLogcatFile returns normally. A missing file or a directory
     * gives null.
     */
    public static String prepareLogcatEntry(int numerator, File logcatSplitFile, SplunkModel splunkModel, List<BaseAccessPoint> baseAccessPoints, String smartCloudStatus) throws IOException, JSONException {
        if (CommonUtils.exists(logcatSplitFile)) {
            ReportLog.prepareLogcatFile(splunkModel, numerator, logcatSplitFile, baseAccessPoints, smartCloudStatus);
            String logcatSrcPath = logcatSplitFile.getAbsolutePath();
            String fileName = logcatSrcPath.substring(logcatSrcPath.lastIndexOf('/') + 1, logcatSrcPath.length());
            String newEntryPath = ReportLog.replaceJsonToSplunkPath("logs_output_" + fileName);

            logcatSplitFile.delete();
            return newEntryPath;
        }
        return null;
    }

    /**
     * The temp folder is created or emptied before splitting. When captureMainTombstoneFile
     * returns null, the method returns without clearing /data/tombstones/. Any exception also
     * skips the final deletes, leaving the joined file and the source tombstones in place.
     */
    private static void prepareTombstones(List<String> entriesList, File folder, String identifier) throws IOException, JSONException {
        if (!folder.exists()) {
            folder.mkdir();
        } else {
            CommonUtils.clearFolder(folder);
        }

        File outFile = captureMainTombstoneFile();

        if (outFile == null) {
            Log.e(TAG, "Tombstone folder is empty.");
            return;
        }

        int destIx = 1;
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(outFile));

        try {
            while (true) {
                // Part files reuse the names split_1, split_2 and so on, and each is deleted right
                // after ReportLog has processed it.
                File splitFile = new File("/cache/tomb_temp/", "split_" + destIx);
                // The loop ends on the part that reaches end of input. With full 8192-byte reads,
                // a 1,000,000-byte file gives parts of 466944, 466944 and 66112 bytes, so three
                // entries.
                boolean eois = CommonUtils.createSplitFile(is, splitFile);
                ReportLog.prepareTombstoneFile(identifier, splitFile, destIx);
                splitFile.delete();

                // The entry path depends on the part index, not on the split file's name; a null
                // path is left out of the list.
                String newEntryPath = ReportLog.replaceJsonToSplunkPath("tombstone_output_" + destIx);
                if (newEntryPath != null) {
                    entriesList.add(newEntryPath);
                }

                if (eois) {
                    break;
                }
                ++destIx;
            }
        } finally {
            is.close();
        }

        outFile.delete();
        CommonUtils.clearFolder(new File("/data/tombstones/"));
    }

    /**
     * Same flow as prepareTombstones, applied to /data/anr/ through /cache/anr_temp/ and
     * /cache/anr_output. The source folder is cleared only after every part succeeds.
     */
    private static void prepareANRs(List<String> entriesList, File folder, String identifier) throws IOException, JSONException {
        if (!folder.exists()) {
            folder.mkdir();
        } else {
            CommonUtils.clearFolder(folder);
        }

        File outFile = captureMainAnrFile();

        if (outFile == null) {
            Log.e(TAG, "ANR folder is empty.");
            return;
        }

        int destIx = 1;
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(outFile));

        try {
            while (true) {
                File splitFile = new File("/cache/anr_temp/", "split_" + destIx);
                boolean eois = CommonUtils.createSplitFile(is, splitFile);
                ReportLog.prepareAnrFile(identifier, splitFile, destIx);
                splitFile.delete();

                String newEntryPath = ReportLog.replaceJsonToSplunkPath("anr_output_" + destIx);
                if (newEntryPath != null) {
                    entriesList.add(newEntryPath);
                }

                if (eois) {
                    break;
                }
                ++destIx;
            }
        } finally {
            is.close();
        }

        outFile.delete();
        CommonUtils.clearFolder(new File("/data/anr/"));
    }

    /**
     * Joins every regular file in /data/tombstones/, in listFiles order, into
     * /cache/tombstone_output, replacing any earlier content. Subdirectories are skipped. A
     * missing folder, or a listing that fails, gives null. An empty folder gives an empty file,
     * not null.
     */
    private static File captureMainTombstoneFile() throws IOException {
        File tombstoneFolder = new File("/data/tombstones/");
        boolean tombstoneFolderExists = tombstoneFolder.exists() && tombstoneFolder.isDirectory();

        if (!tombstoneFolderExists) {
            return null;
        }

        File[] tombstones = tombstoneFolder.listFiles();

        File outFile = new File("/cache/", "tombstone_output");
        BufferedOutputStream bos = new BufferedOutputStream(
                new FileOutputStream(outFile, false));

        byte []buffer = new byte[8192];

        try {
            if(tombstones != null) {
                for (File file : tombstones) {
                    if (file.isDirectory()) continue;
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    try {
                        int numBytes = 0;
                        // Repeats single reads until copyStream returns -1, so each tombstone is
                        // copied in full before the next one starts.
                        while (numBytes != -1)
                        {
                            numBytes = CommonUtils.copyStream(bis, bos, buffer, 8192);
                        }
                    } finally {
                        bis.close();
                    }
                }

                bos.flush();
                bos.close();
                return outFile;
            }
        } finally {
            bos.close();
        }
        return null;
    }

    /**
     * Same as captureMainTombstoneFile, with /data/anr/ joined into /cache/anr_output.
     */
    private static File captureMainAnrFile() throws IOException {
        File anrFolder = new File("/data/anr/");
        boolean anrFolderExists = anrFolder.exists() && anrFolder.isDirectory();

        if (!anrFolderExists) {
            return null;
        }

        File[] anrs = anrFolder.listFiles();

        File outFile = new File("/cache/", "anr_output");
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile, false));
        byte []buffer = new byte[8192];

        try {
            if(anrs != null) {
                for (File file : anrs) {
                    if (file.isDirectory()) continue;
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    try {
                        int numBytes = 0;
                        while (numBytes != -1)
                        {
                            numBytes = CommonUtils.copyStream(bis, bos, buffer, 8192);
                        }
                    } finally {
                        bis.close();
                    }
                }

                bos.flush();
                bos.close();
                return outFile;
            }
        } finally {
            bos.close();
        }
        return null;
    }
}
