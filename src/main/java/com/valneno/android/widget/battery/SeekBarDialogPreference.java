/*
 * Edits an integer preference with a seek bar shown in a dialog, its bounds, step and unit suffix
 * taken from XML attributes. The bar always runs from 0 to maxValue - minValue, and currentValue
 * holds the offset from minValue. minValue is added back wherever the value is shown, reported or
 * persisted. onCreateDialogView restores the persisted value into the bar, onProgressChanged snaps
 * and displays user moves, and onClick persists only on the positive button.
 */
package com.valneno.android.widget.battery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class SeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    /**
     * maxValue and minValue default to 0 and step to 1 when the attributes are absent; unit may be
     * null and then shows as nothing.
     */
    public final int maxValue;
    public final int minValue;
    public final int step;
    public final String unit;
    public SeekBar seekBar = null;
    public TextView valueText = null;
    /**
     * Offset from minValue: with minValue 10 a real value of 25 is held as 15.
     */
    public int currentValue = 0;

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // get max and min value
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SeekBarDialogPreference);
        maxValue = typedArray.getInteger(R.styleable.SeekBarDialogPreference_maxValue, 0);
        minValue = typedArray.getInteger(R.styleable.SeekBarDialogPreference_minValue, 0);
        step = typedArray.getInteger(R.styleable.SeekBarDialogPreference_step, 1);
        unit = typedArray.getString(R.styleable.SeekBarDialogPreference_unit);
        typedArray.recycle();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Turns the offset back into the real value, so 15 with minValue 10 stores 25.
            if (shouldPersist()) persistInt(currentValue + minValue);
        }
        super.onClick(dialog, which);
    }

    @Override
    public View onCreateDialogView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.seekbardialogpreference_layout, null);
        //find seek-bar
        seekBar = view.findViewById(R.id.seekbar);
        valueText = view.findViewById(R.id.valueText);
        //restore value
        currentValue = getPersistedInt(minValue) - minValue;
        //set change listener
        seekBar.setOnSeekBarChangeListener(this);
        //set step
        seekBar.setKeyProgressIncrement(step);
        // set max
        seekBar.setMax(maxValue - minValue);
        //set value
        seekBar.setProgress(currentValue);
        valueText.setText(String.format(Locale.ENGLISH, "%d%s", currentValue + minValue, unit == null ? "" : unit));
        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // A step below 1 keeps the raw progress and never divides by it; the snap changes only
            // the shown and reported value, and the thumb stays where it was dragged.
            if (step >= 1) {
                // Rounds to the nearest step, so with step 5 a progress of 7 becomes 5 and 9 becomes 10.
                currentValue = Math.round((float) progress / step) * step;
            } else currentValue = progress;
            valueText.setText(String.format(Locale.ENGLISH, "%d%s", currentValue + minValue,
                    unit == null ? "" : unit));
            // The listener gets the real value, with minValue added back as onClick stores it.
            callChangeListener(currentValue + minValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
