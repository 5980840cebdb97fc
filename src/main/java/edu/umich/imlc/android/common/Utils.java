package edu.umich.imlc.android.common;

import android.util.Log;

/**
 * Android helpers shared by the library.
 */
public class Utils {
    private Utils() {
    }

    /**
     * Logs, at verbose level under the given tag, the name of the method that called this one.
     */
    public static void printMethodName(String tag) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, Thread.currentThread().getStackTrace()[2].getMethodName());
        }
    }
}
