/*
 * Shared intent extra keys, puzzle type names, notification ids and the snooze length used across
 * the app. API_BASE_URL is the only member that is not final, so code can reassign it at run time.
 */
package com.lorvirio.genius;

public class Constants {

    /** Base address of the app's backend. Runs and tests point it at their own server. */
    public static String API_BASE_URL = "https://api.backend.example";

    public static final String ALARM_ID_INTENT_EXTRA = "com.lorvirio.genius.alarm_id";
    public static final String PUZZLE_CANCELLABLE_INTENT_EXTRA = "puzzle_cancellable";
    public static final String IS_SMART_ALARM_INTENT_EXTRA = "com.lorvirio.genius.is_smart_alarm";
    public static final String SORT_NUMBERS_PUZZLE_TYPE = "sort_numbers";
    public static final String TYPE_TEXT_PUZZLE_TYPE = "type_text";
    public static final String NO_PUZZLE_TYPE = "no_puzzle";
    public static final int ALARM_NOTIFICATION_ID = 9162518;
    public static final int ALARM_DEBUG_NOTIFICATION_ID = 9162192;

    /**
     * 5 * 60 * 1000 = 300000 ms. The product is computed as an int, which it fits easily, and then
     * widened to long.
     */
    public static final long SNOOZE_DURATION_MILLIS = 5 * 60 * 1000; // 5 minutes.
}
