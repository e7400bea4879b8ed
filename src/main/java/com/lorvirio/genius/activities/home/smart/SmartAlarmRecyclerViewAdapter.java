/*
 * Shows each smart alarm from a shared list as a card. Each card shows the trigger time, the
 * destination time, a computed departure time, the two location names, the repeat days, a map
 * image and day-part and travel-mode icons. Row actions act on the holder's currently bound alarm.
 * The switch flips the enabled flag at once and sends it over HTTP, then either commits the local
 * alarm state or restores the old value on the UI thread. The delete icon asks for confirmation,
 * deletes the alarm on the server, then removes it locally and asks SmartAlarmsList to refresh.
 * Analytics events surround each outcome, and any exception while logging is caught and logged so
 * the action itself still completes.
 */
package com.lorvirio.genius.activities.home.smart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirio.genius.R;
import com.lorvirio.genius.activities.creation.CreateSmartAlarmActivity;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.AlarmManagerUtils;
import com.lorvirio.genius.manager.NotificationService;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.services.AlarmHttpService;
import com.lorvirio.genius.services.BaseDeleteService;
import com.lorvirio.genius.services.BaseUpdateService;
import com.lorvirio.genius.utils.MapViewUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Alarm}.
 */
public class SmartAlarmRecyclerViewAdapter extends RecyclerView.Adapter<SmartAlarmRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = "SmartAlarmRowRecycler";
    /**
     * Held by reference, not copied: SmartAlarmsList passes GlobalData.getSmartAlarms(), so
     * changes made to that list elsewhere appear here once the adapter is notified.
     */
    private final List<Alarm> mValues;
    private final Context ctx;
    /**
     * Set in onBindViewHolder rather than the constructor; the click handlers and callbacks that
     * read it can only fire on rows that were already bound.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public SmartAlarmRecyclerViewAdapter(Context ctx, List<Alarm> items) {
        mValues = items;
        this.ctx = ctx;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.smart_alarm_row, parent, false);
        // The parent's context goes to the holder, which keeps it for the debug notification sent
        // from the time-text click.
        return new ViewHolder(parent.getContext(), view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Fetched again on every bind; the listeners below read this field only when they fire.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        // The listeners read holder.alarm when clicked, not when they are created, so a recycled
        // holder always acts on the alarm bound to it last.
        holder.alarm = mValues.get(position);
        holder.toggleAlarmSwitch.setChecked(holder.alarm.isEnabled());
        // The Joda pattern "h:mm a" gives a 12-hour clock with no leading zero, e.g. 07:05 becomes
        // "7:05 AM".
        holder.alarmTimeText.setText(mValues.get(position).getAlarmTriggerTime().toString("h:mm a"));
        holder.destinationTimeView.setText("Destination Time - " + mValues.get(position).getDestinationTime().toString("h:mm a"));
        DateTime alarmTriggerTime = mValues.get(position).getAlarmTriggerTime();
        // Despite its name, after the next line this variable holds epoch milliseconds, not
        // seconds.
        Long secondsToDepart = mValues.get(position).getTimeToReadySeconds();
        // Departure is the trigger time plus the ready time converted to ms: a 6:30 AM trigger
        // with 2700 s ready time adds 2,700,000 ms, giving 7:15 AM.
        secondsToDepart = alarmTriggerTime.getMillis() + (secondsToDepart * 1000);
        // Calendar.getInstance uses the device's default time zone and locale to break the
        // millisecond value into fields.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(secondsToDepart);
        // Calendar.HOUR runs 0–11, so noon and midnight read 0; the next line shows those as 12,
        // e.g. 00:15 becomes "12:15 AM".
        int hour = cal.get(Calendar.HOUR);
        hour = hour == 0 ? 12 : hour;
        int minute = cal.get(Calendar.MINUTE);
        // AM_PM is 0 for Calendar.AM and 1 for Calendar.PM.
        String amPm = cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
        // The %02d format pads the minute so that 7:05 prints as "7:05" rather than "7:5".
        String departStr = "Depart at " + hour + ":" + String.format("%02d", minute) + " " + amPm;

        holder.leaveTimeView.setText(departStr);
        holder.locationView.setText(mValues.get(position).getSource().getLocationName() + " - " + mValues.get(position).getDestination().getLocationName());

        // GONE also removes the row's space; the else branch is needed because a recycled holder
        // may still show the repeat days of a previous alarm.
        if (mValues.get(position).isRepeated()) {
            holder.repeatView.setVisibility(View.VISIBLE);
            holder.repeatView.setText(getRepeatedString(mValues.get(position)));
        } else {
            holder.repeatView.setVisibility(View.GONE);
        }

        //Set onclick listeners
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog is built from the clicked view's context, not from the
                // adapter's stored ctx.
                alertMessage(holder, view.getContext());
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the alarm id of whatever alarm the holder is bound to at the moment of the
                // click.
                startEditActivity(holder.alarm.getAlarmId());
            }
        });

        holder.toggleAlarmSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner stays visible until one of the two callbacks hides it.
                holder.progressBar.setVisibility(View.VISIBLE);
                final boolean oldValue = holder.alarm.isEnabled();
                final boolean newValue = !oldValue;
                // The alarm object handed to toggleAlarmHttp already carries the new value;
                // onRequestFailed sets it back to oldValue.
                holder.alarm.setEnabled(newValue);

                AlarmManagerUtils.toggleAlarmHttp(ctx, holder.alarm, new BaseUpdateService.BaseServiceTaskCompletedListener() {
                    @Override
                    public void onRequestCompleted(String result) {
                        // The local alarm state is updated through toggleAlarmState only after the
                        // server reports success.
                        AlarmManagerUtils.toggleAlarmState(ctx, holder.alarm, newValue);
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SmartAlarmToggleSuccess");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SmartAlarmToggleSuccess");
                            bundle.putBoolean("isEnabled", newValue);
                            bundle.putString("deviceId", GlobalData.getDeviceInfo(ctx).getDeviceId());
                            mFirebaseAnalytics.logEvent("SmartAlarmToggleSuccess", bundle);
                        } catch (Exception e) {
                            Log.i(TAG, "Failed to log firebase event for toggle success smart alarm");
                        }
                        // A Switch flips its own checked state before onClick runs, so this line
                        // confirms the state the user already sees.
                        holder.toggleAlarmSwitch.setChecked(newValue);
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRequestFailed(int err) {
                        Log.e(TAG, "Toggle alarm failed with error code: " + err);
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SmartAlarmToggleFailed");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SmartAlarmToggleFailed");
                            bundle.putBoolean("isEnabled", oldValue);
                            bundle.putString("deviceId", GlobalData.getDeviceInfo(ctx).getDeviceId());
                            mFirebaseAnalytics.logEvent("SmartAlarmToggleFailed", bundle);
                        } catch (Exception e) {
                            Log.i(TAG, "Failed to log firebase event for toggle failure smart alarm");
                        }
                        // Posting through the list fragment's activity requires
                        // SmartAlarmsList.getInstance() to be attached to an activity when the
                        // failure arrives.
                        SmartAlarmsList.getInstance().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rolls back both the model flag and the switch, which had flipped
                                // itself on the click.
                                holder.alarm.setEnabled(oldValue);
                                holder.toggleAlarmSwitch.setChecked(oldValue);
                                Toast.makeText(ctx, "Unable to update alarm. Please check your internet connection", Toast.LENGTH_LONG).show();
                                holder.progressBar.setVisibility(View.GONE);


                            }
                        });
                    }
                });
            }
        });

        // Map Image
        if (holder.alarm.isSmartAlarm()) {
            // Only smart alarms set the map view visible here; otherwise its visibility is left as
            // it was.
            holder.mapView.setVisibility(View.VISIBLE);
            // Requests a 600×150 static map image for this alarm's route.
            String mapUrl = MapViewUtil.buildMapViewUrl(600, 150, holder.alarm);
            // Picasso's fit() scales the downloaded image to the ImageView's measured bounds.
            Picasso.with(ctx).load(mapUrl).fit().into(holder.mapView);
            // Tapping the map image hands the alarm to MapViewUtil, which sets up navigation on
            // click.
            MapViewUtil.startNavigationOnClick(ctx, holder.mapView, holder.alarm);
        }

        // Day time icon
        Drawable daytimeIcon = ctx.getResources().getDrawable(R.drawable.ic_morning);
        // The evening icon covers trigger hours 18–23 and 0–5, and the morning icon covers 6–17.
        // For example, 5:45 (hour 5) shows evening and 6:00 shows morning.
        if (holder.alarm.getAlarmTriggerTime().getHourOfDay() >= 18 || holder.alarm.getAlarmTriggerTime().getHourOfDay() < 6) {
            daytimeIcon = ctx.getResources().getDrawable(R.drawable.ic_evening);
        }
        holder.daytimeIcon.setImageDrawable(daytimeIcon);

        // The car icon is the default: any mode other than transit, bicycling or walking (compared
        // case-insensitively) keeps it.
        Drawable modeIcon = ctx.getResources().getDrawable(R.drawable.ic_drive_mode_car_selected);
        if (holder.alarm.getMode().equalsIgnoreCase("transit")) {
            modeIcon = ctx.getResources().getDrawable(R.drawable.ic_drive_mode_transit_selected);
        } else if (holder.alarm.getMode().equalsIgnoreCase("bicycling")) {
            modeIcon = ctx.getResources().getDrawable(R.drawable.ic_drive_mode_cycling_selected);
        } else if (holder.alarm.getMode().equalsIgnoreCase("walking")) {
            modeIcon = ctx.getResources().getDrawable(R.drawable.ic_drive_mode_walking_selected);
        }

        holder.modeIcon.setImageDrawable(modeIcon);

    }

    /**
     * Only the "Yes" button starts a deletion. The ctx parameter shadows the adapter's field, so
     * the dialog and the callbacks use the clicked view's context.
     */
    public void alertMessage(ViewHolder holder, Context ctx) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The spinner stays visible until the delete request completes or fails.
                        holder.progressBar.setVisibility(View.VISIBLE);
                        Log.i(TAG, "Deleting alarm with id: " + holder.alarm.getAlarmId());
                        AlarmHttpService.deleteAlarm(ctx, holder.alarm, new BaseDeleteService.BaseServiceTaskCompletedListener() {
                            @Override
                            public void onRequestCompleted(String result) {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SmartAlarmDeletedSuccess");
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SmartAlarmDeletedSuccess");
                                    // Logs both the local alarm id (getAlarmId) and the id
                                    // returned by getId, so a local alarm can be matched to its
                                    // server record.
                                    bundle.putLong("FEAlarmId", holder.alarm.getAlarmId());
                                    bundle.putString("BEAlarmId", holder.alarm.getId());
                                    bundle.putString("deviceId", GlobalData.getDeviceInfo(ctx).getDeviceId());
                                    mFirebaseAnalytics.logEvent("SmartAlarmDeletedSuccess", bundle);
                                } catch (Exception e) {
                                    Log.i(TAG, "Failed to log firebase event for delete success smart alarm");
                                }
                                Log.i(TAG, "Delete alarm response: " + result);
                                // The alarm is removed locally only after the server has confirmed
                                // the delete.
                                AlarmManagerUtils.deleteAlarm(ctx, holder.alarm);
                                holder.progressBar.setVisibility(View.GONE);
                                // Refreshes the list through the fragment, which notifies this
                                // adapter or switches to the empty-state layout when no alarms
                                // remain.
                                SmartAlarmsList.invalidate();
                            }

                            @Override
                            public void onRequestFailed(int err) {
                                Log.e(TAG, "Deleting alarm failed with error code: " + err);
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SmartAlarmDeletedFailure");
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SmartAlarmDeletedFailure");
                                    bundle.putLong("FEAlarmId", holder.alarm.getAlarmId());
                                    bundle.putString("BEAlarmId", holder.alarm.getId());
                                    bundle.putString("deviceId", GlobalData.getDeviceInfo(ctx).getDeviceId());
                                    mFirebaseAnalytics.logEvent("SmartAlarmDeletedFailure", bundle);
                                } catch (Exception e) {
                                    Log.i(TAG, "Failed to log firebase event for delete failure smart alarm");
                                }
                                // As in the toggle failure path, this needs the list fragment to
                                // be attached to an activity.
                                SmartAlarmsList.getInstance().getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.progressBar.setVisibility(View.GONE);
                                        Toast.makeText(ctx, "Deleting alarm failed. Please check your internet connection", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // "No" only closes the dialog and leaves the alarm untouched.
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AlertDialogTheme);
        builder.setTitle("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list's current size directly.
        return mValues.size();
    }

    /**
     * Caches each row's views once. The alarm field is replaced on every onBindViewHolder, and all
     * click handlers read it at click time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final TextView repeatView;
        private final TextView alarmTimeText;
        private final ImageView deleteIcon;
        private final ImageView mapView;
        private final TextView destinationTimeView;
        private final TextView leaveTimeView;
        private final TextView locationView;
        private final ImageView daytimeIcon;
        private final ImageView modeIcon;
        private final ProgressBar progressBar;
        private Switch toggleAlarmSwitch;
        private Alarm alarm;

        public ViewHolder(final Context context, View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            alarmTimeText = view.findViewById(R.id.alarm_time_view);
            deleteIcon = view.findViewById(R.id.delete_icon);
            toggleAlarmSwitch = view.findViewById(R.id.alarm_state_switch);
            repeatView = view.findViewById(R.id.repeat_day_view);
            mapView = view.findViewById(R.id.map_view);
            destinationTimeView = view.findViewById(R.id.destination_time_view);
            leaveTimeView = view.findViewById(R.id.leave_time_view);
            locationView = view.findViewById(R.id.location_view);
            daytimeIcon = view.findViewById(R.id.daytime_icon);
            modeIcon = view.findViewById(R.id.mode_icon);
            progressBar = view.findViewById(R.id.progress_bar_smart_alarm_list);

            // Tapping the time text logs the bound alarm and posts its toString() as a debug
            // notification through the context passed in at creation.
            alarmTimeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "Clicked on : " + alarm.toString());
                    NotificationService.sendDebugNotification(context, "Alarm debug", alarm.toString());
                }
            });
        }

        @Override
        public String toString() {
            // Appends the displayed time to the default holder description.
            return super.toString() + " '" + alarmTimeText.getText() + "'";
        }


    }

    /**
     * Opens the creation screen in edit mode by passing the alarm id as the "alarmId" extra.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of that activity in the task if there is
     * one. The analytics event is logged before the activity starts.
     */
    private void startEditActivity(long alarmId) {
        Intent intent = new Intent(ctx, CreateSmartAlarmActivity.class);
        intent.putExtra("alarmId", alarmId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SmartAlarmEditStarted");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SmartAlarmEditStarted");
            bundle.putLong("FEAlarmId", alarmId);
            bundle.putString("deviceId", GlobalData.getDeviceInfo(ctx).getDeviceId());
            mFirebaseAnalytics.logEvent("SmartAlarmEditStarted", bundle);
        } catch (Exception e) {
            Log.i(TAG, "Failed to log firebase event for edit start of smart alarm");
        }
        ctx.startActivity(intent);
    }

    /**
     * Lists the days Sunday first, with four spaces after each day except Saturday; trim() removes
     * the trailing gap. Monday and Friday give "Mon    Fri", and no days gives "".
     */
    private String getRepeatedString(Alarm alarm) {
        String repeatString = "";
        if (alarm.getRepeat().isSunday()) {
            repeatString += "Sun    ";
        }
        if (alarm.getRepeat().isMonday()) {
            repeatString += "Mon    ";
        }
        if (alarm.getRepeat().isTuesday()) {
            repeatString += "Tue    ";
        }
        if (alarm.getRepeat().isWednesday()) {
            repeatString += "Wed    ";
        }
        if (alarm.getRepeat().isThursday()) {
            repeatString += "Thu    ";
        }
        if (alarm.getRepeat().isFriday()) {
            repeatString += "Fri    ";
        }
        if (alarm.getRepeat().isSaturday()) {
            repeatString += "Sat";
        }
        return repeatString.trim();
    }
}
