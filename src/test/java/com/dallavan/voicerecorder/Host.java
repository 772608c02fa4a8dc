/*
 * Test helpers that stand in for a device around the app in Robolectric tests. device() resets the
 * media provider, the AsyncTask executor and every piece of static app state the tests touch, so
 * each test calls it, directly or through launch(), before using the other helpers. open(),
 * menu(), choose() and button() drive the UI and then idle the main looper so posted work has run.
 * runServices() drains the queue of started-service intents into long-lived service instances. A
 * recording goes toneMicrophone() → startRecording() → stopAfter(), which waits in real time
 * because the recording thread sleeps in real time.
 */
package com.dallavan.voicerecorder;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.dallavan.voicerecorder.model.RecordItem;
import com.dallavan.voicerecorder.service.DriveDownloadService;
import com.dallavan.voicerecorder.service.RecordService;
import com.dallavan.voicerecorder.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import go.audio.voicerecorder.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a device supplies around the app in tests: the media provider, a microphone playing a
 * tone, media durations, and running the services the app starts.
 */
final class Host {

    /**
     * Every sample the tone source has produced, in order; the recording thread appends under a
     * lock on this list, so a reader on another thread should hold the same lock.
     */
    static final List<Short> microphone = new ArrayList<>();
    /**
     * One controller per service class, kept across runServices calls so later intents reach the
     * same instance until it stops itself; device() empties it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Number of add() calls since device(); each call gives its file a DATE_ADDED one second later
     * than the previous one.
     */
    private static int added;

    private Host() {
    }

    /**
     * Opens the app from its launcher intent, on a device with the media provider.
     */
    static MainActivity launch() {
        device();
        return open();
    }

    /**
     * A fresh device: the media provider is there, and the app's static state is as at its start.
     */
    static void device() {
        // The app's MediaStore queries and inserts resolve against this real provider, registered
        // under the "media" authority.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        // AsyncTasks run inline on the calling thread, so a background load has finished when the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static fields outlive a single test, so recording, download and sort state is reset;
        // sort type 2 and order 1 are the values LaunchTest expects the app to store on first
        // launch.
        RecordService.isRecording = false;
        RecordService.elapsedSeconds = 0;
        DriveDownloadService.running = false;
        DriveDownloadService.pendingFiles.clear();
        RecordItem.setSortType(2);
        RecordItem.setSortOrder(1);
        services.clear();
        microphone.clear();
        added = 0;
    }

    static MainActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, and the idle that
        // follows runs whatever those posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs what the main thread has due within the next 50 ms, such as a Play Services connection.
     */
    static void idle() {
        // The paused looper's clock advances 50 ms, and every task due by then runs, including
        // ones posted while idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * A row of a list, once the list has laid out its changes.
     */
    static View row(RecyclerView rows, int position) {
        idle();
        // The position must be a row the RecyclerView has laid out; otherwise no view holder
        // exists and this throws a NullPointerException.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Runs the service intents the app started, each class in one instance until it stops itself.
     * As on a device, the commands already sent reach the service before what they post runs.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T runServices(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // The loop also handles intents that the services themselves start while handling a
        // command, since those join the same queue.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> started;
            try {
                // The component class name in the intent is resolved to a Service subclass; an
                // unknown name fails the test.
                started = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> controller = services.get(started);
            // A service that called stopSelf is destroyed and replaced by a fresh instance, as a
            // device would create a new one for the next start.
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                controller = Robolectric.buildService(started, intent).create();
                services.put(started, controller);
            }
            // Each intent gets onStartCommand with flags 0 and start id 1, on the controller for
            // its class.
            controller.withIntent(intent).startCommand(0, 1);
            // The looper idles only once no intent is queued. For example, with two queued
            // intents, both commands run first and only then does anything they posted run.
            if (shadowOf(app).peekNextStartedService() == null) {
                idle();
            }
        }
        ServiceController<? extends Service> controller = services.get(serviceClass);
        // The result may be an instance that already stopped itself, because stopped controllers
        // are replaced only on the next start, and it is null if the class was never started.
        return controller == null ? null : (T) controller.get();
    }

    /**
     * The fragment of a tab: 0 record, 1 list, 2 settings.
     */
    static Fragment tab(MainActivity activity, int position) {
        // Tab fragments are looked up by this tag with the tab position appended; the result is
        // null if the pager has not created that tab yet.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:2131689599:" + position);
    }

    /**
     * Clicks a toolbar menu item of a tab.
     */
    static void menu(MainActivity activity, int position, int itemId) {
        Toolbar toolbar = (Toolbar) tab(activity, position).getView().findViewById(R.id.toolbar);
        // The item is dispatched as if picked from the menu, with flags 0, so the fragment's menu
        // handler runs.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * Clicks a row of the latest single-choice dialog.
     */
    static void choose(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // No row view is passed; the position doubles as the item id.
        list.performItemClick(null, position, position);
        idle();
    }

    /**
     * Clicks a button of the latest dialog.
     */
    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Idles the main looper until the condition holds, for up to ten seconds of real time.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is in wall-clock time because recording threads sleep for real time rather
        // than on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            // Once ten seconds pass without the condition holding, the test fails here.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives background threads time to make progress between checks.
            Thread.sleep(20);
        }
    }

