/*
 * Holds the drone's reported settings as plain fields with getters and most with setters. No
 * method checks the values, so any int is stored as given.
 */
package com.mitabex.drones.beans;

/**
 * The drone's settings as it reports them. Camera type 1 is the front camera, 2 the rear one.
 * Record state 0 is unknown, 1 recording, 2 not recording.
 */
public class DeviceSettingInfo {

    /**
     * Starts at 1, the front camera, until the drone reports otherwise.
     */
    private int cameraType = 1;
    /**
     * false until set, so a fresh object assumes there is no rear camera.
     */
    private boolean existRearView;
    /**
     * Both rates start at 30, and both sample rates at 0, until set.
     */
    private int frontRate = 30;
    private int frontSampleRate;
    private int rearRate = 30;
    private int rearSampleRate;
    /**
     * Starts at 0, unknown, so a fresh object claims neither recording nor not recording.
     */
    private int recordState;
    private boolean openProjection;

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public boolean isExistRearView() {
        return existRearView;
    }

    public void setExistRearView(boolean existRearView) {
        this.existRearView = existRearView;
    }

    public int getFrontRate() {
        return frontRate;
    }

    public void setFrontRate(int frontRate) {
        this.frontRate = frontRate;
    }

    public int getFrontSampleRate() {
        return frontSampleRate;
    }

    public void setFrontSampleRate(int frontSampleRate) {
        this.frontSampleRate = frontSampleRate;
    }

    public int getRearRate() {
        return rearRate;
    }

    public void setRearRate(int rearRate) {
        this.rearRate = rearRate;
    }

    public int getRearSampleRate() {
        return rearSampleRate;
    }

    public void setRearSampleRate(int rearSampleRate) {
        this.rearSampleRate = rearSampleRate;
    }

    public int getRecordState() {
        return recordState;
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    public boolean isOpenProjection() {
        return openProjection;
    }
}
