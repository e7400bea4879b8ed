/*
 * Registers the device by posting its DeviceInfo as JSON, after stamping it with the display name
 * of the default time zone. The same object supplies the request headers, and no listener is
 * attached.
 */
package com.lorvirio.genius.services;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.models.DeviceInfo;
import com.google.gson.Gson;

import java.util.Calendar;

public class DeviceInfoService {

    public static final String DEVICE_INFO_API_PATH = "/v1/deviceInfo";
    private static final Gson gson = new Gson();

    public static void saveDevice(DeviceInfo deviceInfo) {
        deviceInfo.setTimezone(getCurrentTimezone());
        BasePostService postService = new BasePostService(null);
        postService.execute(Constants.API_BASE_URL + DEVICE_INFO_API_PATH, gson.toJson(deviceInfo), deviceInfo);
    }

    private static String getCurrentTimezone() {
        return Calendar.getInstance().getTimeZone().getDisplayName();
    }
}
