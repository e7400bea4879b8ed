package com.lorvirio.genius.models;

import android.content.Context;

import com.lorvirio.genius.data.GlobalData;

/**
 * The JSON body that the app and the backend exchange. Fields are objects, so that Gson leaves out
 * whatever a constructor does not set: the toggle body carries the enabled flag alone.
 */
public class AlarmHttpEntity {

    private String id;
    private String alarmId;
    private Boolean enabled;
    private String type;
    private Integer timeToReady;
    private Repeat repeat;
    private Long destinationTime;
    private Long alarmTriggerTime;
    private Location source;
    private Location destination;
    private String mode;
    private String timezone;
    private String deviceId;

    /**
     * A smart alarm that the backend already knows, with its server id.
     */
    public AlarmHttpEntity(Context context, String id, String alarmId, boolean enabled, String type,
                           int timeToReady, Repeat repeat, long destinationTime, Location source,
                           Location destination, String mode, String timezone) {
        this(context, alarmId, type, timeToReady, repeat, destinationTime, source, destination, mode, timezone);
        this.id = id;
        this.enabled = enabled;
    }

    /**
     * A new smart alarm. The backend works out its trigger time from the destination time, the
     * route and the time to get ready; the device id tells it whose alarm it is.
     */
    public AlarmHttpEntity(Context context, String alarmId, String type, int timeToReady, Repeat repeat,
                           long destinationTime, Location source, Location destination, String mode,
                           String timezone) {
        this.alarmId = alarmId;
        this.enabled = true;
        this.type = type;
        this.timeToReady = timeToReady;
        this.repeat = repeat;
        this.destinationTime = destinationTime;
        this.source = source;
        this.destination = destination;
        this.mode = mode;
        this.timezone = timezone;
        this.deviceId = GlobalData.getDeviceInfo(context).getDeviceId();
    }

    /**
     * A classic alarm, which rings at its own trigger time.
     */
    public AlarmHttpEntity(String alarmId, boolean enabled, String type, Repeat repeat,
                           long alarmTriggerTime, String timezone) {
        this.alarmId = alarmId;
        this.enabled = enabled;
        this.type = type;
        this.repeat = repeat;
        this.alarmTriggerTime = alarmTriggerTime;
        this.timezone = timezone;
    }

    /**
     * The body that switches an alarm on or off.
     */
    public AlarmHttpEntity(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public long getAlarmTriggerTime() {
        return alarmTriggerTime;
    }

    public long getDestinationTime() {
        return destinationTime;
    }

    public Repeat getRepeat() {
        return repeat;
    }

    public Location getSource() {
        return source;
    }

    public Location getDestination() {
        return destination;
    }

    public String getMode() {
        return mode;
    }

    public int getTimeToReady() {
        return timeToReady;
    }

    public String getTimezone() {
        return timezone;
    }
}
