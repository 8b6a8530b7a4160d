/*
 * Callbacks for a photo taken from the stream: success, failure, end.
 */
package com.mitabex.drones.interfaces;

public interface OnVideoCaptureListener {
    void onCompleted();

    void onFailed();

    void onFinished();
}
