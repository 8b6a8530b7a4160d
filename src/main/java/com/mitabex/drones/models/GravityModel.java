package com.mitabex.drones.models;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.mitabex.drones.fragment.DeviceVideoFragment;

/**
 * Turns the phone's tilt, read from the accelerometer, into right-stick positions in stick units
 * (±214, x to the right, y upwards).
 */
public class GravityModel implements SensorEventListener {
    private static final int REGION_RADIUS = 214;

    public interface OnOperationListener {
        void onChange(int x, int y);
    }

    private final DeviceVideoFragment fragment;
    private SensorManager sensorManager;
    private OnOperationListener listener;

    public GravityModel(DeviceVideoFragment fragment) {
        this.fragment = fragment;
    }

    public void registerSensorListener() {
        sensorManager = (SensorManager) fragment.getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void unRegisterListener() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    public void setOnOperationListener(OnOperationListener l) {
        listener = l;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null) return;
        // The screen is landscape, the phone turned left: the screen's right edge is the phone's
        // bottom (-y) and its top edge the phone's right edge (+x). Lowering an edge gives that
        // axis a negative reading, so x follows values[1] and y follows -values[0].
        listener.onChange(toStick(event.values[1]), toStick(-event.values[0]));
    }

    /**
     * A tilt of 30° from flat (half of gravity along the axis) is full deflection.
     */
    private static int toStick(float acceleration) {
        float value = acceleration / (SensorManager.GRAVITY_EARTH / 2) * REGION_RADIUS;
        return (int) Math.max(-REGION_RADIUS, Math.min(REGION_RADIUS, value));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
