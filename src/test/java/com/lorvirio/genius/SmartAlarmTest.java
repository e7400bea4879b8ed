/*
 * Drives the smart-alarm editor and home page against the backend from end to end. It covers
 * creating an alarm through the form, failed saves, form validation, the time-to-ready stepper,
 * editing, switching and deleting. After each step it checks the backend's record, local storage,
 * the schedule and GlobalData. Most tests begin with create, which fills the form through
 * filledEditor, saves and waits for storage to hold one alarm; later steps open the activities
 * started along the way with startNext. Failure paths point Constants.API_BASE_URL at a loopback
 * port from closedPort, where nothing listens. The server id (getId) and the local alarm id
 * (getAlarmId) are distinct: an edit keeps the first and replaces the second.
 */
package com.lorvirio.genius;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lorvirio.genius.activities.creation.CreateSmartAlarmActivity;
import com.lorvirio.genius.activities.home.HomePageTabView;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.models.Alarm;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 to 10: create, edit, switch and delete a smart alarm against the backend. */
public class SmartAlarmTest extends AppTest {

    @Test
    public void createStoresSchedulesListsAndCongratulatesTheFirst() {
        // Choosing an hour three ahead of now keeps the arrival in the future; the modulo wraps
        // late evenings, so at 22:xx it gives 1, which must then fall on the next day.
        int hour = (DateTime.now().getHourOfDay() + 3) % 24;
        // The home page opens before the alarm is created, so the later visibility check proves
        // that the already-open list picks up the new alarm.
        HomePageTabView shown = Robolectric.buildActivity(HomePageTabView.class).setup().get();
        Alarm alarm = create(hour);

        JsonObject served = served(alarm.getId());
        // The stored trigger time must be exactly the one the backend returned.
        assertEquals(served.get("alarmTriggerTime").getAsLong(), alarm.getAlarmTriggerTime().getMillis());
        // 4500 s is 75 minutes: the editor's starting 60 plus the one 15-minute step taken in
        // filledEditor.
        assertEquals(4500, alarm.getTimeToReadySeconds());
        assertEquals("TRANSIT", alarm.getMode());
        assertEquals("Union Station", alarm.getSource().getLocationName());
        assertEquals("Kestrel Tower", alarm.getDestination().getLocationName());
        assertEquals(hour, alarm.getDestinationTime().getHourOfDay());
        // Because of the wrap above, only the hour is compared; the date may be today or tomorrow
        // as long as it lies ahead.
        assertTrue(alarm.getDestinationTime().isAfterNow());
        // Exactly one alarm is scheduled, keyed by its local id, at the trigger time.
        assertEquals(Map.of(alarm.getAlarmId(), alarm.getAlarmTriggerTime().getMillis()), scheduled());
        assertEquals(alarm.getAlarmId(), GlobalData.getSmartAlarms().get(0).getAlarmId());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.smart_alarm_recycler_view).getVisibility());

        Intent home = nextStarted();
        // After the first creation, the home intent carries the flag that asks for the
        // congratulations dialog.
        assertTrue(home.getBooleanExtra(HomePageTabView.SHOW_SMART_ALARM_DIALOG, false));
        // The dialog appears on a second home page started with that intent.
        Robolectric.buildActivity(HomePageTabView.class, home).setup();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Congratulations!"));
    }

    @Test
    public void failedSaveShowsItsMessageAndKeepsTheForm() throws Exception {
        CreateSmartAlarmActivity editor = filledEditor(9);
        View save = editor.findViewById(R.id.save_smart_alarm_button);
        // A loopback port that was bound and then released, so the connection is refused and the
        // network-failure message appears.
        Constants.API_BASE_URL = "http://127.0.0.1:" + closedPort();
        save.performClick();
        // Waiting for the save button to be enabled again is how the test knows the attempt has
        // ended.
        waitFor(save::isEnabled);
        settle();
        assertEquals("Server unavailable. Make sure you're connected to internet.", ShadowToast.getTextOfLatestToast());

        // The backend answers here, but on a path it does not serve, which gives the generic
        // failure message instead of the connection one.
        Constants.API_BASE_URL = backend.getBaseUrl() + "/nowhere";
        save.performClick();
        waitFor(save::isEnabled);
        settle();
        assertEquals("Something went wrong. Please try again in some time.", ShadowToast.getTextOfLatestToast());
        // After both failures the editor stays open, and nothing is stored, scheduled or started.
        assertFalse(editor.isFinishing());
        assertTrue(SharedPreferencesDao.readAlarms(app).isEmpty());
        assertTrue(scheduled().isEmpty());
        assertNull(nextStarted());
    }

    @Test
    public void editorLeavesOutRegionsRefusesTheSamePlaceAndBoundsTimeToReady() {
        CreateSmartAlarmActivity editor = Robolectric.buildActivity(CreateSmartAlarmActivity.class).setup().get();
        AutoCompleteTextView source = editor.findViewById(R.id.source_location_selector);
        AutoCompleteTextView destination = editor.findViewById(R.id.destination_location_selector);
        View save = editor.findViewById(R.id.save_smart_alarm_button);
        View minus = editor.findViewById(R.id.time_to_ready_minus);
        View plus = editor.findViewById(R.id.time_to_ready_plus);

        source.setText("Uni");
        // Suggestions arrive asynchronously, so the adapter is awaited before it is read.
        waitFor(() -> source.getAdapter().getCount() > 0);
        // Exactly these two names match, in this order, and save stays disabled while no place is
        // chosen.
        assertEquals("[Unionville Depot, Union Station]", suggestions(source).toString());
        assertFalse(save.isEnabled());

        pick(source, "Union", "Union Station");
        // Choosing the same place for both ends shows the location error and keeps save disabled
        // until the destination changes.
        pick(destination, "Union", "Union Station");
        waitFor(() -> editor.findViewById(R.id.location_error_text_view).getVisibility() == View.VISIBLE);
        assertFalse(save.isEnabled());
        pick(destination, "Kes", "Kestrel Tower");
        waitFor(save::isEnabled);
        assertEquals(View.GONE, editor.findViewById(R.id.location_error_text_view).getVisibility());

        // Four 15-minute steps take the starting 60 down to 0, where the minus button disables
        // itself.
        for (int i = 0; i < 4; i++) {
            minus.performClick();
        }
        assertEquals("0 mins", text(editor, R.id.time_to_ready_text));
        assertFalse(minus.isEnabled());
        // 24 steps of 15 minutes reach the 360-minute ceiling, where plus is disabled and minus is
        // enabled again.
        for (int i = 0; i < 24; i++) {
            plus.performClick();
        }
        assertEquals("360 mins", text(editor, R.id.time_to_ready_text));
        assertFalse(plus.isEnabled());
        assertTrue(minus.isEnabled());

        // Clearing one of the locations disables saving again.
        editor.findViewById(R.id.source_location_clear).performClick();
        assertFalse(save.isEnabled());
    }

    @Test
    public void editSendsTheServerIdAndReplacesTheAlarm() {
        Alarm old = create(8);
        // The number of alarms the backend holds after creation; an edit must not add another.
        int served = backend.getAlarms(Device.ANDROID_ID).size();
        HomePageTabView home = startNext(HomePageTabView.class);
        row(home).findViewById(R.id.card_view).performClick();
        CreateSmartAlarmActivity editor = startNext(CreateSmartAlarmActivity.class);
        assertEquals("Union Station", text(editor, R.id.source_location_selector));
        assertEquals("Kestrel Tower", text(editor, R.id.destination_location_selector));
        // The editor is filled from the stored alarm, including the 75-minute ready time and the
        // arrival hour of 8.
        assertEquals("75 mins", text(editor, R.id.time_to_ready_text));
        assertEquals(8, (int) ((TimePicker) editor.findViewById(R.id.destination_time_selector)).getHour());

        // One more step makes 90 minutes, which is 5400 s.
        editor.findViewById(R.id.time_to_ready_plus).performClick();
        editor.findViewById(R.id.save_smart_alarm_button).performClick();
        // The save has finished once the old local id is gone and exactly one alarm is stored
        // again.
        waitFor(() -> SharedPreferencesDao.readAlarm(app, old.getAlarmId()) == null
                && SharedPreferencesDao.readAlarms(app).size() == 1);

        // The default of true makes this fail if the extra is missing, so an edit must send the
        // flag explicitly as false and show no congratulations.
        assertFalse(nextStarted().getBooleanExtra(HomePageTabView.SHOW_SMART_ALARM_DIALOG, true));
        Alarm edited = SharedPreferencesDao.readAlarms(app).get(0);
        // The server id is kept while the local alarm id changes, so the edited alarm replaces the
        // old local record.
        assertEquals(old.getId(), edited.getId());
        assertNotEquals(old.getAlarmId(), edited.getAlarmId());
        assertEquals(5400, edited.getTimeToReadySeconds());
        assertEquals(served, backend.getAlarms(Device.ANDROID_ID).size());
        // The backend's record under the same server id now holds the new ready time.
        assertEquals(5400, served(old.getId()).get("timeToReady").getAsInt());
        // Only the new local id is scheduled; the old id's schedule is gone.
        assertEquals(Set.of(edited.getAlarmId()), scheduled().keySet());
        assertEquals(1, GlobalData.getSmartAlarms().size());
        assertEquals(edited.getAlarmId(), GlobalData.getSmartAlarms().get(0).getAlarmId());
    }

    @Test
    public void switchPatchesTheBackendThenStoresAndSchedules() throws Exception {
        Alarm alarm = create(8);
        Switch toggle = row(startNext(HomePageTabView.class)).findViewById(R.id.alarm_state_switch);

        // Switching off waits for both the backend's enabled flag and an empty schedule before
        // checking storage and the switch itself.
        toggle.performClick();
        waitFor(() -> !served(alarm.getId()).get("enabled").getAsBoolean()
                && scheduled().isEmpty());
        assertFalse(SharedPreferencesDao.readAlarm(app, alarm.getAlarmId()).isEnabled());
        assertFalse(toggle.isChecked());

        // Switching back on restores the backend flag, the stored state and a scheduled entry.
        toggle.performClick();
        waitFor(() -> served(alarm.getId()).get("enabled").getAsBoolean()
                && !scheduled().isEmpty());
        assertTrue(SharedPreferencesDao.readAlarm(app, alarm.getAlarmId()).isEnabled());
        assertTrue(toggle.isChecked());

        // With the backend unreachable, the switch must stay on, and storage and the schedule stay
        // as they were.
        Constants.API_BASE_URL = "http://127.0.0.1:" + closedPort();
        toggle.performClick();
        waitFor(() -> ShadowToast.showedToast("Unable to update alarm. Please check your internet connection"));
        assertTrue(toggle.isChecked());
        assertTrue(SharedPreferencesDao.readAlarm(app, alarm.getAlarmId()).isEnabled());
        assertEquals(Set.of(alarm.getAlarmId()), scheduled().keySet());
    }

    @Test
    public void deleteAfterYesLeavesListStorageAndSchedule() throws Exception {
        Alarm alarm = create(8);
        HomePageTabView home = startNext(HomePageTabView.class);
        View delete = row(home).findViewById(R.id.delete_icon);

        // First attempt with the backend unreachable: after a confirmed delete the failure toast
        // shows, and the alarm stays stored and scheduled.
        Constants.API_BASE_URL = "http://127.0.0.1:" + closedPort();
        confirm(delete);
        waitFor(() -> ShadowToast.showedToast("Deleting alarm failed. Please check your internet connection"));
        assertEquals(1, SharedPreferencesDao.readAlarms(app).size());
        assertEquals(Set.of(alarm.getAlarmId()), scheduled().keySet());

        // The real backend is restored and the same delete icon is used again, because the row was
        // kept.
        Constants.API_BASE_URL = backend.getBaseUrl();
        confirm(delete);
        waitFor(() -> SharedPreferencesDao.readAlarms(app).isEmpty());
        // The backend no longer holds the record, and the empty-list placeholder is shown.
        assertNull(served(alarm.getId()));
        assertTrue(GlobalData.getSmartAlarms().isEmpty());
        assertTrue(scheduled().isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_alarm).getVisibility());
    }

    /** Creates a smart alarm in the editor: Union Station to Kestrel Tower by transit, 75 min to get ready. */
    private Alarm create(int hour) {
        filledEditor(hour).findViewById(R.id.save_smart_alarm_button).performClick();
        // Waiting for exactly one stored alarm assumes that none was stored before this save.
        waitFor(() -> SharedPreferencesDao.readAlarms(app).size() == 1);
        return SharedPreferencesDao.readAlarms(app).get(0);
    }

    private CreateSmartAlarmActivity filledEditor(int hour) {
        CreateSmartAlarmActivity editor = Robolectric.buildActivity(CreateSmartAlarmActivity.class).setup().get();
        pick(editor.findViewById(R.id.source_location_selector), "Union", "Union Station");
        pick(editor.findViewById(R.id.destination_location_selector), "Kes", "Kestrel Tower");
        // Transit is picked explicitly, which gives the TRANSIT mode the tests check.
        editor.findViewById(R.id.drive_mode_transit).performClick();
        TimePicker arrival = editor.findViewById(R.id.destination_time_selector);
        // The arrival is always at minute 15 of the given hour.
        arrival.setHour(hour);
        arrival.setMinute(15);
        // One step up from the editor's starting value gives the 75-minute ready time.
        editor.findViewById(R.id.time_to_ready_plus).performClick();
        // Returns only once both places are picked and the form allows saving.
        waitFor(editor.findViewById(R.id.save_smart_alarm_button)::isEnabled);
        return editor;
    }

    /** Types the query and taps the suggestion with this name, as the user does in the drop-down. */
    private static void pick(AutoCompleteTextView field, String query, String name) {
        field.requestFocus();
        field.setText(query);
        // Suggestions load asynchronously, so the name is awaited before the drop-down is opened.
        waitFor(() -> suggestions(field).contains(name));
        field.showDropDown();
        // Running the main looper after opening the list, and again after completing, lets posted
        // UI work finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        // Selects by position in the current adapter, so the name must be present, as awaited
        // above.
        field.setListSelection(suggestions(field).indexOf(name));
        field.performCompletion();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> suggestions(AutoCompleteTextView field) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            // Reads each item through toString, which gives the place names the tests compare.
            names.add(field.getAdapter().getItem(i).toString());
        }
        return names;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first row of the smart list. */
    private static View row(HomePageTabView home) {
        RecyclerView list = home.findViewById(R.id.smart_alarm_recycler_view);
        // Rows appear only after layout, so the list is awaited before its first child is taken.
        waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    /** Taps the delete icon and answers "Yes" to "Are you sure?". */
    private static void confirm(View delete) {
        delete.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title makes the test fail here if some other dialog is the latest one,
        // rather than pressing the wrong button.
        assertEquals("Are you sure?", shadowOf(dialog).getTitle().toString());
        // The positive button is the "Yes" answer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The backend's alarm with this server id, or null. */
    private JsonObject served(String id) {
        // Matches on the id field in the backend's list for this device; orElse(null) lets callers
        // assert that a record was deleted.
        return backend.getAlarms(Device.ANDROID_ID).stream()
                .filter(alarm -> alarm.get("id").getAsString().equals(id)).findFirst().orElse(null);
    }

    private static int closedPort() throws Exception {
        // Port 0 makes the system choose a free loopback port; try-with-resources closes the
        // socket before the port is returned, so nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
