/*
 * Holds the app's broadcast action names, each built from the shared prefix plus a fixed suffix.
 */
package com.mitabex.drones.tools;

/**
 * 系统广播Action的接口
 */
public interface IActions {

    //添加前缀，防止命名冲突
    String ACTION_PREFIX = "com.mitabex.fhdfpv_";

    /**
     * Interface fields are implicitly public static final, so these compile-time constants are
     * inlined wherever they are used.
     */
    String ACTION_CONNECT_DEVICE = ACTION_PREFIX + "connect_device";
    String ACTION_FORMAT_TF_CARD = ACTION_PREFIX + "format_sdcard";
    String ACTION_DEVICE_WIFI_DISCONNECT = ACTION_PREFIX + "device_wifi_disconnect";
    String ACTION_CONNECTION_TIMEOUT = ACTION_PREFIX + "connection_timeout";
    String ACTION_QUIT_APP = ACTION_PREFIX + "quit_application";
    String ACTION_LANGUAAGE_CHANGE = ACTION_PREFIX + "language_change";
    String ACTION_SET_FAKE_RESOLUTION = ACTION_PREFIX +"fake_resolution";
    String ACTION_UPGRADE_FILE = ACTION_PREFIX + "upgrade_file";
}
