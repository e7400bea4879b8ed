/*
 * Holds one alarm's settings and builds alarms in three ways: as a standard alarm, as a smart
 * alarm with source, destination, travel mode and a ready-time, or from a server entity parsed
 * from JSON by Gson. Both factory methods go through createBaseAlarm, which stamps a
 * millisecond-based local id, enables the alarm and records the device's timezone display name.
 * fromAlarmHttpEntity first builds a smart alarm and then overwrites the trigger time, ids,
 * destination time and timezone with the entity's values. isRepeated and the weekday flags on
 * repeat tell callers whether the alarm recurs.
 */
package com.lorvirio.genius.models;

import androidx.annotation.Nullable;

import com.lorvirio.genius.Constants;
import com.google.gson.Gson;

import java.util.Calendar;

import org.joda.time.DateTime;

public class Alarm {

    private String mode;
    /**
     * String id taken from the HTTP entity, kept apart from the numeric alarmId used locally.
     */
    private String id;
    private DateTime destinationTime;
    @Nullable
    private Location destination;
    @Nullable
    private Location source;
    private Repeat repeat;
    private String timezone;
    private boolean enabled = true;
    /**
     * Comes from the constructor argument, from System.currentTimeMillis in the private
     * constructor, or from the entity's id string parsed as a long.
     */
    private long alarmId;
    private String puzzleType = Constants.NO_PUZZLE_TYPE;
    private DateTime alarmTriggerTime;
    private boolean isSmartAlarm;
    private long timeToReadySeconds;
    private RingtoneModel ringtone;

    /**
     * Only alarmId is set; enabled stays true, puzzleType gets its default, and timezone, repeat
     * and both times stay null.
     */
    public Alarm(long alarmId) {
        this.alarmId = alarmId;
    }

