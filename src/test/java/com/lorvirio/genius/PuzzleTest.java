/*
 * Exercises the puzzle activities that stop a ringing alarm, and the editor's try button. Started
 * with an empty intent, a puzzle must ignore back; started from the try button, back closes it.
 * The helpers find views by resource name, since tiles, texts and fields are numbered, and read or
 * set their text.
 */
package com.lorvirio.genius;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lorvirio.genius.activities.creation.CreateStandardAlarmActivity;
import com.lorvirio.genius.activities.puzzles.SortNumbersActivity;
import com.lorvirio.genius.activities.puzzles.StringMatchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 16 to 18: the puzzles that stop a ringing alarm, and trying them from the editor. */
public class PuzzleTest extends AppTest {

    @Test
    public void sortNumbersClosesOnceInOrderAndRefusesBackWhileRinging() {
        SortNumbersActivity puzzle = Robolectric.buildActivity(SortNumbersActivity.class, new Intent()).setup().get();
        puzzle.onBackPressed();
        assertFalse(puzzle.isFinishing());
        // If 1 and 2 already sit on their own tiles, they are swapped first, so at least one swap
        // is always needed and the board cannot already be solved when the loop starts.
        if (tileOf(puzzle, 1) == 1 && tileOf(puzzle, 2) == 2) {
            tap(puzzle, 1, 2);
        }

        // Sorts by swaps: each number not yet on its own tile is swapped with the tile it belongs
        // on, e.g. 3 showing on tile 7 means tapping tiles 3 and 7. Before every swap the puzzle
        // must still be open.
        for (int number = 1; number <= 9; number++) {
            int tile = tileOf(puzzle, number);
            if (tile != number) {
                assertFalse(puzzle.isFinishing());
                tap(puzzle, number, tile);
            }
        }

        assertTrue(puzzle.isFinishing());
    }

    @Test
    public void typeTextClosesOnlyWhenAllFiveDigitsMatchNotOnBackWhileRinging() {
        StringMatchActivity puzzle = Robolectric.buildActivity(StringMatchActivity.class, new Intent()).setup().get();
        puzzle.onBackPressed();
        String[] shown = new String[5];
        for (int i = 0; i < 5; i++) {
            shown[i] = text(puzzle, "char" + (i + 1));
        }

        // (d + 1) % 9 never equals d, e.g. 3 gives 4 and 8 gives 0, so field 1 is always wrong
        // while fields 2 to 5 are right, and the puzzle must stay open.
        type(puzzle, 1, Integer.toString((Integer.parseInt(shown[0]) + 1) % 9));
        for (int i = 2; i <= 5; i++) {
            type(puzzle, i, shown[i - 1]);
        }
        assertFalse(puzzle.isFinishing());
        // No button is clicked, so the match is checked as the text is set; correcting field 1
        // last completes it.
        type(puzzle, 1, shown[0]);

        assertTrue(puzzle.isFinishing());
    }

    @Test
    public void tryFromClassicEditorStartsChosenPuzzleWhichBackClosesOrAsksForOne() {
        CreateStandardAlarmActivity editor = Robolectric.buildActivity(CreateStandardAlarmActivity.class).setup().get();

        editor.findViewById(R.id.sort_numbers).performClick();
        // The try button starts the puzzle chosen by the radio buttons, and here back closes it,
        // unlike a puzzle started with an empty intent.
        editor.findViewById(R.id.puzzle_try_button).performClick();
        SortNumbersActivity tried = startNext(SortNumbersActivity.class);
        tried.onBackPressed();
        assertTrue(tried.isFinishing());

        // With the none option chosen, the try button starts nothing and shows a toast instead.
        editor.findViewById(R.id.none_puzzle).performClick();
        editor.findViewById(R.id.puzzle_try_button).performClick();
        assertNull(nextStarted());
        assertTrue(ShadowToast.showedToast("Choose any puzzle to try!"));
    }

    /** The tile (1 to 9) that now shows the number. */
    private static int tileOf(Activity puzzle, int number) {
        for (int tile = 1; tile <= 9; tile++) {
            if (text(puzzle, "text_" + tile).equals(Integer.toString(number))) {
                return tile;
            }
        }
        // Every number from 1 to 9 should be on some tile; reaching here fails the test.
        throw new AssertionError("no tile shows " + number);
    }

    private static void tap(Activity puzzle, int first, int second) {
        view(puzzle, "tile_" + first).performClick();
        view(puzzle, "tile_" + second).performClick();
    }

    private static void type(Activity puzzle, int field, String digit) {
        ((TextView) view(puzzle, "edittext" + field)).setText(digit);
    }

    private static String text(Activity puzzle, String id) {
        return ((TextView) view(puzzle, id)).getText().toString();
    }

    private static android.view.View view(Activity puzzle, String id) {
        // getIdentifier resolves names such as tile_3 or edittext2 and returns 0 when no such id
        // exists, in which case findViewById finds nothing.
        return puzzle.findViewById(puzzle.getResources().getIdentifier(id, "id", puzzle.getPackageName()));
    }
}
