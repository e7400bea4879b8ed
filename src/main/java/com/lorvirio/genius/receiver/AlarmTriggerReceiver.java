/*
 * Runs when a scheduled alarm fires. It loads the alarm by id and sends analytics events for a
 * missing alarm, a far-off destination time, or a trigger on a day outside the repeat set, and the
 * last two of these end the run without ringing. Otherwise it plays the ringtone, turns the screen
 * on, opens the full-screen alarm activity with the alarm id and smart flag, and posts a
 * notification. The ringtone starts before the guarded steps, so errors there do not silence it.
 */
package com.lorvirio.genius.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Bundle;
import android.util.Log;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.activities.notification.AlarmNotificationActivity;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.AlarmSchedulerService;
import com.lorvirio.genius.manager.NotificationService;
import com.lorvirio.genius.manager.RingtoneService;
import com.lorvirio.genius.models.Alarm;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class AlarmTriggerReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmTriggerReceiver";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored in a field because shouldRingSmartAlarm logs through it. It must be set before
        // shouldRingAlarm runs.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // This reads the key that AlarmSchedulerService sets, not Constants.ALARM_ID_INTENT_EXTRA
        // that the receivers and the alarm screen use. The value is -1 when the extra is missing.
        long alarmId = intent.getLongExtra(AlarmSchedulerService.ALARM_ID_KEY, -1);
        Log.i(TAG, "Ringing alarm with id: " + alarmId);
        Alarm alarm = SharedPreferencesDao.readAlarm(context, alarmId);
        // Without a stored alarm nothing rings; only an analytics event is sent.
        if (alarm == null) {
            mFirebaseAnalytics.logEvent("exception_in_receiver_alarm_null", GlobalData.getBundle());
            return;
        }
        if (alarm.isSmartAlarm()) {
            long now = DateTime.now().getMillis();
            // destination time more than 22 hours away from now
            boolean isDestinationTimeFarOff = Math.abs(alarm.getDestinationTime().getMillis() - now) > 22 * 60 * 60 * 1000L;
            if (isDestinationTimeFarOff) {
                Bundle bundle = GlobalData.getBundle();
                bundle.putString("alarmId", Long.toString(alarmId));
                mFirebaseAnalytics.logEvent("wrong_destination_time_is_set", bundle);
            }
        }
        boolean shouldRing = shouldRingAlarm(alarm);
        // Reached when a repeated alarm fires on a weekday outside its repeat set.
        if (!shouldRing) {
            mFirebaseAnalytics.logEvent("wrong_alarm_trigger_caught", GlobalData.getBundle());
            return;
        }
        if (alarm != null) {
            Log.d(TAG, "Alarm is not null");
            if (alarm.getRingtone() != null) {
                Log.d(TAG, "Alarm ringtone is not null");
                if (alarm.getRingtone().getUri() != null) {
                    Log.d(TAG, "Alarm uri: " + alarm.getRingtone().getUri());
                }
            }
        }
        // Played before the try block below, so a failure in turning the screen on or starting the
        // activity does not stop the sound.
        Ringtone ringtone = RingtoneService.getInstance(context, alarm);
        ringtone.play();
        String alarmType = "Standard";
        if (alarm.isSmartAlarm()) {
            alarmType = "Smart";
        }
        // Any exception in this block, whether from turning the screen on, building the bundle,
        // starting the activity or logging, skips the remaining steps and is logged as an
        // analytics error.
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, alarmType + "AlarmRinging");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, alarmType + "AlarmRinging");
            bundle.putLong("alarmId", alarmId);
            bundle.putString("deviceId", GlobalData.getDeviceInfo(context).getDeviceId());
            NotificationService.turnScreenOn(context);
            Intent notificationIntent = new Intent(context, AlarmNotificationActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context,
            // which is not an activity.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity gets the id under Constants.ALARM_ID_INTENT_EXTRA, not the key this
            // receiver reads.
            notificationIntent.putExtra(Constants.ALARM_ID_INTENT_EXTRA, alarmId);
            notificationIntent.putExtra(Constants.IS_SMART_ALARM_INTENT_EXTRA, alarm.isSmartAlarm());
            Log.d(TAG, "Starting alarm notification activity");
            context.startActivity(notificationIntent);
            mFirebaseAnalytics.logEvent(alarmType + "AlarmRinging", bundle);
        } catch (Exception e1) {
            Log.e(TAG, "Error while sending firebase event for " + alarmType + "AlarmRinging");
        }
        // Kept in its own try so the notification is still attempted if the activity launch
        // failed.
        try {
            NotificationService.sendNotification(context, null, alarm);
        } catch (Exception e) {
            Log.e(TAG, "Unable to read alarm with id: " + alarmId);
        }
    }

    /**
     * One-time alarms always ring. Repeated alarms are checked against their weekday flags in a
     * way that differs by alarm type.
     */
    private boolean shouldRingAlarm(Alarm alarm) {
        if (!alarm.isRepeated()) {
            return true;
        }
        if (alarm.isSmartAlarm()) {
            return shouldRingSmartAlarm(alarm);
        } else {
            return shouldRingStandardAlarm(alarm);
        }
    }

    /**
     * Builds today's date at the trigger time's hour and minute, in the default zone, so the
     * weekday checked is today's. For example, a 07:30 alarm firing on a Wednesday gives Wednesday
     * 07:30:00, day 3, and rings only if isWednesday is set. A time already past only sends an
     * analytics event; it does not change the result.
     */
    private boolean shouldRingSmartAlarm(Alarm alarm) {
        DateTime now = DateTime.now();
        DateTime destinationTriggerTime =
                new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(),
                        alarm.getAlarmTriggerTime().getHourOfDay(),
                        alarm.getAlarmTriggerTime().getMinuteOfHour(), 0, 0);
        if(destinationTriggerTime.isBeforeNow()){
            mFirebaseAnalytics.logEvent("wrong_path_should_not_reach_ever", GlobalData.getBundle());
        }
        int dayOfWeek = destinationTriggerTime.getDayOfWeek();
        return isDayIncluded(alarm, dayOfWeek);
    }

    /**
     * Uses the weekday of the stored trigger time, not today. A trigger time stored for a Monday
     * checks isMonday on any day it fires.
     */
    private boolean shouldRingStandardAlarm(Alarm alarm) {
        int dayOfWeek = alarm.getAlarmTriggerTime().getDayOfWeek();
        return isDayIncluded(alarm, dayOfWeek);
    }

    /**
     * Joda numbers days 1 for Monday to 7 for Sunday. Each value is matched to its own repeat
     * flag, and any other value gives false.
     */
    private boolean isDayIncluded(Alarm alarm, int dayOfWeek) {
        return (dayOfWeek == DateTimeConstants.MONDAY && alarm.getRepeat().isMonday()) ||
                (dayOfWeek == DateTimeConstants.TUESDAY && alarm.getRepeat().isTuesday()) ||
                (dayOfWeek == DateTimeConstants.WEDNESDAY && alarm.getRepeat().isWednesday()) ||
                (dayOfWeek == DateTimeConstants.THURSDAY && alarm.getRepeat().isThursday()) ||
                (dayOfWeek == DateTimeConstants.FRIDAY && alarm.getRepeat().isFriday()) ||
                (dayOfWeek == DateTimeConstants.SATURDAY && alarm.getRepeat().isSaturday()) ||
                (dayOfWeek == DateTimeConstants.SUNDAY && alarm.getRepeat().isSunday());
    }

}
