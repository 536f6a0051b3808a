/*
 * Static logging helpers that format a line as timestamp, level word, tag, calling thread id and
 * message, then hand it to writeDataToSDCard, which passes the text to Android's log at error
 * priority under the tag cbLog. Each level method builds its line only while DO_LOGGING_FILE is
 * true. With that constant false, as here, the calls return without formatting anything or
 * producing output.
 */
package com.galvonex.tl334.cloudbox.utility;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class APLog {

    /**
     * Compile-time switch read by every level method; while false, no string is built, so
     * getTimeString and getThreadId are never called.
     */
    private final static boolean DO_LOGGING_FILE = false;

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private APLog() {

    }

    private final static String LOG_FILE_NAME = "APLog.txt";

    private final static String NEW_LINE = System.getProperty("line.separator");

    private final static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss:SSS Z";

    /**
     * fileName is not read, so LOG_FILE_NAME has no effect on where the text goes; the data always
     * reaches Log.e with tag cbLog.
     */
    public static void writeDataToSDCard(String fileName, String data) {
        Log.e("cbLog", data);
    }

    /**
     * A new formatter per call means no SimpleDateFormat instance is shared between threads;
     * output looks like date, time with milliseconds, then the zone offset.
     */
    private static String getTimeString() {
        Date date = new Date(System.currentTimeMillis());

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        return sdf.format(date);
    }

    private static long getThreadId() {
        Thread thread = Thread.currentThread();
        return thread.getId();
    }

    public static void e(String pTag, String pData) {

        if (DO_LOGGING_FILE) {

            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Error, "
                    + pTag + "(" + getThreadId() + "):" + pData
                    + NEW_LINE);
        }
    }

    public static void w(String pTag, String pData) {
        if (DO_LOGGING_FILE) {
            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Error, "
                    + pTag + "(" + getThreadId() + "):" + pData
                    + NEW_LINE);
        }
    }
    public static void i(String pTag, String pData) {
        if (DO_LOGGING_FILE) {
            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Error, "
                    + pTag + "(" + getThreadId() + "):" + pData
                    + NEW_LINE);
        }
    }

    public static void d(String pTag, String pData) {
        if (DO_LOGGING_FILE) {
            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Debug, "
                    + pTag + "(" + getThreadId() + "):" + pData
                    + NEW_LINE);
        }
    }

    /**
     * Adds pException.toString() on its own line after the message; when logging is on, pException
     * must be non-null or this throws NullPointerException.
     */
    public static void d(String pTag, String pData, Exception pException) {
        if (DO_LOGGING_FILE) {
            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Debug, "
                    + pTag + "(" + getThreadId() + "):" + pData
                    + NEW_LINE + pException.toString() + NEW_LINE);
        }
    }

    public static void v(String pTag, String pData) {
        if (DO_LOGGING_FILE) {
            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Verbose, "
                    + pTag + "(" + getThreadId() + "):" + pData
                    + NEW_LINE);
        }
    }

}
