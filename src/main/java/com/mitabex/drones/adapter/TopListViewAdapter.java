/*
 * Supplies a row of 38 dp square ImageView icons, one per string key in the item list, looking
 * each key up in the resource map to choose its drawable. Toggle icons for video recording, fixed
 * height, gravity, control mode and the menu show the mapped variant only by category: the
 * adapter's boolean flags pick the actual on or off image, and currPower picks among the power
 * icons. The setters only store state, so a caller must make the list redraw (for example through
 * BaseAdapter's notifyDataSetChanged) before changes appear.
 */
package com.mitabex.drones.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mitabex.drones.R;
import com.mitabex.drones.utils.AppUtils;

import java.util.List;
import java.util.Map;

public class TopListViewAdapter extends BaseAdapter {

    /**
     * Log tag taken from the runtime class name, used by setControlMode and setRecordVideo.
     */
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private List<String> itemList;
    private Map<String, Integer> resMap;

    private boolean isRecordVideo = false;
    private boolean isFixHeight = false;
    private boolean isWeightMode = false;
    private boolean isControlMode = false;
    private boolean isDownMenu = false;
    /**
     * Starts at 4, the level that getView shows with the 30 icon; any value other than 4, 9 or 14
     * leaves the power icon's previous image in place.
     */
    private int currPower = 4;

    /**
     * The list and map may be null; getCount then reports no rows and getView sets no image.
     */
    public TopListViewAdapter(Context mContext, List<String> itemList, Map<String, Integer> resMap) {
        this.mContext = mContext;
        this.itemList = itemList;
        this.resMap = resMap;
    }

    public int getCurrPower() {
        return currPower;
    }

    /**
     * Only stored; the power icon changes on the next getView call for its row.
     */
    public void setCurrPower(int currPower) {
        this.currPower = currPower;
    }

    public boolean isControlMode() {
        return isControlMode;
    }

    public void setControlMode(boolean controlMode) {
        Log.e(TAG, controlMode + "=work Mode");
        isControlMode = controlMode;
    }

    public boolean isDownMenu() {
        return isDownMenu;
    }

    public void setDownMenu(boolean downMenu) {
        isDownMenu = downMenu;
    }

    public boolean isWeightMode() {
        return isWeightMode;
    }

    public void setWeightMode(boolean weightMode) {
        isWeightMode = weightMode;
    }

    /**
     * Replaces the lookup used by getView; rows already on screen keep their images until redrawn.
     */
    public void setResMap(Map<String, Integer> resMap) {
        this.resMap = resMap;
    }

    public void setRecordVideo(boolean recordVideo) {
        Log.e(TAG, "setRecordVideo;" + recordVideo);
        isRecordVideo = recordVideo;
    }

    public void setFixHeight(boolean fixHeight) {
        isFixHeight = fixHeight;
    }

    /**
     * Takes effect on the next getCount or getView call, so the list must be redrawn after it.
     */
    public void setItemList(List<String> itemList) {
        this.itemList = itemList;
    }

    @Override
    public int getCount() {
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and a null list give null, which getView treats like an empty
        // key.
        if (position < 0 || itemList == null || position >= itemList.size()) {
            return null;
        } else {
            return itemList.get(position);
        }

    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View contentView = convertView;
        // Recycled views are reused as-is; they are cast to ImageView below because this adapter
        // only ever creates ImageViews.
        if (contentView == null) {
            ImageView imageView = new ImageView(mContext);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(AppUtils.dip2px(mContext, 38), AppUtils.dip2px(mContext, 38));
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            contentView = imageView;
        }
        String currItem = (String) getItem(position);
        // With an empty key, a null map or an unmapped key, no image is set, so a recycled view
        // keeps whatever image it showed before.
        if (!TextUtils.isEmpty(currItem) && resMap != null) {
            Integer currResource = resMap.get(currItem);
            if (currResource != null) {
                // Toggle icons pick their variant from the adapter's current state
                if (currResource == R.drawable.drawable_video || currResource == R.drawable.drawable_video_yellow
                        || currResource == R.mipmap.icon_record_video || currResource == R.mipmap.icon_record_video_yellow) {
                    // Either the plain or yellow video resource in the map lands here; recording
                    // shows the yellow record icon, otherwise the plain video drawable.
                    if (isRecordVideo) {
                        ((ImageView) contentView).setImageResource(R.mipmap.icon_record_video_yellow);
                    } else {
                        ((ImageView) contentView).setImageResource(R.drawable.drawable_video);
                    }
                } else if (currResource == R.drawable.drawable_fixed_height
                        || currResource == R.drawable.drawable_fixed_height_yellow) {
                    // Both fixed-height variants map to this branch, so the map entry need not
                    // match the current state.
                    if (isFixHeight) {
                        ((ImageView) contentView).setImageResource(R.drawable.drawable_fixed_height_yellow);
                    } else {
                        ((ImageView) contentView).setImageResource(R.drawable.drawable_fixed_height);
                    }
                } else if (currResource == R.drawable.drawable_gravity_yellow
                        || currResource == R.drawable.drawable_gravity_icon) {
                    // isWeightMode alone decides between the yellow and plain gravity icon.
                    if (isWeightMode) {
                        ((ImageView) contentView).setImageResource(R.drawable.drawable_gravity_yellow);
                    } else {
                        ((ImageView) contentView).setImageResource(R.drawable.drawable_gravity_icon);
                    }

                } else if (currResource == R.mipmap.icon_control_model_on
                        || currResource == R.mipmap.icon_control_model_off) {
                    // The on and off control icons are interchangeable as map entries;
                    // isControlMode decides which is shown.
                    if (isControlMode) {
                        ((ImageView) contentView).setImageResource(R.mipmap.icon_control_model_on);
                    } else {
                        ((ImageView) contentView).setImageResource(R.mipmap.icon_control_model_off);
                    }
                } else if (currResource == R.drawable.drawable_icon_menu) {
                    // Only the plain menu drawable is matched here; a map entry holding the yellow
                    // menu drawable falls through to the final branch and is shown unchanged.
                    if (isDownMenu) {
                        ((ImageView) contentView).setImageResource(R.drawable.drawable_icon_menu_yellow);
                    } else {
                        ((ImageView) contentView).setImageResource(R.drawable.drawable_icon_menu);
                    }
                } else if (currResource == R.mipmap.icon_power_30
                        || currResource == R.mipmap.icon_power_60
                        || currResource == R.mipmap.icon_power_100) {
                    // Power levels 4, 9 and 14 map to the 30, 60 and 100 icons
                    if (getCurrPower() == 4) {
                        ((ImageView) contentView).setImageResource(R.mipmap.icon_power_30);
                    } else if (getCurrPower() == 9) {
                        ((ImageView) contentView).setImageResource(R.mipmap.icon_power_60);
                    } else if (getCurrPower() == 14) {
                        ((ImageView) contentView).setImageResource(R.mipmap.icon_power_100);
                    }
                } else {
                    ((ImageView) contentView).setImageResource(currResource);
                }
            }
        }
        // Returned whether or not an image was assigned, so the row always occupies its 38 dp
        // slot.
        return contentView;
    }


}
