/*
 * Holds two process-wide Ringtone slots, one for the ringing alarm and one for previews while
 * choosing a sound, plus a cached list of the device's alarm ringtones. Replacing either slot
 * first stops the sound it held, so each slot plays at most one sound through this class. Both
 * paths also raise the alarm stream to its maximum volume and tag the sound with alarm usage.
 * Position lookups resolve a ringtone URI to its row in the RingtoneManager alarm list, falling
 * back to the device default.
 */
package com.lorvirio.genius.manager;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.RingtoneModel;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class RingtoneService {
    /**
     * Returned by getInstance without being started; callers play it, and stopNotificationRingtone
     * stops it.
     */
    private static Ringtone alarmNotificationRingtone = null;
    private static Ringtone alarmSelectionRingtone = null;
    /**
     * Filled by loadLocalRingtones and reused while non-empty.
     */
    private static ArrayList<RingtoneModel> loadedRingtones;

    /**
     * A missing alarm, ringtone or URI falls back to the system default alarm URI.
     */
    public static Ringtone getInstance(Context context, Alarm alarm) {
        if(alarm == null || alarm.getRingtone() == null || alarm.getRingtone().getUri() == null) {
            return getInstance(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        }
        return getInstance(context, alarm.getRingtone().getUri());
    }

    public static Ringtone getInstance(Context context, Uri ringtone) {
        if (alarmNotificationRingtone != null) {
            alarmNotificationRingtone.stop();
        }
        alarmNotificationRingtone = RingtoneManager.getRingtone(context, ringtone);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Sets the alarm stream to its maximum index with no flags, so no volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        alarmNotificationRingtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        return alarmNotificationRingtone;
    }

    public static Ringtone getRingtoneNotificationInstance() {
        return alarmNotificationRingtone;
    }

    public static void stopNotificationRingtone() {
        if (alarmNotificationRingtone != null) {
            alarmNotificationRingtone.stop();
        }
    }

    public static void stopSelectionRingtone() {
        if (alarmSelectionRingtone != null) {
            alarmSelectionRingtone.stop();
        }
    }

    /**
     * Unlike getInstance, starts playback at once and uses the separate selection slot, so a
     * preview does not stop the alarm ringtone.
     */
    public static void playRingtone(Context context, Uri ringtone) {
        if (alarmSelectionRingtone != null) {
            alarmSelectionRingtone.stop();
        }
        alarmSelectionRingtone = RingtoneManager.getRingtone(context, ringtone);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        alarmSelectionRingtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        alarmSelectionRingtone.play();
    }

    /**
     * A missing alarm or ringtone delegates to the URI overload with the device's current default
     * alarm sound.
     */
    public static int getRingtonePosition(Context context, Alarm alarm) {
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        if(alarm == null || alarm.getRingtone() == null) {
            return getRingtonePosition(context, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        }
        return ringtoneManager.getRingtonePosition(alarm.getRingtone().getUri());
    }

    public static int getRingtonePosition(Context context, Uri ringtone) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        try {
            RingtoneManager ringtoneManager = new RingtoneManager(context);
            ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
            return ringtoneManager.getRingtonePosition(ringtone == null ? RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM) : ringtone);
        } catch (Exception e){
            firebaseAnalytics.logEvent("get_ringtone_position_exception", GlobalData.getBundle());
            return 0;
        }
    }

    public static List<RingtoneModel> loadLocalRingtones(Context context) {
        // An empty list does not count as cached, so a load that found nothing or failed is
        // retried on the next call.
        if(loadedRingtones != null && !loadedRingtones.isEmpty()) return loadedRingtones;
        loadedRingtones = new ArrayList<>();
        try {
            RingtoneManager ringtoneManager = new RingtoneManager(context);
            ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
            Cursor cur = ringtoneManager.getCursor();
            if (cur.getCount() != 0 || cur.moveToFirst()) {
                int i = 0;
                while (!cur.isAfterLast() && cur.moveToNext()) {
                    i = cur.getPosition();
                    loadedRingtones.add(new RingtoneModel(ringtoneManager.getRingtone(i).getTitle(context), ringtoneManager.getRingtoneUri(i)));
                }
            } else {
                cur.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return loadedRingtones;
    }
}
