/*
 * Binds seven day-of-week toggle buttons in the repeated-day picker to the day flags of a Repeat
 * object. The constructor first sets each button to match the Repeat's current flags. It then
 * attaches a click listener to each button that flips the matching flag, so the same Repeat
 * instance holds the user's choice for the caller to read later.
 */
package com.lorvirio.genius.activities.creation;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.lorvirio.genius.R;
import com.lorvirio.genius.models.Repeat;

public class RepeatedDaySelector {

    private final LinearLayout repeatedDaySelector;
    private final ToggleButton mondayToggleButton;
    private final ToggleButton tuesdayToggleButton;
    private final ToggleButton wednesdayToggleButton;
    private final ToggleButton thursdayToggleButton;
    private final ToggleButton fridayToggleButton;
    private final ToggleButton saturdayToggleButton;
    private final ToggleButton sundayToggleButton;

    public RepeatedDaySelector(Activity mainActivity, final Repeat repeat) {
        // All seven buttons are looked up inside this container, so the activity's layout must
        // contain it with every toggle id.
        repeatedDaySelector = mainActivity.findViewById(R.id.repeated_day_picker);

        mondayToggleButton = repeatedDaySelector.findViewById(R.id.toggle_monday);
        tuesdayToggleButton = repeatedDaySelector.findViewById(R.id.toggle_tuesday);
        wednesdayToggleButton = repeatedDaySelector.findViewById(R.id.toggle_wednesday);
        thursdayToggleButton = repeatedDaySelector.findViewById(R.id.toggle_thursday);
        fridayToggleButton = repeatedDaySelector.findViewById(R.id.toggle_friday);
        saturdayToggleButton = repeatedDaySelector.findViewById(R.id.toggle_saturday);
        sundayToggleButton = repeatedDaySelector.findViewById(R.id.toggle_sunday);

        // toggle() flips the button's current state, so these calls produce the right checks only
        // if every button starts unchecked in the layout.
        if (repeat.isSunday()) {
            sundayToggleButton.toggle();
        }
        if (repeat.isMonday()) {
            mondayToggleButton.toggle();
        }
        if (repeat.isTuesday()) {
            tuesdayToggleButton.toggle();
        }
        if (repeat.isWednesday()) {
            wednesdayToggleButton.toggle();
        }
        if (repeat.isThursday()) {
            thursdayToggleButton.toggle();
        }
        if (repeat.isFriday()) {
            fridayToggleButton.toggle();
        }
        if (repeat.isSaturday()) {
            saturdayToggleButton.toggle();
        }

        // Each listener flips the Repeat flag instead of reading the button's checked state.
        // Button and flag stay matched only because both flip on every click and they matched at
        // the start. For example, with Monday false and the button unchecked, one click checks the
        // button and calls setMonday(true).
        mondayToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat.setMonday(!repeat.isMonday());
            }
        });
        tuesdayToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat.setTuesday(!repeat.isTuesday());
            }
        });
        wednesdayToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat.setWednesday(!repeat.isWednesday());
            }
        });
        thursdayToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat.setThursday(!repeat.isThursday());
            }
        });
        fridayToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat.setFriday(!repeat.isFriday());
            }
        });
        saturdayToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat.setSaturday(!repeat.isSaturday());
            }
        });
        sundayToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat.setSunday(!repeat.isSunday());

            }
        });
    }
}
