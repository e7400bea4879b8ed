/*
 * Checks the app's background work on top of AppTest's fresh device and empty storage: the repeat
 * worker, push token and push message handling, the maps web view, and the ringtone service.
 * Alarms are put straight into SharedPreferencesDao and read back from it, and what AlarmManager
 * holds is compared through scheduled(), which counts only alarms for AlarmTriggerReceiver. Each
 * push test builds its own messaging service and feeds it a RemoteMessage.
 */
package com.lorvirio.genius;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.lorvirio.genius.activities.webviews.GoogleMapsNavigation;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.AlarmManagerUtils;
import com.lorvirio.genius.manager.AlarmSchedulerService;
import com.lorvirio.genius.manager.NotificationService;
import com.lorvirio.genius.manager.RepeatedAlarmScheduler;
import com.lorvirio.genius.manager.SmarmFirebaseMessagingService;
import com.lorvirio.genius.manager.StandardAlarmManager;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.DeviceInfo;
import com.lorvirio.genius.models.Location;
import com.lorvirio.genius.models.Repeat;
import com.lorvirio.genius.services.RingtonePlayingService;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20, 21, 22, 24 and 26: what runs without a screen of the app's own. */
public class BackgroundJobsTest extends AppTest {

    /**
     * Every weekday on, so an enabled alarm with this repeat is due again the next day; the keys
     * are Repeat's field names.
     */
    private static final Repeat EVERY_DAY = new Gson().fromJson("{monday:true,tuesday:true,wednesday:true,"
            + "thursday:true,friday:true,saturday:true,sunday:true}", Repeat.class);

