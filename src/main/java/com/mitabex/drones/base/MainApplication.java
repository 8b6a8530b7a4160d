/*
 * Application singleton that holds process-wide state shared by the screens: the current device
 * description and settings, connection, browsing, offline and playback flags, and Wi-Fi SSID
 * edits. On start it sets the static instance, resolves the app name and version code, clears
 * per-session preference entries and creates empty device objects. Fragments reach it through
 * BaseFragment.mApplication or getInstance; the flags are plain fields with no synchronisation or
 * persistence, so they reset whenever the process restarts. It also forwards command codes to
 * CommunicationService and shows a shared long toast.
 */
package com.mitabex.drones.base;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.mitabex.drones.beans.DeviceDesc;
import com.mitabex.drones.beans.DeviceSettingInfo;
import com.mitabex.drones.service.CommunicationService;
import com.mitabex.drones.tools.IConstants;
import com.mitabex.drones.tools.PreferencesHelper;
import com.mitabex.drones.utils.Dbug;

public class MainApplication extends Application implements IConstants {

    private static final String TAG = MainApplication.class.getSimpleName();

    /**
     * Set first thing in onCreate; getInstance returns null before the application has been
     * created.
     */
    private static MainApplication sInstance = null;

    private DeviceDesc deviceDesc;
    private DeviceSettingInfo deviceSettingInfo;

    private String deviceUUID;

    /**
     * Taken from the saved "key_root_path_name" preference, falling back to the app label when
     * that is null or empty.
     */
    private String appName = null;
    /**
     * Stays 0 if the package lookup in onCreate fails.
     */
    private int appVersion;
    private int captureSize;

    // 是否与设备连接
    private boolean isConnected = false;
    private int fakeResolutionNumber = 0;

    private boolean isBrowsing = false;

    private boolean sdcardExist = false;

    // 离线模式标志
    private boolean isOffLineMode = false;

    private boolean isFrontLastTimePlaying = false;
    private boolean isRearLastTimePlaying = false;

    private Toast mToastLong;

    private String WifiSSID;
    private boolean isModifySSID;
    private boolean isModifyPWD;

    private boolean isFirstReadData = false;

    private boolean isAllowEnterBrowseMode = true;


    public DeviceDesc getDeviceDesc() {
        return deviceDesc;
    }

    public void setDeviceDesc(DeviceDesc deviceDesc) {
        this.deviceDesc = deviceDesc;
    }

    public DeviceSettingInfo getDeviceSettingInfo() {
        return deviceSettingInfo;
    }

    public void setDeviceSettingInfo(DeviceSettingInfo deviceSettingInfo) {
        this.deviceSettingInfo = deviceSettingInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so code run during the rest of onCreate can already call
        // getInstance.
        sInstance = this;

        appName = PreferencesHelper.getSharedPreferences(getApplicationContext())
                .getString("key_root_path_name", null);
        PackageManager packageManager = getPackageManager();
        if (TextUtils.isEmpty(appName)) {
            appName = getApplicationInfo().loadLabel(packageManager).toString();
        }

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // versionCode is the integer build number from the manifest, not the display version
            // name.
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The preference "current_wifi_ssid" holds an SSID that is itself used as another
        // preference key; both that entry and the pointer are removed.
        String ssid = PreferencesHelper.getSharedPreferences(getApplicationContext())
                .getString("current_wifi_ssid", null);
        if (!TextUtils.isEmpty(ssid)) {
            // Removes the preference stored under the SSID value, e.g. a saved value "Drone_01"
            // deletes the key "Drone_01".
            PreferencesHelper.remove(getApplicationContext(), ssid);
            PreferencesHelper.remove(getApplicationContext(), "current_wifi_ssid");
        }
        // Cleared on every start so a stored device version message is never reused across
        // launches.
        PreferencesHelper.remove(getApplicationContext(), "device_version_msg");
        Dbug.openOrCloseDebug(false);

        // Replaced with empty objects on each start so getters never return null until a setter
        // stores null.
        deviceDesc = new DeviceDesc();
        deviceSettingInfo = new DeviceSettingInfo();
    }


    public static MainApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public String getAppName() {
        return appName;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public int getCaptureSize() {
        return captureSize;
    }

    public void setCaptureSize(int captureSize) {
        this.captureSize = captureSize;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public int getFakeResolutionNumber() {
        return fakeResolutionNumber;
    }

    public void setFakeResolutionNumber(int fakeResolutionNumber) {
        this.fakeResolutionNumber = fakeResolutionNumber;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public String getWifiSSID() {
        return WifiSSID;
    }

    public void setWifiSSID(String mWifiSSID) {
        WifiSSID = mWifiSSID;
    }

    public boolean isModifySSID() {
        return isModifySSID;
    }

    public void setModifySSID(boolean modify) {
        this.isModifySSID = modify;
    }

    public boolean isModifyPWD() {
        return isModifyPWD;
    }

    public void setModifyPWD(boolean modify) {
        this.isModifyPWD = modify;
    }

    public boolean isSdcardExist() {
        return sdcardExist;
    }

    public void setSdcardExist(boolean exist) {
        this.sdcardExist = exist;
    }

    public boolean getRearLastState() {
        return isRearLastTimePlaying;
    }

    public void setRearLastState(boolean lastState) {
        this.isRearLastTimePlaying = lastState;
    }

    public boolean getFrontLastState() {
        return isFrontLastTimePlaying;
    }

    public void setFrontLastState(boolean lastState) {
        this.isFrontLastTimePlaying = lastState;
    }

    /**
     * 保存离线模式标志
     */
    public void setIsOffLineMode(boolean isOffLineMode) {
        this.isOffLineMode = isOffLineMode;
    }

    /**
     * 获取离线模式标志
     */
    public boolean getIsOffLineMode() {
        return this.isOffLineMode;
    }

    public void setIsBrowsing(boolean isBrowsing) {
        this.isBrowsing = isBrowsing;
    }

    public boolean getIsBrowsing() {
        return this.isBrowsing;
    }

    public void setIsFirstReadData(boolean isFirstReadData) {
        this.isFirstReadData = isFirstReadData;
    }

    public boolean getIsFirstReadData() {
        return this.isFirstReadData;
    }

    public boolean isAllowEnterBrowseMode() {
        return isAllowEnterBrowseMode;
    }

    public void setAllowEnterBrowseMode(boolean allowEnterBrowseMode) {
        isAllowEnterBrowseMode = allowEnterBrowseMode;
    }

    /**
     * Chooses the media folder from the current settings' camera type: type 0x02 gives "RMedia",
     * any other value gives "FMedia".
     */
    public String getCameraDir() {
        boolean isDoubleCamera = deviceSettingInfo.getCameraType() == 0x02;
        return isDoubleCamera ? "RMedia" : "FMedia";
    }

    public void sendScreenCmdToService(int cmd) {
        // Each call starts the service with a new intent; the service reads the code from the
        // "service_command" extra.
        Intent service = new Intent(this, CommunicationService.class);
        service.putExtra("service_command", cmd);
        getApplicationContext().startService(service);
    }

    public void showToastLong(String msg) {
        // A visible toast is reused so its text is swapped rather than stacking another toast
        // behind it.
        if (mToastLong != null) {
            mToastLong.setText(msg);
        } else {
            mToastLong = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            // Gravity is set only when the toast is first built; later calls keep it centred.
            mToastLong.setGravity(Gravity.CENTER, 0, 0);
        }
        mToastLong.show();
    }
}
