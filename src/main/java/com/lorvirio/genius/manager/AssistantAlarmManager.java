/*
 * Turns a voice-assistant set-alarm intent into a stored, scheduled alarm when the intent carries
 * both hour and minute extras; any other intent is ignored.
 */
package com.lorvirio.genius.manager;

import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.Repeat;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AssistantAlarmManager {


    public static void createVoiceAlarm(Context context, Intent intent) {

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        String action = intent.getAction();

        if (AlarmClock.ACTION_SET_ALARM.equals(action)
                && intent.hasExtra(AlarmClock.EXTRA_HOUR)
                && intent.hasExtra(AlarmClock.EXTRA_MINUTES)) {

            // The event carries the device bundle from GlobalData.
            firebaseAnalytics.logEvent("voice_alarm_created", GlobalData.getBundle());

            int hours = intent.getExtras().getInt(AlarmClock.EXTRA_HOUR);
            int minutes = intent.getExtras().getInt(AlarmClock.EXTRA_MINUTES);

            System.out.println("Listening: hours- " + hours + " minutes- " + minutes);

            // An empty Repeat is passed here. The write below cancels any schedule for this id, so
            // scheduling has to come after it.
            Alarm alarm = StandardAlarmManager.createAlarm(hours, minutes, new Repeat());
            AlarmManagerUtils.writeAlarmToSharedPreferences(context, alarm);
            AlarmSchedulerService.scheduleAlarm(context, alarm);
        }
    }
}
