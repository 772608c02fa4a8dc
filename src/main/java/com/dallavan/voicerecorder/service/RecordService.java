/*
 * Records audio from a foreground service driven by start and stop actions in its start intent. A
 * start reads the format, bit rate and time limit from preferences and names the output file. On
 * API 18 and later it captures PCM through an AudioRecord that a background thread feeds to
 * AudioEncoder; on older versions it records with MediaRecorder. If the encoder fails while
 * recording is still flagged, it falls back to MediaRecorder. The public static isRecording and
 * elapsedSeconds hold state visible outside the service, and a one-second Timer counts time and
 * stops recording at the limit. stopRecording either finishes a MediaRecorder file itself or
 * clears isRecording so that the encoding thread ends and registers its file.
 */
package com.dallavan.voicerecorder.service;

import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.model.RecordItem;
import com.dallavan.voicerecorder.util.AppUtils;
import com.dallavan.voicerecorder.util.AudioEncoder;
import com.dallavan.voicerecorder.util.Logger;
import com.dallavan.voicerecorder.util.NotificationHelper;
import com.dallavan.voicerecorder.util.ToastHelper;
import com.dallavan.voicerecorder.receiver.RecorderWidgetProvider;

import go.audio.voicerecorder.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RecordService extends Service {
    /**
     * Both action strings are matched in onStartCommand; any other action, or a null one, does
     * nothing.
     */
    public static final String ACTION_START_RECORD = "action_start_record";
    public static final String ACTION_STOP_RECORD = "action_stop_record";

    private String fileExtension;
    /**
     * Held in bits per second once loadSettings has multiplied the preference value by 1024.
     */
    private int bitRate;
    private int sampleRate;
    private String outputPath;
    private Timer timer;
    /**
     * Zero means no limit; a positive value is a count of seconds that the timer checks.
     */
    private int limitSeconds = 0;
    /**
     * Set only on the AudioRecord path, and read by encodeAudio on its own thread.
     */
    private AudioRecord audioRecord = null;
    /**
     * Static, so the state outlives a single service instance within the process. startRecording
     * and stopRecording both check it before acting.
     */
    public static boolean isRecording = false;
    public static boolean isPaused = false;
    /**
     * Counted up by the timer and reset to 0 only in stopRecording.
     */
    public static int elapsedSeconds = 0;

    private MediaRecorder mediaRecorder;
    /**
     * Candidate rates for createAudioRecord, ordered by loadSettings. Format 0 tries 8000 Hz
     * first, the others try 44100 Hz first.
     */
    private static int[] sampleRates;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not restart the service with a null intent.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_START_RECORD:
                    startRecording();
                    // startForeground follows startRecording whether or not recording began.
                    showNotification();
                    break;
                case ACTION_STOP_RECORD:
                    // A stop can also come from the timer thread when the limit is reached.
                    stopRecording();
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    private void showNotification() {
        Notification notification = NotificationHelper.createNotification(getApplicationContext());
        // Id 111 is separate from the ids used by the Drive services.
        startForeground(111, notification);
    }

    /**
     * Only second resolution, so two recordings started in the same second share a name. Example:
     * bitRate 131072 gives "..._128kbps.<ext>". The path is built again at every start.
     */
    private String buildOutputPath() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        String currentDate = sdf.format(new Date());
        String filename = currentDate + "_" + (bitRate / 1024) + "kbps." + fileExtension;
        return AppUtils.getStorePath(this) + "/" + filename;
    }

    private void loadSettings() {
        SharedPreferences preferences = AppUtils.getPreferences(this);
        // Missing keys give limit 0 (no limit), bit rate 0 (the format default below) and format
        // 1.
        limitSeconds = preferences.getInt("com.dallavan.keys.PREF_LIMITED_TIME", 0);
        bitRate = preferences.getInt("com.dallavan.keys.PREF_BITRATE_VALUE", 0);
        int fileType = preferences.getInt("com.dallavan.keys.PREF_FORMAT", 1);
        // fileType also indexes R.array.list_file_type below. A value outside 0 to 3 leaves
        // sampleRates as it already was and keeps the raw bit rate.
        switch (fileType) {
            case 0:
                if (bitRate == 0) {
                    bitRate = 5;
                }
                sampleRates = new int[]{8000, 11025, 22050, 44100};
                break;
            case 1:
                if (bitRate == 0) {
                    bitRate = 128;
                }
                sampleRates = new int[]{44100, 22050, 11025, 8000};
                break;
            case 2:
                if (bitRate == 0) {
                    bitRate = 128;
                }
                sampleRates = new int[]{44100, 22050, 11025, 8000};
                break;
            case 3:
                if (bitRate == 0) {
                    bitRate = 8;
                }
                sampleRates = new int[]{44100, 22050, 11025, 8000};
                break;
        }

        // Example: format 1 with no saved rate gives 128 * 1024 = 131072 bits per second, the
        // value passed to both MediaRecorder and AudioEncoder.
        bitRate = bitRate * 1024;
        String[] listFileExtension = getResources().getStringArray(R.array.list_file_type);
        // fileExtension must be set before buildOutputPath, which puts it in the filename.
        fileExtension = listFileExtension[fileType].toLowerCase();
        outputPath = buildOutputPath();
    }

    @Override
    public void onDestroy() {
        Logger.log("service destroy");
        super.onDestroy();
    }

    public void startRecording() {
        if (!isRecording) {
            // Settings and the output path are read again, so a later start in the same instance
            // neither reuses the last file nor misses changed settings.
            loadSettings();
            // MSG_RESET_TO_RECORD goes out before the recorder starts, even if starting then
            // fails.
            if (MainActivity.messageHandler != null) {
                MainActivity.messageHandler.sendMessage(MainActivity.messageHandler.obtainMessage(MainActivity.MSG_RESET_TO_RECORD));
            }
            // API 18+ records raw PCM and encodes it; older versions use MediaRecorder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startAudioRecord();
                // A null audioRecord means no configuration initialized; startAudioRecord has
                // already told the user and called stopSelf.
                if (audioRecord == null) {
                    return;
                }
            } else {
                try {
                    startMediaRecorder();
                } catch (Exception ex) {
                    Logger.log(ex.toString());
                    releaseFailedMediaRecorder();
                    isRecording = false;
                    return;
                }
            }
            // On the AudioRecord path this repeats the flag already set in startAudioRecord; on
            // the MediaRecorder path it is set here for the first time.
            isRecording = true;
            updateWidget();
            ToastHelper.show(getApplicationContext(), R.string.start_recording, Toast.LENGTH_SHORT);
        }
    }

    private void updateWidget() {
        // Rebuilds the widget views from current state. It is called after a start succeeds and
        // from stopRecording.
        RemoteViews widgetView = RecorderWidgetProvider.buildRemoteViews(getApplicationContext());
        ComponentName widget = new ComponentName(getApplicationContext(), RecorderWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        appWidgetManager.updateAppWidget(widget, widgetView);
    }

    private void startMediaRecorder() throws Exception {
        mediaRecorder = new MediaRecorder();
        // Source, format and encoder are all DEFAULT. Only the bit rate and output path come from
        // settings, so sampleRates plays no part here.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mediaRecorder.setAudioEncodingBitRate(bitRate);
        mediaRecorder.setOutputFile(outputPath);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            Logger.log("prepare() failed");
            ToastHelper.show(this, R.string.prepare_source_fail, Toast.LENGTH_LONG);
            // MSG_REFRESH_LISTS with a null item tells the activity that recording ended without a
            // file.
            if (MainActivity.messageHandler != null) {
                MainActivity.messageHandler.sendMessage(
                        MainActivity.messageHandler.obtainMessage(MainActivity.MSG_REFRESH_LISTS, null));
            }
            stopSelf();
            // Rethrown so that the caller releases the recorder and clears isRecording.
            throw e;
        }

        // The timer starts only once start() has returned.
        mediaRecorder.start();
        startTimer();
    }

    /**
     * Null when new MediaRecorder() itself failed.
     */
    private void releaseFailedMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void startAudioRecord() {
        audioRecord = createAudioRecord();
        if (audioRecord != null) {
            audioRecord.startRecording();
            // Set before the encoding thread starts, since its loop ends once this is false.
            isRecording = true;
            // encodeAudio runs on this named thread, so the encode loop stays off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    encodeAudio();
                }
            }, "AudioRecorder Thread").start();
            startTimer();
        } else {
            Logger.log("AudioRecord null");
            ToastHelper.show(this, getString(R.string.msg_not_support_record), Toast.LENGTH_LONG);
            if (MainActivity.messageHandler != null) {
                MainActivity.messageHandler.sendMessage(
                        MainActivity.messageHandler.obtainMessage(MainActivity.MSG_REFRESH_LISTS, null));
            }
            stopSelf();
        }
    }

    // Tries every sample rate, sample format and channel layout until one initializes.
    private AudioRecord createAudioRecord() {
        // Order matters: rates in sampleRates order, 16-bit before 8-bit, mono before stereo. For
        // format 1 the first attempt is 44100 Hz, 16-bit, mono. The rate that works is kept in
        // sampleRate for the encoder.
        for (int rate : sampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        Logger.log("Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: "
                                + channelConfig);
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        // ERROR_BAD_VALUE marks an unsupported combination, which is skipped
                        // without building a recorder.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate,
                                    channelConfig, audioFormat, bufferSize);
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                sampleRate = rate;
                                return recorder;
                            }
                            // A recorder that fails to initialize is released before the next
                            // combination is tried.
                            recorder.release();
                        }
                    } catch (Exception e) {
                        Logger.log(rate + "Exception, keep trying", e.toString());
                    }
                }
            }
        }
        // Null when no combination worked; startAudioRecord treats that as recording not being
        // supported.
        return null;
    }

    private void encodeAudio() {
        try {
            // The channel count comes from the recorder that initialized, mono or stereo.
            int audioChannel = audioRecord.getChannelCount();
            AudioEncoder encoder = new AudioEncoder(bitRate, sampleRate, audioChannel);
            encoder.setOutputPath(outputPath);
            encoder.prepare();
            Logger.log("Encoding audio recorder");
            encoder.encode(audioRecord, sampleRate);
            // Reached once encode returns. The recorder is released and the encoder stopped before
            // the file is registered.
            audioRecord.release();
            encoder.stop();

            // On this path the file is registered here, not in stopRecording, which only clears
            // the flag.
            RecordItem item = AppUtils.registerRecording(getApplicationContext(), outputPath);
            if (MainActivity.messageHandler != null) {
                MainActivity.messageHandler.sendMessage(
                        MainActivity.messageHandler.obtainMessage(MainActivity.MSG_REFRESH_LISTS, item));
            }
            // Posted to the main looper because this code runs on the encoding thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.show(getApplicationContext(),
                            getString(R.string.msg_stop_recording, outputPath), Toast.LENGTH_LONG);
                }
            });
            // stopRecording leaves ending foreground and the service to this thread on the encoder
            // path.
            stopForeground(true);
            stopSelf();
        } catch (Exception ex) {
            Logger.log("Prepare audio encoder failed");
            // The AudioRecord is released before MediaRecorder opens the microphone again, writing
            // to the same outputPath.
            audioRecord.release();

            // A recording still under way goes on through MediaRecorder until stopRecording stops
            // it.
            if (isRecording) {
                try {
                    startMediaRecorder();
                    return;
                } catch (Exception e) {
                    Logger.log(ex.toString());
                    releaseFailedMediaRecorder();
                    isRecording = false;
                }
            }
            // Reached when recording had already stopped or the fallback failed.
            stopSelf();
        }
    }

    private synchronized void startTimer() {
        // One clock a recording: MediaRecorder taking over from the encoder replaces its timer,
        // whichever of the two threads starts one first.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // First tick after 1 s, then one every second. With limitSeconds 60, ticks 1 to 60 raise
        // elapsedSeconds to 60, and the 61st tick calls stopRecording. MSG_UPDATE_TIMER carries
        // the count in arg1.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A tick that arrives after a stop cancels the timer from inside its own task.
                if (!isRecording) {
                    timer.cancel();
                    timer.purge();
                    return;
                }
                if (limitSeconds > 0 && limitSeconds == elapsedSeconds) {
                    stopRecording();
                } else {
                    elapsedSeconds++;
                    if (MainActivity.messageHandler != null) {
                        MainActivity.messageHandler.sendMessage(
                                MainActivity.messageHandler.obtainMessage(MainActivity.MSG_UPDATE_TIMER, elapsedSeconds, 0));
                    }
                }
            }
        }, 1000, 1000);
    }

    public synchronized void stopRecording() {
        // Guarded so that a second stop, for example from the timer and the user together, does
        // nothing. The method is synchronized with startTimer on this instance.
        if (isRecording) {
            // This recording's ticks end here, so a start within the next second cannot share them.
            if (timer != null) {
                timer.cancel();
            }
            // A MediaRecorder, below API 18 or after the encoder failed, is finalized, registered
            // and the service stopped right here.
            if (mediaRecorder != null) {
                // stop, reset and release run in this order to finalize the file before it is
                // registered below.
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;

                RecordItem item = AppUtils.registerRecording(getApplicationContext(), outputPath);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show(getApplicationContext(),
                                getString(R.string.msg_stop_recording, outputPath), Toast.LENGTH_LONG);
                    }
                });

                if (MainActivity.messageHandler != null) {
                    MainActivity.messageHandler.sendMessage(
                            MainActivity.messageHandler.obtainMessage(MainActivity.MSG_REFRESH_LISTS, item));
                }

                isRecording = false;
                // Reset so the next recording counts from 0.
                elapsedSeconds = 0;
                updateWidget();
                stopForeground(true);
                stopSelf();
            } else {
                // The encoding thread finishes once recording is flagged as stopped.
                isRecording = false;
                elapsedSeconds = 0;
                updateWidget();
            }
        }
    }
}
