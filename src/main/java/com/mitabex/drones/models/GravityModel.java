/* SKELETON (lead) */
package com.mitabex.drones.models;

import com.mitabex.drones.fragment.DeviceVideoFragment;

public class GravityModel {
    public interface OnOperationListener { void onChange(int x, int y); }
    public GravityModel(DeviceVideoFragment fragment) { }
    public void registerSensorListener() { }
    public void unRegisterListener() { }
    public void setOnOperationListener(OnOperationListener l) { }
}
