/*
 * Re-arms repeating alarms once their last occurrence has passed. A WorkManager worker calls
 * scheduleRepeatedAlarms, which reads all stored alarms and picks each enabled repeated alarm that
 * is due. It moves that alarm's times to the next matching clock time and checks the weekday
 * through RepeatedAlarmUtils. Alarms that pass are saved and handed to AlarmSchedulerService.
 * Alarms are changed in place, so the saved copy and the scheduled copy carry the same times;
 * alarms that fail the weekday check are neither saved nor scheduled.
 */
package com.lorvirio.genius.manager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;

import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.models.Alarm;

import java.util.List;

import org.joda.time.DateTime;

public class RepeatedAlarmScheduler extends Worker {

    private static final String TAG = "RepeatedAlarmScheduler";

    public static void scheduleRepeatedAlarms(Context context) {
        Log.i(TAG, "Running repeated alarms scheduler");
        List<Alarm> alarms = SharedPreferencesDao.readAlarms(context);
        DateTime currentTime = DateTime.now();
        for (Alarm alarm : alarms) {
            // Only reschedule repeated alarms whose previous occurrence has already passed.
            if(alarm.isEnabled() && alarm.isRepeated() && !alarm.getAlarmTriggerTime().isAfter(currentTime)
                    && !(alarm.isSmartAlarm() && alarm.getDestinationTime().isAfter(currentTime))) {
                // Rebuilds the trigger on today's date with the old hour and minute, dropping
                // seconds, and moves it one day if that is already past; e.g. at 07:30 a 07:00
                // alarm becomes 07:00 tomorrow.
                DateTime classicAlarmTime = new DateTime(currentTime.getYear(), currentTime.getMonthOfYear(),
                        currentTime.getDayOfMonth(), alarm.getAlarmTriggerTime().getHourOfDay(),
                        alarm.getAlarmTriggerTime().getMinuteOfHour(), 0, 0);
                if (classicAlarmTime.isBeforeNow()) {
                    classicAlarmTime = classicAlarmTime.plusDays(1);
                }
                if (alarm.isSmartAlarm()) {
                    DateTime smartAlarmTime = new DateTime(currentTime.getYear(), currentTime.getMonthOfYear(),
                            currentTime.getDayOfMonth(), alarm.getDestinationTime().getHourOfDay(),
                            alarm.getDestinationTime().getMinuteOfHour(), 0, 0);
                    if (smartAlarmTime.isBeforeNow()) {
                        smartAlarmTime = smartAlarmTime.plusDays(1);
                    }
                    // The destination comes after its trigger: when only the trigger has moved to
                    // tomorrow, the destination moves with it.
                    if (smartAlarmTime.isBefore(classicAlarmTime)) {
                        smartAlarmTime = smartAlarmTime.plusDays(1);
                    }
                    // Example: at 07:30 with trigger 07:00 and destination 08:00, the trigger
                    // becomes tomorrow 07:00 and the destination today 08:00. That is before the
                    // trigger, so the destination also moves to tomorrow 08:00. Smart alarms are
                    // checked against the destination's weekday, classic ones against the
                    // trigger's.
                    if (RepeatedAlarmUtils.shouldScheduleSmartAlarm(alarm, smartAlarmTime)) {
                        alarm.setDestinationTime(smartAlarmTime);
                        alarm.setAlarmTriggerTime(classicAlarmTime);
                        scheduleAlarm(context, alarm);
                    }
                } else if (RepeatedAlarmUtils.shouldScheduleClassicAlarm(alarm, classicAlarmTime)) {
                    alarm.setAlarmTriggerTime(classicAlarmTime);
                    scheduleAlarm(context, alarm);
                }
            }
        }
    }

    /**
     * Persists the updated alarm before scheduling it, so the stored times match what
     * AlarmSchedulerService receives.
     */
    private static void scheduleAlarm(Context context, Alarm alarm) {
        Log.i(TAG, "Scheduling repeated alarm with id: " + alarm.getAlarmId());
        SharedPreferencesDao.upsertAlarm(context, alarm);
        AlarmSchedulerService.scheduleAlarm(context, alarm);
    }

    /**
     * Reports success whatever the number of alarms rescheduled; exceptions from the scheduler are
     * not caught here.
     */
    @NonNull
    @Override
    public WorkerResult doWork() {
        scheduleRepeatedAlarms(getApplicationContext());
        return WorkerResult.SUCCESS;
    }
}
