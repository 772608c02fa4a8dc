/*
 * Runs the recorder's home screen. It starts and stops RecordService through intents, and it
 * mirrors the service's state on a record button and a time label. Its toolbar menus set the
 * output format, bitrate, a timer and a time limit. Recording settings live in shared preferences
 * loaded in onCreate, so prefs must exist before onViewCreated builds the toolbar. The saved
 * format decides both the toolbar icon and which bitrate list is offered, and picking a new format
 * resets the saved bitrate. Every settings menu except rating is refused while
 * RecordService.isRecording is true.
 */
package com.dallavan.voicerecorder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.util.AppUtils;
import com.dallavan.voicerecorder.util.ToastHelper;
import com.dallavan.voicerecorder.receiver.Alarm;
import com.dallavan.voicerecorder.service.RecordService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import go.audio.voicerecorder.R;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private SharedPreferences prefs;
    /**
     * Set only when the host is a MainActivity; otherwise it stays null.
     */
    private MainActivity activity = null;
    private ImageView startButton;
    private View stopButton;
    private TextView timeText;
    /**
     * Kept after showRecordingState starts it, so that showIdleState can stop the running frame
     * animation.
     */
    private AnimationDrawable recordAnimation;
    /**
     * Toolbar format item whose icon updateFormatIcon swaps; assigned in setupToolbar before any
     * call to updateFormatIcon.
     */
    private MenuItem formatItem;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainActivity) {
            this.activity = (MainActivity) getActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prefs = AppUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar is set up first because it reads prefs and assigns formatItem. The buttons
        // come last so their first state matches whether a recording is already running, for
        // example when the view is rebuilt during a recording.
        setHasOptionsMenu(true);
        setupToolbar((Toolbar) view.findViewById(R.id.toolbar));
        loadAd(view);
        initRecordButtons(view);
    }

    private void loadAd(View view) {
        final AdView adView = (AdView) view.findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // A failed load hides the banner with GONE, so it takes no layout space.
                adView.setVisibility(View.GONE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void initRecordButtons(View view) {
        timeText = (TextView) view.findViewById(R.id.text_time_record);
        startButton = (ImageView) view.findViewById(R.id.btn_start_record);
        stopButton = view.findViewById(R.id.btn_stop_record);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        // The starting state comes from the service's static flag rather than from fragment state,
        // so reopening the screen mid-recording shows the animated button and the stop button.
        if (RecordService.isRecording)
            showRecordingState();
        else
            showIdleState();
    }

    private void setupToolbar(Toolbar toolbar) {
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.menu_home);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleMenuItem(item);
            }
        });
        formatItem = toolbar.getMenu().findItem(R.id.action_format);
        // The format defaults to 1 when none was ever chosen, which shows the MP3 icon and later
        // offers the MP3 bitrate list.
        int fileType = prefs.getInt("com.dallavan.keys.PREF_FORMAT", 1);
        updateFormatIcon(fileType);
    }

    private void updateFormatIcon(int fileType) {
        // Values 0 to 3 map to the 3GPP, MP3, M4A and WAV icons; any other value leaves the
        // current icon unchanged.
        switch (fileType) {
            case 0:
                formatItem.setIcon(R.drawable.ic_format_3gpp);
                break;
            case 1:
                formatItem.setIcon(R.drawable.ic_format_mp3);
                break;
            case 2:
                formatItem.setIcon(R.drawable.ic_format_m4a);
                break;
            case 3:
                formatItem.setIcon(R.drawable.ic_format_wav);
                break;
        }

    }

    private boolean handleMenuItem(MenuItem item) {
        // Rating is handled before the recording check, so it stays available during a recording.
        if (item.getItemId() == R.id.action_rate) {
            AppUtils.openMarket(getActivity(), getActivity().getPackageName());
            return true;
        }
        // Every other item is consumed with a toast while recording, so format, bitrate and timer
        // can't change mid-recording.
        if (RecordService.isRecording) {
            ToastHelper.show(getActivity(), R.string.msg_cannot_setting_menu, Toast.LENGTH_SHORT);
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_format:
                showFormatDialog();
                // the format item is reported as not consumed
                return false;
            case R.id.action_bitrate:
                // The bitrate list depends on the saved format, so the choices offered change
                // after a format change.
                showBitrateDialog(getBitrateArrayRes());
                break;
            case R.id.action_timer: {
                String timer = prefs.getString("com.dallavan.keys.TIMER", "");
                // An empty TIMER string means no timer is set (deleteTimer writes it back to
                // empty), so the dialog creates a new one. Otherwise the existing value is shown
                // with edit and delete choices.
                if ("".equals(timer)) {
                    TimerLimitDialog.newInstanceOfType(TimerLimitDialog.TYPE_TIMER).show(getActivity().getSupportFragmentManager(), null);
                } else {
                    showTimerDialog(timer);
                }
                break;
            }
            case R.id.action_limited_time:
                TimerLimitDialog.newInstanceWithLayout(R.string.limited_time, R.layout.dialog_limited_time, TimerLimitDialog.TYPE_LIMITED_TIME).show(getActivity().getSupportFragmentManager(), null);
                break;
            default:
                return false;
        }
        return true;
    }

    private void showFormatDialog() {
        final String[] fileTypes = getResources().getStringArray(R.array.list_file_type);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_title_bar, null);
        ((TextView) v.findViewById(R.id.text_title)).setText(R.string.menu_format);

        // Pre-selects the saved format, defaulting to 1 as in setupToolbar; the tapped list index
        // is itself the stored value.
        final int selectedFormat = prefs.getInt("com.dallavan.keys.PREF_FORMAT", 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setCustomTitle(v);
        builder.setSingleChoiceItems(R.array.list_file_type, selectedFormat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped index is saved as the format. In the same editor the bitrate index
                // and value both go back to 0, since the old index referred to the previous
                // format's list.
                updateFormatIcon(which);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("com.dallavan.keys.PREF_FORMAT", which).apply();
                edit.putInt("com.dallavan.keys.PREF_BITRATE", 0);
                edit.putInt("com.dallavan.keys.PREF_BITRATE_VALUE", 0).apply();
                ToastHelper.show(getActivity(), getString(R.string.msg_set_file_type_success, fileTypes[which]), Toast.LENGTH_SHORT);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showBitrateDialog(final int arrayId) {
        final String[] values = getResources().getStringArray(arrayId);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_title_bar, null);
        ((TextView) v.findViewById(R.id.text_title)).setText(R.string.menu_bitrate);

        // The list position is stored apart from the numeric bitrate taken from the entry text.
        int selectedBitrate = prefs.getInt("com.dallavan.keys.PREF_BITRATE", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setCustomTitle(v);
        builder.setSingleChoiceItems(arrayId, selectedBitrate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The value is the text before the first space of the chosen entry. An entry such
                // as "128 kbps" stores 128 as PREF_BITRATE_VALUE and its position as PREF_BITRATE.
                int value = Integer.parseInt(values[which].split(" ")[0]);
                prefs.edit().putInt("com.dallavan.keys.PREF_BITRATE", which).apply();
                prefs.edit().putInt("com.dallavan.keys.PREF_BITRATE_VALUE", value).apply();
                ToastHelper.show(getActivity(), getString(R.string.msg_set_bitrate_success, value), Toast.LENGTH_SHORT);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private int getBitrateArrayRes() {
        int fileType = prefs.getInt("com.dallavan.keys.PREF_FORMAT", 1);
        int arrayId;
        // Format 3 selects the WAV list, 1 the MP3 list and 2 the M4A list; 0 and any unknown
        // value fall back to the 3GPP list.
        switch (fileType) {
            case 3:
                arrayId = R.array.list_bitrate_wav;
                break;
            case 1:
                arrayId = R.array.list_bitrate_mp3;
                break;
            case 2:
                arrayId = R.array.list_bitrate_m4a;
                break;
            case 0:
            default:
                arrayId = R.array.list_bitrate_3gpp;
                break;
        }
        return arrayId;
    }

    private void showTimerDialog(String timer) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_title_bar, null);
        ((TextView) v.findViewById(R.id.text_title)).setText(R.string.menu_timer);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setCustomTitle(v);
        // The stored timer string is inserted unchanged into the msg_timer text.
        builder.setMessage(getString(R.string.msg_timer, timer));
        builder.setPositiveButton(R.string.edit_timer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Editing reopens the same TimerLimitDialog type that creates a timer.
                TimerLimitDialog.newInstanceOfType(TimerLimitDialog.TYPE_TIMER).show(getActivity().getSupportFragmentManager(), null);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.delete_timer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTimer();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void deleteTimer() {
        // Deletion asks for confirmation; the cancel button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle2);
        builder.setMessage(getString(R.string.confirm_delete_timer));
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The scheduled alarm is cancelled before TIMER is cleared, after which
                // handleMenuItem treats the timer as unset.
                Alarm.cancelAlarm(getActivity());
                prefs.edit().putString("com.dallavan.keys.TIMER", "").apply();
                ToastHelper.show(getActivity(), R.string.delete_timer_success, Toast.LENGTH_LONG);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    /**
     * Swaps the button background for the frame animation and starts it. It uses views from
     * initRecordButtons, so it must run only after onViewCreated.
     */
    public void showRecordingState() {
        startButton.setBackgroundResource(R.drawable.btn_record_anim);
        recordAnimation = (AnimationDrawable) startButton.getBackground();
        recordAnimation.start();
        stopButton.setVisibility(View.VISIBLE);
    }


    /**
     * Hides the stop button, stops any running animation, restores the static button image and
     * resets the time label after a delay.
     */
    public void showIdleState() {
        stopButton.setVisibility(View.GONE);
        if (recordAnimation != null && recordAnimation.isRunning()) {
            recordAnimation.stop();
        }
        startButton.setBackgroundResource(R.drawable.btn_record_1);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The reset is posted to the label's queue, so setText runs on the UI thread 1000
                // ms later. The final time stays visible for a second before start_time returns.
                timeText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timeText.setText(R.string.start_time);
                    }
                }, 1000);
            }
        });
        thread.start();
    }

    /**
     * Sets the time label text; the stop check in onClick compares this text against start_time.
     */
    public void setTimeText(String time) {
        timeText.setText(time);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_start_record:
                // A start tap is ignored while recording. The label is reset to start_time at
                // once, so the stop check below treats the time as not yet advanced.
                if (!RecordService.isRecording) {
                    intent = new Intent(getActivity(), RecordService.class);
                    intent.setAction(RecordService.ACTION_START_RECORD);
                    getActivity().startService(intent);
                    timeText.setText(getString(R.string.start_time));
                }
                break;
            case R.id.btn_stop_record:
                // Stop is sent only while recording and only after the label has moved off
                // start_time. A stop tap before the displayed time first changes is ignored.
                if (RecordService.isRecording && !timeText.getText().toString().equals(getString(R.string.start_time))) {
                    intent = new Intent(getActivity(), RecordService.class);
                    intent.setAction(RecordService.ACTION_STOP_RECORD);
                    getActivity().startService(intent);
                }
                break;
        }

    }
}
