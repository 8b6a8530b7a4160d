/*
 * Builds a settings command with the PUT operation and sends it through the shared client from
 * ClientManager.getClient(), logging an error when the reply code is not 1. One overload sends a
 * single "state" parameter. The other packs eight parameters, BYTE0 to BYTE7, with a fixed first
 * and last value around the stick and button values. Both return without sending when the client
 * is not connected.
 */
package com.mitabex.drones.utils;

import android.support.v4.util.ArrayMap;

import com.mitabex.drones.tools.ClientManager;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.SettingCmd;

public class FlyCommandUtils {

    /**
     * Log tag used by both send-failure messages.
     */
    private static String tag = "DeviceVideoFragment";

    public static void tryToSendFlyCommand(String topic, String state) {
        // A dropped command gives the caller no signal, because the method returns void and logs
        // nothing here.
        if(!ClientManager.getClient().isConnected())
            return;

        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(topic);
        cmd.setOperation("PUT");
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("state", state);
        cmd.setParams(params);
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer res) {
                // Only reply code 1 counts as success, and any other code just logs, with no
                // retry.
                if (res != 1) {
                    Dbug.e(tag, "SEND FAIL!");
                }
            }
        });
    }

    /**
     * 操作无人机
     */
    public static void tryToSendFlyCommand(String topic , String rocker_left_leftandright, String rocker_left_forwardandback, String rocker_right_lift, String rocker_right_leftandright, String button, String bit2) {
        if (!ClientManager.getClient().isConnected())
            return;

        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(topic);
        cmd.setOperation("PUT");
        ArrayMap<String, String> params = new ArrayMap<>();
        // Every value goes into the map as a string, so callers pass the stick and button values
        // already formatted as text.
        params.put("BYTE0", "102");    //协议头
        params.put("BYTE1", rocker_left_leftandright);   //左摇杆左右
        params.put("BYTE2", rocker_left_forwardandback); //左摇杆前后
        params.put("BYTE3", rocker_right_lift);          //右摇杆升降
        params.put("BYTE4", rocker_right_leftandright);  //右摇杆左右
        params.put("BYTE5", button);
        params.put("BYTE6", bit2);
        params.put("BYTE7", "153");    //协议尾
        cmd.setParams(params);
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer res) {
                if (res != 1) {
                    Dbug.e(tag, "SEND FLY COMMAND FAIL!");
                }
            }
        });
    }

}
