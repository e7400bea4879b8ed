/*
 * Feeds MainActivity the system ACTION_SET_ALARM intent and checks that it stores and schedules
 * one classic alarm at the spoken time. It then expects the home page to open on the classic tab.
 * The second test checks that answering the location dialog, which pauses and resumes
 * MainActivity, does not create the alarm twice.
 */
package com.lorvirio.genius;

import android.content.Intent;
import android.provider.AlarmClock;

import androidx.viewpager.widget.ViewPager;

import com.lorvirio.genius.activities.home.HomePageTabView;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.Alarm;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: an alarm set through the voice assistant. */
public class VoiceAlarmTest extends AppTest {

    @Test
    public void setAlarmIntentCreatesSchedulesAndOpensTheClassicTab() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);

        Robolectric.buildActivity(MainActivity.class, setAlarm()).setup();

        List<Alarm> stored = SharedPreferencesDao.readAlarms(app);
        assertEquals(1, stored.size());
        // The expected trigger is 5:20 today if that is still ahead, otherwise 5:20 tomorrow.
        DateTime expected = DateTime.now().withTime(5, 20, 0, 0);
        expected = expected.isBeforeNow() ? expected.plusDays(1) : expected;
        assertEquals(expected, stored.get(0).getAlarmTriggerTime());
        // The schedule holds exactly this one alarm, at that time.
        assertEquals(Map.of(stored.get(0).getAlarmId(), expected.getMillis()), scheduled());
        assertEquals(1, GlobalData.getClassicAlarms().size());

        HomePageTabView home = startNext(HomePageTabView.class);
        // The home page opens on page 1 of its view pager.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
    }

    /** Android pauses MainActivity for its permission dialog and resumes it after the answer. */
    @Test
    public void answeringTheLocationDialogCreatesTheAlarmOnce() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, setAlarm()).setup();
        main.pause();
        // Both permissions are denied; the alarm must be created even without location.
        main.get().onRequestPermissionsResult(200, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, new int[]{-1, -1});
        main.resume();

        // One alarm, despite the resume that follows the dialog.
        assertEquals(1, SharedPreferencesDao.readAlarms(app).size());
        assertTrue(nextStarted().getBooleanExtra(HomePageTabView.CLASSIC_ALARM_EXTRA, false));
    }

    /** "Set an alarm for 5:20" from the voice assistant. */
    private static Intent setAlarm() {
        // The hour and minute extras give 5:20.
        return new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, 5).putExtra(AlarmClock.EXTRA_MINUTES, 20);
    }
}
