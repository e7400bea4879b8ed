/*
 * Builds the REST calls for single alarms and hands each to a one-shot async task: saveAlarm posts
 * a serialized entity, updateAlarm patches only the enabled flag, and deleteAlarm sends no body.
 * Each call adds device headers from GlobalData, and results come back through the listener type
 * of the task class it uses.
 */
package com.lorvirio.genius.services;

import android.content.Context;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.AlarmHttpEntity;
import com.google.gson.Gson;

public class AlarmHttpService {

    /**
     * Base endpoint path, after Constants.API_BASE_URL. saveAlarm POSTs new alarms here, and the
     * id-specific paths below extend it.
     */
    public static final String ALARM_API_PATH = "/v1/alarms";
    /**
     * For an alarm id of 42 both id paths expand to "/v1/alarms/42"; only the HTTP method tells an
     * update from a delete.
     */
    public static final String UPDATE_ALARM_API_PATH = ALARM_API_PATH + "/%s";
    public static final String DELETE_ALARM_API_PATH = ALARM_API_PATH + "/%s";
    private static final Gson gson = new Gson();

    public static void saveAlarm(Context ctx, AlarmHttpEntity alarm, BasePostService.BaseServiceTaskCompletedListener listener) {
        BasePostService postService = new BasePostService(listener);
        postService.execute(Constants.API_BASE_URL + ALARM_API_PATH, gson.toJson(alarm), GlobalData.getDeviceInfo(ctx));
    }

    public static void deleteAlarm(Context ctx, Alarm alarm, BaseDeleteService.BaseServiceTaskCompletedListener listener) {
        BaseDeleteService deleteService = new BaseDeleteService(listener);
        String alarmUrl = Constants.API_BASE_URL + String.format(DELETE_ALARM_API_PATH, alarm.getId());
        deleteService.execute(alarmUrl, GlobalData.getDeviceInfo(ctx));
    }

    public static void updateAlarm(Context ctx, Alarm alarm, BaseUpdateService.BaseServiceTaskCompletedListener listener) {
        BaseUpdateService updateService = new BaseUpdateService(listener);
        String alarmUrl = Constants.API_BASE_URL + String.format(UPDATE_ALARM_API_PATH, alarm.getId());
        // Only the enabled flag is serialized, so other alarm fields are not sent on update.
        updateService.execute(alarmUrl, gson.toJson(new AlarmHttpEntity(alarm.isEnabled())), GlobalData.getDeviceInfo(ctx));
    }
}
