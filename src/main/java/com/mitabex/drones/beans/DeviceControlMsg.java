/*
 * Holds the drone control state reported for one device, as strings for the flight and mode
 * states, integers for Wi-Fi level and wind speed, and boolean mode flags. Callers fill it through
 * setters and read the flags back; toString renders everything as JSON-style text for logging.
 */
package com.mitabex.drones.beans;

import android.text.TextUtils;

public class DeviceControlMsg {

    /**
     * Textual states; each is left out of toString when null or empty.
     */
    private String fastFlyState;
    private String fastDropState;
    private String turnState;
    private String workMode;
    private String takeMyself;
    /**
     * Numeric readings, always written by toString, 0 until assigned.
     */
    private int wifiLevel;
    private int windSpeed;
    private boolean isGravitySensor; // 重力感应
    private boolean is3DView; // 3D-VR模式
    private boolean isGyroCorrection;
    private boolean isTrackMode;
    private boolean isNoHeadMode; // 无头模式
    private boolean isFixedHeightMode; // 定点定高
    private boolean isEmergencyStop; // 急停

    /**
     * Printed as "unknown" in toString when null or empty.
     */
    private String wifiSSID;


    public boolean isGravitySensor() {
        return isGravitySensor;
    }

    public void setGravitySensor(boolean isGravitySensor) {
        this.isGravitySensor = isGravitySensor;
    }

    public boolean isGyroCorrection() {
        return isGyroCorrection;
    }

    public void setGyroCorrection(boolean isGyroCorrection) {
        this.isGyroCorrection = isGyroCorrection;
    }


    public boolean isNoHeadMode() {
        return isNoHeadMode;
    }

    public void setNoHeadMode(boolean isNoHeadMode) {
        this.isNoHeadMode = isNoHeadMode;
    }

    public boolean isFixedHeightMode() {
        return isFixedHeightMode;
    }

    public void setFixedHeightMode(boolean isFixedHeightMode) {
        this.isFixedHeightMode = isFixedHeightMode;
    }

    public boolean isEmergencyStop() {
        return isEmergencyStop;
    }

    public void setEmergencyStop(boolean isEmergencyStop) {
        this.isEmergencyStop = isEmergencyStop;
    }

    public String getFastFlyState() {
        return fastFlyState;
    }

    public void setFastFlyState(String fastFlyState) {
        this.fastFlyState = fastFlyState;
    }

    public String getFastDropState() {
        return fastDropState;
    }

    public void setFastDropState(String fastDropState) {
        this.fastDropState = fastDropState;
    }

    public void setTurnState(String turnState) {
        this.turnState = turnState;
    }

    public String getWorkMode() {
        return workMode;
    }

    public void setWorkMode(String workMode) {
        this.workMode = workMode;
    }

    @Override
    public String toString() {
        // Built by concatenation; every optional field line ends with ",\n" so the fixed numeric
        // and boolean tail can follow directly.
        String str;
        if (!TextUtils.isEmpty(wifiSSID)) {
            // The SSID is inserted without escaping, so quotes in it appear verbatim in the
            // output.
            str = "{" + "\"wifiSSID\": " + "\"" + wifiSSID + "\",\n";
        } else {
            str = "{" + "\"wifiSSID\": " + "\"unknown\",\n";
        }
        // Optional string states are written only when set, e.g. workMode "hover" adds the line
        // "work mode": "hover", while a null turnState adds nothing.
        if (!TextUtils.isEmpty(fastFlyState)) {
            str += "\"fast fly state\": " + "\"" + fastFlyState + "\",\n";
        }
        if (!TextUtils.isEmpty(fastDropState)) {
            str += "\"fast drop state\": " + "\"" + fastDropState + "\",\n";
        }
        if (!TextUtils.isEmpty(turnState)) {
            str += "\"turn state\": " + "\"" + turnState + "\",\n";
        }
        if (!TextUtils.isEmpty(workMode)) {
            str += "\"work mode\": " + "\"" + workMode + "\",\n";
        }
        if (!TextUtils.isEmpty(takeMyself)) {
            str += "\"take myself\": " + "\"" + takeMyself + "\",\n";
        }

        // Numbers and flags are always present, unquoted; with no values set this yields
        // "wifiLevel": 0 and "emergency stop": false, closing the brace.
        str += "\"wifiLevel\": " + wifiLevel + ",\n" + "\"windSpeed\": " + windSpeed + ",\n"
                + "\"gravity sensor\": " + isGravitySensor + ",\n" + "\"3d view\": " + is3DView
                + ",\n" + "\"Gyro correction\": " + isGyroCorrection + ",\n"
                + "\"no head mode\": " + isNoHeadMode + ",\n" + "\"track mode\": " + isTrackMode
                + ",\n" + "\"fixed height mode\": " + isFixedHeightMode + ",\n"
                + "\"emergency stop\": " + isEmergencyStop + "}";

        return str;
    }
}