    public void setAlarmId(long alarmId) {
        this.alarmId = alarmId;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Two alarms built in the same millisecond get the same alarmId.
     */
    private Alarm(DateTime alarmTriggerTime, Repeat repeat) {
        this.alarmId = System.currentTimeMillis();
        this.alarmTriggerTime = alarmTriggerTime;
        this.repeat = repeat;
    }

    /**
     * Returns the long display name of the default timezone in the default locale, not a zone ID,
     * so the text depends on device language.
     */
    private static String getCurrentTimezone() {
        return Calendar.getInstance().getTimeZone().getDisplayName();
    }

    private static Alarm createBaseAlarm(DateTime alarmTriggerTime, Repeat repeat) {
        Alarm alarm = new Alarm(alarmTriggerTime, repeat);
        alarm.setEnabled(true);
        alarm.setTimezone(getCurrentTimezone());
        return alarm;
    }

    public static Alarm createStandardAlarm(DateTime alarmTriggerTime, Repeat repeat) {
        Alarm alarm = createBaseAlarm(alarmTriggerTime, repeat);
        alarm.setSmartAlarm(false);
        return alarm;
    }

    /**
     * destinationTime goes in both as the trigger time, through createBaseAlarm, and as the
     * destination time. Callers that need the alarm to ring earlier must set the trigger time
     * afterwards.
     */
    public static Alarm createSmartAlarm(DateTime destinationTime, Repeat repeat, @Nullable Location source, @Nullable Location destination,
                                         String mode, long timeToReady) {
        Alarm alarm = createBaseAlarm(destinationTime, repeat);
        alarm.setSmartAlarm(true);
        alarm.setDestinationTime(destinationTime);
        alarm.setSource(source);
        alarm.setDestination(destination);
        alarm.setTimeToReadySeconds(timeToReady);
        alarm.setMode(mode);
        return alarm;
    }

    /**
     * The JSON must hold source and destination objects, because fromAlarmHttpEntity reads their
     * fields without a null check.
     */
    public static Alarm fromAlarmHttpEntityJson(String json) {
        AlarmHttpEntity alarmHttpEntity = new Gson().fromJson(json, AlarmHttpEntity.class);
        return Alarm.fromAlarmHttpEntity(alarmHttpEntity);
    }

    /**
     * Source and destination are copied into new Location objects field by field, so the alarm
     * holds no reference to the entity's objects.
     */
    public static Alarm fromAlarmHttpEntity(AlarmHttpEntity alarmHttpEntity) {
        Alarm alarm = Alarm.createSmartAlarm(
                new DateTime(alarmHttpEntity.getAlarmTriggerTime()),
                alarmHttpEntity.getRepeat(),
                new Location(
                        alarmHttpEntity.getSource().getPlaceId(),
                        alarmHttpEntity.getSource().getLocationName(),
                        alarmHttpEntity.getSource().getLatitude(),
                        alarmHttpEntity.getSource().getLongitude()
                ),
                new Location(
                        alarmHttpEntity.getDestination().getPlaceId(),
                        alarmHttpEntity.getDestination().getLocationName(),
                        alarmHttpEntity.getDestination().getLatitude(),
                        alarmHttpEntity.getDestination().getLongitude()
                ),
                alarmHttpEntity.getMode(),
                alarmHttpEntity.getTimeToReady());
        alarm.setAlarmTriggerTime(new DateTime(alarmHttpEntity.getAlarmTriggerTime()));
        alarm.setId(alarmHttpEntity.getId());
        // Replaces the millisecond id from createBaseAlarm. Long.parseLong throws
        // NumberFormatException if the entity's id is null or not numeric.
        alarm.setAlarmId(Long.parseLong(alarmHttpEntity.getAlarmId()));
        // Needed because createSmartAlarm was given the trigger time in the destinationTime slot.
        alarm.setDestinationTime(new DateTime(alarmHttpEntity.getDestinationTime()));
        // Replaces the device timezone name stored by createBaseAlarm with the server's value.
        alarm.setTimezone(alarmHttpEntity.getTimezone());
        return alarm;
    }

    public long getAlarmId() {
        return alarmId;
    }

    public DateTime getAlarmTriggerTime() {
        return alarmTriggerTime;
    }

    public void setAlarmTriggerTime(DateTime alarmTriggerTime) {
        this.alarmTriggerTime = alarmTriggerTime;
    }

    public String getPuzzleType() {
        // Callers never see null; a null field reads as the default puzzle type.
        return puzzleType == null ? Constants.NO_PUZZLE_TYPE : puzzleType;
    }

    public void setPuzzleType(String puzzleType) {
        if (puzzleType == null) {
            this.puzzleType = Constants.NO_PUZZLE_TYPE;
        }
        this.puzzleType = puzzleType;
    }

    public DateTime getDestinationTime() {
        return destinationTime;
    }

    public void setDestinationTime(DateTime destinationTime) {
        this.destinationTime = destinationTime;
    }

    public Repeat getRepeat() {
        return this.repeat;
    }

    public void setRepeat(Repeat repeat) {
        this.repeat = repeat;
    }

    public Location getSource() {
        return source;
    }

    public void setSource(Location source) {
        this.source = source;
    }

    public Location getDestination() {
        return destination;
    }

    public void setDestination(Location destination) {
        this.destination = destination;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSmartAlarm() {
        return isSmartAlarm;
    }

    public void setSmartAlarm(boolean smartAlarm) {
        isSmartAlarm = smartAlarm;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public long getTimeToReadySeconds() {
        return timeToReadySeconds;
    }

    public RingtoneModel getRingtone() {
        return this.ringtone;
    }

    public void setRingtone(RingtoneModel ringtone) {
        this.ringtone = ringtone;
    }

    public void setTimeToReadySeconds(long timeToReady) {
        this.timeToReadySeconds = timeToReady;
    }

    /**
     * True when at least one weekday flag is set; repeat must be non-null.
     */
    public boolean isRepeated() {
        return this.repeat.isMonday() || this.repeat.isTuesday() || this.repeat.isWednesday() ||
                this.repeat.isThursday() || this.repeat.isFriday() || this.repeat.isSaturday() ||
                this.repeat.isSunday();
    }

    @Override
    public String toString() {
        // Smart alarms also print their string id, mode and enabled state. Both branches need a
        // non-null alarmTriggerTime.
        if (isSmartAlarm) {
            return String.format("AlarmId: %d, Id: %s, mode: %s, enabled: %s, timezone: %s, alarmTriggerTime = %s",
                    this.alarmId, this.id, this.mode, this.enabled, this.timezone, this.alarmTriggerTime.toString("dd-MM-YYYY HH:mm"));
        }
        return String.format("AlarmId: %d, alarmTriggerTime: %s, timezone: %s",
                this.alarmId, this.alarmTriggerTime.toString("dd-MM-YYYY HH:mm"), this.timezone);
    }


}
