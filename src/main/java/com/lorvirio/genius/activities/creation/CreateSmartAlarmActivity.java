/*
 * Runs an Android screen that creates or edits a smart alarm. The user picks a start and an end
 * place through Places autocomplete, a travel mode, an arrival time, a getting-ready duration,
 * repeat days, a ringtone and an optional puzzle. onCreate reads any stored alarm by the long
 * "alarmId" extra, fills the form fields from it and wires every listener. Location, mode, time
 * and ready-time edits write to fields such as sourceLocation, mode or timeToReadySeconds and then
 * call validateAndUpdate, which shows the same-place error and enables Save only when the form is
 * complete. Saving sends these fields to SmartAlarmManager; on a response, the returned alarm gets
 * the local ringtone and puzzle, is stored, is scheduled when needed, and the user is sent home.
 * On first use, a spotlight overlay and a card step through the main inputs one at a time, counted
 * by componentIndex.
 */
package com.lorvirio.genius.activities.creation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorvirio.genius.R;
import com.lorvirio.genius.activities.common.ActivityUtils;
import com.lorvirio.genius.activities.home.OverlayWithHoleImageView;
import com.lorvirio.genius.activities.home.smart.SmartAlarmsList;
import com.lorvirio.genius.activities.puzzles.SortNumbersActivity;
import com.lorvirio.genius.activities.puzzles.StringMatchActivity;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.AlarmManagerUtils;
import com.lorvirio.genius.manager.AlarmSchedulerService;
import com.lorvirio.genius.manager.DeviceManager;
import com.lorvirio.genius.manager.PlacesApiProvider;
import com.lorvirio.genius.manager.RepeatedAlarmUtils;
import com.lorvirio.genius.manager.RingtoneService;
import com.lorvirio.genius.manager.SmartAlarmManager;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.AutoCompleteSuggestionItem;
import com.lorvirio.genius.models.Location;
import com.lorvirio.genius.models.Repeat;
import com.lorvirio.genius.models.RingtoneModel;
import com.lorvirio.genius.services.BasePostService;
import com.lorvirio.genius.utils.Utilities;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.lorvirio.genius.Constants.NO_PUZZLE_TYPE;
import static com.lorvirio.genius.Constants.PUZZLE_CANCELLABLE_INTENT_EXTRA;
import static com.lorvirio.genius.Constants.SORT_NUMBERS_PUZZLE_TYPE;
import static com.lorvirio.genius.Constants.TYPE_TEXT_PUZZLE_TYPE;

/**
 * Keeps the whole form state in instance fields; listeners set up in onCreate write to these
 * fields, and validateAndUpdate reads them to decide what the user may do next.
 */
public class CreateSmartAlarmActivity extends AppCompatActivity {
    private static final String TAG = "CreateSmartAlarmAc..";

