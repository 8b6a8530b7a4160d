package com.mitabex.drones.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.mitabex.drones.base.MainApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * http://ip:port/ followed by url, with or without its leading slash; an empty ip gives "".
     */
    public static String formatUrl(String ip, int port, String url) {
        if (TextUtils.isEmpty(ip)) return "";
        if (url == null) url = "";
        if (url.startsWith("/")) url = url.substring(1);
        return "http://" + ip + ":" + port + "/" + url;
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getAutoRearCameraKey(String uuid) {
        return "auto_rear_camera_" + uuid;
    }

    /**
     * The stream format the drone reported: 0 MJPEG, 1 H.264.
     */
    public static int getRtsFormat() {
        return MainApplication.getInstance().getDeviceDesc().getVideoType();
    }

    /**
     * 1 (VGA) for MJPEG streams, 2 (720p) for H.264.
     */
    public static int getStreamResolutionLevel() {
        return getRtsFormat() == 1 ? 2 : 1;
    }

    /**
     * Width and height of a stream level: 0 QVGA, 1 VGA, 2 720p.
     */
    public static int[] getRtsResolution(int level) {
        int[][] resolutions = {{320, 240}, {640, 480}, {1280, 720}};
        return resolutions[level];
    }

    /**
     * The app's folder on the phone's storage, named after the app, then the camera's folder when
     * isCameraDir, then dir; made when missing.
     */
    public static String getAppStoragePath(Context context, String dir, boolean isCameraDir) {
        File file = new File(Environment.getExternalStorageDirectory(), MainApplication.getInstance().getAppName());
        if (isCameraDir) file = new File(file, MainApplication.getInstance().getCameraDir());
        file = new File(file, dir);
        if (!file.exists() && !file.mkdirs()) {
            Dbug.e("AppUtils", "mkdirs failed: " + file);
        }
        return file.getAbsolutePath();
    }

    public static String getLocalPhotoName() {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
    }
}
