/*
 * Decides whether a repeating alarm may fire on a candidate date by matching the date's weekday
 * against the alarm's Repeat flags; both public entry points run the same check, one fed the smart
 * alarm's destination time and the other the classic trigger time.
 */
package com.lorvirio.genius.manager;

import com.lorvirio.genius.models.Alarm;

import org.joda.time.DateTime;

public class RepeatedAlarmUtils {

    public static boolean shouldScheduleSmartAlarm(Alarm alarm, DateTime destinationTime) {
        return shouldScheduleAlarm(alarm, destinationTime);
    }

    public static boolean shouldScheduleClassicAlarm(Alarm alarm, DateTime newAlarmTriggerTime) {
        return shouldScheduleAlarm(alarm, newAlarmTriggerTime);
    }

    private static boolean shouldScheduleAlarm(Alarm alarm, DateTime newAlarmTriggerTime) {
        return shouldScheduleAlarm(alarm, newAlarmTriggerTime.getDayOfWeek());
    }

    /**
     * Uses Joda's ISO numbering, Monday 1 through Sunday 7; a Tuesday candidate (2) passes only if
     * isTuesday() is true.
     */
    private static boolean shouldScheduleAlarm(Alarm alarm, int alarmDay) {
        return alarmDay == 1 && alarm.getRepeat().isMonday() ||
               alarmDay == 2 && alarm.getRepeat().isTuesday() ||
               alarmDay == 3 && alarm.getRepeat().isWednesday() ||
               alarmDay == 4 && alarm.getRepeat().isThursday() ||
               alarmDay == 5 && alarm.getRepeat().isFriday() ||
               alarmDay == 6 && alarm.getRepeat().isSaturday() ||
               alarmDay == 7 && alarm.getRepeat().isSunday();
    }
}
