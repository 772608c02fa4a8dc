/*
 * Builds one of two settings dialogs, chosen by the type stored in the arguments. TYPE_TIMER shows
 * a time picker that schedules an alarm for a later time today and saves the chosen time as
 * "HH:MM". Any other type inflates the caller's layout with OK and Cancel buttons, and
 * TYPE_LIMITED_TIME fills it with a seek bar and step buttons for a recording limit. The limit is
 * edited in minutes from 0 to 300 but stored in seconds, so setupLimitedTimeView divides by 60 on
 * load and saveLimitedTime multiplies by 60 on OK. durationSeekBar and limitedTimeView are set
 * only in setupLimitedTimeView, so the save and click handlers depend on it having run first.
 */
package com.dallavan.voicerecorder.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.dallavan.voicerecorder.receiver.Alarm;
import com.dallavan.voicerecorder.util.AppUtils;
import com.dallavan.voicerecorder.util.ToastHelper;

import go.audio.voicerecorder.R;

import java.util.Calendar;

/**
 * Dialog to show timer and limited time dialog
 */

public class TimerLimitDialog extends DialogFragment implements View.OnClickListener
{
    private int titleResId;
    private int layoutResId;
    private TextView limitedTimeView;
    private SharedPreferences prefs;
    private SeekBar durationSeekBar;
    private int dialogType;

    /**
     * Any other value, including the default 0 when no type is given, takes the layout path but
     * sets up no content and saves nothing on OK.
     */
    public static final int TYPE_LIMITED_TIME = 1;
    public static final int TYPE_TIMER = 2;

