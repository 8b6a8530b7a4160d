/*
 * Counting runs on the handler's thread: each tick reposts itself a second later until stopTimer
 * clears the flag and removes the pending tick.
 */
package com.mitabex.drones.thread;

import android.os.Handler;
import android.os.Message;

/**
 * Sends MSG_UPDATE_RECORDING_UI (0xABC3) to the handler once a second, with the seconds counted
 * from setTimer's start value in obj, until stopTimer.
 */
public class MyTimer {

    private static final int MSG_UPDATE_RECORDING_UI = 0xABC3;
    private final Handler mHandler;
    private int seconds;
    private boolean isRunning = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!isRunning) return;
            // Incremented before sending, so after setTimer(0) the first message, one second after
            // start, carries 1.
            seconds++;
            mHandler.sendMessage(Message.obtain(mHandler, MSG_UPDATE_RECORDING_UI, seconds));
            mHandler.postDelayed(this, 1000);
        }
    };

    public MyTimer(Handler handler) {
        mHandler = handler;
    }

    /**
     * Only sets the count; ticking needs start.
     */
    public void setTimer(int seconds) {
        this.seconds = seconds;
    }

    public void start() {
        isRunning = true;
        mHandler.postDelayed(tick, 1000);
    }

    public boolean isTimerRunning() {
        return isRunning;
    }

    public void stopTimer() {
        isRunning = false;
        mHandler.removeCallbacks(tick);
    }
}
