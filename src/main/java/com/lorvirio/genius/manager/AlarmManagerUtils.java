package com.lorvirio.genius.manager;

import android.content.Context;
import android.util.Log;

import com.lorvirio.genius.activities.home.classic.ClassicAlarmsList;
import com.lorvirio.genius.activities.home.smart.SmartAlarmsList;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.services.AlarmHttpService;
import com.lorvirio.genius.services.BaseUpdateService;

import org.joda.time.DateTime;

/**
 * Static helpers that keep the in-memory lists, shared preferences and system alarm scheduling in
 * step.
 */
public class AlarmManagerUtils {

    private static final String TAG = "AlarmManagerUtils";

    /**
     *
     * @param alarmHour 24 hour combination
     * @param alarmMinutes minutes combination
     * @return Returns {@link DateTime} for maximum next time in future or tomorrow, but will never return past time.
     */
    public static DateTime getAlarmTriggerTime(int alarmHour, int alarmMinutes){
        DateTime currentTime = DateTime.now();
        int currentYear = currentTime.getYear(), currentMonth = currentTime.getMonthOfYear(), currentDayOfMonth = currentTime.getDayOfMonth();

        // given time for current day
        DateTime alarmTime = new DateTime(currentYear, currentMonth, currentDayOfMonth, alarmHour, alarmMinutes, 0, 0);

        // If given time has past right now, schedule it for tomorrow at same hours and minutes
        if(alarmTime.isBeforeNow()){
            // Example: at 09:30, a request for 08:15 is already past today, so it becomes tomorrow
            // at 08:15. A request for 10:00 stays today. Seconds and millis are always zero.
            alarmTime = alarmTime.plusDays(1);
        }

        return alarmTime;
    }

    /**
     * Un-schedules the given alarm, adds it to the in-memory lists and stores it in shared preferences.
     */
    public static void writeAlarmToSharedPreferences(Context context, Alarm alarm) {

        // First always un-schedule given alarm
        AlarmSchedulerService.cancelAlarm(context, alarm.getAlarmId());
        // Scheduling is left to the caller. After this method, the alarm has no pending trigger.
        GlobalData.addAlarm(alarm);
        SharedPreferencesDao.upsertAlarm(context, alarm);
    }

    /**
     * Removes the given alarm from memory and shared preferences and un-schedules it.
     */
    public static void deleteAlarm(Context context, Alarm alarm) {

        GlobalData.removeAlarm(alarm);

        SharedPreferencesDao.deleteAlarm(context, alarm);

        // Cancelling needs only the id, so it runs even when the alarm was not found in memory.
        AlarmSchedulerService.cancelAlarm(context, alarm.getAlarmId());
    }

    public static void toggleAlarmHttp(Context context, Alarm alarm,
                                       BaseUpdateService.BaseServiceTaskCompletedListener listener){
        AlarmHttpService.updateAlarm(context, alarm, listener);
    }

    /**
     * Enabling recomputes the trigger from the stored hour and minute, so an old date never
     * schedules a time in the past. Disabling only cancels.
     */
    public static void toggleAlarmState(Context context, Alarm alarm, boolean newState){
        // Update both actual alarm and shared preferences
        alarm.setEnabled(newState);
        SharedPreferencesDao.updateAlarmState(context, String.valueOf(alarm.getAlarmId()), newState);

        if(newState){
            // getAlarmTriggerTime returns the time for next day if current day's alarm time has already been passed
            alarm.setAlarmTriggerTime(getAlarmTriggerTime(alarm.getAlarmTriggerTime().getHourOfDay(), alarm.getAlarmTriggerTime().getMinuteOfHour()));

            AlarmSchedulerService.scheduleAlarm(context, alarm);
        }else {
            AlarmSchedulerService.cancelAlarm(context, alarm.getAlarmId());
        }
    }

    /**
     * Called when an alarm rings. Only one-off alarms are disabled; repeated ones stay enabled. A
     * read failure is logged and leaves everything unchanged.
     */
    public static void toggleAlarmStateOnRing(Context context, long alarmId){
        Log.i(TAG, "Toggling alarm state on ring with id: "+ alarmId);

        Alarm alarm = null;
        try {
            alarm = SharedPreferencesDao.readAlarm(context, alarmId);
        }catch (Exception e){
            Log.e(TAG, "Unable to read alarm with id: "+ alarmId);
        }
        if (alarm != null && !alarm.isRepeated()) {
            // Update both actual alarm and shared preferences
            alarm.setEnabled(false);
            SharedPreferencesDao.updateAlarmState(context, String.valueOf(alarmId), false);

            // Update in memory too
            GlobalData.disableAlarm(alarmId);

            // Refreshes only the list screen for this alarm's type, and only when that screen
            // exists.
            if (alarm.isSmartAlarm()) {
                if (SmartAlarmsList.getInstance() != null)
                    SmartAlarmsList.invalidate();
            } else {
                if (ClassicAlarmsList.getInstance() != null)
                    ClassicAlarmsList.invalidate();
            }
        }
    }

}
