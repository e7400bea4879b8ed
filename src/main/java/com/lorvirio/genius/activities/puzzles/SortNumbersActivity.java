/*
 * Runs a tile-sorting puzzle in which nine tiles show numbers in shuffled order and the user swaps
 * pairs of tiles until they read 1 to 9, at which point the activity finishes. onCreate reads
 * whether the puzzle may be cancelled, builds the nested ViewHolder over sort_numbers_view and
 * shuffles it. It then either loads a banner ad (cancellable) or logs that the puzzle is ringing.
 * The ViewHolder keeps the tile views and the two-tap selection state, and each tile's click feeds
 * selectOrSwap.
 */
package com.lorvirio.genius.activities.puzzles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.R;
import com.lorvirio.genius.data.GlobalData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

public class SortNumbersActivity extends Activity
{
    private static final String TAG = "SortNumbersActivity";
    private ViewHolder viewHolder;
    /**
     * When false, back presses are ignored and no ad is shown; it is false whenever the launching
     * intent lacks the extra.
     */
    private boolean cancellable = false;
    private FirebaseAnalytics firebaseAnalytics;
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort_numbers);
        Log.d(TAG, "Starting sort numbers activity");

        cancellable = getIntent().getBooleanExtra(Constants.PUZZLE_CANCELLABLE_INTENT_EXTRA, false);
        viewHolder = new ViewHolder(this, getApplicationContext(), findViewById(R.id.sort_numbers_view));
        viewHolder.randomize();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // Find and fill google ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        if (cancellable) {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent("show_ad_sort_numbers", GlobalData.getBundle());
            }

            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent("puzzle_sort_numbers_ringing", GlobalData.getBundle());
            }
        }

    }

    /**
     * Holds the nine tiles and their number labels, index for index, plus a two-tap selection: the
     * first tap marks a tile, the second swaps its label with the marked one.
     */
    class ViewHolder
    {
        private CardView[] cardViews;
        private TextView[] textViews;
        /**
         * isSelected and selectedIndex change together: selectedIndex is -1 whenever no tile is
         * marked.
         */
        private boolean isSelected = false;
        private int selectedIndex = -1;
        private Context context;
        private Activity activity;

        ViewHolder(final Activity activity, Context context, View container)
        {
            cardViews = new CardView[9];
            textViews = new TextView[9];
            this.context = context;
            this.activity = activity;

            cardViews[0] = container.findViewById(R.id.tile_1);
            cardViews[1] = container.findViewById(R.id.tile_2);
            cardViews[2] = container.findViewById(R.id.tile_3);
            cardViews[3] = container.findViewById(R.id.tile_4);
            cardViews[4] = container.findViewById(R.id.tile_5);
            cardViews[5] = container.findViewById(R.id.tile_6);
            cardViews[6] = container.findViewById(R.id.tile_7);
            cardViews[7] = container.findViewById(R.id.tile_8);
            cardViews[8] = container.findViewById(R.id.tile_9);

            textViews[0] = container.findViewById(R.id.text_1);
            textViews[1] = container.findViewById(R.id.text_2);
            textViews[2] = container.findViewById(R.id.text_3);
            textViews[3] = container.findViewById(R.id.text_4);
            textViews[4] = container.findViewById(R.id.text_5);
            textViews[5] = container.findViewById(R.id.text_6);
            textViews[6] = container.findViewById(R.id.text_7);
            textViews[7] = container.findViewById(R.id.text_8);
            textViews[8] = container.findViewById(R.id.text_9);

            for (int i = 0; i < 9; i++)
            {
                // Copied into a final local so each listener keeps its own tile index rather than
                // the loop variable.
                final int index = i;
                cardViews[i].setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        selectOrSwap(index);
                    }
                });
            }
        }

        private void randomize()
        {
            Random random = new Random();
            // Shuffles by twenty swaps of two randomly chosen tiles; a pair with the same index is
            // skipped, so fewer than twenty swaps may take effect.
            for (int i = 0; i < 20; i++)
            {
                int a = Math.abs(random.nextInt()) % 9;
                int b = Math.abs(random.nextInt()) % 9;
                swapText(a, b);
            }
        }

        private void swapText(int a, int b)
        {
            if (a == b)
                return;

            CharSequence textA = textViews[a].getText();
            textViews[a].setText(textViews[b].getText());
            textViews[b].setText(textA);
        }

        /**
         * Tile i must show exactly the text of the number i+1, so the order 1 to 9 from tile_1 to
         * tile_9 is the only winning state.
         */
        private boolean isWin()
        {
            for (int i = 0; i < 9; i++)
            {
                if (!textViews[i].getText().toString().equals(Integer.toString(i+1)))
                    return false;
            }
            return true;
        }

        private void selectOrSwap(int index)
        {
            // First tap: remember the tile and colour it green.
            if (!isSelected)
            {
                selectedIndex = index;
                isSelected = true;
                cardViews[index].setCardBackgroundColor(Color.GREEN);
            }
            else
            {
                // Second tap: restore the marked tile's background, swap the two labels and clear
                // the selection. Tapping the same tile twice just unmarks it, because swapText
                // ignores equal indexes. E.g. if the first two tiles show "2" and "1" and the rest
                // are in order, tapping one and then the other swaps them and the activity
                // finishes.
                if (selectedIndex >= 0 && selectedIndex < 9)
                    cardViews[selectedIndex].setCardBackgroundColor(context.getResources().getColor(R.color.alarmBackground));

                swapText(selectedIndex, index);
                selectedIndex = -1;
                isSelected = false;

                if (isWin())
                {
                    if (activity != null)
                        activity.finish();
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // A non-cancellable puzzle swallows the back press, so back cannot leave it; the holder's
        // win check is what finishes it.
        if (cancellable) {
                super.onBackPressed();
        }
    }
}
