/*
 * Checks the filter of the place-suggestion drop-down: the seven-argument suggestion stays under
 * every constraint, other items stay when their text starts with the constraint in any case, and a
 * null constraint shows all in insertion order. Filtering runs in the background, so the helper
 * waits for the completion callback before reading the adapter.
 */
package com.lorvirio.genius;

import com.lorvirio.genius.activities.creation.PlaceArrayAdapter;
import com.lorvirio.genius.models.AutoCompleteSuggestionItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Job 7's place suggestions: the drop-down's filter. */
public class PlaceArrayAdapterTest extends AppTest {

    @Test
    public void filterKeepsForcedItemsAndCaseInsensitivePrefixesAndNullShowsAll() {
        PlaceArrayAdapter adapter = new PlaceArrayAdapter(app, R.layout.prediction_text_view, new ArrayList<>());
        adapter.addSuggestion(new AutoCompleteSuggestionItem("", "Current location", "", true, false, false, true));
        adapter.addSuggestion(new AutoCompleteSuggestionItem("1 Main St, Springfield", "Main St", "a", false));
        adapter.addSuggestion(new AutoCompleteSuggestionItem("MARKET, Springfield", "MARKET", "b", false));
        adapter.addSuggestion(new AutoCompleteSuggestionItem("Elm Rd, Springfield", "Elm Rd", "c", false));

        // "mA" keeps Main St and MARKET whatever their case and drops Elm Rd; "Springfield" is in
        // every address but begins none of them, so only the first suggestion stays.
        assertEquals("[Current location, Main St, MARKET]", filtered(adapter, "mA"));
        assertEquals("[Current location]", filtered(adapter, "Springfield"));
        assertEquals("[Current location, Main St, MARKET, Elm Rd]", filtered(adapter, null));
    }

    private static String filtered(PlaceArrayAdapter adapter, String constraint) {
        boolean[] done = {false};
        // The one-element array lets the lambda set the flag, since a local captured by a lambda
        // must be effectively final; waitFor polls it until the filter has published its results.
        adapter.getFilter().filter(constraint, count -> done[0] = true);
        waitFor(() -> done[0]);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getItem(i).toString());
        }
        return shown.toString();
    }
}
