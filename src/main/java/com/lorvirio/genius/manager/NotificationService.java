/*
 * Shows the ringing-alarm notification and the app's other notifications. sendNotification fills a
 * shared static RemoteViews with the alarm time and wires its snooze and stop buttons to broadcast
 * receivers. It then builds and posts the notification and turns the screen on with a timed wake
 * lock. showSilentNotification opens a screen, a maps web view or a deep link depending on the
 * link it gets, and sendDebugNotification posts plain text. On API 26 and later a channel is
 * created before each post, and these last two share the debug channel and one notification id.
 */
package com.lorvirio.genius.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.MainActivity;
import com.lorvirio.genius.R;
import com.lorvirio.genius.activities.notification.AlarmNotificationActivity;
import com.lorvirio.genius.activities.webviews.GoogleMapsNavigation;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.receiver.AlarmSnoozeReceiver;
import com.lorvirio.genius.receiver.AlarmStopReceiver;
import com.lorvirio.genius.utils.Validator;

public class NotificationService {

    private final static String ALARM_RINGING_CHANNEL_ID = "alarm_ringing_notification_channel_id";
    /**
     * Used as the visible name for both channels, the ringing one and the debug one.
     */
    private final static String ALARM_RINGING_CHANNEL_NAME = "alarm_ringing_notification_channel_name";
    private final static String ALARM_DEBUG_CHANNEL_ID = "alarm_debug_notification_channel_id";

    /**
     * Rebuilt on each sendNotification call before setSnoozeAndStopListeners and buildNotification
     * read it. Those two always use whichever view was created last.
     */
    private static RemoteViews contentView;

    /**
     * A single wake lock for the whole process, created on first use and reused for later rings.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * The screen is kept on for a ring at most this long; the wake lock then releases itself.
     */
    private static final long WAKE_LOCK_TIMEOUT_MILLIS = 10 * 60 * 1000L;

    public static void sendNotification(final Context context, PendingIntent pendingIntent, final Alarm alarm){

        // A null intent falls back to opening AlarmNotificationActivity for this alarm.
        if (pendingIntent == null)
            pendingIntent = getLaunchActivityIntent(context, alarm);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //Create notification channel
            createNotificationChannel(notificationManager, ALARM_RINGING_CHANNEL_ID);
        }

        contentView = new RemoteViews(context.getPackageName(), R.layout.alarm_notification);

        // Any puzzle type other than NO_PUZZLE_TYPE hides the snooze and stop buttons, leaving
        // only the notification tap.
        if (!alarm.getPuzzleType().equals(Constants.NO_PUZZLE_TYPE)) {
            contentView.setViewVisibility(R.id.notification_stop_button, View.GONE);
            contentView.setViewVisibility(R.id.notification_snooze_button, View.GONE);
        }

        // Formatted in 12-hour style, so a 19:05 trigger time shows as 7:05 PM in an English
        // locale.
        contentView.setTextViewText(R.id.notification_alarm_time, alarm.getAlarmTriggerTime().toString("h:mm a"));

        // Must run after contentView is created above and before buildNotification, which attaches
        // the same view.
        setSnoozeAndStopListeners(context, alarm);

        final Notification notification = buildNotification(context, alarm, pendingIntent);

        // Posting under the fixed ringing id replaces any earlier ringing notification instead of
        // adding a second one.
        notificationManager.notify(Constants.ALARM_NOTIFICATION_ID, notification);

