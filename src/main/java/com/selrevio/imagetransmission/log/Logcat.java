/*
 * Forwards the tag, the message and an optional throwable unchanged to android.util.Log at debug,
 * warn or error level, with no filtering or formatting of its own.
 */
package com.selrevio.imagetransmission.log;

import android.util.Log;

/**
 * The library's logging, over android.util.Log.
 */
public class Logcat {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
