/*
 * Ties the shared DeviceClient to this service's lifetime: onCreate registers the state and notify
 * listeners, and onDestroy removes them and disconnects. A start dials only for
 * SERVICE_CMD_CONNECT and only while not connected, so repeated starts don't dial twice. A link
 * coming up is not announced by itself; the DEVICE_INFO notify marks the app connected after
 * storing settings, while a drop is announced at once.
 */
package com.mitabex.drones.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.mitabex.drones.R;
import com.mitabex.drones.base.MainApplication;
import com.mitabex.drones.beans.DeviceDesc;
import com.mitabex.drones.beans.DeviceSettingInfo;
import com.mitabex.drones.tools.ClientManager;
import com.mitabex.drones.tools.IActions;
import com.mitabex.drones.tools.IConstants;
import com.mitabex.drones.utils.Dbug;

import java.util.Map;

/**
 * Connects to the drone on SERVICE_CMD_CONNECT, tells the app when the connection comes (once the
 * drone's DEVICE_INFO is in MainApplication) and goes, and keeps MainApplication in step with what
 * the drone reports.
 */
public class CommunicationService extends Service implements IConstants, IActions {

    private static final String TAG = CommunicationService.class.getSimpleName();
    /**
     * Control port on the drone, dialled at the address ClientManager works out.
     */
    private static final int CONTROL_PORT = 3333;

    private final DeviceClient.OnConnectStateListener onConnectState = new DeviceClient.OnConnectStateListener() {
        @Override
        public void onConnectState(boolean connected) {
            Dbug.w(TAG, "connected=" + connected);
            if (connected) return; // announced once the drone's DEVICE_INFO is in, below
            // The flag is cleared before the broadcast, so receivers reading MainApplication
            // already see disconnected.
            MainApplication.getInstance().setConnected(false);
            getApplicationContext().sendBroadcast(new Intent(ACTION_DEVICE_WIFI_DISCONNECT));
            MainApplication.getInstance().showToastLong(getString(R.string.connect_device_tip));
        }
    };

    private final OnNotifyListener onNotify = new OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo info) {
            Map<String, String> params = info.getParams();
            // An error or missing params drops the whole notify, so a failed DEVICE_INFO never
            // marks the app connected.
            if (info.getErrorType() != 0 || params == null) return;
            MainApplication app = MainApplication.getInstance();
            switch (info.getTopic()) {
                case "SD_STATUS":
                    // Only "1" means a card; a missing or other value means none.
                    app.setSdcardExist("1".equals(params.get("online")));
                    break;
                case "VIDEO_CTRL":
                    // Status "1" gives record state 1; any other or missing value gives 2.
                    app.getDeviceSettingInfo().setRecordState("1".equals(params.get("status")) ? 1 : 2);
                    break;
                case "DEVICE_INFO":
                    DeviceDesc desc = app.getDeviceDesc();
                    // Through toInt, an absent or non-digit value keeps the current one, so a
                    // partial DEVICE_INFO changes only what it carries.
                    desc.setNetMode(toInt(params.get("net_mode"), desc.getNetMode()));
                    desc.setVideoType(toInt(params.get("video_type"), desc.getVideoType()));
                    DeviceSettingInfo setting = app.getDeviceSettingInfo();
                    setting.setCameraType(toInt(params.get("camera_type"), setting.getCameraType()));
                    setting.setFrontRate(toInt(params.get("front_rate"), setting.getFrontRate()));
                    setting.setFrontSampleRate(toInt(params.get("front_sample_rate"), setting.getFrontSampleRate()));
                    setting.setRearRate(toInt(params.get("rear_rate"), setting.getRearRate()));
                    setting.setRearSampleRate(toInt(params.get("rear_sample_rate"), setting.getRearSampleRate()));
                    // Unlike the numbers above, a missing rear_view resets the flag to false.
                    setting.setExistRearView("1".equals(params.get("rear_view")));
                    // Connected and the broadcast come after every field is stored, so receivers
                    // read the new settings; each DEVICE_INFO repeats the broadcast.
                    app.setConnected(true);
                    getApplicationContext().sendBroadcast(new Intent(ACTION_CONNECT_DEVICE));
                    break;
            }
        }
    };

    private static int toInt(String value, int def) {
        // Digits only: "30" gives 30, while "-1", "3a", empty or null give def.
        return !TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value) ? Integer.parseInt(value) : def;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ClientManager.getClient().setOnConnectStateListener(onConnectState);
        ClientManager.getClient().registerNotifyListener(onNotify);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing extra counts as command 0 and does nothing.
        int cmd = intent == null ? 0 : intent.getIntExtra("service_command", 0);
        if (cmd == SERVICE_CMD_CONNECT && !ClientManager.getClient().isConnected()) {
            ClientManager.getClient().connect(ClientManager.getDeviceAddress(this), CONTROL_PORT);
        }
        // If the system kills the service, it is not recreated until started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientManager.getClient().unregisterNotifyListener(onNotify);
        ClientManager.getClient().setOnConnectStateListener(null);
        // Listeners come off first, so this service's handlers are not registered when the
        // disconnect happens.
        ClientManager.getClient().disconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
