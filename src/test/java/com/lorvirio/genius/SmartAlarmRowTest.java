/*
 * Checks what one smart alarm's row on the home page shows and does. It covers the departure text,
 * the route label, the mode and time-of-day icons, the static map request and the navigation
 * intent sent when the map is tapped. It also checks the debug notification posted when the time
 * is tapped, and that a reused view holder drops the repeat days of its previous binding. The
 * @Before method stores the alarm before GlobalData.initialize and before the activity starts, so
 * the list is built from storage; each test then uses the row kept in the field.
 */
package com.lorvirio.genius;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lorvirio.genius.activities.home.HomePageTabView;
import com.lorvirio.genius.activities.home.smart.SmartAlarmRecyclerViewAdapter;
import com.lorvirio.genius.activities.webviews.GoogleMapsNavigation;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.NotificationService;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.Location;
import com.lorvirio.genius.models.Repeat;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: a smart alarm's row on the home page. */
public class SmartAlarmRowTest extends AppTest {

    /**
     * These fixed coordinates both build the alarm and are looked for later in the map and
     * navigation URLs.
     */
    private static final Location PARK = new Location("pl-maplewood-park", "Maplewood Park", 39.7889, -89.6644);
    private static final Location MALL = new Location("pl-westgate-mall", "Westgate Mall", 39.7704, -89.7302);

    private Alarm alarm;
    private View row;

    @Before
    public void homeWithOneSmartAlarm() {
        // The trigger is 6:30 tomorrow, so it lies in the future at any time of day; the
        // destination is 75 minutes later, at 7:45.
        DateTime trigger = DateTime.now().withTime(6, 30, 0, 0).plusDays(1);
        // 2700 s is a 45-minute ready time.
        alarm = Alarm.createSmartAlarm(trigger.plusMinutes(75), new Repeat(), PARK, MALL, "TRANSIT", 2700);
        alarm.setAlarmTriggerTime(trigger);
        SharedPreferencesDao.upsertAlarm(app, alarm);
        GlobalData.initialize(app);
        HomePageTabView home = Robolectric.buildActivity(HomePageTabView.class).setup().get();
        RecyclerView list = home.findViewById(R.id.smart_alarm_recycler_view);
        // The row is taken only once the RecyclerView has exactly one child.
        waitFor(() -> list.getChildCount() == 1);
        row = list.getChildAt(0);
    }

    @Test
    public void rowShowsDepartTimeRouteIconsAndMapThatNavigates() {
        // 7:15 AM is the 6:30 trigger plus the 45-minute ready time.
        assertEquals("Depart at 7:15 AM", text(R.id.leave_time_view));
        assertEquals("Maplewood Park - Westgate Mall", text(R.id.location_view));
        assertEquals(R.drawable.ic_drive_mode_transit_selected, iconOf(R.id.mode_icon));
        assertEquals(R.drawable.ic_morning, iconOf(R.id.daytime_icon));

        // The doubles are joined by plain string concatenation, the same form the map and
        // navigation URLs are expected to contain.
        String source = PARK.getLatitude() + "," + PARK.getLongitude();
        String destination = MALL.getLatitude() + "," + MALL.getLongitude();
        // The map image is requested asynchronously, so the test waits for a recorded request that
        // carries the 600x150 size and both endpoints.
        waitFor(() -> IMAGE_REQUESTS.stream().map(Uri::toString).anyMatch(map ->
                map.contains("size=600x150") && map.contains(source) && map.contains(destination)));

        row.findViewById(R.id.map_view).performClick();
        Intent navigation = nextStarted();
        assertEquals(GoogleMapsNavigation.class.getName(), navigation.getComponent().getClassName());
        String url = navigation.getStringExtra("url");
        // The URL doubles as the assertion message, so a failure prints it.
        assertTrue(url, url.contains("origin=" + source) && url.contains("destination=" + destination)
                && url.contains("travelmode=transit"));
    }

    @Test
    public void tapOnTheTimePostsADebugNotificationBesideTheRingingOne() {
        // The ringing notification is posted first so the test can check that the debug one is
        // added beside it rather than replacing it.
        NotificationService.sendNotification(app, null, alarm);

        row.findViewById(R.id.alarm_time_view).performClick();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(Constants.ALARM_NOTIFICATION_ID));
        assertNotNull(shadowOf(notifications).getNotification(Constants.ALARM_DEBUG_NOTIFICATION_ID));
        // Exactly two notifications, under two different ids: the ringing one and the debug one.
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void rowReboundToAnAlarmWithoutRepeatDaysHidesTheDaysOfTheLastOne() {
        // Gson's lenient parser accepts the unquoted key, which gives a Repeat with only Monday
        // set.
        Alarm weekdays = Alarm.createSmartAlarm(alarm.getDestinationTime(), new Gson().fromJson("{monday:true}", Repeat.class),
                PARK, MALL, "TRANSIT", 2700);
        weekdays.setAlarmTriggerTime(alarm.getAlarmTriggerTime());
        // Position 0 has a repeat day and position 1 has none, and both are bound into the same
        // holder in that order.
        SmartAlarmRecyclerViewAdapter adapter = new SmartAlarmRecyclerViewAdapter(app, List.of(weekdays, alarm));
        // The row's parent supplies the layout parameters for inflating a fresh holder.
        SmartAlarmRecyclerViewAdapter.ViewHolder holder = adapter.onCreateViewHolder((ViewGroup) row.getParent(), 0);

        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.repeat_day_view).getVisibility());
        adapter.onBindViewHolder(holder, 1);
        // Binding an alarm with no repeat days must hide the day view explicitly; otherwise the
        // VISIBLE state left by position 0 would remain.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.repeat_day_view).getVisibility());
    }

    private String text(int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int iconOf(int id) {
        // Robolectric's drawable shadow reports the resource id the drawable was loaded from, so
        // the icon can be compared with an R.drawable constant.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