        turnScreenOn(context);
    }

    /**
     * Ongoing keeps the notification from being swiped away, and auto-cancel clears it once
     * tapped. The custom view supplies the buttons, and public visibility shows it on the lock
     * screen.
     */
    private static Notification buildNotification(Context context, Alarm alarm, PendingIntent pendingIntent){
        return new NotificationCompat.Builder(context, ALARM_RINGING_CHANNEL_ID)
                .setContentTitle("Alarm " + alarm.getAlarmTriggerTime().toString("h:mm a"))
                .setSmallIcon(R.drawable.ic_notification_alarm)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContent(NotificationService.contentView)
                .build();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its smart
     * flag and alarm id extras with this alarm's on each call. NEW_TASK lets the activity start
     * from a non-activity context, and CLEAR_TOP brings an existing instance forward.
     */
    private static PendingIntent getLaunchActivityIntent(Context context, Alarm alarm){
        Intent showIntent = new Intent(context, AlarmNotificationActivity.class);

        showIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showIntent.putExtra(Constants.IS_SMART_ALARM_INTENT_EXTRA, alarm.isSmartAlarm());
        showIntent.putExtra(Constants.ALARM_ID_INTENT_EXTRA, alarm.getAlarmId());

        return PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Both buttons use request code 0 but different receiver classes, so their pending intents
     * stay distinct. FLAG_CANCEL_CURRENT discards the previous one, so an old alarm id extra is
     * not delivered.
     */
    private static void setSnoozeAndStopListeners(Context context, Alarm alarm){
        Intent snoozeIntent = new Intent(context, AlarmSnoozeReceiver.class);
        snoozeIntent.putExtra(Constants.ALARM_ID_INTENT_EXTRA, alarm.getAlarmId());
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, 0, snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        contentView.setOnClickPendingIntent(R.id.notification_snooze_button, snoozePendingIntent);

        Intent stopIntent = new Intent(context, AlarmStopReceiver.class);
        stopIntent.putExtra(Constants.ALARM_ID_INTENT_EXTRA, alarm.getAlarmId());
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        contentView.setOnClickPendingIntent(R.id.notification_stop_button, stopPendingIntent);
    }

    /**
     * The lock is created with ACQUIRE_CAUSES_WAKEUP, so acquiring it lights the screen. A lock
     * that is already held is left alone, so a new ring during an earlier one does not extend the
     * timeout.
     */
    public static void turnScreenOn(Context context){
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        if(wakeLock==null) wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "com.lorvirio.genius:Alarm");

        if(!wakeLock.isHeld()){
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MILLIS);
        }
    }

    public static void showSilentNotification(Context context, String title, String message, String webviewUrl, String deeplink){

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createNotificationChannel(notificationManager, ALARM_DEBUG_CHANNEL_ID);
        }

        PendingIntent pendingIntent;
        // A link that fails validation falls back to opening MainActivity.
        if(!Validator.isValidDeeplinkUrl(deeplink)){
            Intent showIntent = new Intent(context, MainActivity.class);
            showIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            // The path is matched case-insensitively anywhere in the link. Such links open the
            // in-app maps web view with the given url and title as extras.
            if(deeplink.toLowerCase().contains("deeplink/googlemapsnavigation")){
                Intent gmapsIntent = new Intent(context, GoogleMapsNavigation.class);
                gmapsIntent.putExtra("url", webviewUrl);
                gmapsIntent.putExtra("title", title);
                // FLAG_ONE_SHOT lets this pending intent be sent only once.
                pendingIntent = PendingIntent.getActivity(context, 0, gmapsIntent, PendingIntent.FLAG_ONE_SHOT);
            }else{
                // Other valid links go through ACTION_VIEW to whichever app handles the URI.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(deeplink));
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_ONE_SHOT);
            }
        }

        Notification notification = new NotificationCompat.Builder(context, ALARM_DEBUG_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setSmallIcon(R.drawable.ic_notification_alarm)
                .setColor(ContextCompat.getColor(context, R.color.notificationColor))
                .setAutoCancel(true)
                .build();

        // Shares its id with sendDebugNotification, so each replaces the other's latest
        // notification.
        notificationManager.notify(Constants.ALARM_DEBUG_NOTIFICATION_ID, notification);
    }

    /**
     * Posted on the debug channel under its own id, so it never replaces a ringing alarm's
     * notification.
     */
    public static void sendDebugNotification(Context activityContext, String title, String body){
        NotificationManager notificationManager = (NotificationManager)activityContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createNotificationChannel(notificationManager, ALARM_DEBUG_CHANNEL_ID);
        }
        Notification notification = new NotificationCompat.Builder(activityContext, ALARM_DEBUG_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(R.drawable.ic_notification_alarm)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(Constants.ALARM_DEBUG_NOTIFICATION_ID, notification);
    }

    private static void createNotificationChannel(NotificationManager notificationManager, String channelId) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so calling
            // this before every post adds no extra channels.
            NotificationChannel channel = new NotificationChannel(channelId, ALARM_RINGING_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Notifications to show when alarm is ringing");
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
