package com.umeng.common;

/**
 * Stand-in for Umeng's logging helper: hands each message on to android.util.Log.
 */
public class Log {

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }
}
