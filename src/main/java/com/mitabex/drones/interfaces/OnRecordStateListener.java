/*
 * Callbacks for a phone recording's prepare, finished file, stop and errors.
 */
package com.mitabex.drones.interfaces;

public interface OnRecordStateListener {
    void onPrepared();

    void onCompletion(String path);

    void onStop();

    void onError(String message);
}
