/*
 * Drives the copy puzzle used by StringMatchActivity: five labels get random numbers, and five
 * edit boxes must be filled with the same texts, box by box. The constructor only binds the views;
 * randomize must be called afterwards to set the labels and attach the listeners. Each box's
 * listener records its current text in finalTexts, moves focus on to the next box and checks for a
 * win. It finishes the activity when all five boxes match their labels.
 */
package com.lorvirio.genius.activities.puzzles;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvirio.genius.R;

import java.util.Random;

class ViewHolder
{
    private TextView[] labelTexts;
    private EditText[] editTexts;
    /**
     * Latest text of each edit box, by index; an entry stays null until that box is first edited,
     * and a null entry never matches a label.
     */
    private String[] finalTexts;
    private Context context;
    private Activity activity;

    ViewHolder(Activity activity, Context context, View view) {
        labelTexts = new TextView[5];
        editTexts = new EditText[5];
        finalTexts = new String[5];

        this.context = context;

        this.activity = activity;

        labelTexts[0] = view.findViewById(R.id.char1);
        labelTexts[1] = view.findViewById(R.id.char2);
        labelTexts[2] = view.findViewById(R.id.char3);
        labelTexts[3] = view.findViewById(R.id.char4);
        labelTexts[4] = view.findViewById(R.id.char5);

        editTexts[0] = view.findViewById(R.id.edittext1);
        editTexts[1] = view.findViewById(R.id.edittext2);
        editTexts[2] = view.findViewById(R.id.edittext3);
        editTexts[3] = view.findViewById(R.id.edittext4);
        editTexts[4] = view.findViewById(R.id.edittext5);

    }

    protected void randomize() {
        Random random = new Random();
        for (int i = 0; i < 5; i++) {
            // Each label gets one random number as its text, and the matching box must hold
            // exactly this text.
            labelTexts[i].setText(Math.abs(random.nextInt()) % 9 + "");
        }

        editTexts[0].requestFocus();

        // The five watchers differ only in index: box i stores its text into finalTexts[i] and,
        // when that text is not empty, passes focus to box i+1, with box 4 wrapping to box 0.
        editTexts[0].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Stored before the empty check, so deleting a box's text also clears its entry
                // and undoes an earlier match.
                finalTexts[0] = charSequence.toString();
                if (!charSequence.toString().isEmpty())
                {
                    editTexts[1].requestFocus();
                    // The win check runs after every non-empty edit in any box, so the puzzle ends
                    // on whichever edit completes the fifth match, in whatever order the boxes
                    // were filled.
                    if (isWin())
                        activity.finish();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editTexts[1].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalTexts[1] = charSequence.toString();

                if (!charSequence.toString().isEmpty())
                {
                    editTexts[2].requestFocus();
                    if (isWin())
                        activity.finish();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editTexts[2].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalTexts[2] = charSequence.toString();
                if (!charSequence.toString().isEmpty())
                {
                    editTexts[3].requestFocus();
                    if (isWin())
                        activity.finish();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editTexts[3].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalTexts[3] = charSequence.toString();
                if (!charSequence.toString().isEmpty())
                {
                    editTexts[4].requestFocus();
                    if (isWin())
                        activity.finish();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editTexts[4].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalTexts[4] = charSequence.toString();
                if (!charSequence.toString().isEmpty())
                {
                    editTexts[0].requestFocus();
                    if (isWin())
                        activity.finish();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * Counts exact string matches; e.g. labels "4","0","8","2","5" need finalTexts
     * "4","0","8","2","5", while a box holding "44" or one never edited keeps correct below 5.
     */
    private boolean isWin() {
        int correct = 0;
        for (int i = 0; i < 5; i++) {
            String text = labelTexts[i].getText().toString();
            if (text.equals(finalTexts[i]))
                    correct++;
        }

        return correct == 5;
    }
}
