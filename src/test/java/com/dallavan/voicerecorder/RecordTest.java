/*
 * Robolectric tests that drive MainActivity, RecordService, the widget and the timer alarm through
 * whole recordings, then check the output files byte by byte against the samples in
 * Host.microphone. Format and bitrate are read from preferences, set either through
 * AppUtils.getPreferences or by tapping the toolbar menus, and a recording picks them up when it
 * starts. RecordService.isRecording and elapsedSeconds are static fields that these tests do not
 * reset. A test that forces isRecording to true therefore sets it back to false, and most tests
 * that start a recording stop it and wait for the service to stop itself. morning() moves the
 * default time zone, and restoreZone puts it back after every test.
 */
package com.dallavan.voicerecorder;

import android.app.AlarmManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.SublimePicker;

import com.dallavan.voicerecorder.dialog.RecordListFragment;
import com.dallavan.voicerecorder.receiver.RecorderWidgetProvider;
import com.dallavan.voicerecorder.service.RecordService;
import com.dallavan.voicerecorder.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import go.audio.voicerecorder.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @Test
    public void recordsMp3FromStartToStopIntoTheList() throws Exception {
        Host.device();
        // One recording is already in the store, so the list below holds 2 items and the new
        // recording must come first, at position 0.
        Host.add("older.mp3", 1000);
        MainActivity activity = Host.open();
        RecordService service = Host.startRecording(activity);
        assertTrue(RecordService.isRecording);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_stop_record).getVisibility());
        // With PREF_HIDE_NOTIFY_ICON unset, the foreground notification keeps default priority;
        // hiddenNotifyIconKeepsTheNotificationAtMinimumPriority covers the other case.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(NotificationCompat.PRIORITY_DEFAULT, notification.priority);

        // Refused while the clock shows 00:00.
        activity.findViewById(R.id.btn_stop_record).performClick();
        // No service intent was sent, so the refusal happens in the activity before anything
        // reaches RecordService.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(RecordService.isRecording);

        // Unlike the click above, this stop goes through, since the Stop button is gone
        // afterwards; it returns the finished file.
        File file = Host.stopAfter(activity, service, 2);

        // No format or bitrate preference is set, so the defaults give MP3 at 128 kbps, and the
        // name carries both as its suffix.
        assertTrue(file.getName().endsWith("_128kbps.mp3"));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_stop_record).getVisibility());
        byte[] mp3 = Files.readAllBytes(file.toPath());
        // MPEG-1 layer III frames at 128 kbps, 44.1 kHz, mono, each 1152 of the input's samples.
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xFB, mp3[1] & 0xFF);
        // The high nibble of byte 2 is the bitrate index, and 9 means 128 kbps for MPEG-1 Layer
        // III; the sample rate bits are not checked.
        assertEquals(0x90, mp3[2] & 0xF0);
        // The top two bits of byte 3 are the channel mode, and 11 means mono.
        assertEquals(0xC0, mp3[3] & 0xC0);
        // A 128 kbps frame at 44.1 kHz is 144 × 128000 / 44100 ≈ 417.96 bytes, so 417 or 418 with
        // padding, and length / 417 counts frames. For example, 88200 samples give 88200 / 1152 =
        // 76 expected frames, and the tolerance of 2 absorbs padding and rounding at the ends.
        int frames = mp3.length / 417;
        assertTrue(Math.abs(frames - Host.microphone.size() / 1152) <= 2);

        // Tab 1 is the recordings list, and it already shows the new file without reopening the
        // activity.
        RecyclerView list = ((RecordListFragment) Host.tab(activity, 1)).getView().findViewById(R.id.rv_record);
        assertEquals(2, list.getAdapter().getItemCount());
        // Item views exist only after the list has laid out, so queued main-thread work runs
        // before position 0 is read.
        Host.idle();
        // The row title is the file name without its .mp3 extension.
        assertEquals(file.getName().replace(".mp3", ""), ((TextView) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.text_title)).getText().toString());
        // AppUtils.getRecordings also has the new file first, matching the list order.
        assertEquals(file.getPath(), AppUtils.getRecordings(activity).get(0).getPath());
    }

    /**
     * A microphone that opens at no rate, sample format or channel layout.
     */
    @Implements(AudioRecord.class)
    public static class UnusableMicrophone {
        @Implementation
        protected static int getMinBufferSize(int sampleRate, int channelConfig, int audioFormat) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    @Config(shadows = UnusableMicrophone.class)
    public void aMicrophoneThatCannotOpenLeavesRecordingOffAndRecordUsable() {
        MainActivity activity = Host.launch();
        Host.startRecording(activity);
        assertFalse(RecordService.isRecording);
        assertEquals(activity.getString(R.string.msg_not_support_record), ShadowToast.getTextOfLatestToast());
        // A second tap still sends a start intent to RecordService, so the failed attempt left the
        // start button working.
        activity.findViewById(R.id.btn_start_record).performClick();
        assertEquals(RecordService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void anEncoderThatCannotWriteHandsTheRecordingToTheRecorderUntilStop() throws Exception {
        MainActivity activity = Host.launch();
        // The store folder lies under a file, so the encoder cannot open its output.
        File blocker = File.createTempFile("store", null);
        AppUtils.getPreferences(activity).edit()
                .putString("com.dallavan.keys.PREF_STORE_PATH", blocker.getPath() + "/records").apply();
        RecordService service = Host.startRecording(activity);
        // The encoding thread ends once MediaRecorder has taken over.
        Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("AudioRecorder Thread")));
        TextView time = activity.findViewById(R.id.text_time_record);
        // The clock reaching 00:01 shows the timer keeps counting after MediaRecorder took over
        // from the failed encoder.
        Host.waitFor(() -> time.getText().toString().equals("00:01"));
        assertTrue(RecordService.isRecording);
        // The service has not stopped itself, so the fallback recording goes on until Stop is
        // tapped.
        assertFalse(shadowOf(service).isStoppedBySelf());

        activity.findViewById(R.id.btn_stop_record).performClick();
        // The click only queues a stop intent; delivering it is what makes the service stop
        // recording and call stopSelf.
        Host.runServices(RecordService.class);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_stop_record).getVisibility());
    }

    @Test
    public void recordsWavAsPcmOfTheInput() throws Exception {
        MainActivity activity = Host.launch();
        // Format 3 is WAV, as the format dialog test shows through the menu icon.
        AppUtils.getPreferences(activity).edit().putInt("com.dallavan.keys.PREF_FORMAT", 3).apply();
        File file = Host.record(activity, 1);

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // This is the 44-byte RIFF/WAVE header, little-endian; offset 4 holds the file length
        // minus the 8 bytes of the RIFF tag and that field itself.
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        // Offset 20 is the audio format, where 1 means uncompressed PCM; offset 24 is the sample
        // rate and offset 34 the bits per sample.
        assertEquals(1, wav.getShort(20));
        assertEquals(44100, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        // Offset 40 is the data length at 2 bytes per 16-bit sample, so, for example, 44100
        // samples make 88200 bytes.
        assertEquals(2 * Host.microphone.size(), wav.getInt(40));
        // Samples follow from offset 44 unchanged, so sample i sits at 44 + 2i.
        for (int i = 0; i < Host.microphone.size(); i++) {
            assertEquals((short) Host.microphone.get(i), wav.getShort(44 + 2 * i));
        }
    }

    @Test
    public void recordsM4aAnd3gppThroughCodecAndMuxer() throws Exception {
        MainActivity activity = Host.launch();
        // Format 2 runs first, then format 0; the file names show 2 is M4A at 128 kbps and 0 is
        // 3GPP at 5 kbps.
        for (int format : new int[]{2, 0}) {
            AppUtils.getPreferences(activity).edit().putInt("com.dallavan.keys.PREF_FORMAT", format).apply();
            File file = Host.record(activity, 1);
            assertTrue(file.getName().endsWith(format == 2 ? "_128kbps.m4a" : "_5kbps.3gpp"));
            // The host's codec passes the samples through, and its muxer writes them as given.
            ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // The file has no header, so it is exactly the samples at 2 bytes each, and its last 2
            // bytes are the last sample.
            assertEquals(2 * Host.microphone.size(), data.capacity());
            assertEquals((short) Host.microphone.get(Host.microphone.size() - 1), data.getShort(data.capacity() - 2));
            // The recording count is 1 after the M4A pass and 2 after the 3GPP pass, so each pass
            // adds exactly one file.
            assertEquals(1, AppUtils.getRecordings(activity).size() - (format == 2 ? 0 : 1));
        }
    }

    @Test
    public void hiddenNotifyIconKeepsTheNotificationAtMinimumPriority() throws Exception {
        MainActivity activity = Host.launch();
        AppUtils.getPreferences(activity).edit().putBoolean("com.dallavan.keys.PREF_HIDE_NOTIFY_ICON", true).apply();
        RecordService service = Host.startRecording(activity);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // PREF_HIDE_NOTIFY_ICON lowers the foreground notification to PRIORITY_MIN, where the MP3
        // test sees PRIORITY_DEFAULT.
        assertEquals(NotificationCompat.PRIORITY_MIN, notification.priority);
        // The service is stopped directly, and waiting for stopSelf lets its background work end
        // before the next test.
        service.stopRecording();
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void formatAndBitrateDialogsSetWhatTheNextRecordingUses() throws Exception {
        MainActivity activity = Host.launch();
        // This is the toolbar of tab 0, whose format item shows the icon of the chosen format.
        Toolbar toolbar = Host.tab(activity, 0).getView().findViewById(R.id.toolbar);
        Host.menu(activity, 0, R.id.action_bitrate);
        // Item 4 of the bitrate list is 192 kbps, as the stored value shows.
        Host.choose(4);
        assertEquals(192, AppUtils.getPreferences(activity).getInt("com.dallavan.keys.PREF_BITRATE_VALUE", 0));

        File file = Host.record(activity, 1);
        assertTrue(file.getName().endsWith("_192kbps.mp3"));
        // Bitrate index 0xB is 192 kbps for MPEG-1 Layer III, so the encoder used the new setting.
        assertEquals(0xB0, Files.readAllBytes(file.toPath())[2] & 0xF0);

        Host.menu(activity, 0, R.id.action_format);
        Host.choose(3);
        assertEquals(3, AppUtils.getPreferences(activity).getInt("com.dallavan.keys.PREF_FORMAT", 0));
        // Choosing WAV, which has no bitrate, also resets the stored bitrate to 0.
        assertEquals(0, AppUtils.getPreferences(activity).getInt("com.dallavan.keys.PREF_BITRATE_VALUE", -1));
        assertEquals(R.drawable.ic_format_wav,
                shadowOf(toolbar.getMenu().findItem(R.id.action_format).getIcon()).getCreatedFromResId());

        // The flag is forced here to check that the menu refuses settings during a recording, and
        // it is set back after so later tests see it false.
        RecordService.isRecording = true;
        Host.menu(activity, 0, R.id.action_format);
        assertEquals(activity.getString(R.string.msg_cannot_setting_menu), ShadowToast.getTextOfLatestToast());
        RecordService.isRecording = false;
    }

    @Test
    public void rateOpensTheStorePage() {
        MainActivity activity = Host.launch();
        Host.menu(activity, 0, R.id.action_rate);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=go.audio.voicerecorder", intent.getDataString());
    }

    @Test
    public void limitedTimeDialogSetsMinutesWithinBounds() {
        MainActivity activity = Host.launch();
        Host.menu(activity, 0, R.id.action_limited_time);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.seek_bar_duration);
        TextView text = dialog.findViewById(R.id.text_limited_time);
        // Decreasing from 0 stays at 0, the lower bound.
        dialog.findViewById(R.id.btn_decrease).performClick();
        assertEquals(0, seekBar.getProgress());
        seekBar.setProgress(299);
        dialog.findViewById(R.id.btn_increase).performClick();
        // Two increases from 299 give 300, not 301, because 300 minutes is the upper bound.
        dialog.findViewById(R.id.btn_increase).performClick();
        assertEquals(300, seekBar.getProgress());
        assertEquals("300 minutes", text.getText().toString());
        dialog.findViewById(R.id.btn_decrease).performClick();
        Host.button(DialogInterface.BUTTON_POSITIVE);
        // The limit is stored in seconds: 299 minutes × 60 = 17940.
        assertEquals(299 * 60, AppUtils.getPreferences(activity).getInt("com.dallavan.keys.PREF_LIMITED_TIME", 0));
    }

    @Test
    public void recordingStopsByItselfAtTheLimit() throws Exception {
        MainActivity activity = Host.launch();
        // PREF_LIMITED_TIME is in seconds, so a limit of 1 makes the service stop itself almost at
        // once.
        AppUtils.getPreferences(activity).edit().putInt("com.dallavan.keys.PREF_LIMITED_TIME", 1).apply();
        RecordService service = Host.startRecording(activity);
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(RecordService.isRecording);
        assertEquals(0, RecordService.elapsedSeconds);
        // More than a second after the stop, elapsedSeconds is still 0, so the counter ended with
        // the recording instead of running on.
        Thread.sleep(1200);
        assertEquals(0, RecordService.elapsedSeconds);
    }

    @Test
    public void widgetFollowsTheRecordingStateAndStartsAndStops() throws Exception {
        MainActivity activity = Host.launch();
        Host.toneMicrophone();
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        // Built while nothing records, the widget shows the app name and hides Stop.
        int id = shadowOf(manager).createWidget(RecorderWidgetProvider.class, R.layout.recorder_widget_provider_layout);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.btn_stop_record).getVisibility());
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) widget.findViewById(R.id.text_message)).getText().toString());

        widget.findViewById(R.id.btn_start_record).performClick();
        // The widget click only sends an intent; running the service starts the recording and
        // returns the service.
        RecordService service = Host.runServices(RecordService.class);
        assertTrue(RecordService.isRecording);
        // A new widget is built so its view reflects the recording state: Start hidden and the
        // now-recording message shown.
        widget = shadowOf(manager).getViewFor(
                shadowOf(manager).createWidget(RecorderWidgetProvider.class, R.layout.recorder_widget_provider_layout));
        assertEquals(View.GONE, widget.findViewById(R.id.btn_start_record).getVisibility());
        assertEquals(activity.getString(R.string.now_recording),
                ((TextView) widget.findViewById(R.id.text_message)).getText().toString());

        widget.findViewById(R.id.btn_stop_record).performClick();
        Host.runServices(RecordService.class);
        assertFalse(RecordService.isRecording);
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());

        // The app icon on the widget opens MainActivity.
        widget.findViewById(R.id.ic_app).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * JUnit creates a new instance for each test, so this holds the zone that was default before
     * morning() ran.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Moves the local clock that the timer reads to about 06:00 of today, whatever the real hour,
     * so that 23:58 and 23:59 are later today and 00:00 is past.
     */
    private static void morning() {
        // The offset is 6 h minus the time since UTC midnight, so local time lands at 06:00. For
        // example, at 15:00 UTC the offset is 21600000 − 54000000 = −32400000 ms, which is −9 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (6 * 3600000 - System.currentTimeMillis() % 86400000), "morning"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void timerSetsAnAlarmThatStartsARecordingAndClearsItself() throws Exception {
        morning();
        MainActivity activity = Host.launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        Host.menu(activity, 0, R.id.action_timer);
        // After morning(), 00:00 is already past, so the timer refuses it with a toast and sets no
        // alarm.
        pickTime(0, 0);
        assertEquals(activity.getString(R.string.msg_timer_error), ShadowToast.getTextOfLatestToast());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        pickTime(23, 59);
        assertEquals("23:59", AppUtils.getPreferences(activity).getString("com.dallavan.keys.TIMER", ""));

        Host.menu(activity, 0, R.id.action_timer);
        // With a timer set, the menu first shows it in a dialog; its positive button leads on to
        // the picker, and 23:58 then replaces 23:59, leaving one alarm.
        assertEquals(activity.getString(R.string.msg_timer, "23:59"), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        Host.button(DialogInterface.BUTTON_POSITIVE);
        pickTime(23, 58);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(58, at.get(Calendar.MINUTE));
        // A window length of 0 means an exact alarm, one the system may not defer.
        assertEquals(0, alarm.getWindowLengthMs());

        Host.toneMicrophone();
        // Sending the pending intent by hand plays the alarm going off.
        alarm.operation.send();
        Host.idle();
        // The fired timer clears its stored time to the empty string, and the start it queued
        // reaches RecordService once runServices delivers it.
        assertEquals("", AppUtils.getPreferences(activity).getString("com.dallavan.keys.TIMER", null));
        RecordService service = Host.runServices(RecordService.class);
        assertTrue(RecordService.isRecording);
        service.stopRecording();
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void deletingTheTimerCancelsItsAlarm() {
        morning();
        MainActivity activity = Host.launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        Host.menu(activity, 0, R.id.action_timer);
        pickTime(23, 59);
        Host.menu(activity, 0, R.id.action_timer);
        // Negative on the timer dialog, then positive on the dialog after it, leaves no alarm and
        // an empty stored time.
        Host.button(DialogInterface.BUTTON_NEGATIVE);
        Host.button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("", AppUtils.getPreferences(activity).getString("com.dallavan.keys.TIMER", null));
    }

    private static void pickTime(int hour, int minute) {
        // The whole view tree of the dialog is searched, since the picker's depth depends on the
        // dialog layout.
        ViewGroup picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SublimePicker.class);
        // Child 0 is the TimePicker and child 1 the button row, whose second child is OK, the
        // order in which SublimePicker adds them.
        TimePicker timePicker = (TimePicker) picker.getChildAt(0);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        ((ViewGroup) picker.getChildAt(1)).getChildAt(1).performClick();
        // Lets the work started by OK finish before the caller's assertions read its results.
        Host.idle();
    }

    /**
     * Searches depth-first in child order and returns the view itself if it matches, otherwise the
     * first match below it, or null when the tree has none.
     */
    private static ViewGroup find(View view, Class<? extends ViewGroup> type) {
        if (type.isInstance(view)) {
            return (ViewGroup) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
