/*
 * Drives the classic-alarm screens with Robolectric and checks each user action against three
 * places at once: the alarms saved through SharedPreferencesDao, the scheduled() map from alarm id
 * to trigger millis, and GlobalData's list as shown in the home page's recycler view. Each test
 * first opens the home page on its classic tab so that its list is on screen. It then either
 * drives the editor activity or taps a row. storeAlarm sets up saved state without the UI, and
 * nextOccurrence works out the expected trigger time on its own.
 */
package com.lorvirio.genius;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvirio.genius.activities.creation.CreateStandardAlarmActivity;
import com.lorvirio.genius.activities.home.HomePageTabView;
import com.lorvirio.genius.activities.home.classic.ClassicAlarmsList;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.AlarmManagerUtils;
import com.lorvirio.genius.manager.AlarmSchedulerService;
import com.lorvirio.genius.manager.StandardAlarmManager;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.Repeat;
import com.lorvirio.genius.models.RingtoneModel;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 6: create, edit, switch and delete a classic alarm. */
public class ClassicAlarmTest extends AppTest {

    /**
     * The seven day toggles of the editor; the first test clicks each once and expects the saved
     * repeat to include both Monday and Sunday.
     */
    private static final int[] WEEK = {R.id.toggle_monday, R.id.toggle_tuesday, R.id.toggle_wednesday,
            R.id.toggle_thursday, R.id.toggle_friday, R.id.toggle_saturday, R.id.toggle_sunday};

    @Test
    public void createdAlarmIsStoredScheduledAndListed() {
        // The home page is opened before the save so that the last checks can see the save reach
        // its recycler view and the next started intent carry the classic-tab extra set to true.
        HomePageTabView shown = openClassicTab();
        CreateStandardAlarmActivity editor = Robolectric.buildActivity(CreateStandardAlarmActivity.class).setup().get();
        TimePicker time = editor.findViewById(R.id.time_selector);
        time.setHour(6);
        time.setMinute(45);
        for (int day : WEEK) {
            editor.findViewById(day).performClick();
        }
        editor.findViewById(R.id.selected_ringtone_button).performClick();
        // The ringtone picker is an AndroidX AlertDialog, not the framework one, so ShadowDialog
        // finds it where ShadowAlertDialog would not.
        androidx.appcompat.app.AlertDialog ringtones = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Chooses list position 2 and confirms; the stored name asserted below shows that this
        // entry is "Soft Chimes".
        ringtones.getListView().performItemClick(null, 2, 2);
        ringtones.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.sort_numbers).performClick();

        editor.findViewById(R.id.save_standard_alarm_button).performClick();

