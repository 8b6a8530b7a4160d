package com.mitabex.drones.tools;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.jieli.lib.dv.control.DeviceClient;

/**
 * Hands out the one client of the drone, and the drone's address.
 */
public class ClientManager {
    private static final DeviceClient client = new DeviceClient();

    public static DeviceClient getClient() {
        return client;
    }

    /**
     * The "device_address" preference when set; otherwise the gateway of the phone's Wi-Fi, which
     * is the drone's access point.
     */
    public static String getDeviceAddress(Context context) {
        String address = PreferencesHelper.getSharedPreferences(context).getString("device_address", null);
        if (!TextUtils.isEmpty(address)) return address;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int gateway = wifiManager == null ? 0 : wifiManager.getDhcpInfo().gateway;
        // The gateway int holds the address's bytes low byte first.
        return (gateway & 0xff) + "." + (gateway >> 8 & 0xff) + "." + (gateway >> 16 & 0xff) + "." + (gateway >> 24 & 0xff);
    }
}
