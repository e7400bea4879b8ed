/*
 * Checks the first-run walkthrough. On the home page, the overlay and education card show only
 * while no alarm is stored. In the smart-alarm editor, the card steps through six titles with Next
 * and ends with Done, or closes at once with Skip. Each test raises the app-opened count once
 * before building an activity, which stands for the first open.
 */
package com.lorvirio.genius;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvirio.genius.activities.creation.CreateSmartAlarmActivity;
import com.lorvirio.genius.activities.home.HomePageTabView;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.manager.AlarmManagerUtils;
import com.lorvirio.genius.manager.StandardAlarmManager;
import com.lorvirio.genius.models.Repeat;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Job 23: the first-run walkthrough. */
public class WalkthroughTest extends AppTest {

    @Test
    public void firstOpenWithoutAlarmsShowsTheOverlayOnTheSmartTab() {
        // One recorded open, as after a first start.
        SharedPreferencesDao.incrementAppOpenedCount(app);
        Activity home = Robolectric.buildActivity(HomePageTabView.class, new Intent()).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.overlay_view).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.education_card).getVisibility());

        // Once a classic alarm is stored, a freshly built home page hides both views.
        AlarmManagerUtils.writeAlarmToSharedPreferences(app, StandardAlarmManager.createAlarm(7, 0, new Repeat()));
        home = Robolectric.buildActivity(HomePageTabView.class, new Intent()).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.overlay_view).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.education_card).getVisibility());
    }

    @Test
    public void nextWalksTheFiveStepsAndDoneEndsIt() {
        Activity editor = openEditor();
        assertEquals("Source Location", title(editor));

        // The five titles that follow "Source Location", one per Next.
        String[] steps = {"Destination Location", "Choose your mode of travel", "Destination Time",
                "How much time do you take to get ready ?", "You're all set!"};
        Button next = editor.findViewById(R.id.education_next);
        for (String step : steps) {
            next.performClick();
            assertEquals(step, title(editor));
        }
        // On the last step the button reads Done, and clicking it closes the walkthrough.
        assertEquals("Done", next.getText().toString());
        next.performClick();

        assertEquals(View.GONE, editor.findViewById(R.id.overlay_view_create).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.education_card).getVisibility());
    }

    @Test
    public void skipEndsTheWalkthroughAtOnce() {
        Activity editor = openEditor();

        // Skip on the first step hides both views without walking through the rest.
        editor.findViewById(R.id.education_skip).performClick();

        assertEquals(View.GONE, editor.findViewById(R.id.overlay_view_create).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.education_card).getVisibility());
    }

    /** The smart alarm editor on the first open; its walkthrough starts at the first layout. */
    private Activity openEditor() {
        // The count is raised before the editor is built, so its walkthrough shows from the start.
        SharedPreferencesDao.incrementAppOpenedCount(app);
        Activity editor = Robolectric.buildActivity(CreateSmartAlarmActivity.class).setup().get();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.overlay_view_create).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.education_card).getVisibility());
        return editor;
    }

    private static String title(Activity editor) {
        return ((TextView) editor.findViewById(R.id.education_card_title)).getText().toString();
    }
}
