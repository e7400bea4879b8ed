/*
 * Snapshot of the device's identity, built once from an id, a model and a platform version. For
 * example, the platform version "13" gives the operating system "Android 13". The app version is a
 * fixed literal, and the FCM token is read from GlobalData at construction. toString prints every
 * field but timezone.
 */
package com.lorvirio.genius.models;

import com.lorvirio.genius.data.GlobalData;

public class DeviceInfo {

  private static final String OS_PREFIX = "Android ";
  private final String deviceId;
  private final String operatingSystem;
  private final String model;
  private final String appVersion;
  private final String fcmToken;
  private String timezone;

  public DeviceInfo(String deviceId, String model, String platformVersion) {
    this.deviceId = deviceId;
    this.model = model;
    this.operatingSystem = OS_PREFIX + platformVersion;
    // Read once, so a token that changes later is not reflected in an existing instance.
    this.fcmToken = GlobalData.getFcmToken();
    this.appVersion = "v1.4.6";
  }

  @Override
  public String toString() {
    return String.format("Device Info\n"
                    + "DeviceId: %s\n"
                    + "Model: %s\n"
                    + "Operating System: %s\n"
                    + "App version: %s\n"
                    + "Fcm token: %s",
            this.deviceId, this.model, this.operatingSystem, this.appVersion, this.fcmToken);
  }

  public String getDeviceId() {
    return this.deviceId;
  }

  public String getOperatingSystem() {
    return this.operatingSystem;
  }

  public String getAppVersion() {
    return this.appVersion;
  }

  public String getModel() {
    return this.model;
  }

  public String getFcmToken() {
    return this.fcmToken;
  }

  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }
}
