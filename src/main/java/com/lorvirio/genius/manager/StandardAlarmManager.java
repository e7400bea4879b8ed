/*
 * Creates a standard alarm with the given repeat days, its trigger time derived by
 * AlarmManagerUtils from the given hour and minute.
 */
package com.lorvirio.genius.manager;

import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.Repeat;

public class StandardAlarmManager {

    public static Alarm createAlarm(Integer hourOfDay, Integer minuteOfHour, Repeat repeat) {
        return Alarm.createStandardAlarm(AlarmManagerUtils.getAlarmTriggerTime(hourOfDay, minuteOfHour), repeat);
    }
}
