/*
 * Persists alarms, device details and usage counters in Android SharedPreferences files. Each
 * alarm lives in its own preferences file named by its numeric id, while the "alarms" file holds a
 * string set of every saved id. upsertAlarm and deleteAlarm update both the id set and the
 * per-alarm file, and readAlarms walks that set and calls readAlarm for each id. Counters and the
 * rated flag share one user-stats file and drive shouldShowAds and shouldShowSpotlightOnCreate.
 * Every write uses commit, which completes synchronously before the method returns.
 */
package com.lorvirio.genius.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.NotificationService;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.DeviceInfo;
import com.lorvirio.genius.models.Location;
import com.lorvirio.genius.models.Repeat;
import com.lorvirio.genius.models.RingtoneModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class SharedPreferencesDao {

    private static final String TAG = "SharedPreferencesDao";

    /**
     * Name of the single file holding the rated flag, the smart-alarm total and the app-open
     * count.
     */
    private static final String USER_STATS_SHARED_PREFERENCES_KEY = "com.lorvirio.genius.user_stats";
    private static final String APP_RATED_KEY = "com.lorvirio.genius.app_rated";

    private static final String TOTAL_SMART_ALARMS_CREATED_KEY = "com.lorvirio.genius.total_smart_alarms";
    private static final String TOTAL_APP_OPENED_COUNT_KEY = "com.lorvirio.genius.total_app_opened";
    /**
     * File name of the id index only; each alarm's fields are in a separate file named by its id.
     */
    private static final String ALARMS_KEY = "alarms";
    private static final String ALL_ALARMS_ID_KEY = "all_alarms";
    private static final String ALARM_PUZZLE_TYPE_KEY = "puzzleType";


    // Ads are shown only once the app has been opened at least this many times
    private static final int MINIMUM_APP_OPEN_COUNT_TO_SHOW_ADS = 2;

    public static void upsertAlarm(final Context context, Alarm alarm) {

        SharedPreferences allAlarmsSharedPreferences = context.getSharedPreferences(ALARMS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor allAlarmsEditor = allAlarmsSharedPreferences.edit();
        // add into set of all alarms
        Set<String> allAlarms = new HashSet<>(allAlarmsSharedPreferences.getStringSet(ALL_ALARMS_ID_KEY, new HashSet<>()));
        // The stored set is copied first because a set returned by getStringSet must not be
        // modified in place; set semantics mean upserting an existing id leaves the index
        // unchanged.
        allAlarms.add(Long.toString(alarm.getAlarmId()));
        allAlarmsEditor.putStringSet(ALL_ALARMS_ID_KEY, allAlarms);
        allAlarmsEditor.commit();

        // add into individual alarm shared preferences
        SharedPreferences alarmsSharedPreferences = context.getSharedPreferences(alarm.getAlarmId() + "", Context.MODE_PRIVATE);
        SharedPreferences.Editor alarmsEditor = alarmsSharedPreferences.edit();
        Gson gson = new Gson();
        // Repeat is stored as Gson JSON and turned back into a Repeat object by readAlarm.
        alarmsEditor.putString("repeat", gson.toJson(alarm.getRepeat()));
        alarmsEditor.putBoolean("isSmartAlarm", alarm.isSmartAlarm());
        alarmsEditor.putBoolean("enabled", alarm.isEnabled());
        alarmsEditor.putString("timezone", alarm.getTimezone());
        // The trigger time is stored as epoch milliseconds, so getAlarmTriggerTime must not return
        // null here.
        alarmsEditor.putLong("alarmTriggerTime", alarm.getAlarmTriggerTime().getMillis());
        alarmsEditor.putString(ALARM_PUZZLE_TYPE_KEY, alarm.getPuzzleType());
        // The editor is not cleared, so when the ringtone is null any ringtone keys from an
        // earlier save of the same id stay in the file.
        if (alarm.getRingtone() != null) {
            alarmsEditor.putString("ringtoneName", alarm.getRingtone().getName());
            alarmsEditor.putString("ringtoneUri", alarm.getRingtone().getUri().toString());
        }
        // These keys are written only for smart alarms, and readAlarm reads them only under the
        // same flag, so the two branches must stay in step.
        if (alarm.isSmartAlarm()) {
            alarmsEditor.putString("source", gson.toJson(alarm.getSource()));
            alarmsEditor.putString("destination", gson.toJson(alarm.getDestination()));
            alarmsEditor.putLong("destinationTime", alarm.getDestinationTime().getMillis());
            alarmsEditor.putLong("timeToReadySeconds", alarm.getTimeToReadySeconds());
            alarmsEditor.putString("mode", alarm.getMode());
            alarmsEditor.putString("id", alarm.getId());
        }
        alarmsEditor.commit();

    }

    public static void deleteAlarm(final Context context, Alarm alarm) {
        // delete alarms from all_alarmids
        SharedPreferences allAlarmsSharedPreferences = context.getSharedPreferences(ALARMS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor allAlarmsEditor = allAlarmsSharedPreferences.edit();
        Set<String> allAlarms = new HashSet<>(allAlarmsSharedPreferences.getStringSet(ALL_ALARMS_ID_KEY, new HashSet<>()));
        // After the id leaves the index and its file is cleared, readAlarms no longer sees the
        // alarm, and readAlarm returns null for it because the file is empty.
        allAlarms.remove(Long.toString(alarm.getAlarmId()));
        allAlarmsEditor.putStringSet(ALL_ALARMS_ID_KEY, allAlarms);
        allAlarmsEditor.commit();

        SharedPreferences alarmsSharedPreferences = context.getSharedPreferences(alarm.getAlarmId() + "", Context.MODE_PRIVATE);
        SharedPreferences.Editor alarmsEditor = alarmsSharedPreferences.edit();
        alarmsEditor.clear().commit();
    }

    public static void updateAlarmTriggerTime(Context context, String spName, String alarmTime) {
        // The time is stored as a string here; readAlarm parses it with toString and
        // Long.parseLong, so it must hold decimal milliseconds such as "60000".
        write(context, spName, "alarmTriggerTime", alarmTime);
    }

    public static void updateAlarmTriggerTime(Context context, String spName, Long alarmTimeMillis) {
        // Stores a long, the same type upsertAlarm writes for this key.
        write(context, spName, "alarmTriggerTime", alarmTimeMillis);
    }

    public static void updateAlarmState(Context context, String spName, boolean enable) {
        // spName must be the alarm's id string for readAlarm to see the change.
        write(context, spName, "enabled", enable);
    }

    public static List<Alarm> readAlarms(final Context context) {
        /*
            protect system from a single misbehaving alarm to wreak havoc in alarms
         */
        List<Alarm> alarms = new ArrayList<>();
        SharedPreferences allAlarmsSharedPreferences = context.getSharedPreferences(ALARMS_KEY, Context.MODE_PRIVATE);
        // The set is only iterated here and never modified, so no copy is taken.
        Set<String> allAlarmIds = allAlarmsSharedPreferences.getStringSet(ALL_ALARMS_ID_KEY, new HashSet<>());

        for (String id : allAlarmIds) {
            try {
                // A non-numeric id throws NumberFormatException, and missing or mistyped keys
                // inside readAlarm throw too; the catch logs and skips that alarm so the others
                // still load. The list follows the set's iteration order, not the order of
                // creation.
                Alarm parsedAlarm = readAlarm(context, Long.parseLong(id));
                if (parsedAlarm != null) {
                    alarms.add(parsedAlarm);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in reading alarm with id: " + id);
            }
        }
        return alarms;
    }

    public static Alarm readAlarm(Context context, final long alarmId) {

        // Ids of zero or below return null before any file is opened.
        if (alarmId <= 0) {
            return null;
        }
        String alarmSharedPreferencesKey = Long.toString(alarmId);
        Gson gson = new Gson();
        SharedPreferences alarmsSharedPreferences = context.getSharedPreferences(alarmSharedPreferencesKey, Context.MODE_PRIVATE);
        Map<String, ?> alarmsData = alarmsSharedPreferences.getAll();
        Alarm parsedAlarm = new Alarm(alarmId);
        // A file that was never written or has been cleared yields an empty map, so the alarm is
        // treated as absent.
        if (alarmsData == null || alarmsData.isEmpty()) {
            Log.i(TAG, "Alarm data is empty for alarm id: " + alarmId);
            return null;
        }
        Log.i(TAG, "Alarm data for id: " + alarmId + "\ndata: " + alarmsData);
        // "enabled" is treated as the required key: data without it triggers a debug notification
        // and the alarm is dropped.
        if (!alarmsData.containsKey("enabled") || alarmsData.get("enabled") == null) {
            Log.e(TAG, "Alarm enabled is null: " + alarmsData);
            Log.e(TAG, "Alarm id: " + alarmId);
            NotificationService.sendDebugNotification(context, "Alarm data non null but enabled null", "id: " + alarmId + " data: " + alarmsData.toString());
            return null;
        }
        parsedAlarm.setEnabled((Boolean) alarmsData.get("enabled"));
        parsedAlarm.setSmartAlarm((Boolean) alarmsData.get("isSmartAlarm"));
        // timezone, repeat and alarmTriggerTime must be present; a missing one throws a
        // NullPointerException, which readAlarms catches.
        parsedAlarm.setTimezone(alarmsData.get("timezone").toString());
        parsedAlarm.setRepeat(gson.fromJson(alarmsData.get("repeat").toString(), Repeat.class));
        // Going through toString accepts both the long and the string form of the time, so 60000L
        // and "60000" both give 60000 ms.
        parsedAlarm.setAlarmTriggerTime(new DateTime(Long.parseLong(alarmsData.get("alarmTriggerTime").toString())));
        if (alarmsData.get("ringtoneName") != null && alarmsData.get("ringtoneUri") != null) {
            Log.d(TAG, "Ringtone Uri: " + alarmsData.get("ringtoneUri"));
            RingtoneModel ringtoneModel = new RingtoneModel(alarmsData.get("ringtoneName").toString(), Uri.parse(alarmsData.get("ringtoneUri").toString()));
            parsedAlarm.setRingtone(ringtoneModel);
        }
        // Alarms saved without a puzzle type default to Constants.NO_PUZZLE_TYPE.
        if (alarmsData.get(ALARM_PUZZLE_TYPE_KEY) != null) {
            parsedAlarm.setPuzzleType(alarmsData.get(ALARM_PUZZLE_TYPE_KEY).toString());
        } else {
            parsedAlarm.setPuzzleType(Constants.NO_PUZZLE_TYPE);
        }
        if (parsedAlarm.isSmartAlarm()) {
            parsedAlarm.setDestination(gson.fromJson(alarmsData.get("destination").toString(), Location.class));
            parsedAlarm.setDestinationTime(new DateTime(Long.parseLong(alarmsData.get("destinationTime").toString())));
            parsedAlarm.setSource(gson.fromJson(alarmsData.get("source").toString(), Location.class));
            // The casts match the putLong and putString calls in upsertAlarm; a value stored with
            // another type throws ClassCastException.
            parsedAlarm.setTimeToReadySeconds((Long) alarmsData.get("timeToReadySeconds"));
            parsedAlarm.setMode((String) alarmsData.get("mode"));
            parsedAlarm.setId((String) alarmsData.get("id"));
        }
        return parsedAlarm;
    }

    public static void upsertDeviceInfo(final Context context, DeviceInfo deviceInfo) {
        // Device details go into a file named by the device id, the same name getDeviceInfo opens.
        String deviceInfoSharedPreferencesKey = deviceInfo.getDeviceId();
        SharedPreferences perDeviceInfoSP = context.getSharedPreferences(deviceInfoSharedPreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor perDeviceInfoEditor = perDeviceInfoSP.edit();
        perDeviceInfoEditor.putString("appVersion", deviceInfo.getAppVersion());
        perDeviceInfoEditor.putString("fcmToken", deviceInfo.getFcmToken());
        perDeviceInfoEditor.putString("model", deviceInfo.getModel());
        perDeviceInfoEditor.putString("operatingSystem", deviceInfo.getOperatingSystem());
        perDeviceInfoEditor.commit();
    }

    public static DeviceInfo getDeviceInfo(final Context context, final String deviceId) {
        SharedPreferences deviceInfoSharedPreferences = context.getSharedPreferences(deviceId, Context.MODE_PRIVATE);
        // If model or operatingSystem is missing, get returns null and the toString call below
        // throws.
        Map<String, ?> deviceInfoData = deviceInfoSharedPreferences.getAll();
        // The file is named by the device id, and the stored operating system already carries the
        // "Android " prefix that the constructor adds.
        return new DeviceInfo(deviceId,
                deviceInfoData.get("model").toString(),
                deviceInfoData.get("operatingSystem").toString().replaceFirst("^Android ", ""));
    }



    // TODO: Consider moving these general write and read utils to another place as this class should be only User stats centric
    public static void write(Context context, String prefName, String key, Object value) {
        // Picks the typed put from the runtime type of value: 60000L goes through putLong and must
        // be read back with getLong. A type not listed, such as Double, only prints a message, and
        // the commit then writes nothing new.
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            Log.i(TAG, "Returning still can't find shared preference: " + prefName);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof String) {
            editor.putString(key, value.toString());
        } else if (value instanceof Integer) {
            // Integer and Long are stored as different types; an Integer 5 saved here and read
            // with getLong throws ClassCastException.
            editor.putInt(key, (int) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean) value);
        } else {
            System.out.println("Cannot save in shared preference as not a valid type");
        }
        editor.commit();
    }

    public static String getSharedPreferences(Context context, String prefName, String key) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // Returns null when the key is absent, and throws ClassCastException if the key holds a
        // non-string value.
        return sharedPreferences.getString(key, null);
    }


    public static int getTotalSmartAlarmsCreated(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_STATS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Returns 0 until incrementTotalSmartAlarmsCreated has run at least once.
        return sharedPreferences.getInt(TOTAL_SMART_ALARMS_CREATED_KEY, 0);
    }

    public static int getTotalStandardAlarmsCreated() {
        // TODO: initialise classic alarm data at best place in one-go

        if (GlobalData.getClassicAlarms() != null && GlobalData.getClassicAlarms().size() > 0) {
            return GlobalData.getClassicAlarms().size();
        }
        return 0;
    }

    public static void markAppRated(final Context context) {
        Log.d(TAG, "Mark app as rated by user");
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_STATS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // The flag is only ever set to true in this class; nothing here resets it.
        sharedPreferences.edit().putBoolean(APP_RATED_KEY, true).commit();
    }

    public static boolean isAppRated(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_STATS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(APP_RATED_KEY, false);
    }

    public static int incrementAppOpenedCount(final Context context) {
        Log.d(TAG, "Incrementing app opened count");
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_STATS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Reads, adds one and writes back, then returns the new value: the first call on a fresh
        // install returns 1.
        int currentCount = sharedPreferences.getInt(TOTAL_APP_OPENED_COUNT_KEY, 0);
        currentCount += 1;
        sharedPreferences.edit().putInt(TOTAL_APP_OPENED_COUNT_KEY, currentCount).commit();
        return currentCount;
    }

    public static int getTotalAppOpenedCount(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_STATS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(TOTAL_APP_OPENED_COUNT_KEY, 0);
    }

    public static boolean shouldShowAds(final Context context) {
        // With a minimum of 2, the first open (count 1 after incrementing) shows no ads and the
        // second open does; before any increment the count is 0.
        return getTotalAppOpenedCount(context) >= MINIMUM_APP_OPEN_COUNT_TO_SHOW_ADS;
    }

    public static int incrementTotalSmartAlarmsCreated(final Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_STATS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Same read-increment-write pattern as the app-open counter, returning the updated total.
        int currentCount = sharedPreferences.getInt(TOTAL_SMART_ALARMS_CREATED_KEY, 0);
        currentCount += 1;
        sharedPreferences.edit().putInt(TOTAL_SMART_ALARMS_CREATED_KEY, currentCount).commit();
        return currentCount;
    }

    public static boolean shouldShowSpotlightOnCreate(final Context context) {
        // True only on the first open (count 0 before incrementing, 1 after), with no smart alarms
        // counted and GlobalData holding no classic alarms.
        return getTotalAppOpenedCount(context) <= 1 // first open
                && getTotalSmartAlarmsCreated(context) == 0 // no smart alarms
                && getTotalStandardAlarmsCreated() == 0; // no classic alarms
    }
}
