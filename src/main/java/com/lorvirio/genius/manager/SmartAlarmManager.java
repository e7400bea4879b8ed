/*
 * Builds a smart alarm from a time of day and travel details, converts it into an HTTP entity of
 * type smart and posts it through AlarmHttpService. The caller learns the outcome only through the
 * supplied listener.
 */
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

    public static void createAndSaveSmartAlarm(Context context, String serverAlarmId, Location source, Location destination,
                                               int hourOfDay, int minuteOfHour, int timeToReadySeconds,
                                               Repeat repeat, String mode,
                                               BasePostService.BaseServiceTaskCompletedListener baseServiceTaskCompletedListener) {
        // The trigger time comes from AlarmManagerUtils for the given hour and minute.
        Alarm smartAlarm =  Alarm.createSmartAlarm(AlarmManagerUtils.getAlarmTriggerTime(hourOfDay, minuteOfHour), repeat, source, destination, mode, timeToReadySeconds);
        // The entity takes the new alarm's generated id, repeat, destination time in epoch
        // milliseconds, locations and timezone; a non-empty serverAlarmId then replaces that id on
        // the entity.
        AlarmHttpEntity alarmHttpEntity = new AlarmHttpEntity(context, Long.toString(smartAlarm.getAlarmId()),
                "smart", timeToReadySeconds, smartAlarm.getRepeat(),
                smartAlarm.getDestinationTime().getMillis(), smartAlarm.getSource(), smartAlarm.getDestination(), mode, smartAlarm.getTimezone());
        // Set the server id of the alarm being edited
        if(serverAlarmId != null && !serverAlarmId.isEmpty()) {
            // A null or empty id leaves the id the constructor set.
            alarmHttpEntity.setId(serverAlarmId);
        }
        // Save the alarm
        AlarmHttpService.saveAlarm(context, alarmHttpEntity, baseServiceTaskCompletedListener);
    }
}