        List<Alarm> stored = SharedPreferencesDao.readAlarms(app);
        assertEquals(1, stored.size());
        Alarm alarm = stored.get(0);
        // Example: run at 07:00, 06:45 is past, so the expected trigger is 06:45 tomorrow; run at
        // 05:00, it stays today.
        assertEquals(nextOccurrence(6, 45), alarm.getAlarmTriggerTime());
        assertTrue(alarm.getRepeat().isMonday() && alarm.getRepeat().isSunday());
        assertEquals("Soft Chimes", alarm.getRingtone().getName());
        assertEquals(Constants.SORT_NUMBERS_PUZZLE_TYPE, alarm.getPuzzleType());
        assertEquals(Map.of(alarm.getAlarmId(), nextOccurrence(6, 45).getMillis()), scheduled());
        assertEquals(alarm.getAlarmId(), GlobalData.getClassicAlarms().get(0).getAlarmId());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.classic_alarm_recycler_view).getVisibility());
        assertTrue(nextStarted().getBooleanExtra(HomePageTabView.CLASSIC_ALARM_EXTRA, false));
    }

    @Test
    public void tappedRowOpensFilledEditorWhoseSaveReplacesTheAlarm() {
        // Stored with Rooster and the type-text puzzle, neither of which the editor is told to
        // change, so the saved replacement must carry both over.
        Alarm old = storeAlarm(22, 10, Constants.TYPE_TEXT_PUZZLE_TYPE);
        row(openClassicTab(), 0).findViewById(R.id.card_view).performClick();

        // The editor must open filled from the tapped alarm, 22:10 and the text puzzle, before
        // only the minute is changed to 40.
        CreateStandardAlarmActivity editor = startNext(CreateStandardAlarmActivity.class);
        TimePicker time = editor.findViewById(R.id.time_selector);
        assertEquals(22, time.getHour());
        assertEquals(10, time.getMinute());
        assertTrue(((RadioButton) editor.findViewById(R.id.enter_text)).isChecked());
        time.setMinute(40);
        editor.findViewById(R.id.save_standard_alarm_button).performClick();

        // The old id must be gone and exactly one alarm left, so a save from the editor replaces
        // the alarm rather than adding a second one.
        assertNull(SharedPreferencesDao.readAlarm(app, old.getAlarmId()));
        List<Alarm> stored = SharedPreferencesDao.readAlarms(app);
        assertEquals(1, stored.size());
        assertEquals(nextOccurrence(22, 40), stored.get(0).getAlarmTriggerTime());
        assertEquals(Constants.TYPE_TEXT_PUZZLE_TYPE, stored.get(0).getPuzzleType());
        assertEquals("Rooster", stored.get(0).getRingtone().getName());
        assertEquals(Map.of(stored.get(0).getAlarmId(), nextOccurrence(22, 40).getMillis()), scheduled());
        assertEquals(1, GlobalData.getClassicAlarms().size());
    }

    @Test
    public void switchTurnsTheAlarmOffAndOn() {
        Alarm alarm = storeAlarm(7, 0, Constants.NO_PUZZLE_TYPE);
        // The same switch is clicked twice: the first click keeps the alarm stored but disabled
        // with nothing scheduled, and the second schedules it again for its next 7:00.
        View toggle = row(openClassicTab(), 0).findViewById(R.id.alarm_state_switch);

        toggle.performClick();
        assertFalse(SharedPreferencesDao.readAlarm(app, alarm.getAlarmId()).isEnabled());
        assertTrue(scheduled().isEmpty());

        toggle.performClick();
        assertTrue(SharedPreferencesDao.readAlarm(app, alarm.getAlarmId()).isEnabled());
        assertEquals(Map.of(alarm.getAlarmId(), nextOccurrence(7, 0).getMillis()), scheduled());
    }

    @Test
    public void deleteAsksFirstAndOnlyYesDeletes() {
        Alarm alarm = storeAlarm(7, 0, Constants.NO_PUZZLE_TYPE);
        View delete = row(openClassicTab(), 0).findViewById(R.id.delete_icon);

        // The first click only raises the confirmation; answering No must leave the stored alarm
        // and its schedule entry as they were.
        delete.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getTitle().toString());
        answer(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, SharedPreferencesDao.readAlarms(app).size());
        assertEquals(Set.of(alarm.getAlarmId()), scheduled().keySet());

        // A second click raises a new dialog, and Yes must clear storage, GlobalData and the
        // schedule and switch the list to its empty-state view.
        delete.performClick();
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(SharedPreferencesDao.readAlarms(app).isEmpty());
        assertTrue(GlobalData.getClassicAlarms().isEmpty());
        assertTrue(scheduled().isEmpty());
        assertEquals(View.VISIBLE, ClassicAlarmsList.getInstance().getView().findViewById(R.id.no_alarm).getVisibility());
    }

    /** A stored, listed and scheduled classic alarm, as a save leaves it. */
    private Alarm storeAlarm(int hour, int minute, String puzzle) {
        // Built the way the editor builds it, then written and scheduled directly, skipping the
        // UI.
        Alarm alarm = StandardAlarmManager.createAlarm(hour, minute, new Repeat());
        alarm.setPuzzleType(puzzle);
        alarm.setRingtone(new RingtoneModel("Rooster", Uri.parse("content://media/internal/audio/media/2")));
        AlarmManagerUtils.writeAlarmToSharedPreferences(app, alarm);
        AlarmSchedulerService.scheduleAlarm(app, alarm);
        return alarm;
    }

    /** The dialog posts its button's answer to the main looper. */
    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling, the posted answer would not have run, and the checks after answer would
        // still see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HomePageTabView openClassicTab() {
        return Robolectric.buildActivity(HomePageTabView.class,
                new Intent(app, HomePageTabView.class).putExtra(HomePageTabView.CLASSIC_ALARM_EXTRA, true)).setup().get();
    }

    private static View row(HomePageTabView home, int position) {
        RecyclerView list = home.findViewById(R.id.classic_alarm_recycler_view);
        // Works only for a position the recycler view has already laid out; otherwise
        // findViewHolderForAdapterPosition returns null and this line throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static DateTime nextOccurrence(int hour, int minute) {
        // Seconds and millis are zeroed so the result can equal the stored trigger exactly; a time
        // already past today moves to the same time tomorrow.
        DateTime time = DateTime.now().withTime(hour, minute, 0, 0);
        return time.isBeforeNow() ? time.plusDays(1) : time;
    }
}
