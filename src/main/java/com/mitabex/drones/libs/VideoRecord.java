/* SKELETON (lead) */
package com.mitabex.drones.libs;

import com.mitabex.drones.fragment.DeviceVideoFragment;
import com.mitabex.drones.interfaces.OnRecordStateListener;
import com.mitabex.drones.models.VideoModel;

public class VideoRecord {
    public void setVideoModel(VideoModel model) { }
    public void setMp4Record(MjpegView view, boolean isMp4, int fakeResolutionType, DeviceVideoFragment fragment) { }
    public void prepare(OnRecordStateListener l) { }
    public boolean write(int format, byte[] data) { return false; }
    public void close() { }
    public String getCurrentFilePath() { return null; }
    public int getDuration() { return -1; }
    public void setRotate(boolean rotate) { }
}
