/* SKELETON (lead) */
package com.mitabex.drones.models;

import com.mitabex.drones.fragment.DeviceVideoFragment;

public class VideoModel {
    public VideoModel(DeviceVideoFragment fragment) { }
}