    /**
     * The microphone plays a 440 Hz tone in real time; every sample it gives is kept in microphone.
     */
    static void toneMicrophone() {
        microphone.clear();
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            // Running sample index across reads, so the sine continues from one buffer to the next
            // without a phase jump.
            private long produced;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                int rate = audioRecord.getSampleRate();
                for (int i = 0; i < size; i++) {
                    // Sample n is 8000·sin(2π·440·n/rate), truncated to a short. For example, at
                    // rate 8000 and n = 5 the phase is 2π·0.275 ≈ 1.728, sin ≈ 0.988, giving 7901.
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * produced++ / rate));
                    synchronized (microphone) {
                        microphone.add(buffer[offset + i]);
                    }
                }
                try {
                    // The sleep lasts as long as the samples would take to capture, so a read of
                    // 4410 samples at 44100 Hz sleeps 100 ms and the recording clock advances in
                    // real time.
                    Thread.sleep(1000L * size / rate);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every read reports the full requested size.
                return size;
            }
        });
    }

    /**
     * Records from the record tab for the given seconds and returns the new file, once the
     * recording service has finished it. The device reports that many seconds as its duration.
     */
    static File record(MainActivity activity, int seconds) throws Exception {
        return stopAfter(activity, startRecording(activity), seconds);
    }

    /**
     * Starts recording from the record tab, with the microphone playing a tone.
     */
    static RecordService startRecording(MainActivity activity) {
        toneMicrophone();
        activity.findViewById(R.id.btn_start_record).performClick();
        // Delivers the start intent the button sent and returns the RecordService instance that
        // received it.
        return runServices(RecordService.class);
    }

    /**
     * Stops a recording from the record tab once the clock shows the given seconds.
     */
    static File stopAfter(MainActivity activity, final RecordService service, int seconds) throws Exception {
        final TextView time = activity.findViewById(R.id.text_time_record);
        // For example, seconds = 3 waits until the clock reads what formatDuration gives for 3000
        // ms, in the same form as the "00:00" shown at launch.
        final String shown = AppUtils.formatDuration(seconds * 1000);
        waitFor(() -> time.getText().toString().equals(shown));
        File file = null;
        // The file being written is taken to be the most recently modified one in the store
        // folder.
        for (File candidate : new File(AppUtils.getStorePath(activity)).listFiles()) {
            if (file == null || candidate.lastModified() > file.lastModified()) {
                file = candidate;
            }
        }
        // The duration is registered before stopping so that whatever reads the file's duration
        // when the recording finishes already gets seconds × 1000.
        duration(file, seconds * 1000);
        activity.findViewById(R.id.btn_stop_record).performClick();
        // Delivers the stop intent to the same service instance.
        runServices(RecordService.class);
        // The service stops itself only after finishing the file, so the file is complete when
        // this returns.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return file;
    }

    /**
     * The duration a device reports for the media file, to the metadata reader and the player.
     */
    static void duration(File file, long millis) {
        // The metadata reader and the media player are each given the duration, both keyed by the
        // file path.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        // MediaInfo takes the duration in milliseconds and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) millis, 0));
    }

    /**
     * Writes a recording of the given size, four seconds long, into the store folder and registers
     * it as the app does, as made in the last minute a second after the one before.
     */
    static File add(String name, int size) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(AppUtils.getStorePath(app), name);
        // The file holds size zero bytes; only its size, name and registered duration matter to
        // the list.
        Files.write(file.toPath(), new byte[size]);
        duration(file, 4000);
        AppUtils.registerRecording(app, file.getPath());
        ContentValues made = new ContentValues();
        // DATE_ADDED is in seconds: the first file gets now − 60, the second now − 59, and so on,
        // so files added later sort as newer.
        made.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - 60 + added++);
        // The row that registerRecording inserted is matched by its DATA path and its date is
        // overwritten.
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, made,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getPath()});
        return file;
    }
}
