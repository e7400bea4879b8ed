/*
 * Handles the stop broadcast. The alarm's state is changed only when a non-zero id arrives, but
 * the alarm notification is cancelled and the notification ringtone stopped in every case.
 */
package com.lorvirio.genius.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.manager.AlarmManagerUtils;
import com.lorvirio.genius.manager.RingtoneService;

public class AlarmStopReceiver extends BroadcastReceiver {

  private static final String TAG = "AlarmStopReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Will stop alarm now");
    long alarmId = intent.getLongExtra(Constants.ALARM_ID_INTENT_EXTRA, 0);
    if(alarmId != 0){
      AlarmManagerUtils.toggleAlarmStateOnRing(context, alarmId);
    }
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(Constants.ALARM_NOTIFICATION_ID);
    RingtoneService.stopNotificationRingtone();
  }
}
