package edu.umich.imlc.android.common;

import android.util.Log;

/**
 * Android helpers shared by the library.
 */
public class Utils {
    /**
     * Method tracing is on when this tag is loggable at verbose level (adb shell setprop
     * log.tag.Collabrify VERBOSE). A short tag, since Android up to 7.1 refuses longer ones here.
     */
    private static final String TRACE_TAG = "Collabrify";

    private Utils() {
    }

    /**
     * Logs, at verbose level under the given tag, the name of the method that called this one.
     */
    public static void printMethodName(String tag) {
        if (Log.isLoggable(TRACE_TAG, Log.VERBOSE)) {
            Log.v(tag, Thread.currentThread().getStackTrace()[2].getMethodName());
        }
    }
}
