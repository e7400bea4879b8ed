/*
 * Screen for creating a classic alarm or editing a stored one. onCreate loads the alarm named by
 * the "alarmId" extra, if any, and seeds the time, repeat days, ringtone and puzzle type from it.
 * Without one it uses the current time, the first ringtone and no puzzle. Listeners then keep the
 * hour, minutes, puzzleType and selectedRingtoneModel fields current as the user edits. The save
 * handler builds a fresh alarm from those fields, replaces the old alarm, stores it, schedules it
 * when due, then returns home in classic mode.
 */
package com.lorvirio.genius.activities.creation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorvirio.genius.R;
import com.lorvirio.genius.activities.common.ActivityUtils;
import com.lorvirio.genius.activities.home.classic.ClassicAlarmsList;
import com.lorvirio.genius.activities.puzzles.SortNumbersActivity;
import com.lorvirio.genius.activities.puzzles.StringMatchActivity;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.AlarmManagerUtils;
import com.lorvirio.genius.manager.AlarmSchedulerService;
import com.lorvirio.genius.manager.RepeatedAlarmUtils;
import com.lorvirio.genius.manager.RingtoneService;
import com.lorvirio.genius.manager.StandardAlarmManager;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.Repeat;
import com.lorvirio.genius.models.RingtoneModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.lorvirio.genius.Constants.NO_PUZZLE_TYPE;
import static com.lorvirio.genius.Constants.PUZZLE_CANCELLABLE_INTENT_EXTRA;
import static com.lorvirio.genius.Constants.SORT_NUMBERS_PUZZLE_TYPE;
import static com.lorvirio.genius.Constants.TYPE_TEXT_PUZZLE_TYPE;

public class CreateStandardAlarmActivity extends AppCompatActivity {

    private static final String TAG = "CreateStandardAlarm";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Boxed and set in onCreate, from the stored alarm or the clock, before any listener can read
     * them.
     */
    private Integer hour;
    private Integer minutes;
    private Button saveAlarmButton;
    private Button cancelAlarmButton;
    private Button selectedRingtone;
    private TimePicker timePicker;
    private RepeatedDaySelector repeatedDaySelector;
    private Calendar c = Calendar.getInstance();
    private RadioButton noPuzzle;
    private RadioButton sortNumbersPuzzle;
    private RadioButton typeTextPuzzle;
    private RadioGroup puzzleSelector;
    private String puzzleType = NO_PUZZLE_TYPE;
    /**
     * Replaced by the stored alarm's Repeat when editing a repeated alarm. This same object goes
     * to RepeatedDaySelector and later to createAlarm.
     */
    private Repeat repeat = new Repeat();
    private AdView mAdView;
    private Button tryPuzzleButton;
    /**
     * One instance for the screen's lifetime. The ringtone dialog mutates it and the save attaches
     * it to the new alarm.
     */
    private final RingtoneModel selectedRingtoneModel = new RingtoneModel();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        c = Calendar.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // 0 when the extra is missing, which is how a new alarm is opened. The save path skips
        // deletion for id 0.
        Long alarmId = getIntent().getLongExtra("alarmId", 0);

        setContentView(R.layout.activity_create_standard_alarm);

        // May be null for a new alarm, and each later use checks for that.
        Alarm existingAlarm = SharedPreferencesDao.readAlarm(this, alarmId);

        timePicker = findViewById(R.id.time_selector);

        selectedRingtone = findViewById(R.id.selected_ringtone_button);

        List<RingtoneModel> ringtones = RingtoneService.loadLocalRingtones(this);

        if (CreationUtils.isPermissionNeededToReadRingtones(ringtones)) {
            CreationUtils.requestReadPermission(this);
        }

