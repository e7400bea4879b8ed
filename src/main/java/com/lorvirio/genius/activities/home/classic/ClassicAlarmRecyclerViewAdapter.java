/*
 * Binds each Alarm in a list into a card row that shows its trigger time, its repeat days and a
 * morning or evening icon. Each bind attaches three listeners. Tapping the card opens the creation
 * activity with the alarm id so the alarm can be edited. The switch turns the alarm on or off
 * through AlarmManagerUtils. The delete icon asks for confirmation, then deletes the alarm and
 * calls ClassicAlarmsList.invalidate to refresh the screen. Each action logs an analytics event
 * first, and any exception from that logging is caught so the action itself still runs.
 */
package com.lorvirio.genius.activities.home.classic;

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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirio.genius.R;
import com.lorvirio.genius.activities.creation.CreateStandardAlarmActivity;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.AlarmManagerUtils;
import com.lorvirio.genius.models.Alarm;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class ClassicAlarmRecyclerViewAdapter extends RecyclerView.Adapter<ClassicAlarmRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = "ClassicAlarmRowRecycler";
    /**
     * The list passed in is kept as given, not copied, so getItemCount and every bind read the
     * caller's list directly and see its changes once the adapter is notified.
     */
    private final List<Alarm> mValues;
    private final Context ctx;
    /**
     * Assigned on every bind, so it is set before any listener created by a bind, including the
     * delete dialog, logs through it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public ClassicAlarmRecyclerViewAdapter(Context context, List<Alarm> items) {
        mValues = items;
        ctx = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.classic_alarm_row, parent, false);
        return new ViewHolder(parent.getContext(), view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

        // Listeners read holder.alarm when clicked rather than capturing the alarm, and each bind
        // replaces both the alarm and the listeners, so a recycled holder always acts on the alarm
        // it currently shows.
        holder.alarm = mValues.get(position);
        // The previous bind's listener would take this setChecked for a tap on the new alarm.
        holder.toggleAlarmSwitch.setOnCheckedChangeListener(null);
        holder.toggleAlarmSwitch.setChecked(holder.alarm.isEnabled());
        // The pattern gives a 12-hour time with a marker, so an alarm at 18:05 is shown as "6:05
        // PM".
        holder.alarmTimeText.setText(mValues.get(position).getAlarmTriggerTime().toString("h:mm a"));

        // A non-repeating alarm hides the repeat text with GONE, so the row takes no space for it.
        if (mValues.get(position).isRepeated()) {
            holder.repeatView.setVisibility(View.VISIBLE);
            holder.repeatView.setText(getRepeatedString(mValues.get(position)));
        } else {
            holder.repeatView.setVisibility(View.GONE);
        }

        // On delete listener
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is built on the clicked view's context, which is the context that
                // hosts the row, rather than on the adapter's stored context.
                alertMessage(holder, v.getContext());
            }
        });

        // On edit listener
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent createIntent = new Intent(ctx, CreateStandardAlarmActivity.class);
                createIntent.putExtra("alarmId", holder.alarm.getAlarmId());
                // CLEAR_TOP reuses the creation activity if it is already in the task and clears
                // the activities above it, instead of stacking another copy.
                createIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Analytics errors, such as a failed device-info lookup, are caught here so that
                // the editor still opens.
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "StandardAlarmEditStarted");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "StandardAlarmEditStarted");
                    bundle.putString("deviceId", GlobalData.getDeviceInfo(ctx).getDeviceId());
                    mFirebaseAnalytics.logEvent("StandardAlarmEditStarted", bundle);
                } catch (Exception e) {
                    Log.i(TAG, "Filed to log firebase event for editing standard alarm");
                }

                ctx.startActivity(createIntent);
            }
        });

        // This listener is attached only after the setChecked call above, so binding the stored
        // state does not fire it; only later changes, such as a user's tap, reach
        // toggleAlarmState.
        holder.toggleAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "Alarm enabled: " + isChecked);

                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "StandardAlarmToggle");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "StandardAlarmToggle");
                    bundle.putBoolean("isEnabled", isChecked);
                    bundle.putLong("alarmTime", holder.alarm.getAlarmTriggerTime().getMillis());
                    bundle.putString("deviceId", GlobalData.getDeviceInfo(ctx).getDeviceId());
                    mFirebaseAnalytics.logEvent("StandardAlarmToggle", bundle);
                } catch (Exception e) {
                    Log.i(TAG, "Filed to log firebase event for toggle standard alarm");
                }

                AlarmManagerUtils.toggleAlarmState(buttonView.getContext(), holder.alarm, isChecked);
            }
        });

        Drawable daytimeDrawable = ctx.getResources().getDrawable(R.drawable.ic_morning);
        // Hours from 18 to 23 and from 0 to 5 count as evening. For example, 19:30 and 05:59 get
        // ic_evening, while 06:00 and 17:59 keep ic_morning.
        if (holder.alarm.getAlarmTriggerTime().getHourOfDay() >= 18 || holder.alarm.getAlarmTriggerTime().getHourOfDay() < 6) {
            daytimeDrawable = ctx.getResources().getDrawable(R.drawable.ic_evening);
        }

        holder.daytimeIcon.setImageDrawable(daytimeDrawable);
    }

    /**
     * One listener handles both dialog buttons and acts only on BUTTON_POSITIVE, so choosing "No"
     * simply closes the dialog. The ctx parameter hides the adapter's field of the same name.
     */
    public void alertMessage(final ViewHolder holder, final Context ctx) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Log.i(TAG, "Deleting alarm with id: " + holder.alarm.getAlarmId());

                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "StandardAlarmDeleted");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "StandardAlarmDeleted");
                        bundle.putString("deviceId", GlobalData.getDeviceInfo(ctx).getDeviceId());
                        mFirebaseAnalytics.logEvent("StandardAlarmDeleted", bundle);
                    } catch (Exception e) {
                        Log.i(TAG, "Filed to log firebase event for delete standard alarm");
                    }

                    AlarmManagerUtils.deleteAlarm(ctx, holder.alarm);
                    // The refresh runs after the delete, so whatever the delete changed is visible
                    // when the rows and the empty layout are recomputed.
                    ClassicAlarmsList.invalidate();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AlertDialogTheme);
        builder.setTitle("Are you sure?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener)
                .show();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Checks the days in order from Sunday to Saturday and pads every day except Saturday with
     * four spaces, then trims the trailing padding. For example, Monday and Friday give "Mon
     * Fri". With no days set the result is an empty string.
     */
    private String getRepeatedString(Alarm alarm) {
        String repeatString = "";
        if (alarm.getRepeat().isSunday())
            repeatString += "Sun    ";
        if (alarm.getRepeat().isMonday())
            repeatString += "Mon    ";
        if (alarm.getRepeat().isTuesday())
            repeatString += "Tue    ";
        if (alarm.getRepeat().isWednesday())
            repeatString += "Wed    ";
        if (alarm.getRepeat().isThursday())
            repeatString += "Thu    ";
        if (alarm.getRepeat().isFriday())
            repeatString += "Fri    ";
        if (alarm.getRepeat().isSaturday())
            repeatString += "Sat";

        return repeatString.trim();
    }

    /**
     * Looks up the row's views once, when the holder is created, so that each bind only updates
     * them. The alarm field is replaced on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final TextView alarmTimeText;
        private final ImageView deleteIcon;
        private final TextView repeatView;
        private final ImageView daytimeIcon;
        private Switch toggleAlarmSwitch;
        private AdView mAdView;

        private Alarm alarm;

        public ViewHolder(Context ctx, View view) {
            super(view);

            cardView = view.findViewById(R.id.card_view);
            alarmTimeText = view.findViewById(R.id.alarm_time_view);
            deleteIcon = view.findViewById(R.id.delete_icon);
            toggleAlarmSwitch = view.findViewById(R.id.alarm_state_switch);
            repeatView = view.findViewById(R.id.repeat_day_view);
            daytimeIcon = view.findViewById(R.id.daytime_icon);
            mAdView = view.findViewById(R.id.adView);
        }

        @Override
        public String toString() {
            // Adds the time text currently displayed, which makes holders easy to tell apart in
            // logs.
            return super.toString() + " '" + alarmTimeText.getText() + "'";
        }
    }
}
