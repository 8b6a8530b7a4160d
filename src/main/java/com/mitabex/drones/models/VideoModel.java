package com.mitabex.drones.models;

import android.content.Context;

import com.mitabex.drones.fragment.DeviceVideoFragment;
import com.mitabex.drones.tools.PreferencesHelper;

/**
 * Settings of the phone's own recordings, kept in preferences.
 */
public class VideoModel {
    private final Context context;

    public VideoModel(DeviceVideoFragment fragment) {
        context = fragment.getActivity().getApplicationContext();
    }

    /**
     * The longest recording in minutes ("record_duration"), -1 for no limit.
     */
    public int getDuration() {
        return PreferencesHelper.getSharedPreferences(context).getInt("record_duration", -1);
    }
}
