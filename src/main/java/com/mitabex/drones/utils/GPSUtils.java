/*
 * Answers three questions about the phone from android.os.Build: whether the GPS provider is off,
 * whether a given type needs software encoding on certain manufacturers, and whether the model is
 * one specific phone by exact model string. Only the first two depend on the API level.
 */
package com.mitabex.drones.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

public class GPSUtils {
    /**
     * 检测GPS是否未开启
     */
    public static boolean isNotOenGPS(Context context) {
        // Below API 27 it reports GPS as on without asking LocationManager.
        if (Build.VERSION.SDK_INT >= 27) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    /**
     * 需要进行兼容的手机
     * 如果随着版本发布更新手机型号
     * 切记要在这里进行添加
     */
    public static boolean isSoftEncode(int type) {
        if (Build.VERSION.SDK_INT < 27)
            return false;

        String manufacturer= Build.MANUFACTURER;
        if(null == manufacturer || manufacturer.length() <=0){
            return false;
        }
        // Lowercasing makes the switch match any capitalisation, so "HUAWEI" with type 2048
        // returns true, while any other type falls through the break to false.
        manufacturer = manufacturer.toLowerCase();
        Dbug.i("manufacturer", "phone_type: "+manufacturer);
        switch (manufacturer) {
            case "huawei":
                if (type == 2048) {
                    return true;
                }
                break;
            case "vivo":
                return true;
        }
        return false;
    }

    /**
     * 是否为魅蓝note5机型
     */
    public static boolean isMeilanNote5(){
        String model = Build.MODEL;
        if (!TextUtils.isEmpty(model)){
            Dbug.i("model", "phone_name: "+model);
            // Only these four exact spellings match, so any other spacing or casing of the model
            // name returns false.
            if (model.equals("魅蓝 Note5") || model.equals("魅蓝Note5") || model.equals("魅蓝 note5") || model.equals("魅蓝note5")){
                return true;
            }
        }
        return false;
    }

}
