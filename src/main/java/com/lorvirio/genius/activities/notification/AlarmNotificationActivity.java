/*
 * Shows the ringing-alarm screen for the alarm whose id arrives in the launching intent, with the
 * alarm loaded from shared preferences. onCreate cancels the alarm notification, picks the smart
 * or classic layout and fills in the trigger time. For smart alarms it also fills in the route,
 * the departure time and a map image. Stop and snooze taps broadcast the alarm id to their
 * receivers and close the screen. If the alarm has a puzzle, its screen is launched on top at the
 * end of onCreate.
 */
package com.lorvirio.genius.activities.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.R;
import com.lorvirio.genius.activities.puzzles.SortNumbersActivity;
import com.lorvirio.genius.activities.puzzles.StringMatchActivity;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.receiver.AlarmSnoozeReceiver;
import com.lorvirio.genius.receiver.AlarmStopReceiver;
import com.lorvirio.genius.utils.MapViewUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

import org.joda.time.DateTime;

public class AlarmNotificationActivity extends AppCompatActivity
{

    private ImageView mapView;
    private TextView alarmTimeTextView;
    private Button snoozeButton;
    private Button stopButton;
    private TextView locationView;
    private TextView leaveTime;

    private static final String TAG = "AlarmNotificationAct..";

    private Context context;

    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creating new alarm notification activity");
        context = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // The intent extra chooses the layout, while the stored alarm's own flag decides below
        // whether the route, departure time and map are filled in; only the smart layout looks up
        // the map view.
        boolean isSmartAlarm = getIntent().getBooleanExtra(Constants.IS_SMART_ALARM_INTENT_EXTRA, false);
        final long alarmId = getIntent().getLongExtra(Constants.ALARM_ID_INTENT_EXTRA, 0);
        Alarm alarm = SharedPreferencesDao.readAlarm(context, alarmId);

        // An id of 0 is the getLongExtra default, so it stands for an intent that carried no alarm
        // id; the screen then stays without content.
        if (alarmId == 0)
        {
            Log.d(TAG, "Alarm id doesn't exist");
            return;
        }

        // clear the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.ALARM_NOTIFICATION_ID);

        if (isSmartAlarm)
        {
            setContentView(R.layout.smart_alarm_notification);
            mapView = findViewById(R.id.notification_map_view);
        }
        else
        {
            setContentView(R.layout.classic_alarm_notification);
        }

        alarmTimeTextView = findViewById(R.id.alarm_time);
        snoozeButton = findViewById(R.id.snooze_button);
        stopButton = findViewById(R.id.stop_button);
        locationView = findViewById(R.id.notification_location_view);
        leaveTime = findViewById(R.id.notification_leave_time);

        // Formatted on a 12-hour clock, e.g. a trigger at 19:05 shows "7:05 PM".
        alarmTimeTextView.setText(alarm.getAlarmTriggerTime().toString("h:mm a"));


        if (alarm.isSmartAlarm())
        {
            locationView.setText(alarm.getSource().getLocationName() + " - " +  alarm.getDestination().getLocationName());

            DateTime alarmTime = alarm.getAlarmTriggerTime();
            Long timeToReadySeconds = alarm.getTimeToReadySeconds();

            // Departure is the trigger time plus the ready time converted to milliseconds; e.g. an
            // alarm at 7:00 AM with 1800 seconds to get ready gives 7:30 AM, shown as "Depart At
            // 7:30 AM".
            Long leaveTimeMillis = alarmTime.getMillis() + timeToReadySeconds * 1000;

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(leaveTimeMillis);

            // Calendar.HOUR runs 0 to 11, so noon and midnight read 0 and are shown as 12, e.g.
            // 12:05 PM rather than 0:05 PM.
            int hour = c.get(Calendar.HOUR);
            if (hour == 0)
                hour = 12;

            int minute = c.get(Calendar.MINUTE);
            String ampm = c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
            leaveTime.setText("Depart At " + hour + ":" + String.format("%02d", minute) + " " + ampm);

            // The map image URL is built for a 600 by 150 size and Picasso scales it to fit the
            // view; tapping the map starts navigation for the alarm's route.
            String mapViewUrl = MapViewUtil.buildMapViewUrl(600, 150, alarm);
            Picasso.with(context).load(mapViewUrl).fit().into(mapView);
            MapViewUtil.startNavigationOnClick(context, mapView, alarm);
        }

        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mFirebaseAnalytics.logEvent("notification_stop_botton_clicked", GlobalData.getBundle());
                // The receiver gets only the alarm id and does the stopping itself; finish() then
                // closes this screen. Snooze below follows the same pattern with its own receiver.
                Intent intent = new Intent(context, AlarmStopReceiver.class);
                intent.putExtra(Constants.ALARM_ID_INTENT_EXTRA, alarmId);

                context.sendBroadcast(intent);
                finish();
            }
        });

        snoozeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mFirebaseAnalytics.logEvent("notification_snooze_clicked", GlobalData.getBundle());
                Intent intent = new Intent(context, AlarmSnoozeReceiver.class);
                intent.putExtra(Constants.ALARM_ID_INTENT_EXTRA, alarmId);

                context.sendBroadcast(intent);
                finish();
            }
        });

        // Start the puzzle activity if needed
        String puzzleType = alarm.getPuzzleType();
        // The puzzle intents carry no cancellable extra, so the puzzle screens read false: they
        // ignore back presses and load no ad. NO_PUZZLE_TYPE, like any type not listed here,
        // starts nothing and leaves this screen as the only one.
        switch (puzzleType){
            case Constants.TYPE_TEXT_PUZZLE_TYPE:
                Intent i = new Intent(this, StringMatchActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
            case Constants.SORT_NUMBERS_PUZZLE_TYPE:
                Intent j = new Intent(this, SortNumbersActivity.class);
                j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(j);
                break;
            case Constants.NO_PUZZLE_TYPE:

                break;
        }
    }
}
