package com.lorriria.driverlibrary.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Logs to Logcat and keeps the most recent lines for the debug console.
 */
public class ConsoleLogUtil {

    private static final String TAG = "ConsoleLog";
    private static final int MAX_LINES = 200;
    private static final LinkedList<String> sLines = new LinkedList<>();

    public static void logI(String msg) {
        Log.i(TAG, msg);
        keep("I " + msg);
    }

    public static void logI(String msg, String type, int code) {
        Log.i(TAG, "[" + type + ":" + code + "] " + msg);
        keep("I [" + type + ":" + code + "] " + msg);
    }

    public static void logE(String msg, String type, int code) {
        Log.e(TAG, "[" + type + ":" + code + "] " + msg);
        keep("E [" + type + ":" + code + "] " + msg);
    }

    /** The kept lines, oldest first. */
    public static synchronized List<String> getLines() {
        return new ArrayList<>(sLines);
    }

    /**
     * keep is synchronized on the class together with getLines, so the add and the trim happen as
     * one step. When the 201st line arrives, the first is removed, which keeps 200.
     */
    private static synchronized void keep(String line) {
        sLines.add(line);
        if (sLines.size() > MAX_LINES) {
            sLines.removeFirst();
        }
    }
}
