/*
 * Collects the device's Android id, model and OS release. It then stores the result in shared
 * preferences, sends it through DeviceInfoService and publishes it to GlobalData.
 */
package com.lorvirio.genius.manager;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.DeviceInfo;
import com.lorvirio.genius.services.DeviceInfoService;

public class DeviceManager {

    private static final String TAG = "DeviceManager";

    private static DeviceInfo readDeviceInfo(Context context){

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceModel = Build.MODEL;
        // The Android release, such as "14"; the "os.version" property holds the kernel's.
        String osVersion = Build.VERSION.RELEASE;

        return new DeviceInfo(deviceId, deviceModel, osVersion);

    }

    /**
     * GlobalData is updated last. GlobalData.getDeviceInfo calls this method when no device info
     * is set, and it relies on this final step to fill the value.
     */
    public static void initialize(Context context){

        DeviceInfo deviceInfo = readDeviceInfo(context);

        SharedPreferencesDao.upsertDeviceInfo(context, deviceInfo);

        DeviceInfoService.saveDevice(deviceInfo);

        GlobalData.setDeviceInfo(deviceInfo);
    }


}
