/*
 * Gates info, warning and error output behind one static flag shared by every caller, and passes
 * tag and message unchanged to the matching android.util.Log level when the flag is set.
 */
package com.mitabex.drones.utils;

import android.util.Log;

/**
 * Log wrapper: nothing is logged until openOrCloseDebug(true).
 */
public class Dbug {

    private static boolean isDebug = false;

    public static void openOrCloseDebug(boolean open) {
        isDebug = open;
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isDebug) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, msg);
    }
}
