/*
 * Static file helpers for the log capture code: emptying a folder, reading a file as text, copying
 * bytes one read at a time, cutting a stream into size-capped part files, renaming, finding files
 * by name prefix, picking the newest file and building a timestamp. copyStream is the single-read
 * step that createSplitFile and the concatenation loops elsewhere repeat until it returns -1.
 * createSplitFile reports whether the input ran out, so a caller can keep calling it on the same
 * stream to produce numbered parts until it returns true. The only shared state is the log tag.
 */
package com.norletor.lib.logcaptureservice.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
    private static final String TAG = CommonUtils.class.getSimpleName();

    /**
     * Deletes each direct entry of folder and logs any that fail, such as a non-empty
     * subdirectory, which File.delete cannot remove. Returns true only when a fresh listing shows
     * the folder empty; a null or non-directory argument is logged and returns false.
     */
    public static boolean clearFolder(final File folder) {
        if (folder != null && folder.isDirectory()) {
            final File[] files = folder.listFiles();
            if (files != null) {
                for (final File f : files) {
                    final String path = f.getAbsolutePath();
                    boolean success = f.delete();
                    if (!success) {
                        Log.e(TAG, "Cant delete " + path);
                    }
                }
            }
            // The folder is listed again, so the result reflects what is really left; a listing
            // that fails (null) counts as not cleared.
            return (folder.listFiles() != null && folder.listFiles().length == 0);
        } else {
            Log.e(TAG, "Illegal argument");
            return false;
        }
    }

    /**
     * readLine strips line terminators, so lineBreakParam is appended after every line, the last
     * one included: "a\nb" with "\n" gives "a\nb\n". With null the lines are joined with nothing
     * between them.
     */
    public static String getFileAsString(File file, String lineBreakParam) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
        StringBuilder strBuilder = new StringBuilder();
        String line;
        try {
            while( (line = bufferedReader.readLine() ) != null) {
                strBuilder.append(line);
                if(lineBreakParam != null) {
                    strBuilder.append(lineBreakParam);
                }
            }
        } finally {
            bufferedReader.close();
        }
        return strBuilder.toString();
    }

    /**
     * Performs one read of up to numBytes into buf and writes exactly the bytes read to bos,
     * returning that count or -1 at end of input. A read may return fewer bytes than asked, so
     * callers loop until -1; buf must hold at least numBytes.
     */
    public static int copyStream(BufferedInputStream bis, BufferedOutputStream bos, byte buf[], int numBytes) throws IOException {
        int val = bis.read(buf, 0, numBytes);
        if (val != -1) {
            bos.write(buf, 0, val);
        }
        return val;
    }

    /**
     * Writes the file's text to out with line terminators dropped, since readLine removes them.
     * out is closed in every case, even when reading fails, so the caller cannot use it
     * afterwards.
     */
    public static void writeStream(File file, OutputStream out) throws IOException {
        OutputStreamWriter outWriter = new OutputStreamWriter(out);
        BufferedReader br = null;
        String line = null;
        try {
            br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null) {
                outWriter.write(line);
            }
            outWriter.flush();
        } finally {
            if (br != null) br.close();
            out.close();
        }
    }

    /**
     * The cap is 450 * 1024 = 460800 bytes, but the size is checked only before each read, so a
     * part can overrun it: with full 8192-byte reads, 56 reads give 458752, still under, and the
     * 57th ends at 466944. Returns true only after a read returns -1. If the input ends exactly
     * where the cap stops the loop, false is returned and the next call writes an empty file and
     * returns true.
     */
    static boolean createSplitFile(
            BufferedInputStream is,
            File splitFile) throws IOException {
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(splitFile));

        byte []buffer = new byte[8192];
        final int splitFileMaxLength = 450 * 1024;
        long splitFileLength = 0;
        boolean eois = false; //EOIS = End Of Input Stream

        int count;
        try {
            while (splitFileLength < splitFileMaxLength) {
                count = copyStream(is, os, buffer, 8192);
                if (count == -1) {
                    eois = true;
                    break;
                }
                splitFileLength += count;
            }

            os.flush();
        } finally {
            os.close();
        }
        return eois;
    }

    /**
     * True only for an existing entry that is not a directory.
     */
    public static boolean exists(File file) {
        return file.exists() && !file.isDirectory();
    }

    /**
     * Uses File.renameTo, so the outcome is reported only as a boolean. Both failure and a
     * SecurityException are logged and give false.
     */
    public static boolean renameFile(String filePath, String fileDestination) {
        File sourceFile = new File(filePath);
        File destFile = new File(fileDestination);
        try {
            boolean isSuccessful = sourceFile.renameTo(destFile);
            String msg;
            if (isSuccessful) {
                msg = "File renamed successfully";
                Log.d(TAG, msg);
            } else {
                msg = String.format("Failed to rename file: %s to %s", filePath, fileDestination);
                Log.d(TAG, msg);
            }
            return isSuccessful;
        } catch (SecurityException ex) {
            Log.e(TAG, "Error! Write access denied " + ex.getMessage());
        }
        return false;
    }

    /**
     * Returns null when the directory is missing or cannot be listed. Matching is a case-sensitive
     * prefix test on the bare name, not the path.
     */
    public static File[] getFilesByPrefix(String dirPath, final String prefix) {
        File dir = new File(dirPath);

        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        });
    }

    /**
     * Returns null for null or empty input. Because the comparison is strict, the earliest of
     * several files with equal times is kept.
     */
    public static File getLastModifiedFile(File[] files) {
        if (files == null || files.length == 0) {
            return null;
        }

        File lastModifiedFile = files[0];
        for (int i = 1; i < files.length; i++) {
            if (lastModifiedFile.lastModified() < files[i].lastModified()) {
                lastModifiedFile = files[i];
            }
        }
        return lastModifiedFile;
    }

    /**
     * Local time with dots in place of colons, formatted with the default locale.
     */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.getDefault()).format(new Date());
    }
}