    public static TimerLimitDialog newInstanceWithLayout(int titleResId, int layoutResId, int type)
    {
        Bundle args = new Bundle();
        args.putInt("com.dallavan.keys.TITLE", titleResId);
        args.putInt("com.dallavan.keys.LAYOUT_ID", layoutResId);
        args.putInt("com.dallavan.keys.DIALOG_TYPE", type);
        TimerLimitDialog dialog = new TimerLimitDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Stores no title or layout, so layoutResId reads back as 0. Only TYPE_TIMER skips inflating
     * that layout, so this factory suits the timer.
     */
    public static TimerLimitDialog newInstanceOfType(int type)
    {
        Bundle args = new Bundle();
        args.putInt("com.dallavan.keys.DIALOG_TYPE", type);
        TimerLimitDialog dialog = new TimerLimitDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs = AppUtils.getPreferences(getActivity());
        titleResId = getArguments().getInt("com.dallavan.keys.TITLE", 0);
        layoutResId = getArguments().getInt("com.dallavan.keys.LAYOUT_ID", 0);
        dialogType = getArguments().getInt("com.dallavan.keys.DIALOG_TYPE", 0);

    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View dialogView;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        if (dialogType == TYPE_TIMER)
        {
            builder.setView(createTimePicker());
        }
        else
        {
            dialogView = getActivity().getLayoutInflater().inflate(layoutResId, null);
            TextView title = (TextView) dialogView.findViewById(R.id.text_title);
            // A zero id leaves whatever title text the layout already holds.
            if (titleResId != 0)
            {
                title.setText(titleResId);
            }
            setupContent(dialogView);
            // Cancel has a null listener, so it closes the dialog without writing any preference.
            builder.setView(dialogView).setPositiveButton(getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            saveLimitedTime(dialog);
                        }
                    }).setNegativeButton(getString(R.string.dialog_cancel), null);
        }
        return builder.create();
    }

    private SublimePicker createTimePicker()
    {
        SublimePicker sublimePicker = new SublimePicker(getActivity());
        SublimeOptions options = new SublimeOptions();
        options.setDisplayOptions(SublimeOptions.ACTIVATE_TIME_PICKER);
        options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);

        sublimePicker.initializePicker(options, new SublimeListenerAdapter()
        {
            @Override public void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker, SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule)
            {
                // The target keeps today's date and sets only the picked hour and minute, with
                // seconds zeroed. A time at or before now is rejected rather than moved to
                // tomorrow, and the picker stays open for another try.
                Calendar now = Calendar.getInstance();
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                if (now.before(calendar))
                {
                    Alarm.setAlarm(getActivity(), calendar.getTimeInMillis());
                    // Pads each part to two digits: hour 9 and minute 5 give "09:05", while 14 and
                    // 30 give "14:30".
                    String timer = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                    prefs.edit().putString("com.dallavan.keys.TIMER", timer).apply();
                    ToastHelper.show(getActivity(), getString(R.string.msg_timer_success, timer), Toast.LENGTH_SHORT);
                    dismiss();
                }
                else
                {
                    ToastHelper.show(getActivity(), R.string.msg_timer_error, Toast.LENGTH_LONG);
                }

            }

            @Override public void onCancelled()
            {
                // Cancelling the picker closes the dialog without setting an alarm or saving a
                // time.
                dismiss();
            }
        });

        return sublimePicker;
    }

    private void setupContent(View view)
    {
        switch (dialogType)
        {
            case TYPE_LIMITED_TIME:
                setupLimitedTimeView(view);
                break;
        }
    }

    private void saveLimitedTime(DialogInterface dialog)
    {
        switch (dialogType)
        {
            case TYPE_LIMITED_TIME:
                // Progress counts minutes; for example, 45 on the bar is stored as 2700 seconds.
                int duration = durationSeekBar.getProgress();
                if (duration > 0)
                {
                    prefs.edit().putInt("com.dallavan.keys.PREF_LIMITED_TIME", duration * 60).apply();
                    // getQuantityString chooses the plural form by duration and also fills it in
                    // as the format argument.
                    ToastHelper.show(getActivity(), getResources().getQuantityString(R.plurals.msg_limited_time, duration, duration),
                            Toast.LENGTH_SHORT);
                }
                else
                {
                    // Zero is still written, as 0 seconds, but with a different message from the
                    // one used for a positive limit.
                    prefs.edit().putInt("com.dallavan.keys.PREF_LIMITED_TIME", duration * 60).apply();
                    ToastHelper.show(getActivity(), R.string.msg_limited_time_zero, Toast.LENGTH_SHORT);
                }
                dialog.dismiss();
                break;
        }
    }

    /**
     * Setup content view for limited time
     * @param view the content view
     */
    private void setupLimitedTimeView(View view)
    {
        limitedTimeView = (TextView) view.findViewById(R.id.text_limited_time);
        durationSeekBar = (SeekBar) view.findViewById(R.id.seek_bar_duration);
        // Converts stored seconds back to minutes; 5400 gives 90, and integer division drops
        // leftover seconds, so 150 gives 2.
        int limitTime = prefs.getInt("com.dallavan.keys.PREF_LIMITED_TIME", 0) / 60;
        limitedTimeView.setText(getResources().getQuantityString(R.plurals.limited_time, limitTime, limitTime));
        // The max is set before the progress because setProgress clamps to the current max; with
        // the default of 100, a stored 150 minutes would show as 100.
        durationSeekBar.setMax(300);
        durationSeekBar.setProgress(limitTime);
        // The listener is attached after the initial setProgress, so the starting label comes from
        // the explicit setText above, and the listener keeps the label in step afterwards.
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                limitedTimeView.setText(getResources().getQuantityString(R.plurals.limited_time, progress, progress));
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        // These two buttons are the only views that register this class as their click listener,
        // so onClick below handles only them.
        view.findViewById(R.id.btn_increase).setOnClickListener(this);
        view.findViewById(R.id.btn_decrease).setOnClickListener(this);
    }

    @Override public void onClick(View v)
    {
        int progress;
        switch (v.getId())
        {
            case R.id.btn_decrease:
                progress = durationSeekBar.getProgress();
                // Stops at 0; the pre-decrement makes the new value the one shown by both the bar
                // and the label.
                if (progress > 0)
                {
                    durationSeekBar.setProgress(--progress);
                    limitedTimeView.setText(getResources().getQuantityString(R.plurals.limited_time, progress, progress));
                }
                break;
            case R.id.btn_increase:
                progress = durationSeekBar.getProgress();
                // Stops at 300, the same bound given to setMax, so each press moves exactly one
                // minute within range.
                if (progress < 300)
                {
                    durationSeekBar.setProgress(++progress);
                    limitedTimeView.setText(getResources().getQuantityString(R.plurals.limited_time, progress, progress));
                }
                break;
        }
    }
}
