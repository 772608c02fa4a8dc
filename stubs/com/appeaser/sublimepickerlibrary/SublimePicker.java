package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

/**
 * Stand-in for the Sublime picker library's picker view: the framework TimePicker with OK and
 * Cancel buttons that call the listener.
 */
public class SublimePicker extends LinearLayout {

    private final TimePicker timePicker;
    private final Button okButton;
    private final Button cancelButton;

    public SublimePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        timePicker = new TimePicker(context);
        okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        addView(timePicker);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancelButton);
        buttons.addView(okButton);
        addView(buttons);
    }

    /**
     * options is ignored, so only the time picker ever shows, unlike the library, where options
     * choose among date, time and recurrence pickers.
     */
    public void initializePicker(SublimeOptions options, final SublimeListenerAdapter listener) {
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDateTimeRecurrenceSet(SublimePicker.this, null, timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute(), SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelled();
            }
        });
    }
}
