/*
 * Posts the whole alarm list as one JSON array to the sync endpoint with device headers; no
 * listener is passed, so the outcome is only logged by the post task.
 */
package com.lorvirio.genius.services;

import android.content.Context;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.AlarmHttpEntity;
import com.google.gson.Gson;

import java.util.List;

public class AlarmSyncService {

    public static final String ALARM_SYNC_API_PATH = "/v1/alarms/sync";
    private static final Gson gson = new Gson();

    public static void syncAlarms(Context ctx, List<AlarmHttpEntity> alarms) {
        BasePostService postService = new BasePostService(null);
        postService.execute(Constants.API_BASE_URL + ALARM_SYNC_API_PATH, gson.toJson(alarms), GlobalData.getDeviceInfo(ctx));
    }
}
