/*
 * Keeps the app's process-wide state in static fields: the alarms split into smart and classic
 * lists, the chosen place, device info, the messaging token and a logging bundle. initialize
 * reloads the alarms from shared preferences, builds one HTTP entity per alarm and hands them to
 * AlarmSyncService. addAlarm, removeAlarm and disableAlarm then keep the lists in step with edits,
 * and the lists are re-sorted by time of day after each load or add. The getters return the live
 * lists, so every caller sees and changes the same objects.
 */
package com.lorvirio.genius.data;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.manager.DeviceManager;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.AlarmHttpEntity;
import com.lorvirio.genius.models.DeviceInfo;
import com.lorvirio.genius.services.AlarmSyncService;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GlobalData {

    private final static String TAG = "GlobalData";

    /**
     * Each alarm is placed in one of these two lists, chosen by isSmartAlarm, and the getters hand
     * out these same list objects.
     */
    private static List<Alarm> smartAlarms = new ArrayList<>();
    private static List<Alarm> classicAlarms = new ArrayList<>();
    private static Place place;
    private static DeviceInfo deviceInfo;
    private static String fcmToken = "";
    /**
     * Holds the device id once setDeviceInfo has run, and is passed as event parameters to
     * analytics through getBundle.
     */
    private static Bundle bundleForLogging = new Bundle();

    public static void initialize(Context context){

        // Cleared first so that calling initialize again replaces the lists instead of appending
        // duplicates.
        smartAlarms.clear(); classicAlarms.clear();

        List<Alarm> alarms = SharedPreferencesDao.readAlarms(context);

        // Prepare http alarms list
        List<AlarmHttpEntity> httpAlarms = new ArrayList<>();
        for(Alarm alarm : alarms){
            if(alarm.isSmartAlarm()){
                smartAlarms.add(alarm);
                // Smart alarms send their destination time and route fields (source, destination,
                // mode), with the seconds-to-ready value narrowed to int.
                AlarmHttpEntity alarmHttpEntity = new AlarmHttpEntity(context, alarm.getId(),
                        Long.toString(alarm.getAlarmId()), alarm.isEnabled(), "smart",
                        (int) alarm.getTimeToReadySeconds(), alarm.getRepeat(),
                        alarm.getDestinationTime().getMillis(), alarm.getSource(), alarm.getDestination(),
                        alarm.getMode(), alarm.getTimezone());
                httpAlarms.add(alarmHttpEntity);
            }else{
                classicAlarms.add(alarm);

                // Classic alarms send the trigger time in place of a destination time, and no
                // route fields.
                AlarmHttpEntity alarmHttpEntity = new AlarmHttpEntity(Long.toString(alarm.getAlarmId()),
                        alarm.isEnabled(), "classic", alarm.getRepeat(),
                        alarm.getAlarmTriggerTime().getMillis(), alarm.getTimezone());
                httpAlarms.add(alarmHttpEntity);
            }
        }

        sortAlarms();

        // The HTTP list keeps the order read from preferences, because only the in-memory lists
        // were sorted above.
        AlarmSyncService.syncAlarms(context, httpAlarms);
    }

    public static void addAlarm(Alarm alarm){
        if(alarm.isSmartAlarm()){
            smartAlarms.add(alarm);
        }else {
            classicAlarms.add(alarm);
        }
        sortAlarms();
    }

    public static void sortAlarms(){
        // Orders by time of day only and ignores the date, so an alarm at 06:30 tomorrow sorts
        // before one at 22:00 today.
        Collections.sort(smartAlarms, new Comparator<Alarm>() {
            @Override
            public int compare(Alarm o1, Alarm o2) {
                return o1.getAlarmTriggerTime().toLocalTime().compareTo(o2.getAlarmTriggerTime().toLocalTime());
            }
        });
        Collections.sort(classicAlarms, new Comparator<Alarm>() {
            @Override
            public int compare(Alarm o1, Alarm o2) {
                return o1.getAlarmTriggerTime().toLocalTime().compareTo(o2.getAlarmTriggerTime().toLocalTime());
            }
        });
    }

    public static void removeAlarm(Alarm toBeRemoved){
        // Only the list matching the argument's isSmartAlarm is searched. Matching uses getAlarmId
        // rather than object identity, so a different instance with the same id removes the stored
        // one.
        List<Alarm> alarms = toBeRemoved.isSmartAlarm() ? smartAlarms : classicAlarms;

        // find to be removed's index in the list with required id
        int indexToBeRemoved = -1;
        for(int i=0; i<alarms.size(); i++){
            if(alarms.get(i).getAlarmId()==toBeRemoved.getAlarmId()){
                indexToBeRemoved = i;
                break;
            }
        }
        // A missing id is logged and ignored, and both lists stay unchanged.
        if (indexToBeRemoved < 0) {
            Log.e(TAG, "Delete failed: no alarm exists with id: "+toBeRemoved.getAlarmId());
            return;
        }

        alarms.remove(indexToBeRemoved);
    }


    public static void setFcmToken(String fcmToken) {
        GlobalData.fcmToken = fcmToken;
    }

    public static String getFcmToken() {
        if(fcmToken==null || fcmToken.isEmpty()){
            Log.w(TAG, "Fcm token is empty");
        }
        return fcmToken;
    }

    public static DeviceInfo getDeviceInfo(Context context) {
        // DeviceManager.initialize ends by calling setDeviceInfo, which fills the field that is
        // returned below.
        if(deviceInfo == null){
            Log.w(TAG, "Device info is null");
            DeviceManager.initialize(context);
            Log.w(TAG, "Device info initialised as it was null");
        }
        return deviceInfo;
    }

    public static void setDeviceInfo(DeviceInfo deviceInfo) {
        GlobalData.deviceInfo = deviceInfo;
        // A fresh Bundle is built each time, so the device_id entry matches the latest device
        // info.
        bundleForLogging = new Bundle();
        bundleForLogging.putString("device_id", deviceInfo.getDeviceId());
    }

    public static List<Alarm> getSmartAlarms() {
        return smartAlarms;
    }

    public static List<Alarm> getClassicAlarms() {
        return classicAlarms;
    }

    /**
     * Smart alarms are searched before classic ones, and only the first match is disabled. An
     * unknown id changes nothing.
     */
    public static void disableAlarm(long alarmId) {
        for(Alarm alarm: smartAlarms){
            if(alarm.getAlarmId() == alarmId){
                alarm.setEnabled(false);
                return;
            }
        }
        for(Alarm alarm: classicAlarms){
            if(alarm.getAlarmId() == alarmId){
                alarm.setEnabled(false);
                return;
            }
        }
    }

    @Nullable
    public static Bundle getBundle(){
        // A null bundle is replaced by an empty one before it is returned.
        if(bundleForLogging==null) bundleForLogging = new Bundle();
        return bundleForLogging;
    }

    public static void setPlace(Place place) {
        GlobalData.place = place;
    }

    public static Place getPlace() {
        return place;
    }
}