    /**
     * Place fields requested when a suggestion is tapped; updatePlace builds a Location from the
     * id, name and LatLng of the fetched place, and only the fields listed here are requested.
     */
    private static List<Place.Field> PLACE_FIELDS = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.RATING);

    private FirebaseAnalytics mFirebaseAnalytics;

    private TimePicker destinationTimePicker;
    /**
     * Holds the current time; onCreate reads it again and uses it only to seed the time picker
     * before the loaded or default 9:00 arrival time replaces it.
     */
    private Calendar c = Calendar.getInstance();
    /**
     * One autocomplete session token, shared by every prediction request from both the source and
     * destination fields for the whole life of the activity.
     */
    AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

    private AutoCompleteTextView sourceLocationSelector;
    private AutoCompleteTextView destinationLocationSelector;
    private PlaceArrayAdapter sourceSelectorAdapter;
    private PlaceArrayAdapter destinationSelectorAdapter;
    /**
     * Suggestion list handed to both PlaceArrayAdapter instances when they are constructed.
     */
    private List<AutoCompleteSuggestionItem> items = new ArrayList<>();
    private RepeatedDaySelector repeatedDaySelector;
    private RelativeLayout repeatSelectorLayout;
    private RelativeLayout timeToReadylayout;
    private RadioGroup driveModeButton;
    private ProgressBar progressBarSpinner;
    private RadioButton driveModeCar;
    private RadioButton driveModeTransit;
    private RadioButton driveModeCycle;
    private RadioButton driveModeWalk;
    private ImageButton sourceLocationClear;
    private ImageButton destinationLocationClear;
    private Button saveSmartAlarmButton;
    private Button cancelSmartAlarmButton;
    private Button selectedRingtone;
    private RadioGroup puzzleSelector;
    private RadioButton noPuzzle;
    private RadioButton sortNumbersPuzzle;
    private RadioButton typeTextPuzzle;
    private Button tryPuzzleButton;
    private RelativeLayout transitTypeSelector;
    private RelativeLayout destinationTimeSelector;
    private RelativeLayout ringtoneSelector;
    /**
     * Chosen start place. It is null until one is picked, loaded from a stored alarm or taken from
     * the current place in GlobalData, and it becomes null again when its clear button is pressed.
     * Save stays disabled while it is null.
     */
    private Location sourceLocation;
    /**
     * Chosen end place. The same null rules apply as for sourceLocation, and its place id must
     * differ from the source's for the form to count as valid.
     */
    private Location destinationLocation;
    private ImageButton plusTimeToReadyButton;
    private ImageButton minusTimeToReadyButton;
    private TextView timeToReadyTextView;
    private RelativeLayout puzzleSelectorLayout;

    private ScrollView scrollView;
    private MaterialCardView educationCard;
    private Button educationSkipButton;
    private Button educationNextButton;
    private TextView educationTitle;
    private TextView educationDescription;
    /**
     * Static, so one reference is shared by all instances of this activity; onCreate points it at
     * this layout's overlay view each time it runs.
     */
    private static OverlayWithHoleImageView overlayWithHoleImageView;

    /**
     * Getting-ready time in seconds, 3600 by default, which shows as "60 mins". The plus and minus
     * buttons move it in 900-second steps between 0 and 21600; a stored alarm can supply a
     * different starting value.
     */
    private int timeToReadySeconds = 60 * 60;
    private static final int MIN_TIME_TO_READY_SECONDS = 0;
    private static final int MAX_TIME_TO_READY_SECONDS = 6 * 60 * 60;
    /**
     * Step for each tap on plus or minus: 15 minutes. From the default 3600, twenty taps on plus
     * reach the 21600 maximum (3600 + 20 × 900), and four taps on minus reach 0.
     */
    private static final int TIME_TO_READY_SECONDS_INTERVAL = 15 * 60;
    /**
     * Pixel gap setCardMargin keeps between a highlighted view and the education card placed above
     * or below it.
     */
    private static final int MARGIN_BETWEEN_VIEW_AND_EDUCATION_CARD = 100;

    // Kilometres per degree of latitude.
    private static final double LATITUDE_LONGITUDE_DISTANCE = 110.572833;
    // Half-size of the search bias rectangle around the current place.
    private static final double DEFAULT_BOUNDS_KM = 10.0;

    // Desired arrival time at the destination.
    private Integer destinationTimeHourOfDay;
    /**
     * Arrival minute. Together with destinationTimeHourOfDay it is null only until onCreate sets
     * the 9:00 default, and isFormCompleteAndValid requires both to be non-null.
     */
    private Integer destinationTimeMinute;
    /**
     * Repeat days. The loaded alarm's Repeat replaces this only when that alarm is flagged as
     * repeated. The same object is given to RepeatedDaySelector and later to
     * createAndSaveSmartAlarm.
     */
    private Repeat repeat = new Repeat();
    /**
     * Travel mode string sent with the save request; the radio listener writes only DRIVE,
     * TRANSIT, BICYCLING or WALKING, and falls back to DRIVE.
     */
    private String mode = "DRIVE";
    // puzzleType is set here so that initially puzzle type is selected to be none
    private String puzzleType = NO_PUZZLE_TYPE;

    /**
     * Shown when source and destination share a place id; validateAndUpdate switches it between
     * VISIBLE and GONE.
     */
    private TextView locationSameErrorView;

    /**
     * Stops onSaveSmartAlarm from sending a second request while one is pending. It is set before
     * the request and cleared on the failure path, the success path and the parse-error path.
     */
    private boolean isAlarmBeingSaved = false;

    // Tracks whether the activity is visible; place suggestions are only updated while it is.
    private boolean isActivityVisible = false;

    // Holds the ringtone selected by the user.
    private final RingtoneModel selectedRingtoneModel = new RingtoneModel();

    /**
     * This activity, kept so the place-fetch callback can read the focused view and the input
     * method service when it hides the keyboard.
     */
    private CreateSmartAlarmActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the clock again so the picker starts from the moment the screen opens.
        c = Calendar.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Intent intent = getIntent();
        // A missing extra gives 0, which means a new alarm; the form is filled from storage only
        // when the id is non-zero and an alarm is found.
        Long alarmId = intent.getLongExtra("alarmId", 0);
        setContentView(R.layout.activity_create_smart_alarm);

        // Initialize all layouts to variables
        repeatSelectorLayout = findViewById(R.id.repeat_selector_layout);
        timeToReadylayout = findViewById(R.id.time_to_ready_layout);
        scrollView = findViewById(R.id.scrollview);
        puzzleSelectorLayout = findViewById(R.id.puzzle_selector_layout);
        educationCard = findViewById(R.id.education_card);
        educationTitle = findViewById(R.id.education_card_title);
        educationDescription = findViewById(R.id.education_card_description);
        sourceLocationSelector = findViewById(R.id.source_location_selector);
        destinationLocationSelector = findViewById(R.id.destination_location_selector);
        ringtoneSelector = findViewById(R.id.ringtone_selector);
        // Both adapters are built over the same items list; setLocationSelectorListener below
        // gives each text field its own adapter.
        sourceSelectorAdapter = new PlaceArrayAdapter(this, R.layout.prediction_text_view, items);
        destinationSelectorAdapter = new PlaceArrayAdapter(this, R.layout.prediction_text_view, items);
        transitTypeSelector = findViewById(R.id.transit_type_selector_layout);
        destinationTimeSelector = findViewById(R.id.destination_time_selector_layout);
        overlayWithHoleImageView = findViewById(R.id.overlay_view_create);
        educationSkipButton = findViewById(R.id.education_skip);
        educationNextButton = findViewById(R.id.education_next);

        // The last argument tells the shared listener code whether a picked place fills
        // sourceLocation (true) or destinationLocation (false).
        setLocationSelectorListener(sourceLocationSelector, sourceSelectorAdapter, true);
        setLocationSelectorListener(destinationLocationSelector, destinationSelectorAdapter, false);
        destinationTimePicker = findViewById(R.id.destination_time_selector);
        // Seeds the picker with the current time. Further down, the default or loaded arrival time
        // overwrites these values before the change listener is attached, so no analytics event or
        // validation runs at this point.
        destinationTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        destinationTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        saveSmartAlarmButton = findViewById(R.id.save_smart_alarm_button);
        cancelSmartAlarmButton = findViewById(R.id.cancel_smart_alarm_button);
        driveModeButton = findViewById(R.id.drive_mode_button);
        driveModeCar = findViewById(R.id.drive_mode_car);
        driveModeTransit = findViewById(R.id.drive_mode_transit);
        driveModeCycle = findViewById(R.id.drive_mode_cycle);
        driveModeWalk = findViewById(R.id.drive_mode_walk);
        progressBarSpinner = findViewById(R.id.progress_bar);
        minusTimeToReadyButton = findViewById(R.id.time_to_ready_minus);
        plusTimeToReadyButton = findViewById(R.id.time_to_ready_plus);
        timeToReadyTextView = findViewById(R.id.time_to_ready_text);
        sourceLocationClear = findViewById(R.id.source_location_clear);
        destinationLocationClear = findViewById(R.id.destination_location_clear);
        locationSameErrorView = findViewById(R.id.location_error_text_view);
        selectedRingtone = findViewById(R.id.selected_ringtone);
        puzzleSelector = findViewById(R.id.puzzle_selector_group);
        noPuzzle = findViewById(R.id.none_puzzle);
        sortNumbersPuzzle = findViewById(R.id.sort_numbers);
        typeTextPuzzle = findViewById(R.id.enter_text);
        tryPuzzleButton = findViewById(R.id.puzzle_try_button);

        // The result may be null. The form-filling step below and onSaveSmartAlarm both check for
        // null before reading any field from it.
        Alarm alarm = SharedPreferencesDao.readAlarm(this, alarmId);

        // Logic to set ringtone from alarm.
        // 1. Read all locally present ringtones.
        // 2. If no ringtone position is found for the alarm, select the first local ringtone.
        // 3. Otherwise select the local ringtone at that position.

        List<RingtoneModel> ringtones = RingtoneService.loadLocalRingtones(this);

        // When CreationUtils reports that reading ringtones needs a permission, the permission is
        // requested here; the list loaded above is still used below as it is.
        if (CreationUtils.isPermissionNeededToReadRingtones(ringtones)) {
            CreationUtils.requestReadPermission(this);
        }

        int ringtonePosition = RingtoneService.getRingtonePosition(this, alarm);
        // A negative position means no matching local ringtone was found, so the first local one
        // is used. With an empty list nothing is selected, and the model keeps its initial values.
        if (ringtonePosition < 0 && ringtones.size() > 0) {
            // Set selected ringtone to default ringtone.
            selectedRingtoneModel.setName(ringtones.get(0).getName());
            selectedRingtoneModel.setUri(ringtones.get(0).getUri());
        } else if (ringtones.size() > 0) {
            // The position is reduced modulo the list size, so an index from a longer list still
            // falls in range: position 7 with 5 local ringtones picks index 2.
            selectedRingtoneModel.setName(ringtones.get(ringtonePosition % ringtones.size()).getName());
            selectedRingtoneModel.setUri(ringtones.get(ringtonePosition % ringtones.size()).getUri());
        }

        // The names follow the same order as ringtones, so the dialog's item index maps straight
        // back to ringtones.get(which).
        List<String> ringtoneNamesList = new ArrayList<>();
        for (RingtoneModel ringtone : ringtones) {
            ringtoneNamesList.add(ringtone.getName());
        }

        // Mirrors the model selection above, so the button label matches the ringtone that will be
        // saved.
        if (ringtonePosition < 0 && ringtones.size() > 0) {
            selectedRingtone.setText(ringtones.get(0).getName());
        } else if (ringtones.size() > 0) {
            selectedRingtone.setText(ringtones.get(ringtonePosition % ringtones.size()).getName());
        }

        selectedRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] ringtoneNamesArray = new String[ringtoneNamesList.size()];
                ringtoneNamesList.toArray(ringtoneNamesArray);
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                // The preselected item comes from the current model's URI, so reopening the dialog
                // highlights the user's last choice rather than the stored alarm's ringtone.
                builder.setSingleChoiceItems(ringtoneNamesArray, RingtoneService.getRingtonePosition(getApplicationContext(), selectedRingtoneModel.getUri()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops any preview still playing before the new one starts, so tapping
                        // through the list plays only one ringtone at a time.
                        RingtoneService.stopSelectionRingtone();
                        selectedRingtoneModel.setName(ringtones.get(which).getName());
                        selectedRingtoneModel.setUri(ringtones.get(which).getUri());
                        selectedRingtone.setText(ringtones.get(which).getName());
                        RingtoneService.playRingtone(getApplicationContext(), ringtones.get(which).getUri());
                    }
                });
                // OK only logs the change and stops the preview; tapping the item already wrote
                // the choice into selectedRingtoneModel.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFirebaseAnalytics.logEvent("smart_alarm_ringtone_changed", GlobalData.getBundle());
                        RingtoneService.stopSelectionRingtone();
                    }
                });
                // Not cancelable, so back and outside taps do nothing and the dialog closes only
                // through OK, the path that stops the preview ringtone.
                builder.setCancelable(false);
                builder.create().show();
            }
        });


        // Default time for destination arrival is set to 9 AM.
        destinationTimeHourOfDay = 9;
        destinationTimeMinute = 0;

        // Populate the data in the form if alarm is passed.
        if (alarm != null && alarmId != 0) {
            if (alarm.getSource() != null) {
                sourceLocation = alarm.getSource();
                sourceLocationSelector.setText(sourceLocation.getLocationName());
                sourceLocationSelector.setTextColor(getResources().getColor(R.color.createAlarmLabel));
                sourceLocationSelector.setTextSize(14);
            }
            if (alarm.getDestination() != null) {
                destinationLocation = alarm.getDestination();
                destinationLocationSelector.setText(destinationLocation.getLocationName());
                destinationLocationSelector.setTextColor(getResources().getColor(R.color.createAlarmLabel));
                destinationLocationSelector.setTextSize(14);
            }
            // Keeps the stored mode in whatever case it was saved; the mode switch further down
            // checks the matching radio button, and the listener then rewrites mode in upper case.
            if (alarm.getMode() != null) {
                mode = alarm.getMode();
            }
            if (alarm.getDestinationTime() != null) {
                destinationTimeHourOfDay = alarm.getDestinationTime().getHourOfDay();
                destinationTimeMinute = alarm.getDestinationTime().getMinuteOfHour();
            }
            // The stored value is cast to int. A button is disabled only when the value equals a
            // bound exactly: 21600 disables plus and 0 disables minus.
            timeToReadySeconds = (int) alarm.getTimeToReadySeconds();
            if (timeToReadySeconds == MAX_TIME_TO_READY_SECONDS) {
                plusTimeToReadyButton.setEnabled(false);
            } else if (timeToReadySeconds == MIN_TIME_TO_READY_SECONDS) {
                minusTimeToReadyButton.setEnabled(false);
            }
            // The stored Repeat is used only when the alarm is flagged as repeated; otherwise the
            // empty Repeat from the field initialiser stays.
            if (alarm.isRepeated() && alarm.getRepeat() != null) {
                repeat = alarm.getRepeat();
            }
            if (alarm.getPuzzleType() != null) {
                puzzleType = alarm.getPuzzleType();
            }
        }

        // Built after the load step, so the selector receives the alarm's Repeat rather than the
        // empty default.
        repeatedDaySelector = new RepeatedDaySelector(this, repeat);
        // Sets the error text and the Save button from the values loaded so far; the listeners
        // below call it again when they fire.
        validateAndUpdate();

        // Update time in picker.
        destinationTimePicker.setCurrentHour(destinationTimeHourOfDay);
        destinationTimePicker.setCurrentMinute(destinationTimeMinute);
        // Displays the picker in 12-hour form; onTimeChanged still supplies hours as 0–23, and
        // that is how they are stored.
        destinationTimePicker.setIs24HourView(false);

        updateTimeToReadyText();

        plusTimeToReadyButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds 900 s per tap. Plus is disabled when the total lands exactly on 21600, and
                // minus is re-enabled because the value is now above 0. For example, 20700 + 900 =
                // 21600 turns plus off.
                timeToReadySeconds = timeToReadySeconds + TIME_TO_READY_SECONDS_INTERVAL;
                if (timeToReadySeconds == MAX_TIME_TO_READY_SECONDS) {
                    plusTimeToReadyButton.setEnabled(false);
                }
                minusTimeToReadyButton.setEnabled(true);
                updateTimeToReadyText();
                // A failure to log analytics is caught and logged, so it never stops the
                // validation that follows.
                try {
                    mFirebaseAnalytics.logEvent("time_to_ready_changed", GlobalData.getBundle());

                } catch (Exception ex) {
                    Log.i(TAG, "Failed to log firebase event for time to ready changed");
                }

                validateAndUpdate();
            }
        }));

        minusTimeToReadyButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the plus handler: subtracts 900 s, disables minus when the value
                // reaches exactly 0 (for example 900 − 900), and re-enables plus because the value
                // is now below the maximum.
                timeToReadySeconds = timeToReadySeconds - TIME_TO_READY_SECONDS_INTERVAL;
                if (timeToReadySeconds == MIN_TIME_TO_READY_SECONDS) {
                    minusTimeToReadyButton.setEnabled(false);
                }
                plusTimeToReadyButton.setEnabled(true);
                updateTimeToReadyText();
                try {
                    mFirebaseAnalytics.logEvent("time_to_ready_changed", GlobalData.getBundle());

                } catch (Exception ex) {
                    Log.i(TAG, "Failed to log firebase event for time to ready changed");
                }

                validateAndUpdate();
            }
        }));

        // Set on change listener for TimePicker
        destinationTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Stores the new hour (0–23) and minute, which onSaveSmartAlarm later sends as the
                // arrival time, and then revalidates the form.
                destinationTimeHourOfDay = hourOfDay;
                destinationTimeMinute = minute;
                destinationTimePicker.setCurrentHour(hourOfDay);
                destinationTimePicker.setCurrentMinute(minute);
                try {
                    mFirebaseAnalytics.logEvent("destination_time_changed", GlobalData.getBundle());
                } catch (Exception ex) {
                    Log.i(TAG, "Failed to log firebase event for destination time changed");
                }

                validateAndUpdate();
            }
        });

        // Attached before the stored mode is applied below, so checking that mode's radio button
        // runs this listener and normalises mode.
        driveModeButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the four mode buttons falls back to DRIVE.
                switch (checkedId) {
                    case R.id.drive_mode_car:
                        mode = "DRIVE";
                        break;
                    case R.id.drive_mode_transit:
                        mode = "TRANSIT";
                        break;
                    case R.id.drive_mode_cycle:
                        mode = "BICYCLING";
                        break;
                    case R.id.drive_mode_walk:
                        mode = "WALKING";
                        break;
                    default:
                        mode = "DRIVE";
                        break;
                }

                validateAndUpdate();
            }
        });

        // Checks the button for the current mode and accepts lowercase stored values too. A mode
        // that matches none of these cases leaves every button unchecked and mode unchanged.
        switch (mode) {
            case "TRANSIT":
            case "transit":
                driveModeTransit.toggle();
                break;
            case "DRIVE":
            case "drive":
                driveModeCar.toggle();
                break;
            case "BICYCLING":
            case "bicycling":
                driveModeCycle.toggle();
                break;
            case "WALKING":
            case "walking":
                driveModeWalk.toggle();
                break;
        }

        // Maps the checked button to a puzzle constant; any other id, including the none button,
        // gives NO_PUZZLE_TYPE. The try button stays enabled in every branch.
        puzzleSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.enter_text:
                        puzzleType = TYPE_TEXT_PUZZLE_TYPE;
                        tryPuzzleButton.setEnabled(true);
                        break;
                    case R.id.sort_numbers:
                        puzzleType = SORT_NUMBERS_PUZZLE_TYPE;
                        tryPuzzleButton.setEnabled(true);
                        break;
                    default:
                        puzzleType = NO_PUZZLE_TYPE;
                        tryPuzzleButton.setEnabled(true);
                }
            }
        });

        // Applies the stored or default puzzle type after the group's listener is attached, so
        // checking a button here also runs that listener.
        switch (puzzleType) {
            case TYPE_TEXT_PUZZLE_TYPE:
                typeTextPuzzle.toggle();
                tryPuzzleButton.setEnabled(true);
                break;
            case SORT_NUMBERS_PUZZLE_TYPE:
                sortNumbersPuzzle.toggle();
                tryPuzzleButton.setEnabled(true);
                break;
            default:
                noPuzzle.toggle();
                tryPuzzleButton.setEnabled(true);
        }

        // Opens the chosen puzzle as a practice run and passes an extra that marks it cancellable;
        // when no puzzle is chosen, only a centred toast appears.
        tryPuzzleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SORT_NUMBERS_PUZZLE_TYPE.equals(puzzleType)) {
                    if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent("user_trying_sort_numbers_puzzle", GlobalData.getBundle());
                    Intent puzzleIntent = new Intent(getApplicationContext(), SortNumbersActivity.class);
                    puzzleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    puzzleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    puzzleIntent.putExtra(PUZZLE_CANCELLABLE_INTENT_EXTRA, true);
                    startActivity(puzzleIntent);
                } else if (TYPE_TEXT_PUZZLE_TYPE.equals(puzzleType)) {
                    if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent("user_trying_type_text_puzzle", GlobalData.getBundle());
                    Intent puzzleIntent = new Intent(getApplicationContext(), StringMatchActivity.class);
                    puzzleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    puzzleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    puzzleIntent.putExtra(PUZZLE_CANCELLABLE_INTENT_EXTRA, true);
                    startActivity(puzzleIntent);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Choose any puzzle to try!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    Log.e(TAG, "None puzzle to try -- returning....");
                }
            }
        });

        // When no stored alarm supplied a source, the current place in GlobalData is used. Its
        // label is the part of its address before the first comma, so "Alpha, Beta" shows as
        // "Alpha".
        if (sourceLocation == null && GlobalData.getPlace() != null) {
            Place place = GlobalData.getPlace();
            sourceLocation = new Location(place.getId(), place.getName(), place.getLatLng());
            String[] address = place.getAddress().split(",");
            sourceLocationSelector.setText(address[0]);
            sourceLocationSelector.setTextColor(getResources().getColor(R.color.createAlarmLabel));
            sourceLocationSelector.setTextSize(14);
        }


        saveSmartAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the alarm read at start, which is null for a new alarm.
                // DeviceManager.initialize is called on every tap, including taps that
                // onSaveSmartAlarm ignores while a save is pending.
                onSaveSmartAlarm(alarm);
                DeviceManager.initialize(getApplicationContext());
            }
        });

        cancelSmartAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does not close the screen directly; it asks for confirmation through
                // alertMessage, the same path the back key uses.
                alertMessage(v.getContext());
            }
        });
        setLocationClearListeners();

        instance = this;

        // The spotlight tour runs only when SharedPreferencesDao allows it. View positions and
        // sizes are known only after layout, so the first step waits for a global layout pass.
        if(SharedPreferencesDao.shouldShowSpotlightOnCreate(this)) {
            // first create view and root layout
            final View rootView = getWindow().getDecorView().getRootView();
            Log.d(TAG, "Starting overlay view");
            // get view tree observer from view
            final ViewTreeObserver observer = rootView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removes itself straight away, so the tour is set up on the first layout
                        // pass only and not again on later relayouts.
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // set layout params of our overlay view accordingly
                        final ViewGroup.LayoutParams layoutParams = overlayWithHoleImageView.getLayoutParams();
                        // Stretches the overlay to the size of the root view so it spans the whole
                        // window.
                        layoutParams.height = rootView.getHeight();
                        layoutParams.width = rootView.getWidth();
                        overlayWithHoleImageView.setLayoutParams(layoutParams);
                        overlayWithHoleImageView.requestLayout();
                        overlayWithHoleImageView.setVisibility(View.VISIBLE);
                        overlayWithHoleImageView.setHole(sourceLocationSelector, "", 1);
                        // The first step highlights the source field with the card below it;
                        // componentIndex then becomes 1, which the Next handler reads to move to
                        // the destination step.
                        educationCard.setLayoutParams(setCardMargin(educationCard, sourceLocationSelector, true,
                                "Source Location", "Location from where you want to start."));
                        componentIndex++;
                        educationCard.setVisibility(View.VISIBLE);
                        educationSkipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Skip hides the overlay and the card at any step and calls
                                // incrementAppOpenedCount, the same call the final step makes.
                                mFirebaseAnalytics.logEvent("education_skip_button_clicked", GlobalData.getBundle());
                                overlayWithHoleImageView.setVisibility(View.GONE);
                                educationCard.setVisibility(View.GONE);
                                SharedPreferencesDao.incrementAppOpenedCount(getApplicationContext());
                            }
                        });
                        educationNextButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // componentIndex runs from 1 to 5 through destination, travel
                                // mode, arrival time, ready time and Save. Cards for the lower
                                // views go above them (below=false). At 5 the button reads Done,
                                // and the next tap, at index 6, reaches default and ends the tour.
                                switch(componentIndex) {
                                    case 1:
                                        mFirebaseAnalytics.logEvent("education_src_loc_selected", GlobalData.getBundle());
                                        overlayWithHoleImageView.setHole(destinationLocationSelector, "", 1);
                                        educationCard.setLayoutParams(setCardMargin(educationCard, destinationLocationSelector, true,
                                                "Destination Location", "Location where you want to reach."));
                                        break;
                                    case 2:
                                        mFirebaseAnalytics.logEvent("education_dest_loc_selected", GlobalData.getBundle());
                                        overlayWithHoleImageView.setHole(transitTypeSelector, "", 1);
                                        educationCard.setLayoutParams(setCardMargin(educationCard, transitTypeSelector, true,
                                                "Choose your mode of travel", "Car/Public Transport/Bicycle/Walk"));
                                        break;
                                    case 3:
                                        mFirebaseAnalytics.logEvent("education_travel_mode_selected", GlobalData.getBundle());
                                        overlayWithHoleImageView.setHole(destinationTimeSelector, "", 1);
                                        educationCard.setLayoutParams(setCardMargin(educationCard, destinationTimeSelector, false,
                                                "Destination Time", "Time when you want to reach your destination."));
                                        break;
                                    case 4:
                                        mFirebaseAnalytics.logEvent("education_dest_time_selected", GlobalData.getBundle());
                                        overlayWithHoleImageView.setHole(timeToReadylayout, "", 1);
                                        educationCard.setLayoutParams(setCardMargin(educationCard, timeToReadylayout, false,
                                                "How much time do you take to get ready ?", "How much time do you need after the alarm rings and before you leave for your destination?"));
                                        break;
                                    case 5:
                                        mFirebaseAnalytics.logEvent("education_time_to_ready_selected", GlobalData.getBundle());
                                        overlayWithHoleImageView.setHole(saveSmartAlarmButton, "", 1);
                                        educationCard.setLayoutParams(setCardMargin(educationCard, saveSmartAlarmButton, false,
                                                "You're all set!", "Click here to save your smart alarm to reach destination on time."));
                                        educationNextButton.setText("Done");
                                        break;
                                    default:
                                        mFirebaseAnalytics.logEvent("education_completed", GlobalData.getBundle());
                                        overlayWithHoleImageView.setVisibility(View.GONE);
                                        educationCard.setVisibility(View.GONE);
                                        SharedPreferencesDao.incrementAppOpenedCount(getApplicationContext());
                                }
                                // Incremented after every tap, so each press of Next moves the
                                // tour one step forward.
                                componentIndex++;
                            }
                        });
                    } // on global listener
                }); // add global listener
            }
        }
    }

    /**
     * Step counter for the tour, read by the Next handler; it stays 0 until the layout callback
     * shows the first card.
     */
    int componentIndex = 0;
    /**
     * Positions the education card next to view, sets its title and description, and returns the
     * updated params for the caller to apply. When below is true the card sits under the view;
     * otherwise it sits above it.
     */
    private ViewGroup.MarginLayoutParams setCardMargin(MaterialCardView educationCard, View view, boolean below, String title, String description) {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // Usable screen height without the status bar. When the view's top is less than 500 px
        // above that bottom edge, the scroll view moves so the card fits above the view. For
        // example, 1920 − 60 = 1860; a top of 1500 leaves 360, so it scrolls to 1500 − card height
        // − 50.
        int height = point.y - Utilities.getStatusBarHeight(this);
        if(height - view.getTop() > 0 && height - view.getTop() < 500) {
            scrollView.scrollTo(scrollView.getScrollX(), view.getTop() - educationCard.getHeight() - 50);
        }
        overlayWithHoleImageView.setHole(view, "", 0);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) educationCard.getLayoutParams();
        int[] locations = new int[2];
        view.getLocationInWindow(locations);
        // Top margin from the view's window position, minus the status bar height. Below: top 400,
        // height 120, bar 60 gives 400 + 120 − 60 + 100 = 560. Above: with a 200 px card, 400 −
        // 200 − 60 − 100 = 40.
        int marginTop = below ? locations[1] + view.getHeight() - Utilities.getStatusBarHeight(this) + MARGIN_BETWEEN_VIEW_AND_EDUCATION_CARD : locations[1] - educationCard.getHeight() - Utilities.getStatusBarHeight(this) - MARGIN_BETWEEN_VIEW_AND_EDUCATION_CARD;
        layoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Left and right margins of 64 px each; the vertical placement comes only from marginTop.
        layoutParams.setMargins(16 * 4, marginTop, 16 * 4, 0);
        educationTitle.setText(title);
        educationDescription.setText(description);
        return layoutParams;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The prediction callback reads this flag, so results that arrive while the activity is
        // paused are dropped.
        isActivityVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityVisible = false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as Cancel instead of closing at once.
        alertMessage(this);
    }

    //========================================================================================================================//
    //========================================================================================================================//
    /*                                                        HELPER METHODS                                                  */
    //========================================================================================================================//
    //========================================================================================================================//

    private void updateTimeToReadyText() {
        // Integer division shows whole minutes: 3600 becomes "60 mins" and 900 becomes "15 mins".
        timeToReadyTextView.setText((timeToReadySeconds / 60) + " mins");
    }

    private void setLocationClearListeners() {
        setLocationClearListener(sourceLocationClear, true);
        setLocationClearListener(destinationLocationClear, false);
    }

    /**
     * Clearing sets the matching place to null, empties the field, moves focus back to it and
     * revalidates, which disables Save until a new place is picked.
     */
    private void setLocationClearListener(ImageButton clearButton, boolean isSource) {
        clearButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSource) {
                    sourceLocation = null;
                    sourceLocationSelector.setText("");
                    sourceLocationSelector.requestFocus();
                    sourceSelectorAdapter.notifyDataSetChanged();
                } else {
                    destinationLocation = null;
                    destinationLocationSelector.setText("");
                    destinationLocationSelector.requestFocus();
                    destinationSelectorAdapter.notifyDataSetChanged();
                }
                validateAndUpdate();
            }
        }));
    }

    private void onSaveSmartAlarm(Alarm alarm) {
        // The early return drops repeated taps while a request is pending; the spinner and the
        // disabled button show the wait.
        if (isAlarmBeingSaved) {
            return;
        }
        isAlarmBeingSaved = true;
        progressBarSpinner.setVisibility(View.VISIBLE);
        saveSmartAlarmButton.setEnabled(false);
        try {
            mFirebaseAnalytics.logEvent("SaveSmartAlarmButtonClicked", GlobalData.getBundle());

        } catch (Exception ex) {
            Log.i(TAG, "Failed to log firebase event for save smart alarm button clicked");
        }

        // Server-side id of the alarm being edited, or an empty string for a new alarm.
        String alarmId = alarm != null && alarm.getId() != null && alarm.getId() != "" ? alarm.getId(): "";
        // Sends the form values. Ringtone and puzzle are not part of this request; they are
        // attached to the alarm parsed from the response.
        SmartAlarmManager.createAndSaveSmartAlarm(this, alarmId, sourceLocation, destinationLocation,
                destinationTimeHourOfDay, destinationTimeMinute, timeToReadySeconds, repeat, mode,
                new BasePostService.BaseServiceTaskCompletedListener() {
                    @Override
                    public void onRequestFailed(int errorCode) {
                        Log.e(TAG, "Request failed with error code: " + errorCode);
                        // Clears the guard before posting the UI work, so a retry is possible once
                        // the button is re-enabled on the UI thread.
                        isAlarmBeingSaved = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarSpinner.setVisibility(View.GONE);
                                saveSmartAlarmButton.setEnabled(true);
                                // Codes 500 and 503 get a connectivity hint; every other code gets
                                // the generic retry message.
                                if (errorCode == 500 || errorCode == 503) {
                                    Toast.makeText(getApplicationContext(), "Server unavailable. Make sure you're connected to internet.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Something went wrong. Please try again in some time.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }

                    @Override
                    public void onRequestCompleted(String response) {
                        // Any exception while parsing, storing or scheduling skips navigation and
                        // goes to the catch, which resets the guard, spinner and button and shows
                        // the generic message.
                        try {
                            // If this is an update, we'll need to delete old smart alarm and create a
                            // new one.
                            if (alarm != null && alarm.getAlarmId() != 0) {
                                Log.i(TAG, "Deleting alarm with id: "
                                        + alarm.getAlarmId() + " " + alarm.getId());
                                // If this was an update delete the old one.
                                AlarmManagerUtils.deleteAlarm(getApplicationContext(), alarm);
                            }
                            // From here on, alarm means the alarm parsed from the server response;
                            // it shadows the one passed in.
                            Alarm alarm = Alarm.fromAlarmHttpEntityJson(response);
                            alarm.setRingtone(selectedRingtoneModel);
                            alarm.setPuzzleType(puzzleType);
                            AlarmManagerUtils.writeAlarmToSharedPreferences(getApplicationContext(), alarm);
                            // One-off alarms are always scheduled; repeated ones are scheduled
                            // only when RepeatedAlarmUtils agrees for their arrival time.
                            if (!alarm.isRepeated() || RepeatedAlarmUtils.shouldScheduleSmartAlarm(alarm, alarm.getDestinationTime())) {
                                AlarmSchedulerService.scheduleAlarm(getApplicationContext(), alarm);
                            }
                            isAlarmBeingSaved = false;
                            progressBarSpinner.setVisibility(View.GONE);
                            saveSmartAlarmButton.setEnabled(true);

                            // Firebase log event
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "CreateSmartAlarmActivity");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "CreateSmartAlarmActivity");
                                bundle.putLong("FEAlarmId", alarm.getAlarmId());
                                bundle.putString("BEAlarmId", alarm.getId());
                                bundle.putString("deviceId", GlobalData.getDeviceInfo(getApplicationContext()).getDeviceId());
                                mFirebaseAnalytics.logEvent("CreateSmartAlarmCompleted", bundle);
                            } catch (Exception ex) {
                                Log.i(TAG, "Failed to log firebase event for create smart alarm completed");
                            }


                            // Invalidate Smart Alarms list so that it reloads.
                            SmartAlarmsList.invalidate();
                            navigateToHome(getApplicationContext());
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to convert to alarm entity. Error: "
                                    + e.getMessage());
                            isAlarmBeingSaved = false;
                            progressBarSpinner.setVisibility(View.GONE);
                            saveSmartAlarmButton.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Something went wrong. Please try again in some time.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void navigateToHome(Context context) {
        // isFirstAlarm is true only when the incremented creation counter returns 1 and the global
        // list holds exactly one smart alarm; it is handed to ActivityUtils.navigateToHome.
        int totalAlarmsCreated = SharedPreferencesDao.incrementTotalSmartAlarmsCreated(context);
        boolean isFirstAlarm = totalAlarmsCreated == 1 &&
                GlobalData.getSmartAlarms().size() == 1;
        ActivityUtils.navigateToHome(this, /* classicAlarmIntentExtra= */ false, isFirstAlarm);
    }

    /**
     * Builds a Location for the chosen side from the fetched place's id, name and LatLng, logs
     * which side changed, and revalidates so the same-place error and the Save state follow the
     * pick.
     */
    private void updatePlace(Place place, boolean isSource) {
        if (isSource) {
            try {
                mFirebaseAnalytics.logEvent("source_location_changed", GlobalData.getBundle());
            } catch (Exception ex) {
                Log.i(TAG, "Failed to log firebase event for source location changed");
            }
            sourceLocation = new Location(place.getId(), place.getName(),
                    place.getLatLng());
        } else {
            try {
                mFirebaseAnalytics.logEvent("destination_location_changed", GlobalData.getBundle());
            } catch (Exception ex) {
                Log.i(TAG, "Failed to log firebase event for destination location changed");
            }
            destinationLocation = new Location(place.getId(), place.getName(),
                    place.getLatLng());
        }
        validateAndUpdate();
    }

    private void setLocationSelectorListener(AutoCompleteTextView selectorTextView,
                                             final PlaceArrayAdapter adapter,
                                             final boolean isSourceLocation) {
        selectorTextView.setAdapter(adapter);
        selectorTextView.setThreshold(0);
        selectorTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change sends a prediction request biased around the current place in
                // GlobalData; the query is kept so the adapter's filter can run again once results
                // arrive.
                final CharSequence query = s;
                FindAutocompletePredictionsRequest request =
                        FindAutocompletePredictionsRequest.builder()
                                .setSessionToken(token)
                                .setQuery(s.toString())
                                .setLocationBias(getBounds(GlobalData.getPlace()))
                                .build();
                // Only a success listener is attached, so a failed request leaves the previous
                // suggestions as they were.
                PlacesApiProvider.getPlacesClient(getApplicationContext())
                        .findAutocompletePredictions(request).addOnSuccessListener(
                        new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                            @Override
                            public void onSuccess(FindAutocompletePredictionsResponse response) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Results are applied only while the activity is visible.
                                        // Each batch replaces the previous suggestions and skips
                                        // broad regions such as countries or postal codes.
                                        if (isActivityVisible) {
                                            adapter.clearSuggestions();
                                            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                                                if (isSelectedLocationInvalid(prediction.getPlaceTypes())) {
                                                    continue;
                                                }
                                                // Keeps the full text, primary text and place id;
                                                // the place id is what a later tap on the item
                                                // fetches.
                                                adapter.addSuggestion(new AutoCompleteSuggestionItem(
                                                        prediction.getFullText(null).toString(),
                                                        prediction.getPrimaryText(null).toString(),
                                                        prediction.getPlaceId(),
                                                        true));
                                            }
                                            adapter.notifyDataSetChanged();
                                            // Runs the filter again with the query that produced
                                            // these results, so the dropdown shows the new list.
                                            adapter.getFilter().filter(query);
                                        }
                                    }
                                });
                            }
                        });
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        selectorTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectorTextView.setBackgroundResource(0);
                AutoCompleteSuggestionItem clickedItem =
                        (AutoCompleteSuggestionItem) parent.getItemAtPosition(position);

                // Fetches only PLACE_FIELDS for the tapped suggestion and applies the place on the
                // UI thread once the fetch succeeds; no failure listener is attached, so a failed
                // fetch changes nothing.
                PlacesApiProvider.getPlacesClient(getApplicationContext())
                        .fetchPlace(FetchPlaceRequest.builder(clickedItem.getPlaceId(), PLACE_FIELDS).build()).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                    @Override
                    public void onSuccess(FetchPlaceResponse fetchPlaceResponse) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePlace(fetchPlaceResponse.getPlace(), isSourceLocation);
                                // After a destination is picked, the keyboard is hidden using
                                // whichever view has focus; if no view has focus, nothing happens.
                                if(!isSourceLocation) {
                                    View viewFocus = instance.getCurrentFocus();
                                    if (viewFocus != null) {
                                        Log.d(TAG, "Hiding keyboard");
                                        InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
                                    }
                                }
                            }
                        });
                    }
                });
                Log.d(TAG, "Item clicked: " + parent.getItemAtPosition(position));
            }
        });
    }

    /**
     * Adds three fixed entries with empty place ids, Current location, Home and Work, each marked
     * by its own boolean flag.
     */
    private void addDefaultOptions(PlaceArrayAdapter adapter) {
        adapter.addSuggestion(new AutoCompleteSuggestionItem(
                "", "Current location", "", /* isFixedLocation = */ true,
                /* isHome= */false, /* isWork= */false, /* isCurrentLocation=*/true));
        adapter.addSuggestion(new AutoCompleteSuggestionItem(
                "", "Home", "", /* isFixedLocation = */ true,
                /* isHome= */true, /* isWork= */false, /* isCurrentLocation=*/false));
        adapter.addSuggestion(new AutoCompleteSuggestionItem(
                "", "Work", "", /* isFixedLocation = */ true,
                /* isHome= */false, /* isWork= */true, /* isCurrentLocation=*/false));
    }

    // Shows a alert message if user tries to leave the activity.
    private void alertMessage(Context context) {
        // Yes finishes the activity without saving; No and any other button only close the dialog.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        finish();

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                    default:
                        break;
                }
            }
        };

        // Uses the framework AlertDialog with the app's AlertDialogTheme, unlike the AndroidX
        // builder used for the ringtone picker.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle("Are you sure?").setPositiveButton("Yes", listener).setNegativeButton(
                "No", listener).show();
    }

    /**
     * Returns true for predictions too broad to serve as a start or end point: countries, postal
     * codes and administrative areas of levels 1 to 5. A prediction that carries none of these
     * types passes.
     */
    private boolean isSelectedLocationInvalid(List<Place.Type> types) {
        // Copied into a HashSet so each of the seven membership checks is a hash lookup.
        Set<Place.Type> setOfTypes = new HashSet<>(types);
        return setOfTypes.contains(Place.Type.COUNTRY) ||
                setOfTypes.contains(Place.Type.POSTAL_CODE) ||
                setOfTypes.contains(Place.Type.ADMINISTRATIVE_AREA_LEVEL_1) ||
                setOfTypes.contains(Place.Type.ADMINISTRATIVE_AREA_LEVEL_2) ||
                setOfTypes.contains(Place.Type.ADMINISTRATIVE_AREA_LEVEL_3) ||
                setOfTypes.contains(Place.Type.ADMINISTRATIVE_AREA_LEVEL_4) ||
                setOfTypes.contains(Place.Type.ADMINISTRATIVE_AREA_LEVEL_5);
    }

    private LocationBias getBounds(Place place) {
        // With no current place, the bias covers the whole globe, from (−90, −180) to (90, 180),
        // so results are not narrowed.
        if (place == null) {
            return RectangularBounds.newInstance(
                    new LatLng(-90.0, -180.0),
                    new LatLng(90.0, 180.0));
        }
        // Creates a rectangle parallel to lat-lng axes reaching 10 km from the place in each direction.
        double latLongDistanceRatio = LATITUDE_LONGITUDE_DISTANCE *
                Math.cos(Math.toRadians(place.getLatLng().latitude));
        // Kilometres per degree of longitude shrink with cos(latitude). At latitude 60°, cos is
        // 0.5, so one degree of longitude is about 55.29 km, and the 10 km radius becomes about
        // 0.0904° of latitude and 0.1809° of longitude.
        double latitudeDegreeRadius = DEFAULT_BOUNDS_KM / LATITUDE_LONGITUDE_DISTANCE;
        double longitudeDegreeRadius = DEFAULT_BOUNDS_KM / latLongDistanceRatio;
        double minLat = place.getLatLng().latitude - latitudeDegreeRadius;
        double minLng = place.getLatLng().longitude - longitudeDegreeRadius;
        double maxLat = place.getLatLng().latitude + latitudeDegreeRadius;
        double maxLng = place.getLatLng().longitude + longitudeDegreeRadius;

        return RectangularBounds.newInstance(
                new LatLng(minLat, minLng),
                new LatLng(maxLat, maxLng));
    }

    private void validateAndUpdate() {
        // The same-place error appears only when both places are set and share an id; Save is
        // enabled only when isFormCompleteAndValid holds.
        locationSameErrorView.setVisibility(isSourceAndDestinationDifferent() ? View.GONE : View.VISIBLE);
        saveSmartAlarmButton.setEnabled(isFormCompleteAndValid());
    }

    private boolean isFormCompleteAndValid() {
        // Requires a non-negative ready time, an arrival hour and minute, both places, and
        // different place ids.
        return timeToReadySeconds >= 0 && destinationTimeMinute != null && destinationTimeHourOfDay != null
                && destinationLocation != null && sourceLocation != null
                && isSourceAndDestinationDifferent();
    }

    private boolean isSourceAndDestinationDifferent() {
        // When either place is missing this returns true, so the same-place error stays hidden
        // until both are chosen; after that the place ids are compared with equals.
        if (sourceLocation != null && destinationLocation != null) {
            return !destinationLocation.getPlaceId().equals(sourceLocation.getPlaceId());
        }
        return true;
    }
}
