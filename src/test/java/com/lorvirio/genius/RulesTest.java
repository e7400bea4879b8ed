/*
 * Checks the rules under alarm handling without opening any screen. It covers trigger-time
 * rollover against a frozen Joda clock, which weekday flag matches which date, and how stored
 * records with missing keys are read back. It also checks how a backend JSON reply becomes an
 * Alarm and which deep-link strings pass validation. Joda's current-time override is global, so
 * releaseClock must run after each test to keep the frozen instant out of later tests.
 */
package com.lorvirio.genius;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.manager.AlarmManagerUtils;
import com.lorvirio.genius.manager.RepeatedAlarmUtils;
import com.lorvirio.genius.manager.StandardAlarmManager;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.AlarmHttpEntity;
import com.lorvirio.genius.models.Location;
import com.lorvirio.genius.models.Repeat;
import com.lorvirio.genius.utils.Validator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on: trigger times, repeat days, storage and the backend's JSON. */
public class RulesTest extends AppTest {

    @After
    public void releaseClock() {
        // Without this reset, DateTime.now() would keep returning 9:30 on the frozen day in every
        // test that runs afterwards.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void triggerTimeIsLaterTodayOrTomorrowNeverPast() {
        // Freezes now at 9:30 on a Tuesday, so 10:00 is still ahead today while 8:15 has already
        // passed.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 3, 10, 9, 30).getMillis());

        assertEquals(new DateTime(2026, 3, 10, 10, 0), AlarmManagerUtils.getAlarmTriggerTime(10, 0));
        // 8:15 falls before the frozen 9:30, so the trigger moves to the next day rather than
        // landing in the past.
        assertEquals(new DateTime(2026, 3, 11, 8, 15), AlarmManagerUtils.getAlarmTriggerTime(8, 15));
    }

    @Test
    public void repeatDaysMapMondayToSunday() {
        // This date is a Monday, so plusDays(other) walks Monday to Sunday and lines up with the
        // 0-to-6 index that repeatOn uses.
        DateTime monday = new DateTime(2026, 3, 9, 7, 0);
        for (int day = 0; day < 7; day++) {
            Alarm alarm = StandardAlarmManager.createAlarm(7, 0, repeatOn(day));
            for (int other = 0; other < 7; other++) {
                // Of the 49 pairs, only the diagonal matches: an alarm repeating on day d
                // schedules on date d and on none of the other six.
                assertEquals("repeat day " + day + ", date day " + other, day == other,
                        RepeatedAlarmUtils.shouldScheduleClassicAlarm(alarm, monday.plusDays(other)));
            }
        }
    }

    @Test
    public void brokenStoredAlarmIsSkippedAndMissingPuzzleReadsAsNone() {
        // Each alarm sits in its own preferences file named after its alarm id, which is why
        // removing a single key below damages exactly one record.
        Alarm good = StandardAlarmManager.createAlarm(6, 45, new Repeat());
        SharedPreferencesDao.upsertAlarm(app, good);
        // With no stored puzzleType the alarm must still load, and its puzzle reads as
        // NO_PUZZLE_TYPE.
        app.getSharedPreferences(Long.toString(good.getAlarmId()), Context.MODE_PRIVATE)
                .edit().remove("puzzleType").commit();
        Alarm broken = StandardAlarmManager.createAlarm(7, 0, new Repeat());
        // The ids are set explicitly so that the three records go into three distinct files.
        broken.setAlarmId(good.getAlarmId() + 1);
        SharedPreferencesDao.upsertAlarm(app, broken);
        app.getSharedPreferences(Long.toString(broken.getAlarmId()), Context.MODE_PRIVATE)
                .edit().remove("timezone").commit();
        Alarm noState = StandardAlarmManager.createAlarm(8, 0, new Repeat());
        noState.setAlarmId(good.getAlarmId() + 2);
        SharedPreferencesDao.upsertAlarm(app, noState);
        app.getSharedPreferences(Long.toString(noState.getAlarmId()), Context.MODE_PRIVATE)
                .edit().remove("enabled").commit();

        List<Alarm> alarms = SharedPreferencesDao.readAlarms(app);

        // Only the good alarm survives; the records missing timezone and enabled are both left
        // out.
        assertEquals(1, alarms.size());
        assertEquals(good.getAlarmId(), alarms.get(0).getAlarmId());
        assertEquals(Constants.NO_PUZZLE_TYPE, alarms.get(0).getPuzzleType());
        // Reading the record that lacks its enabled state by id gives null, not an alarm with a
        // made-up state.
        assertNull(SharedPreferencesDao.readAlarm(app, noState.getAlarmId()));
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the damaged records are read, a notification must be present under the debug id.
        assertTrue(shadowOf(notifications).getNotification(Constants.ALARM_DEBUG_NOTIFICATION_ID) != null);
    }

