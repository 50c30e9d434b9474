/*
 * Reads key=value settings from a file at construction and exposes three of them: a filter string,
 * an entry count and a capture time. Values that are missing, unknown or out of range leave the
 * defaults in place: 600 seconds, 50 entries and a null filter. Scanner splits the input on
 * whitespace, so a value cannot contain spaces.
 */
package com.norletor.lib.logcaptureservice.utils;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Scanner;

public class USBStickLogCapture{
    /**
     * Maps the setting names used in the file to settings. getEnum matches exactly and
     * case-sensitively, and returns null for any other name.
     */
    static private enum Keys{
        FILTER_STRING("filter_string"), ENTRIES_TO_LOG("entries_to_log"), TIME_TO_LOG("time_to_log");

        private String value;

        Keys(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        static public Keys getEnum(String value) {
            for(Keys key : values()) {
                if(key.getValue().equals(value)) {
                    return key;
                }
            }
            return null;
        }
    }

    /**
     * Time in seconds; the default is 10 minutes.
     */
    private int mTimeToLog = 10*60;
    /**
     * Accepted range is 1 to 50.
     */
    private int mEntriesToLog = 50;
    private String mFilterString;

    public USBStickLogCapture(File configFile){
        readFile(configFile);
    }

    public int getTimeToLog() {
        return mTimeToLog;
    }

    public String getFilterString() {
        return mFilterString;
    }

    public int getEntriesToLog() {
        return mEntriesToLog;
    }

    private void readFile(File configFile) {
        try {
            Scanner in = new Scanner(new FileReader(configFile));
            while(in.hasNext()) {
                // Splits only at the first '=', so "filter_string=a=b" gives the value "a=b"; a
                // token with no '=' gives a one-element array.
                String[] splits = in.next().split("=", 2);
                Keys key = Keys.getEnum(splits[0]);

                // Unknown keys, tokens without '=' and values that do not parse are logged and
                // skipped; a repeated key overwrites the earlier value.
                try {
                    String val = splits[1];
                    if(key != null) {
                        fillUpValues(key, val);
                    } else {
                        Log.e("USBStickLogCapture", "Invalid key " + splits[0]);
                    }
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    Log.e("USBStickLogCapture", "Invalid token " + splits[0], e);
                }
            }
            in.close();
        } catch (FileNotFoundException e) {
            // A missing file is reported and leaves every default unchanged.
            e.printStackTrace();
        }
    }

    private void fillUpValues(Keys key, String val) {
        switch (key) {
            case FILTER_STRING:
                mFilterString = val;
                break;
            case ENTRIES_TO_LOG:
                int entriesToLog = Integer.parseInt(val);

                // Values outside 1..50, such as 0 or 51, are ignored and the earlier value stays.
                if(entriesToLog <= 50 && entriesToLog > 0) {
                    mEntriesToLog = entriesToLog;
                }
                break;
            case TIME_TO_LOG:
                // Format is "minutes:seconds", stored as minutes*60+seconds; "5:30" gives 330.
                // Values are kept only when minutes are below 30 and seconds below 60, so the
                // largest is 29*60+59 = 1799.
                String[] splits = val.split(":", 2);

                // A value with no ':' makes splits[1] throw ArrayIndexOutOfBoundsException, which
                // readFile catches and logs.
                int minutes = Integer.parseInt(splits[0]);
                int seconds = Integer.parseInt(splits[1]);
                if (minutes < 30 && seconds < 60) {
                    mTimeToLog = minutes*60 + seconds;
                }
                break;
            default:
                Log.e("USBStickLogCapture", "Unexpected choise: " + key.getValue());
                break;
        }
    }
}