        // Used to set alarm sound
        try {
            // A negative position means no match and falls back to the first ringtone. A position
            // past the end wraps by modulo, for example position 7 with 5 ringtones gives index 2.
            // An empty list makes get(0) throw; the catch below then leaves the button without a
            // listener and the model unset.
            int selectedRingtonePosition = RingtoneService.getRingtonePosition(this, existingAlarm);

            if (selectedRingtonePosition < 0) {
                selectedRingtoneModel.setName(ringtones.get(0).getName());
                selectedRingtoneModel.setUri(ringtones.get(0).getUri());
            } else {
                selectedRingtoneModel.setName(ringtones.get(selectedRingtonePosition % ringtones.size()).getName());
                selectedRingtoneModel.setUri(ringtones.get(selectedRingtonePosition % ringtones.size()).getUri());
            }

            // Names are copied once here, so the dialog always lists the ringtones as loaded in
            // onCreate.
            List<String> ringtoneNamesList = new ArrayList<>();

            for (RingtoneModel ringtone : ringtones) {
                ringtoneNamesList.add(ringtone.getName());
            }
            if (selectedRingtonePosition < 0) {
                selectedRingtone.setText(ringtones.get(0).getName());
            } else {
                selectedRingtone.setText(ringtones.get(selectedRingtonePosition % ringtones.size()).getName());
            }

            selectedRingtone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String[] ringtoneNames = new String[ringtoneNamesList.size()];
                    ringtoneNamesList.toArray(ringtoneNames);
                    AlertDialog.Builder ringtoneSelector = new AlertDialog.Builder(view.getContext());
                    // The checked row is looked up from the current model's URI each time the
                    // dialog opens, so reopening shows the last pick.
                    ringtoneSelector.setSingleChoiceItems(ringtoneNames, RingtoneService.getRingtonePosition(getApplicationContext(), selectedRingtoneModel.getUri()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Alarm sound has been updated
                                    selectedRingtoneModel.setName(ringtones.get(which).getName());
                                    selectedRingtoneModel.setUri(ringtones.get(which).getUri());
                                    selectedRingtone.setText(ringtones.get(which).getName());
                                    // Each pick previews its sound at once. The OK handler below
                                    // stops that preview.
                                    RingtoneService.playRingtone(getApplicationContext(), ringtones.get(which).getUri());
                                }
                            });
                    //add an OK button to the dialog
                    ringtoneSelector.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mFirebaseAnalytics.logEvent("standard_alarm_ringtone_changed", GlobalData.getBundle());
                            RingtoneService.stopSelectionRingtone();
                        }
                    });

                    // Set cancellable flag to false so user has to select the ringtone & click on OK button
                    ringtoneSelector.setCancelable(false);
                    // display the dialog
                    AlertDialog alertDialog = ringtoneSelector.create();
                    alertDialog.show();
                }
            });
            // Alarm sound setting finished
        } catch (Exception e) {
            Log.e(TAG, "Execption in setting ringtones");
        }

        // Current time is the default. It is kept when editing an alarm whose trigger time is
        // null.
        hour = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);

        // Statically assigning current time, if there is no onClickListener event
        if (existingAlarm != null) {
            if (existingAlarm.getAlarmTriggerTime() != null) {
                hour = existingAlarm.getAlarmTriggerTime().getHourOfDay();
                minutes = existingAlarm.getAlarmTriggerTime().getMinuteOfHour();
            }

            // The stored Repeat is used only when the alarm is marked repeated and has one;
            // otherwise the fresh empty Repeat stays.
            if (existingAlarm.isRepeated() && existingAlarm.getRepeat() != null) {
                repeat = existingAlarm.getRepeat();
            }

            if (existingAlarm.getPuzzleType() != null) {
                puzzleType = existingAlarm.getPuzzleType();
            }
        }


        // The picker is set before its listener is attached, so these initial values do not go
        // through the listener.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minutes);
        timePicker.setIs24HourView(false);

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int selectedHour, int selectedMinutes) {
                hour = selectedHour;
                minutes = selectedMinutes;
                timePicker.setCurrentHour(hour);
                timePicker.setCurrentMinute(minutes);
            }
        });

        saveAlarmButton = findViewById(R.id.save_standard_alarm_button);
        cancelAlarmButton = findViewById(R.id.cancel_standard_alarm_button);
        // Must follow the existingAlarm block, because repeat may be swapped for the stored
        // alarm's object there.
        repeatedDaySelector = new RepeatedDaySelector(this, repeat);

        // Send data to Home page, to persist information to Shared Preferences
        saveAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // existingAlarm is captured from onCreate, so a save always replaces the alarm
                // this screen was opened with.
                onSaveStandardAlarm(view.getContext(), existingAlarm);
            }
        });

        cancelAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); // Calling Activity.onDestroy() method
            }
        });

        // Puzzle selection section
        puzzleSelector = findViewById(R.id.puzzle_selector_group);
        noPuzzle = findViewById(R.id.none_puzzle);
        sortNumbersPuzzle = findViewById(R.id.sort_numbers);
        typeTextPuzzle = findViewById(R.id.enter_text);
        tryPuzzleButton = findViewById(R.id.puzzle_try_button);


        // Registered before the initial toggle below, so a toggle that changes the checked button
        // runs through this and sets puzzleType from it.
        puzzleSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.sort_numbers:
                        puzzleType = SORT_NUMBERS_PUZZLE_TYPE;
                        tryPuzzleButton.setEnabled(true);
                        break;
                    case R.id.enter_text:
                        puzzleType = TYPE_TEXT_PUZZLE_TYPE;
                        tryPuzzleButton.setEnabled(true);
                        break;
                    default:
                        puzzleType = NO_PUZZLE_TYPE;
                        tryPuzzleButton.setEnabled(true);
                        break;
                }
            }
        });

        // Restores the stored or default puzzle choice on the radio group. Any unmatched type
        // selects the no-puzzle button.
        switch (puzzleType) {
            case SORT_NUMBERS_PUZZLE_TYPE:
                sortNumbersPuzzle.toggle();
                tryPuzzleButton.setEnabled(true);
                break;
            case TYPE_TEXT_PUZZLE_TYPE:
                typeTextPuzzle.toggle();
                tryPuzzleButton.setEnabled(true);
                break;
            default:
                noPuzzle.toggle();
                tryPuzzleButton.setEnabled(true);
                break;
        }

        tryPuzzleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;

                // The choice follows the current puzzleType. The no-puzzle case builds no intent
                // and shows a toast instead.
                switch (puzzleType) {
                    case SORT_NUMBERS_PUZZLE_TYPE:
                        intent = new Intent(getApplicationContext(), SortNumbersActivity.class);
                        break;
                    case TYPE_TEXT_PUZZLE_TYPE:
                        intent = new Intent(getApplicationContext(), StringMatchActivity.class);
                        break;
                    default:
                        intent = null;
                }

                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The cancellable extra is set to true for this trial launch.
                    intent.putExtra(PUZZLE_CANCELLABLE_INTENT_EXTRA, true);
                    startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Choose any puzzle to try!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    Log.e(TAG, "None puzzle to try -- returning....");
                }

            }
        });

        //Admob initialization
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The ad view loads only when the stored preference allows ads. Otherwise it is left
        // untouched.
        if (SharedPreferencesDao.shouldShowAds(this)) {
            mFirebaseAnalytics.logEvent("show_ad_create_standard_alarm", GlobalData.getBundle());
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    private void onSaveStandardAlarm(Context context, Alarm existingAlarm) {

        // Editing deletes the old alarm first, and a new one is built below, so the change is a
        // replacement rather than an in-place update. Id 0 means nothing is stored yet.
        if (existingAlarm != null && existingAlarm.getAlarmId() != 0) {
            Log.i(TAG, "Deleting alarm with id: " + existingAlarm.getAlarmId());
            AlarmManagerUtils.deleteAlarm(this, existingAlarm);
        }

        Alarm alarm = StandardAlarmManager.createAlarm(hour, minutes, repeat);
        alarm.setRingtone(selectedRingtoneModel);
        alarm.setPuzzleType(puzzleType);
        AlarmManagerUtils.writeAlarmToSharedPreferences(getApplicationContext(), alarm);
        // One-off alarms are always scheduled. Repeated ones are scheduled only when the repeat
        // rule says their trigger time is due.
        if (!alarm.isRepeated() || RepeatedAlarmUtils.shouldScheduleClassicAlarm(alarm, alarm.getAlarmTriggerTime())) {
            AlarmSchedulerService.scheduleAlarm(getApplicationContext(), alarm);
        }

        // Analytics failures, including a null trigger time, are caught here, so the alarm stays
        // saved and scheduled.
        try {
            Bundle data = GlobalData.getBundle();
            data.putString(FirebaseAnalytics.Param.ITEM_ID, "CreateStandardAlarmActivity");
            data.putString(FirebaseAnalytics.Param.ITEM_NAME, "CreateStandardAlarmActivity");
            data.putLong("AlarmId", alarm.getAlarmId());
            data.putLong("alarmTime", alarm.getAlarmTriggerTime().getMillis());

            mFirebaseAnalytics.logEvent("CreateStandardAlarm", data);
        } catch (Exception e) {
            Log.i(TAG, "Filed to log firebase event for create standard alarm");
        }

        // Marks the classic list stale so the home page rebuilds it with the new alarm.
        ClassicAlarmsList.invalidate();

        // Passes true for the classic flag, so the home page opens in classic mode after a save.
        ActivityUtils.navigateToHome(this, true);
    }
}
