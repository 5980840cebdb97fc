package edu.umich.imlc.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plain Java helpers shared by the library.
 */
public class Util_IMLC {
    private static final Logger LOGGER = Logger.getLogger(Util_IMLC.class.getName());

    private Util_IMLC() {
    }

    /**
     * Logs, at level FINE, the class of the given object and the method that called this one.
     */
    public static void printMethodName(Object caller) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(caller.getClass().getSimpleName() + "."
                    + Thread.currentThread().getStackTrace()[2].getMethodName());
        }
    }

    /**
     * Closes the given stream, if any, ignoring a failure to close.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "close", e);
        }
    }
}
