/*
 * Stand-in for the drone's SDK, which no registry serves: a small working replacement written from
 * the app's calls. Gets a RealtimeStream's frames on its receiving thread, its state and errors on the
 * main thread.
 */
package com.jieli.lib.dv.control.player;

public interface OnRealTimeListener {
    void onVideo(int videoFormat, int videoSequence, byte[] data, long presentationTimeUs, long skip);

    void onAudio(int format, int sequence, byte[] frame, long presentationTime, long skip);

    void onStateChanged(int state);

    void onError(int code, String message);
}
