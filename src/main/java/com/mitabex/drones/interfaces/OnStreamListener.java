package com.mitabex.drones.interfaces;

/**
 * Receives what StreamClient gets from the native stream server: each frame and each message.
 */
public interface OnStreamListener {
    void onVideo(byte[] data);

    void onReceiver(int message);
}
