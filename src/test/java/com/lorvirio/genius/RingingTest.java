/*
 * Plays out a scheduled alarm going off without waiting for real time: each test stores and
 * schedules an alarm, then deliverAlarm takes the broadcast saved in the shadow alarm manager's
 * pending intent and hands it to AlarmTriggerReceiver. Effects are read from RingtoneService's
 * shared ringtone, the next started activity, the notification posted under ALARM_NOTIFICATION_ID
 * and the stored alarm. Stop and snooze are followed the same way: a click sends a broadcast, and
 * the test passes the last one sent to the matching receiver by hand.
 */
package com.lorvirio.genius;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorvirio.genius.activities.notification.AlarmNotificationActivity;
import com.lorvirio.genius.activities.puzzles.StringMatchActivity;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.AlarmManagerUtils;
import com.lorvirio.genius.manager.AlarmSchedulerService;
import com.lorvirio.genius.manager.NotificationService;
import com.lorvirio.genius.manager.RingtoneService;
import com.lorvirio.genius.manager.StandardAlarmManager;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.Location;
import com.lorvirio.genius.models.Repeat;
import com.lorvirio.genius.models.RingtoneModel;
import com.lorvirio.genius.receiver.AlarmSnoozeReceiver;
import com.lorvirio.genius.receiver.AlarmStopReceiver;
import com.lorvirio.genius.receiver.AlarmTriggerReceiver;

import org.joda.time.DateTime;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 to 15: the alarm rings, its screen, stop and snooze. */
public class RingingTest extends AppTest {

