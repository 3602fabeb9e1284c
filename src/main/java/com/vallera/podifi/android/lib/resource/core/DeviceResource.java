/*
 * Holds a consumer device's details as plain mutable fields with no validation.
 * execUpdateConsumerDevice sends one to the platform and attaches whichever device comes back, or
 * the one sent, to the ConsumerResource. All but one field are strings, stored and returned
 * exactly as set.
 */
package com.vallera.podifi.android.lib.resource.core;

/**
 * A consumer's device as registered with the platform. rssi and disassociationThreshold are numbers sent as strings.
 */
public class DeviceResource {

    /**
     * consumerDeviceKey is null until a caller sets it; no code here fills it in.
     */
    private String consumerDeviceKey;
    private String model;
    private String macAddress;
    private String os;
    private String appName;
    private String appVersion;
    private String sdkVersion;
    private String pushToken;
    /**
     * Primitive, so a device never given a push setting reads as disabled.
     */
    private boolean pushEnabled;
    /**
     * The value is not parsed or range-checked here, so text that is not a number passes through
     * unchanged. Code that needs the number, for example -70 from "-70", must convert it itself
     * and handle null.
     */
    private String rssi;
    /**
     * Like rssi, kept as text, with any conversion or check left to the code that uses it.
     */
    private String disassociationThreshold;

    public String getConsumerDeviceKey() {
        return this.consumerDeviceKey;
    }

    public void setConsumerDeviceKey(final String consumerDeviceKey) {
        this.consumerDeviceKey = consumerDeviceKey;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setMacAddress(final String macAddress) {
        this.macAddress = macAddress;
    }

    public String getOs() {
        return this.os;
    }

    public void setOs(final String os) {
        this.os = os;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setAppName(final String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public void setSdkVersion(final String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getPushToken() {
        return this.pushToken;
    }

    public void setPushToken(final String pushToken) {
        this.pushToken = pushToken;
    }

    public boolean isPushEnabled() {
        return this.pushEnabled;
    }

    public void setPushEnabled(final boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public String getRssi() {
        return this.rssi;
    }

    public void setRssi(final String rssi) {
        this.rssi = rssi;
    }

    public String getDisassociationThreshold() {
        return this.disassociationThreshold;
    }

    public void setDisassociationThreshold(final String disassociationThreshold) {
        this.disassociationThreshold = disassociationThreshold;
    }
}