    @Test
    public void backendAnswerReadsBackIntoASmartAlarm() {
        Repeat repeat = repeatOn(0);
        long destination = new DateTime(2026, 3, 10, 9, 0).getMillis();
        AlarmHttpEntity sent = new AlarmHttpEntity(app, "1773000000000", "smart", 900, repeat, destination,
                new Location("pl-a", "Union Station", 39.8030, -89.6475),
                new Location("pl-b", "Kestrel Tower", 39.7990, -89.6440), "WALKING", "UTC");
        // Serializes the request entity with Gson, then adds id and alarmTriggerTime, shaping the
        // JSON like a reply that echoes the request.
        JsonObject answer = new Gson().toJsonTree(sent).getAsJsonObject();
        answer.addProperty("id", "srv-7");
        // The trigger is one hour (3,600,000 ms) before the destination time, so the two read-back
        // times can be told apart.
        answer.addProperty("alarmTriggerTime", destination - 3_600_000);

        Alarm alarm = Alarm.fromAlarmHttpEntityJson(answer.toString());

        assertTrue(alarm.isSmartAlarm());
        assertEquals("srv-7", alarm.getId());
        // The numeric alarm id is parsed from the string passed as the entity's second argument.
        assertEquals(1773000000000L, alarm.getAlarmId());
        assertEquals(destination - 3_600_000, alarm.getAlarmTriggerTime().getMillis());
        assertEquals(destination, alarm.getDestinationTime().getMillis());
        assertEquals("Union Station", alarm.getSource().getLocationName());
        // The coordinate is compared within 1e-9 because it travels through JSON as a double.
        assertEquals(-89.6440, alarm.getDestination().getLongitude(), 1e-9);
        assertEquals("WALKING", alarm.getMode());
        assertEquals(900, alarm.getTimeToReadySeconds());
        assertTrue(alarm.getRepeat().isMonday());
        assertEquals("UTC", alarm.getTimezone());
    }

    @Test
    public void deepLinkNeedsSchemeAndHost() {
        assertFalse(Validator.isValidDeeplinkUrl(null));
        assertFalse(Validator.isValidDeeplinkUrl(""));
        assertFalse(Validator.isValidDeeplinkUrl("not a link"));
        assertFalse(Validator.isValidDeeplinkUrl("deeplink/googlemapsnavigation"));
        assertTrue(Validator.isValidDeeplinkUrl("app://deeplink/googlemapsnavigation"));
        assertTrue(Validator.isValidDeeplinkUrl("https://maps.example/dir?x=1"));
    }

    /** Repeat on one day, 0 for Monday to 6 for Sunday. */
    private static Repeat repeatOn(int day) {
        // Every flag is set, so exactly one day is true and the other six are explicitly false.
        Repeat repeat = new Repeat();
        repeat.setMonday(day == 0);
        repeat.setTuesday(day == 1);
        repeat.setWednesday(day == 2);
        repeat.setThursday(day == 3);
        repeat.setFriday(day == 4);
        repeat.setSaturday(day == 5);
        repeat.setSunday(day == 6);
        return repeat;
    }
}
