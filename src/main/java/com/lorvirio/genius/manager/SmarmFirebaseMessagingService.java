/*
 * Handles Firebase Cloud Messaging for the app. New tokens are stored and the device is registered
 * again. Incoming data messages take one of two paths. A message with updated_time moves a stored
 * alarm's trigger time, reschedules the alarm if it is enabled and refreshes the in-memory smart
 * alarm list. A message with title instead raises a notification carrying a deep link and a maps
 * URL. Messages with neither key are only logged, and analytics events are sent on each path once
 * the analytics instance exists.
 */
package com.lorvirio.genius.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lorvirio.genius.activities.home.smart.SmartAlarmsList;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.Alarm;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class SmarmFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "SmarmFMService";
    /**
     * Created on the first message and reused for later ones.
     */
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onNewToken(String token) {
        if (token == null || token.isEmpty()) {
            Log.d(TAG, "Service not running");
        }
        super.onNewToken(token);
        Log.i("newToken", "New token received");

        // The token is kept both in memory and in shared preferences, so getSavedToken can return
        // it later; DeviceManager.initialize runs after the write.
        GlobalData.setFcmToken(token);

        //Once received save it to shared preferences
        SharedPreferencesDao.write(this, "_", "fb", token);
        //Register device so we can receive push notifications
        DeviceManager.initialize(this);

    }

    /**
     * Reads the same preference pair that onNewToken writes.
     */
    public static String getSavedToken(Context context) {
        return SharedPreferencesDao.getSharedPreferences(context,
                "_", "fb");
    }


    /**
     * Cancels by alarm id first, then schedules the alarm with its current fields.
     */
    public void cancelAndRescheduleAlarm(Context context, Alarm alarm) {
        AlarmSchedulerService.cancelAlarm(context, alarm.getAlarmId());
        AlarmSchedulerService.scheduleAlarm(context, alarm);
    }



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        Log.i(TAG, "Remote message: " + remoteMessage.toString());

        Map<String, String> data = remoteMessage.getData();
        // updated_time is checked first, so a message holding both keys takes the alarm-update
        // path and shows no notification.
        if (data != null && data.get("updated_time") != null) {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent("silent_push_received", GlobalData.getBundle());
            }
            processData(remoteMessage.getData());
        } else if (data != null && data.get("title") != null) {
            // Used for deep links
            String title = data.get("title");
            String body = data.get("body");
            String deepLink = data.get("deepLink");
            String mapsUrl = data.get("mapsUrl");
            if (firebaseAnalytics != null) {
                Bundle bundle = GlobalData.getBundle();
                bundle.putString("title", title);
                bundle.putString("body", body);
                bundle.putString("deepLink", deepLink);
                firebaseAnalytics.logEvent("silent_push_deeplink", bundle);
            }
            NotificationService.showSilentNotification(this, title, body, mapsUrl, deepLink);
        }
    }

    /**
     * An update needs alarm_id to parse to a positive long and updated_time to be epoch
     * milliseconds no earlier than now. An updated_time one second in the past is dropped without
     * logging. A non-numeric value throws NumberFormatException out of this method.
     */
    private void processData(Map<String, String> data) {

        Alarm alarm;
        String alarmId = data.get("alarm_id");
        if (alarmId != null && !alarmId.isEmpty() && Long.parseLong(alarmId) > 0) {
            String updatedTime = data.get("updated_time");
            if (updatedTime != null && !updatedTime.isEmpty()) {
                if (Long.parseLong(updatedTime) >= System.currentTimeMillis()) {
                    // Update the alarm in preferences
                    SharedPreferencesDao.updateAlarmTriggerTime(this, alarmId, data.get("updated_time"));
                    // Get the latest version of the alarm
                    alarm = null;
                    // The trigger time is written before this read, so the read returns the alarm
                    // with its new time; a failed read leaves alarm null and takes the not-found
                    // branch.
                    try {
                        alarm = SharedPreferencesDao.readAlarm(this, Long.parseLong(alarmId));
                    } catch (Exception e) {
                        Log.e(TAG, "Can't read alarm for alarm id: " + alarmId);
                    }
                    if (alarm != null) {
                        // If the alarm is enabled then cancel and reschedule it
                        if (shouldCancelAndReschedule(alarm)) {
                            cancelAndRescheduleAlarm(this, alarm);
                        }
                        //Debugging - send a notification to see if push notification received
                        NotificationService.sendDebugNotification(this, "Silent Push", "ALARM_ID - " + data.get("alarm_id") + " UPDATED_TIME- " + data.get("updated_time"));
                        /* Refresh smart alarm list in home screen */
                        if (SmartAlarmsList.getInstance() != null) {
                            // Copies the new trigger time onto matching entries of the in-memory
                            // smart alarm list, then invalidates the list screen.
                            for (Alarm listedAlarm : GlobalData.getSmartAlarms()) {
                                if (listedAlarm.getAlarmId() == alarm.getAlarmId()) {
                                    listedAlarm.setAlarmTriggerTime(alarm.getAlarmTriggerTime());
                                }
                            }
                            SmartAlarmsList.invalidate();
                        } else {
                            Log.e(TAG, "Home page instance is null.");
                        }
                    } else {
                        if (firebaseAnalytics != null) {
                            firebaseAnalytics.logEvent("silent_push_no_alarm_id", GlobalData.getBundle());
                        }
                        Log.e(TAG, "Alarm doesn't exist with id: " + alarmId);
                        NotificationService.sendDebugNotification(this, "Silent push", "Not found: ALARM_ID - " + data.get("alarm_id"));
                    }
                }
            }
        } else {
            Log.i(TAG, "Invalid alarm id: " + alarmId);
        }
    }

    /**
     * Only the enabled flag decides; a disabled alarm still has its new trigger time stored but is
     * not rescheduled.
     */
    private boolean shouldCancelAndReschedule(Alarm alarm) {
        if (!alarm.isEnabled()) {
            Log.e(TAG, "Alarm is disabled. No need to update");
            return false;
        } else return true;
    }
}
