/*
 * Passes messages on to android.util.Log at the info, error and debug levels, with the tag taken
 * from a class's simple name or from a string. It also times code in wall-clock milliseconds.
 */
package org.weltalor.util;

import android.util.Log;

/**
 * Thin layer over android.util.Log. The tag is a class's simple name or a given string.
 */
public final class Logger {

    private Logger() {}

    public static void info(Class<?> c, String message) {
        info(c.getSimpleName(), message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(Class<?> c, String message) {
        error(c.getSimpleName(), message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void debug(Class<?> c, String message) {
        Log.d(c.getSimpleName(), message);
    }

    public static void except(Class<?> c, Throwable t) {
        except(c.getSimpleName(), t);
    }

    public static void except(String tag, Throwable t) {
        // String.valueOf turns a null message into the text "null", so a throwable without a
        // message still logs.
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }

    /**
     * @return the start time to hand to logTimeMeasurement
     */
    public static long startTimeMeasurement() {
        return System.currentTimeMillis();
    }

    /**
     * Logs the milliseconds passed since started, after the message.
     */
    public static void logTimeMeasurement(long started, Class<?> c, String message) {
        // Example: started at 1000 and now 1250 logs "message: 250 ms" at debug level;
        // currentTimeMillis follows the system clock, which may be changed in the meantime.
        debug(c, message + ": " + (System.currentTimeMillis() - started) + " ms");
    }
}