    @Test
    public void dueAlarmPlaysOpensAlarmScreenAndPostsNotificationWithoutButtonsForPuzzle() {
        // With a puzzle set, both notification buttons are GONE; the stop test below, with no
        // puzzle, finds the stop button VISIBLE.
        Alarm alarm = schedule(classic(new Repeat(), Constants.SORT_NUMBERS_PUZZLE_TYPE));

        deliverAlarm();

        assertTrue(RingtoneService.getRingtoneNotificationInstance().isPlaying());
        Intent screen = nextStarted();
        assertEquals(AlarmNotificationActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(alarm.getAlarmId(), screen.getLongExtra(Constants.ALARM_ID_INTENT_EXTRA, 0));
        assertEquals(View.GONE, notificationButton(R.id.notification_stop_button).getVisibility());
        assertEquals(View.GONE, notificationButton(R.id.notification_snooze_button).getVisibility());
    }

    @Test
    public void ringKeepsTheScreenOnForTenMinutesAtMost() throws Exception {
        schedule(classic(new Repeat(), Constants.NO_PUZZLE_TYPE));

        deliverAlarm();

        // The wake lock is a private static field of NotificationService, so it is read by
        // reflection, and get(null) works because the field is static.
        Field field = NotificationService.class.getDeclaredField("wakeLock");
        field.setAccessible(true);
        PowerManager.WakeLock screen = (PowerManager.WakeLock) field.get(null);
        assertTrue(screen.isHeld());
        // Advancing the main looper's clock eleven minutes, one past the ten-minute limit, must
        // leave the lock released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertFalse(screen.isHeld());
    }

    @Test
    public void repeatedAlarmOnDayNotChosenStaysSilent() {
        Alarm alarm = classic(null, Constants.NO_PUZZLE_TYPE);
        // The weekday after the trigger day, e.g. "Wednesday" for a Tuesday trigger; Gson then
        // sets only the Repeat field of that name, such as {wednesday:true}, so the alarm repeats
        // on a day it is not firing.
        String otherDay = alarm.getAlarmTriggerTime().plusDays(1).dayOfWeek().getAsText(Locale.ENGLISH);
        alarm.setRepeat(new Gson().fromJson("{" + otherDay.toLowerCase() + ":true}", Repeat.class));
        schedule(alarm);
        // Kept so the test can prove with assertSame that the receiver set up no new ringtone.
        Ringtone before = RingtoneService.getRingtoneNotificationInstance();

        deliverAlarm();

        assertSame(before, RingtoneService.getRingtoneNotificationInstance());
        assertNull(nextStarted());
        assertNull(ringing());
    }

    @Test
    public void smartAlarmScreenShowsRouteAndDepartTimeAndStartsPuzzle() {
        // The trigger is the next 6:40 and the alarm's time an hour later, 7:40; 7:40 less 1800
        // seconds gives the "Depart At 7:10 AM" the screen must show.
        DateTime trigger = AlarmManagerUtils.getAlarmTriggerTime(6, 40);
        Alarm alarm = Alarm.createSmartAlarm(trigger.plusHours(1), new Repeat(),
                new Location("p1", "Source", 39.79, -89.66), new Location("p2", "Destination", 39.80, -89.65),
                "DRIVE", 1800);
        // Set by hand after creation so the ring time is exactly the 6:40 the screen must show.
        alarm.setAlarmTriggerTime(trigger);
        alarm.setPuzzleType(Constants.TYPE_TEXT_PUZZLE_TYPE);
        schedule(alarm);
        deliverAlarm();

        AlarmNotificationActivity screen = startNext(AlarmNotificationActivity.class);

        assertEquals("6:40 AM", text(screen, R.id.alarm_time));
        assertEquals("Source - Destination", text(screen, R.id.notification_location_view));
        assertEquals("Depart At 7:10 AM", text(screen, R.id.notification_leave_time));
        // Opening the screen of a puzzle alarm must start that puzzle at once, and without the
        // cancellable extra.
        Intent puzzle = nextStarted();
        assertEquals(StringMatchActivity.class.getName(), puzzle.getComponent().getClassName());
        assertFalse(puzzle.hasExtra(Constants.PUZZLE_CANCELLABLE_INTENT_EXTRA));
        // The map image arrives in the background, so the test polls the recorded image requests
        // for the Google Static Maps URL with the green marker at the source, 39.79,-89.66; %7C is
        // the encoded pipe.
        waitFor(() -> IMAGE_REQUESTS.stream().anyMatch(map -> map.toString().startsWith(
                "https://maps.googleapis.com/maps/api/staticmap?size=600x150&markers=color:green%7C39.79,-89.66")));
    }

    @Test
    public void stopClearsNotificationStopsRingtoneAndTurnsOneOffAlarmOff() {
        Alarm alarm = schedule(classic(new Repeat(), Constants.NO_PUZZLE_TYPE));
        deliverAlarm();
        assertEquals(View.VISIBLE, notificationButton(R.id.notification_stop_button).getVisibility());

        AlarmNotificationActivity screen = startNext(AlarmNotificationActivity.class);
        screen.findViewById(R.id.stop_button).performClick();
        // The stop click only sends a broadcast; the test hands the last one to AlarmStopReceiver
        // itself, after lastBroadcast checks that it is addressed there.
        new AlarmStopReceiver().onReceive(app, lastBroadcast(AlarmStopReceiver.class));

        assertTrue(screen.isFinishing());
        assertNull(ringing());
        assertFalse(RingtoneService.getRingtoneNotificationInstance().isPlaying());
        // An empty Repeat makes this a one-off alarm, so stopping it must turn it off both in
        // storage and in GlobalData's list.
        assertFalse(SharedPreferencesDao.readAlarm(app, alarm.getAlarmId()).isEnabled());
        assertFalse(GlobalData.getClassicAlarms().get(0).isEnabled());
    }

    @Test
    public void snoozeFromNotificationStopsRingingAndRingsAgainFiveMinutesLater() {
        Alarm alarm = schedule(classic(new Repeat(), Constants.NO_PUZZLE_TYPE));
        deliverAlarm();

        notificationButton(R.id.notification_snooze_button).performClick();
        // Taken right after the click; the 2,000 ms tolerance below absorbs the time between this
        // and the receiver's own clock reading.
        long pressed = System.currentTimeMillis();
        new AlarmSnoozeReceiver().onReceive(app, lastBroadcast(AlarmSnoozeReceiver.class));

        assertNull(ringing());
        assertFalse(RingtoneService.getRingtoneNotificationInstance().isPlaying());
        // Snooze must replace the alarm's schedule entry, not add another: its id stays the only
        // key.
        assertEquals(Set.of(alarm.getAlarmId()), scheduled().keySet());
        assertEquals(pressed + Constants.SNOOZE_DURATION_MILLIS, scheduled().get(alarm.getAlarmId()), 2_000);
    }

    /** A classic alarm three hours from now, as the editor builds it. */
    private static Alarm classic(Repeat repeat, String puzzle) {
        // The next occurrence of this hour and minute is about three hours away, so it lies ahead
        // whatever the time of day.
        DateTime at = DateTime.now().plusHours(3);
        Alarm alarm = StandardAlarmManager.createAlarm(at.getHourOfDay(), at.getMinuteOfHour(), repeat);
        alarm.setRingtone(new RingtoneModel("Rooster", Uri.parse("content://media/internal/audio/media/2")));
        alarm.setPuzzleType(puzzle);
        return alarm;
    }

    private Alarm schedule(Alarm alarm) {
        AlarmManagerUtils.writeAlarmToSharedPreferences(app, alarm);
        AlarmSchedulerService.scheduleAlarm(app, alarm);
        return alarm;
    }

    /** The host's part: the alarm manager delivers the scheduled broadcast. */
    private void deliverAlarm() {
        // Each test schedules one alarm, so the first entry of alarmsSet() is that alarm, and its
        // PendingIntent holds the broadcast to deliver.
        Intent fired = shadowOf(alarmsSet().values().iterator().next().operation).getSavedIntent();
        new AlarmTriggerReceiver().onReceive(app, fired);
    }

    private Intent lastBroadcast(Class<?> receiver) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is taken, and it must be addressed to the given receiver
        // class.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(receiver.getName(), last.getComponent().getClassName());
        return last;
    }

    /** A button of the ringing notification as the system shows it. */
    private View notificationButton(int id) {
        // Inflates the notification's RemoteViews into real views so visibility set through
        // RemoteViews can be read; throws if no notification is posted.
        return ringing().contentView.apply(app, null).findViewById(id);
    }

    private static String text(AlarmNotificationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Notification ringing() {
        // Returns null when nothing is posted under that id, which the silent, stop and snooze
        // tests rely on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Constants.ALARM_NOTIFICATION_ID);
    }
}
