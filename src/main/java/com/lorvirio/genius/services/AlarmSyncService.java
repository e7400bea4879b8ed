package com.lorvirio.genius.services;

import android.content.Context;

import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.AlarmHttpEntity;
import com.google.gson.Gson;

import java.util.List;

public class AlarmSyncService {

    public static final String ALARM_SYNC_API_URL = "https://api.backend.example/v1/alarms/sync";
    private static final Gson gson = new Gson();

    /**
     * Sends the whole list as one JSON array in a single POST. An empty list is sent as "[]". No
     * listener is attached, so the result is only logged.
     */
    public static void syncAlarms(Context ctx, List<AlarmHttpEntity> alarms) {
        BasePostService postService = new BasePostService(null);
        postService.execute(ALARM_SYNC_API_URL, gson.toJson(alarms), GlobalData.getDeviceInfo(ctx));
    }
}
