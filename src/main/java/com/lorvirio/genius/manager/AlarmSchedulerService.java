/*
 * Schedules and cancels exact wake-up alarms with the system AlarmManager; each one fires
 * AlarmTriggerReceiver with the alarm id as an extra. Both scheduling methods cancel first, then
 * build a broadcast PendingIntent whose request code is the alarm id cast to int. cancelAlarm
 * rebuilds an intent with the same receiver and request code, which is how it finds the earlier
 * one, since extras are not part of that match.
 */
package com.lorvirio.genius.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.receiver.AlarmTriggerReceiver;

public class AlarmSchedulerService {


    /**
     * Extra key under which the receiver finds the alarm id.
     */
    public static final String ALARM_ID_KEY = "alarm_id";


    public static void scheduleSnoozedAlarm(Context context, Alarm snoozedAlarm){
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        cancelAlarm(context, snoozedAlarm.getAlarmId());

        Intent intent = new Intent(context, AlarmTriggerReceiver.class);
        intent.putExtra(ALARM_ID_KEY, snoozedAlarm.getAlarmId());
        // FLAG_UPDATE_CURRENT replaces the id extra in any pending intent that still matches this
        // request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)snoozedAlarm.getAlarmId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Five minutes from now in wall-clock time.
        long fiveMinuteFuture = System.currentTimeMillis()+Constants.SNOOZE_DURATION_MILLIS;
        // From API 23 the allow-while-idle variant lets the alarm fire even during Doze.
        // RTC_WAKEUP takes wall-clock millis and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fiveMinuteFuture, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, fiveMinuteFuture, pendingIntent);
        }
    }

    public static void scheduleAlarm(Context context, Alarm alarm){
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        cancelAlarm(context, alarm.getAlarmId());

        Intent intent = new Intent(context, AlarmTriggerReceiver.class);
        intent.putExtra(ALARM_ID_KEY, alarm.getAlarmId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)alarm.getAlarmId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Fires at the stored trigger time as it is, and a time already past fires at once.
            // For that reason callers move the time forward first, as toggleAlarmState does.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.getAlarmTriggerTime().getMillis(), pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarm.getAlarmTriggerTime().getMillis(), pendingIntent);
        }
    }

    public static void cancelAlarm(Context context, long id) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmTriggerReceiver.class);

        // FLAG_CANCEL_CURRENT cancels the matching pending intent, and cancel() then removes the
        // returned one from the AlarmManager.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
