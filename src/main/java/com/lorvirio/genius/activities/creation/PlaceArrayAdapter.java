/*
 * Shows place suggestions in an autocomplete dropdown and filters them as the user types. Callers
 * fill a master list through clearSuggestions and addSuggestion, and the dropdown shows a second,
 * separate list that only the filter rewrites. Typed text is matched against each item's primary
 * text, while items flagged for forced adding are always kept. Each row shows exactly one of four
 * sections: current location, home, work, or an ordinary prediction with its primary and full
 * text.
 */
package com.lorvirio.genius.activities.creation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.lorvirio.genius.R;
import com.lorvirio.genius.models.AutoCompleteSuggestionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the prediction results on a list
 */
public class PlaceArrayAdapter extends ArrayAdapter<AutoCompleteSuggestionItem> {

    private final Context context;
    private final int resource;
    /**
     * Rows the dropdown shows; getCount and getItem read this list rather than the one handed to
     * super, and only publishResults changes it.
     */
    private final List<AutoCompleteSuggestionItem> suggestions;
    /**
     * Master list the filter searches; clearSuggestions and addSuggestion change only this one, so
     * new entries become visible only after the next filter pass publishes them.
     */
    private final List<AutoCompleteSuggestionItem> suggestionsAll;

    public PlaceArrayAdapter(Context context, int resource, List<AutoCompleteSuggestionItem> suggestions) {
        super(context, resource, suggestions);
        this.context = context;
        // Both lists are separate copies of the passed list, so refilling one does not change the
        // other.
        this.suggestions = new ArrayList<>(suggestions);
        this.suggestionsAll = new ArrayList<>(suggestions);
        this.resource = resource;
    }

    public void clearSuggestions() {
        suggestionsAll.clear();
    }

    public void addSuggestion(AutoCompleteSuggestionItem suggestion) {
        suggestionsAll.add(suggestion);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public AutoCompleteSuggestionItem getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup group) {
        try {
            AutoCompleteSuggestionItem item = getItem(position);
            // A recycled row is reused as is; a new one is inflated from the resource given to the
            // constructor without attaching it to the parent.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(resource, group, false);
            }

            // The checks run in order, so current location wins over home and home over work. Each
            // branch sets all four sections because a recycled row may still show the section of
            // its previous item; for example, a row reused from a home item would keep
            // home_prediction_view visible if only the new section were shown.
            if (item.isCurrentLocation()) {
                convertView.findViewById(R.id.your_location_view).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.home_prediction_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.work_prediction_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.prediction_item_view).setVisibility(View.GONE);
            } else if (item.isHome()) {
                convertView.findViewById(R.id.your_location_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.home_prediction_view).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.work_prediction_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.prediction_item_view).setVisibility(View.GONE);
            } else if (item.isWork()) {
                convertView.findViewById(R.id.your_location_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.home_prediction_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.work_prediction_view).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.prediction_item_view).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.your_location_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.home_prediction_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.work_prediction_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.prediction_item_view).setVisibility(View.VISIBLE);

                // Text views are filled only for ordinary predictions, because the other three
                // sections show no item text.
                TextView primaryTextTextView = convertView.findViewById(R.id.place_text_view_primary_text);
                primaryTextTextView.setText(item.getPrimaryText());
                TextView fullTextView = convertView.findViewById(R.id.place_text_view_full_text);
                fullTextView.setText(item.getFullText());
            }

            return convertView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;

    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            public String convertResultToString(Object resultValue) {
                // The item's toString is the text written into the input field when a row is
                // picked.
                AutoCompleteSuggestionItem item = (AutoCompleteSuggestionItem) resultValue;
                return item.toString();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<AutoCompleteSuggestionItem> filteredSuggestions = new ArrayList<>();

                // A null constraint leaves count at 0 and values null, which publishResults treats
                // as a request to show the whole master list.
                if (constraint != null) {
                    for (AutoCompleteSuggestionItem suggestion : suggestionsAll) {
                        // Forced items skip the text test and are kept whatever is typed.
                        if (suggestion.getForceAdd()) {
                            filteredSuggestions.add(suggestion);
                        } else if (suggestion.getPrimaryText().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            filteredSuggestions.add(suggestion);
                        }
                    }

                    filterResults.values = filteredSuggestions;
                    filterResults.count = filteredSuggestions.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is cleared first, so each result replaces the previous rows
                // rather than adding to them.
                suggestions.clear();
                if (results != null && results.count > 0) {
                    // Only AutoCompleteSuggestionItem objects are copied, so any other object in
                    // the result list is skipped.
                    for (Object obj : (List<?>) results.values) {
                        if (obj instanceof AutoCompleteSuggestionItem) {
                            suggestions.add((AutoCompleteSuggestionItem) obj);
                        }
                    }
                    notifyDataSetChanged();
                } else if (constraint == null) {
                    // no filter, add all
                    if (suggestionsAll != null && !suggestionsAll.isEmpty()) {
                        suggestions.addAll(suggestionsAll);
                        notifyDataSetInvalidated();
                    }
                }
                // A list left empty is announced too, so the view never counts the cleared rows.
                if (suggestions.isEmpty()) {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

}
