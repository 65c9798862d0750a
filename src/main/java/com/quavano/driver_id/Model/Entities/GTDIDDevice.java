package com.quavano.driver_id.Model.Entities;

/** This phone as a driver identification device on the server. */
public class GTDIDDevice {
    public String didDeviceId;
    public String clientId;
    public String deviceType;
    public String deviceModel;
    public String pushNotificationId;
    public String appVersion;
    public String hardwareDeviceId;
}
