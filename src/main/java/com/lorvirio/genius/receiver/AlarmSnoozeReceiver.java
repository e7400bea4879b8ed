/*
 * Handles the snooze broadcast for a ringing alarm. It checks that an alarm id was sent and that
 * the stored alarm exists, clears the alarm notification, stops the notification ringtone, and
 * then hands the alarm to AlarmSchedulerService to schedule again.
 */
package com.lorvirio.genius.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.util.Log;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.manager.AlarmSchedulerService;
import com.lorvirio.genius.manager.RingtoneService;
import com.lorvirio.genius.models.Alarm;

public class AlarmSnoozeReceiver extends BroadcastReceiver {

  private static final String TAG = "AlarmSnoozeReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Will snooze alarm now");
    // 0 is the default when the extra is missing, so an alarm whose id is 0 can never be snoozed.
    long alarmId = intent.getLongExtra(Constants.ALARM_ID_INTENT_EXTRA, 0);
    if (alarmId == 0) {
      Log.e(TAG, "Alarm id is null. Nothing to snooze");
      return;
    }
    Alarm alarm = SharedPreferencesDao.readAlarm(context, alarmId);
    if (alarm == null) {
      Log.e(TAG, "Alarm is null. Nothing to snooze");
      return;
    }
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels by the one shared notification id, not by alarm id.
    notificationManager.cancel(Constants.ALARM_NOTIFICATION_ID);
    // A failure to stop the sound is only logged, so the snooze is still scheduled.
    try {
      Ringtone ringtone = RingtoneService.getRingtoneNotificationInstance();
      ringtone.stop();
    } catch (Exception e) {
      Log.e(TAG, "Unable to stop notifications ring: " + e);
    }
    AlarmSchedulerService.scheduleSnoozedAlarm(context, alarm);
  }
}
