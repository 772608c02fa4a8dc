/*
 * Robolectric tests of the Drive menu items on the recordings tab. Each test calls open, which
 * makes a temporary directory for the Drive root and names it through the drive.root system
 * property, sets up the device through Host, writes the given recordings and opens MainActivity on
 * tab 1. pick then answers the Drive picker as the host would. Host.runServices runs the upload or
 * download service, so the test can check files, toasts and preferences afterwards.
 */
package com.dallavan.voicerecorder;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dallavan.voicerecorder.dialog.RecordListFragment;
import com.dallavan.voicerecorder.service.DriveDownloadService;
import com.dallavan.voicerecorder.service.DriveUploadService;
import com.dallavan.voicerecorder.util.AppUtils;
import com.google.android.gms.drive.DriveId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import go.audio.voicerecorder.R;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    private File drive;
    private MainActivity activity;
    private RecordListFragment fragment;

    private void open(String... records) throws Exception {
        drive = Files.createTempDirectory("drive").toFile();
        // The property is set before Host.device and Host.open, so everything started afterwards
        // sees this run's directory.
        System.setProperty("drive.root", drive.getPath());
        Host.device();
        for (int i = 0; i < records.length; i++) {
            // Each recording's content is "record i", which the assertions use to tell which file
            // was copied.
            Files.write(Host.add(records[i], 100).toPath(), ("record " + i).getBytes());
        }
        activity = Host.open();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        Host.idle();
        fragment = (RecordListFragment) Host.tab(activity, 1);
    }

    /**
     * The Drive picker's answer, as the host gives it: the picked id under request code 198.
     */
    private void pick(String resourceId) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The test fails when the last picker request used another code, so the answer cannot
        // reach a different handler.
        assertEquals(198, request.requestCode);
        shadowOf(activity).callOnActivityResult(198, Activity.RESULT_OK,
                new Intent().putExtra("response_drive_id", new DriveId(resourceId)));
        Host.idle();
    }

    private RecyclerView rows() {
        return fragment.getView().findViewById(R.id.rv_record);
    }

    @Test
    public void uploadsTheSelectedRecordsIntoThePickedFolderOrTheAppFolder() throws Exception {
        open("one.mp3", "two.mp3", "three.mp3");
        new File(drive, "Backup").mkdir();
        // The long click starts selection mode with row 0, and the plain click then adds row 2, so
        // one.mp3 and three.mp3 are uploaded.
        Host.row(rows(), 0).performLongClick();
        Host.row(rows(), 2).performClick();
        Host.menu(activity, 1, R.id.action_cloud_upload);
        pick("Backup");
        assertFalse(fragment.isSelectionMode());
        // With the activity marked not resumed, the success is expected both as a toast and in
        // notification 222.
        MainActivity.isResumed = false;
        Host.runServices(DriveUploadService.class);
        assertEquals(activity.getString(R.string.upload_drive_success), ShadowToast.getTextOfLatestToast());
        // Exactly two files are expected, so the unselected two.mp3 was not uploaded.
        assertEquals(2, drive.toPath().resolve("Backup").toFile().list().length);
        assertArrayEquals("record 2".getBytes(), Files.readAllBytes(drive.toPath().resolve("Backup/three.mp3")));
        assertArrayEquals("record 0".getBytes(), Files.readAllBytes(drive.toPath().resolve("Backup/one.mp3")));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(activity.getString(R.string.upload_drive_success),
                shadowOf(shadowOf(notifications).getNotification(222)).getContentText());

        // The picked folder is gone by the time the service looks it up: the app's folder is made.
        Host.row(rows(), 1).performLongClick();
        Host.menu(activity, 1, R.id.action_cloud_upload);
        pick("Gone");
        Host.runServices(DriveUploadService.class);
        assertArrayEquals("record 1".getBytes(), Files.readAllBytes(drive.toPath().resolve("Voice Recorder/two.mp3")));
        // The made folder's id is kept in the preferences under DRIVE_FOLDER_RES_ID.
        assertEquals("Voice Recorder", AppUtils.getPreferences(activity).getString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", null));
    }

    @Test
    public void downloadsQueuedFilesInTurnUnderFreeNamesAndRejectsOneThatIsNotAudio() throws Exception {
        open("song.mp3");
        // song.mp3 already exists in the store with "record 0", so the Drive copy must land under
        // a free name.
        Files.write(drive.toPath().resolve("song.mp3"), "song".getBytes());
        Files.write(drive.toPath().resolve("notes.txt"), "notes".getBytes());
        Files.write(drive.toPath().resolve("talk.m4a"), "talk".getBytes());
        // Durations are set only for the two audio files. notes.txt has none, and that is what
        // makes it count as not audio.
        Host.duration(new File(AppUtils.getStorePath(activity), "song (1).mp3"), 3000);
        Host.duration(new File(AppUtils.getStorePath(activity), "talk.m4a"), 5000);
        // gone.mp3 is removed from the Drive before it is fetched.
        for (String file : new String[]{"song.mp3", "gone.mp3", "notes.txt", "talk.m4a"}) {
            Host.menu(activity, 1, R.id.action_cloud_download);
            pick(file);
        }
        // Each pick only queues its file; nothing is fetched until the service runs.
        assertEquals(4, DriveDownloadService.pendingFiles.size());
        Host.runServices(DriveDownloadService.class);
        Host.idle();

        assertEquals(activity.getString(R.string.msg_error_not_audio_file), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertFalse(new File(AppUtils.getStorePath(activity), "notes.txt").exists());
        assertArrayEquals("record 0".getBytes(), Files.readAllBytes(new File(AppUtils.getStorePath(activity), "song.mp3").toPath()));
        assertArrayEquals("song".getBytes(), Files.readAllBytes(new File(AppUtils.getStorePath(activity), "song (1).mp3").toPath()));
        // The three recordings are song.mp3, "song (1).mp3" and talk.m4a: gone.mp3 adds nothing
        // and notes.txt was deleted.
        assertEquals(3, AppUtils.getRecordings(activity).size());
        assertEquals(3, rows().getAdapter().getItemCount());
        assertTrue(DriveDownloadService.pendingFiles.isEmpty());
        assertFalse(DriveDownloadService.running);
    }

    @Test
    public void withoutNetworkBothDriveItemsOnlySaySo() throws Exception {
        open("one.mp3");
        // With no active network, both items must stop at a toast before any picker opens.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.menu(activity, 1, R.id.action_cloud_download);
        assertEquals(activity.getString(R.string.not_connect_internet), ShadowToast.getTextOfLatestToast());
        Host.row(rows(), 0).performLongClick();
        Host.menu(activity, 1, R.id.action_cloud_upload);
        // Two toasts are expected, one per menu item, and neither item sends a picker request.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
