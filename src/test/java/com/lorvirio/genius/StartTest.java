/*
 * Launches MainActivity as the launcher does and checks what the start does. With location
 * granted, it opens the home page with the classic-alarm flag false, loads stored alarms and
 * counts the open. In the background it then fetches a place and sends the device and its alarms
 * to the backend. With location denied it still opens home exactly once, and with the close extra
 * it only finishes.
 */
package com.lorvirio.genius;

import android.content.Intent;

import com.lorvirio.genius.activities.home.HomePageTabView;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.AlarmManagerUtils;
import com.lorvirio.genius.manager.StandardAlarmManager;
import com.lorvirio.genius.models.Repeat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import host.Device;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start. */
public class StartTest extends AppTest {

    @Test
    public void startWithLocationGrantedOpensHomeAndLoadsEverything() {
        // Granting both permissions up front means no permission dialog is shown.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        SharedPreferencesDao.upsertAlarm(app, StandardAlarmManager.createAlarm(7, 30, new Repeat()));

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        Intent home = nextStarted();
        assertEquals(HomePageTabView.class.getName(), home.getComponent().getClassName());
        // The default of true means the extra must be present and set to false.
        assertFalse(home.getBooleanExtra(HomePageTabView.CLASSIC_ALARM_EXTRA, true));
        assertEquals(1, GlobalData.getClassicAlarms().size());
        assertEquals(1, SharedPreferencesDao.getTotalAppOpenedCount(app));
        // The place lookup and the backend calls finish asynchronously, so all three are awaited
        // together.
        waitFor(() -> GlobalData.getPlace() != null
                && backend.getDeviceInfo(Device.ANDROID_ID) != null
                && backend.getSyncedAlarms(Device.ANDROID_ID).size() == 1);
        assertEquals("12 Maple Ave", GlobalData.getPlace().getName());
    }

    /** Android pauses MainActivity for its permission dialog and resumes it after the answer. */
    @Test
    public void deniedLocationStillOpensHomeOnceWithoutAskingAgain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // With no permission granted, the first activity started is the system permission request,
        // and nothing else has started yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(nextStarted());

        main.pause();
        // -1 is PackageManager.PERMISSION_DENIED for both permissions; the pause and resume around
        // the call mirror the system dialog.
        main.get().onRequestPermissionsResult(200, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, new int[]{-1, -1});
        main.resume();

        // Exactly one home start follows, with no second permission request after the resume.
        assertEquals(HomePageTabView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(GlobalData.getPlace());
    }

    @Test
    public void closeExtraOnlyFinishes() {
        // Only create runs here, so the extra is handled before start or resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.CLOSE_ACTIVITY_EXTRA, true)).create();

        assertTrue(main.get().isFinishing());
        // Finishing early also skips counting the app open.
        assertEquals(0, SharedPreferencesDao.getTotalAppOpenedCount(app));
        assertNull(nextStarted());
    }
}
