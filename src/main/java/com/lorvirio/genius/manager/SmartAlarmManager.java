package com.lorvirio.genius.manager;

import android.content.Context;

import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.AlarmHttpEntity;
import com.lorvirio.genius.models.Location;
import com.lorvirio.genius.models.Repeat;
import com.lorvirio.genius.services.AlarmHttpService;
import com.lorvirio.genius.services.BasePostService;

public class SmartAlarmManager {

    private static final String TAG = "SmartAlarmManager";

    /**
     * Builds the alarm locally and passes it, with the listener, to AlarmHttpService.saveAlarm.
     * This method neither stores nor schedules it on the device.
     */
    public static void createAndSaveSmartAlarm(Context context, String deviceToken, Location source, Location destination,
                                               int hourOfDay, int minuteOfHour, int transportMode,
                                               Repeat repeat, String label,
                                               BasePostService.BaseServiceTaskCompletedListener baseServiceTaskCompletedListener) {
        Alarm smartAlarm =  Alarm.createSmartAlarm(AlarmManagerUtils.getAlarmTriggerTime(hourOfDay, minuteOfHour), repeat, source, destination, label, transportMode);
        // The entity gets the destination time in epoch milliseconds, not the trigger time.
        AlarmHttpEntity alarmHttpEntity = new AlarmHttpEntity(context, Long.toString(smartAlarm.getAlarmId()),
                "smart", transportMode, smartAlarm.getRepeat(),
                smartAlarm.getDestinationTime().getMillis(), smartAlarm.getSource(), smartAlarm.getDestination(), label, smartAlarm.getTimezone());
        // Set device token
        if(deviceToken != null && !deviceToken.isEmpty()) {
            // A null or empty token leaves the id the constructor set.
            alarmHttpEntity.setId(deviceToken);
        }
        // Save the alarm
        AlarmHttpService.saveAlarm(context, alarmHttpEntity, baseServiceTaskCompletedListener);
    }
}
