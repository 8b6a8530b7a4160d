/*
 * Stand-in for the drone's SDK, which no registry serves: a small working replacement written from
 * the app's calls. Gets the frames and the state of a RealtimeStream, on its receiving thread.
 */
package com.jieli.lib.dv.control.player;

public interface OnRealTimeListener {
    void onVideo(int videoFormat, int videoSequence, byte[] data, long presentationTimeUs, long skip);

    void onAudio(int format, int sequence, byte[] frame, long presentationTime, long skip);

    void onStateChanged(int state);

    void onError(int code, String message);
}
