package com.mitabex.drones.tools;

import android.os.SystemClock;

public class BufChangeHex {

    private static long lastClickTime;

    /**
     * True when the last accepted click was less than interval ms ago; otherwise the click is
     * accepted and its time kept.
     */
    public static boolean isFastDoubleClick(long interval) {
        long time = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && time - lastClickTime < interval) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