    @Test
    public void repeatWorkerMovesDueRepeatedAlarmToItsNextDayAndLeavesOthers() {
        // Zeroing seconds and milliseconds lets the trigger times below be compared as exact
        // millis.
        DateTime past = DateTime.now().minusHours(1).withSecondOfMinute(0).withMillisOfSecond(0);
        // Three alarms share the same past trigger, but only the enabled repeating one, id 1, may
        // be moved or scheduled.
        Alarm due = stored(1, past, EVERY_DAY, true);
        Alarm oneOff = stored(2, past, new Repeat(), true);
        Alarm disabled = stored(3, past, EVERY_DAY, false);

        // The host's part at process start: WorkManager of this application (the JVM's singleton
        // keeps the first test's).
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().build()));

        // getInstance returns the delegate just set, so the worker runs against this test's
        // application.
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(RepeatedAlarmScheduler.class).build());
        // The worker runs off the main thread, so the test polls until AlarmManager holds an alarm
        // for id 1.
        waitFor(() -> scheduled().containsKey(due.getAlarmId()));

        // The same clock time one day later: a 09:00 trigger today becomes 09:00 tomorrow.
        long next = past.plusDays(1).getMillis();
        assertEquals(next, triggerOf(due));
        // An exact map equality, so the one-off and the disabled alarm must not be in AlarmManager
        // at all.
        assertEquals(Map.of(due.getAlarmId(), next), scheduled());
        assertEquals(past.getMillis(), triggerOf(oneOff));
        assertEquals(past.getMillis(), triggerOf(disabled));
    }

    /** The worker runs after the trigger's hour and before the destination's. */
    @Test
    public void repeatWorkerMovesSmartAlarmsDestinationWithItsTrigger() {
        // Yesterday, 30 minutes before the current time, with the destination time one hour later.
        DateTime trigger = DateTime.now().minusDays(1).minusMinutes(30).withSecondOfMinute(0).withMillisOfSecond(0);
        Location place = new Location("pl-union-station", "Union Station", 39.80, -89.65);
        Alarm alarm = Alarm.createSmartAlarm(trigger.plusHours(1), EVERY_DAY, place, place, "DRIVING", 0);
        alarm.setAlarmTriggerTime(trigger);
        SharedPreferencesDao.upsertAlarm(app, alarm);

        // Called directly and synchronously, with no WorkManager in between.
        RepeatedAlarmScheduler.scheduleRepeatedAlarms(app);

        Alarm moved = SharedPreferencesDao.readAlarm(app, alarm.getAlarmId());
        assertTrue(moved.getAlarmTriggerTime().isAfterNow());
        // The one-hour gap, 3,600,000 ms, must survive the move.
        assertEquals(3_600_000, moved.getDestinationTime().getMillis() - moved.getAlarmTriggerTime().getMillis());
    }

    @Test
    public void newPushTokenIsStoredAndDeviceRegisteredAgainWithInfoThatReadsBack() {
        // nanoTime makes the token unique, so a token left by an earlier test cannot satisfy the
        // backend check.
        String token = "token-" + System.nanoTime();

        pushService().onNewToken(token);

        assertEquals(token, SmarmFirebaseMessagingService.getSavedToken(app));
        // Stored under the ANDROID_ID that Device.prepare put into the secure settings.
        DeviceInfo stored = SharedPreferencesDao.getDeviceInfo(app, Device.ANDROID_ID);
        assertEquals(Device.ANDROID_ID, stored.getDeviceId());
        assertEquals(Build.MODEL, stored.getModel());
        assertEquals(GlobalData.getDeviceInfo(app).getOperatingSystem(), stored.getOperatingSystem());
        // The backend registration answers in the background, so the test polls until the
        // backend's record carries this token.
        waitFor(() -> backend.getDeviceInfo(Device.ANDROID_ID) != null
                && token.equals(backend.getDeviceInfo(Device.ANDROID_ID).get("fcmToken").getAsString()));
    }

    @Test
    public void silentPushMovesEnabledAlarmAndPostsDebugNotificationBesideRingingOne() {
        // A one-off 07:00 alarm; the ringing notification sent below is why two notifications are
        // expected at the end.
        Alarm alarm = StandardAlarmManager.createAlarm(7, 0, new Repeat());
        AlarmManagerUtils.writeAlarmToSharedPreferences(app, alarm);
        AlarmSchedulerService.scheduleAlarm(app, alarm);
        NotificationService.sendNotification(app, null, alarm);
        long updated = DateTime.now().plusHours(5).getMillis();

        // Push data values are strings, so the id and the new time are sent as decimal text.
        pushService().onMessageReceived(new RemoteMessage(Map.of(
                "alarm_id", Long.toString(alarm.getAlarmId()), "updated_time", Long.toString(updated))));

        // The stored trigger and the AlarmManager entry must both move to the pushed time.
        assertEquals(updated, triggerOf(alarm));
        assertEquals(Map.of(alarm.getAlarmId(), updated), scheduled());
        assertEquals("Silent Push", notifications().getNotification(Constants.ALARM_DEBUG_NOTIFICATION_ID)
                .extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notifications().size());
    }

    @Test
    public void pushWithTitleOpensMapsViewOrApp() {
        // A valid deep link opens the maps view, with the push's mapsUrl passed on as the url
        // extra.
        Intent maps = pushOpens("smarm://deeplink/googlemapsnavigation");
        assertEquals(GoogleMapsNavigation.class.getName(), maps.getComponent().getClassName());
        assertEquals("https://maps.example/route", maps.getStringExtra("url"));

        // The spaces make this a string java.net.URI cannot parse, and such a push opens
        // MainActivity instead.
        Intent invalid = pushOpens("not a link");
        assertEquals(MainActivity.class.getName(), invalid.getComponent().getClassName());
    }

    @Test
    public void mapsViewLoadsOnlyWebUrlsAndBackReturnsToApp() {
        String url = "https://www.google.com/maps/dir/?api=1&origin=39.79,-89.66";
        // A web url is loaded unchanged, while a javascript url leaves the web view with no loaded
        // url at all.
        assertEquals(url, loaded(url));
        assertNull(loaded("javascript:alert(1)"));

        // Built without a url extra, only to check where back leads.
        GoogleMapsNavigation page = Robolectric.buildActivity(GoogleMapsNavigation.class).setup().get();
        page.onBackPressed();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void ringtoneServicePlaysItsUriUntilDestroyed() {
        // The phone's ringer is on (Robolectric starts with every volume at 0).
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created from here on, so the one the service makes can be
        // inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Row 3 of Device's RingtoneStore, and Device.prepare gives every source 30 seconds of
        // media info to play.
        String uri = "content://media/internal/audio/media/3";

        // startCommand passes 0 as flags and 1 as the start id.
        ServiceController<RingtonePlayingService> service = Robolectric.buildService(RingtonePlayingService.class,
                new Intent().putExtra("ringtone-uri", uri)).create().startCommand(0, 1);

        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(uri), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        service.destroy();
        // After destroy, the player is no longer started, whether it was stopped or released.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    private Alarm stored(long id, DateTime trigger, Repeat repeat, boolean enabled) {
        // The ids are overridden so the tests know the keys that scheduled() will report.
        Alarm alarm = Alarm.createStandardAlarm(trigger, repeat);
        alarm.setAlarmId(id);
        alarm.setEnabled(enabled);
        SharedPreferencesDao.upsertAlarm(app, alarm);
        return alarm;
    }

    private long triggerOf(Alarm alarm) {
        // Reads from storage, not from the object passed in, so it sees what the worker or push
        // wrote.
        return SharedPreferencesDao.readAlarm(app, alarm.getAlarmId()).getAlarmTriggerTime().getMillis();
    }

    private SmarmFirebaseMessagingService pushService() {
        // A new service instance for each call, already through onCreate.
        return Robolectric.buildService(SmarmFirebaseMessagingService.class).create().get();
    }

    /** The intent the notification of a push with a title and this deep link opens. */
    private Intent pushOpens(String deepLink) {
        // This push carries a title, and its notification is looked up under the debug
        // notification id.
        pushService().onMessageReceived(new RemoteMessage(Map.of("title", "Traffic ahead", "body", "Leave early",
                "deepLink", deepLink, "mapsUrl", "https://maps.example/route")));
        // The intent saved in the notification's PendingIntent is the one a tap would start.
        return shadowOf(notifications().getNotification(Constants.ALARM_DEBUG_NOTIFICATION_ID).contentIntent).getSavedIntent();
    }

    private String loaded(String url) {
        GoogleMapsNavigation page = Robolectric.buildActivity(GoogleMapsNavigation.class,
                new Intent().putExtra("url", url)).setup().get();
        // Null when the web view was never asked to load anything.
        return shadowOf((WebView) page.findViewById(R.id.maps_navigation)).getLastLoadedUrl();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
