/* SKELETON (lead) */
package com.mitabex.drones.libs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RockerView extends View {
    public enum DirectionMode { DIRECTION_4_ROTATE_45 }
    public enum CallBackMode { CALL_BACK_MODE_STATE_DISTANCE_CHANGE }
    public enum Direction { DIRECTION_CENTER }
    public interface OnShakeListener {
        void onMove(RockerView rockerView, float px, float py, int region);
        void direction(RockerView rockerView, Direction dir, double degree, int px, int py);
        void onFinish(RockerView rockerView);
    }
    public RockerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setFixHeight(boolean fix) { }
    public void setOnShakeListener(DirectionMode mode, OnShakeListener l) { }
    public void setCallBackMode(CallBackMode mode) { }
    public void setIsJohnCustomMode(boolean b) { }
    public void setIsGravityMode(boolean b) { }
    public void setPosition(int x, int y) { }
    public int getRegionRadius() { return 214; }
}
