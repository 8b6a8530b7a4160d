/*
 * Maps numeric ids to resolution type codes 1 to 5, and then maps a type code to a pixel size.
 * Each isFakeResolution check matches a group of plain, double-id and FPV ids, and
 * getFakeResolution tries the groups in the order 480, VGA, 720, 1080 and 4K. Its result is what
 * StreamClient stores as the resolution type. getFakeSize then turns that type into a width and
 * height.
 */
package com.mitabex.drones.utils;

import com.mitabex.drones.tools.IConstants;

public class WifiIdUtils implements IConstants {
    private static final int RESOLUTION_720  = 9;   //720P
    private static final int RESOLUTION_1080 = 12;  //1080P
    private static final int RESOLUTION_480  = 5;   //480P
    private static final int RESOLUTION_4k   = 19;  //4k
    private static final int DOUBLE_RESOLUTION_1080 = 23;  //1080P   双ID分辨率
    private static final int DOUBLE_RESOLUTION_4K   = 24;  //4K   双ID分辨率
    private static final int DOUBLE_RESOLUTION_720 = 21;  //720P   双ID分辨率
    private static final int FPV_RESOLUTION_VGA= 25;  //VGA分辨率
    private static final int FPV_RESOLUTION_480= 26;  //480分辨率
    private static final int FPV_RESOLUTION_720= 27;  //720分辨率
    private static final int FPV_RESOLUTION_1080= 29;  //1080分辨率
    private static final int FPV_RESOLUTION_4K= 30;  //4K分辨率

    /**
     *    1.wifiId小于等于40时上报,40以上不用管
     *    2.type : 1,480  2,640/720  3,720  4,1080  5,4K
     */
    public static int getFakeResolution(int wifiId){
        // Stays 0 when no group matches, for example for id 10 or 41, and getFakeSize then keeps
        // the frame's own size.
        int type = 0;
        // No id belongs to two groups, so the order of checks does not change the result; for
        // example, id 23 reaches the 1080 check and gives 4.
        if (isFakeResolution480(wifiId))
            type = 1;
        else if (isFakeResolution640720(wifiId))
            type = 2;
        else if (isFakeResolution720(wifiId))
            type = 3;
        else if (isFakeResolution1080(wifiId))
            type = 4;
        else if (isFakeResolution4K(wifiId))
            type = 5;
        return type;
    }


    public static boolean isFakeResolution1080(int type){
        return type == RESOLUTION_1080 || type == DOUBLE_RESOLUTION_1080 || type == FPV_RESOLUTION_1080;
    }

    public static boolean isFakeResolution720(int type){
        return type == RESOLUTION_720 || type == DOUBLE_RESOLUTION_720 || type == FPV_RESOLUTION_720;
    }

    /**
     * Only id 25 maps to type 2.
     */
    public static boolean isFakeResolution640720(int type){
        return type == FPV_RESOLUTION_VGA;
    }

    public static boolean isFakeResolution480(int type){
        return type == RESOLUTION_480 || type == FPV_RESOLUTION_480;
    }

    public static boolean isFakeResolution4K(int type){
        return type == RESOLUTION_4k || type == DOUBLE_RESOLUTION_4K || type == FPV_RESOLUTION_4K;
    }

    /**
     * Width and height of a resolution type; any other type keeps the frame's width and height.
     */
    public static int[] getFakeSize(int type, int width, int height) {
        // Each call returns a new array, so callers may change it; for example, type 3 gives
        // {1280, 720}.
        switch (type) {
            case 1:
                return new int[]{854, 480};
            case 2:
                return new int[]{640, 480};
            case 3:
                return new int[]{1280, 720};
            case 4:
                return new int[]{1920, 1080};
            case 5:
                return new int[]{3840, 2160};
            default:
                return new int[]{width, height};
        }
    }

}
