/*
 * Opens the home page with Robolectric and checks what it shows and starts: the tab the
 * classic-tab extra picks, the classic list's order and empty state, the drawer and back intents,
 * the rate prompt and the banner-ad decision. Stored alarms and the open count are set through
 * SharedPreferencesDao before open() is called. Ad loading is observed only through the analytics
 * events captured in the log.
 */
package com.lorvirio.genius;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorvirio.genius.activities.creation.CreateSmartAlarmActivity;
import com.lorvirio.genius.activities.creation.CreateStandardAlarmActivity;
import com.lorvirio.genius.activities.home.HomePageTabView;
import com.lorvirio.genius.activities.home.classic.ClassicAlarmsList;
import com.lorvirio.genius.activities.home.smart.SmartAlarmsList;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.Repeat;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the home page; job 25: its banner ads. */
public class HomePageTest extends AppTest {

    @Test
    public void classicTabListsStoredAlarmsByTimeOfDay() {
        // The 21:00 alarm is stored first and the 7:30 alarm is dated tomorrow, so insertion order
        // or full-date order would both put 9:00 PM first; expecting 7:30 AM first shows the list
        // sorts by time of day.
        store(DateTime.now().withTime(21, 0, 0, 0), 1);
        store(DateTime.now().plusDays(1).withTime(7, 30, 0, 0), 2);
        GlobalData.initialize(app);

        HomePageTabView home = open(true);

        // Page 1 of the pager is the classic tab and page 0 the smart tab, as this test and the
        // next one show together.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
        RecyclerView list = home.findViewById(R.id.classic_alarm_recycler_view);
        assertEquals("7:30 AM", timeShown(list, 0));
        assertEquals("9:00 PM", timeShown(list, 1));
        // The smart list holds no alarms here, so its empty-state view shows even though the
        // classic tab is selected.
        assertEquals(View.VISIBLE, SmartAlarmsList.getInstance().getView().findViewById(R.id.no_alarm).getVisibility());
    }

    @Test
    public void withoutAlarmsBothTabsShowTheEmptyStateOnTheSmartTab() {
        HomePageTabView home = open(false);

        assertEquals(0, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
        // The classic list is reached through its singleton because the page opened on the smart
        // tab; with no alarms its recycler view is GONE, not just empty.
        View classic = ClassicAlarmsList.getInstance().getView();
        assertEquals(View.VISIBLE, classic.findViewById(R.id.no_alarm).getVisibility());
        assertEquals(View.GONE, classic.findViewById(R.id.classic_alarm_recycler_view).getVisibility());
    }

    @Test
    public void drawerItemsAndBackStartTheirIntents() {
        HomePageTabView home = open(false);

        home.findViewById(R.id.create_smart_alarm).performClick();
        assertEquals(CreateSmartAlarmActivity.class.getName(), nextStarted().getComponent().getClassName());
        home.findViewById(R.id.create_classic_alarm).performClick();
        assertEquals(CreateStandardAlarmActivity.class.getName(), nextStarted().getComponent().getClassName());
        home.findViewById(R.id.share_list_item).performClick();
        assertEquals(Intent.ACTION_SEND, nextStarted().getAction());
        home.findViewById(R.id.contact_us_list_item).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, and the
        // mailto address is the scheme-specific part of that intent's data.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contact@mailbox.example", mail.getData().getSchemeSpecificPart());
        home.findViewById(R.id.rate_list_item).performClick();
        assertEquals("market://details?id=com.lorvirio.genius", nextStarted().getData().toString());

        // Back must both finish the page and start MainActivity with the close extra set to true.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        Intent close = nextStarted();
        assertEquals(MainActivity.class.getName(), close.getComponent().getClassName());
        assertTrue(close.getBooleanExtra(MainActivity.CLOSE_ACTIVITY_EXTRA, false));
    }

    @Test
    public void ratePromptComesOnEverySeventhOpenUntilRated() {
        // Six counted opens give no prompt and one more gives it; after Rate is accepted, seven
        // further counts must not bring a new dialog.
        opens(6);
        open(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        opens(1);
        open(false);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("rate it"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SharedPreferencesDao.isAppRated(app));
        assertEquals("market://details?id=com.lorvirio.genius", nextStarted().getData().toString());

        opens(7);
        open(false);
        // If the page had shown a new prompt, that dialog would be the latest, so the earlier one
        // still being the latest proves none came.
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Job 25: both lists ask for their banner only from the second open on. */
    @Test
    public void bannerAdsLoadFromTheSecondOpen() {
        opens(1);
        open(false);
        assertFalse(adShown("smart") || adShown("classic"));

        opens(1);
        open(false);
        assertTrue(adShown("smart") && adShown("classic"));
    }

    private HomePageTabView open(boolean classicTab) {
        // Each call builds a fresh activity through setup(), so every open runs the page's
        // start-up again, including the rate and ad checks.
        return Robolectric.buildActivity(HomePageTabView.class, new Intent(app, HomePageTabView.class)
                .putExtra(HomePageTabView.CLASSIC_ALARM_EXTRA, classicTab)).setup().get();
    }

    private void store(DateTime time, long id) {
        // Each call passes its own id, so the two upserts store two separate alarms.
        Alarm alarm = Alarm.createStandardAlarm(time, new Repeat());
        alarm.setAlarmId(id);
        SharedPreferencesDao.upsertAlarm(app, alarm);
    }

    private static String timeShown(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's text in the 12-hour form the tests expect, such as "7:30 AM".
        return ((TextView) row.findViewById(R.id.alarm_time_view)).getText().toString();
    }

    private void opens(int count) {
        for (int i = 0; i < count; i++) {
            // Raises the stored counter directly without opening the page, so a given count is
            // reached without start-up running each time.
            SharedPreferencesDao.incrementAppOpenedCount(app);
        }
    }

    /** The list's decision to load its banner, as the analytics event it logs with the request. */
    private static boolean adShown(String list) {
        // For "smart" this matches messages starting "event show_ad_smart_alarms_list" under the
        // FirebaseAnalytics tag; whatever follows the event name is ignored.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("event show_ad_" + list + "_alarms_list"));
    }
}
