package com.mitabex.drones.beans;

/**
 * What the drone reports of itself: net mode 0 (the app connects to the drone's stream) or 1 (the
 * drone sends to the app), video type 0 (MJPEG) or 1 (H.264).
 */
public class DeviceDesc {

    private int netMode;
    private int videoType;

    public int getNetMode() {
        return netMode;
    }

    public void setNetMode(int netMode) {
        this.netMode = netMode;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }
}
