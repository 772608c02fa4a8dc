/*
 * Robolectric tests of the recordings list tab. open(count) resets the device, adds the first
 * count of four sample files oldest first, captures each MediaPlayer the app creates, and opens
 * the activity on tab 1. The helpers read row titles, long-press rows, open a row's action dialog
 * and read the play button icon, each idling the looper so the list has applied its changes. With
 * the default sort the newest file is row 0, which the playback and rename tests rely on.
 */
package com.dallavan.voicerecorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.voicerecorder.dialog.RecordListFragment;
import com.dallavan.voicerecorder.model.RecordItem;
import com.dallavan.voicerecorder.service.RecordService;
import com.dallavan.voicerecorder.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import go.audio.voicerecorder.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    private MainActivity activity;
    private RecordListFragment fragment;
    private RecyclerView rows;
    /**
     * Set by the create listener to the most recently created MediaPlayer.
     */
    private MediaPlayer player;
    /**
     * Files in the order added, oldest first; open() appends, so a test that opens twice clears it
     * in between.
     */
    private final List<File> files = new ArrayList<>();

    /**
     * Opens the list tab over the first count of: b_memo.mp3 (3000 bytes, oldest), a_talk.wav
     * (1000 bytes), c_note.m4a (2000 bytes) and d_tape.m4a (1500 bytes, newest).
     */
    private void open(int count) throws Exception {
        Host.device();
        String[] names = {"b_memo.mp3", "a_talk.wav", "c_note.m4a", "d_tape.m4a"};
        int[] sizes = {3000, 1000, 2000, 1500};
        for (int i = 0; i < count; i++) {
            files.add(Host.add(names[i], sizes[i]));
        }
        // The listener replaces player on every creation, so it always refers to the latest
        // player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        activity = Host.open();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        Host.idle();
        fragment = (RecordListFragment) Host.tab(activity, 1);
        rows = fragment.getView().findViewById(R.id.rv_record);
    }

    private List<String> titles() {
        Host.idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Titles are shown without the file extension, as the expected "a_talk" rows show.
            titles.add(((TextView) row(i).findViewById(R.id.text_title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        return Host.row(rows, position);
    }

    /**
     * Holds a finger on a row of the list past the long-press time, then lifts it.
     */
    private void longPress(int position) {
        View row = row(position);
        float x = row.getX() + 1;
        float y = row.getY() + 1;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the long-press timeout runs the pending long-press check while the finger is
        // still down; the up event then ends the gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    private String toolbarTitle() {
        return ((Toolbar) fragment.getView().findViewById(R.id.toolbar)).getTitle().toString();
    }

    private MenuItem searchItem() {
        return ((Toolbar) fragment.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    private void action(int position, int actionId) {
        row(position).findViewById(R.id.btn_action).performClick();
        Host.idle();
        // The row's action button opens a dialog, and the action is clicked inside that dialog by
        // view id.
        ShadowDialog.getLatestDialog().findViewById(actionId).performClick();
        Host.idle();
    }

    private int playIcon() {
        ImageView icon = fragment.getView().findViewById(R.id.btn_play_bg);
        // The drawable's source resource id tells which icon the play button currently shows.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheRowsInTheSavedSortOrShowsTheEmptyView() throws Exception {
        open(0);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.text_no_record).getVisibility());
        assertEquals(View.GONE, rows.getVisibility());

        // The second open() resets the device, but the preferences written here survive it and the
        // list reads them; sort 0 with order 0 lists the titles A to Z.
        files.clear();
        Host.device();
        AppUtils.getPreferences(activity).edit().putInt("com.dallavan.keys.PREF_SORT", 0)
                .putInt("com.dallavan.keys.PREF_SORT_ORDER", 0).apply();
        open(3);
        assertEquals(Arrays.asList("a_talk", "b_memo", "c_note"), titles());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.text_no_record).getVisibility());
        // a_talk is row 0; its 4000 ms registered by Host.add shows as "00:04", and its 1000 bytes
        // as "1.0 KB".
        assertEquals("00:04", ((TextView) row(0).findViewById(R.id.text_duration)).getText().toString());
        assertEquals("1.0 KB", ((TextView) row(0).findViewById(R.id.text_size)).getText().toString());
    }

    @Test
    public void playsPausesSeeksAndCompletes() throws Exception {
        open(3);
        // Nothing prepared: the play button plays the first row.
        assertTrue(fragment.getView().findViewById(R.id.btn_play).isEnabled());
        fragment.getView().findViewById(R.id.btn_play).performClick();
        assertTrue(player.isPlaying());
        // files.get(2) is c_note, the newest file and so row 0 under the default sort.
        assertEquals(DataSource.toDataSource(files.get(2).getPath()), shadowOf(player).getDataSource());
        assertEquals(R.drawable.ic_btn_pause, playIcon());
        SeekBar seekBar = fragment.getView().findViewById(R.id.seek_bar_duration);
        assertTrue(seekBar.isEnabled());
        assertEquals(activity.getColor(R.color.colorAccent), ((TextView) row(0).findViewById(R.id.text_title)).getCurrentTextColor());

        row(1).performClick();
        // Row 1 under newest-first order is a_talk, files.get(1), and clicking it switches the
        // player to that file.
        assertEquals(DataSource.toDataSource(files.get(1).getPath()), shadowOf(player).getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", ((TextView) fragment.getView().findViewById(R.id.text_current_duration)).getText().toString());
        assertEquals("00:04", ((TextView) fragment.getView().findViewById(R.id.text_duration)).getText().toString());
        // After 1.1 s of the four-second file, the display shows one whole second, and the
        // progress of 25 is one quarter of the file.
        assertEquals(25, seekBar.getProgress());

        fragment.getView().findViewById(R.id.btn_play).performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_btn_play, playIcon());
        fragment.getView().findViewById(R.id.btn_play).performClick();
        assertTrue(player.isPlaying());

        seekBar.setProgress(50);
        // setProgress alone does not seek, so the tracking callbacks are called by hand; 50 % of
        // 4000 ms seeks to 2000 ms, with 100 ms allowed for the idle.
        fragment.onStartTrackingTouch(seekBar);
        fragment.onStopTrackingTouch(seekBar);
        Host.idle();
        assertTrue(player.getCurrentPosition() >= 2000 && player.getCurrentPosition() < 2100);
        // 2100 ms covers the remaining 2000 ms, so completion fires and the icon turns back to
        // play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_btn_play, playIcon());

        // While a recording is flagged, a row click is refused with a toast and the player keeps
        // its previous file; the flag is cleared again afterwards.
        RecordService.isRecording = true;
        row(0).performClick();
        assertEquals(activity.getString(R.string.msg_cannot_play_audio_while_recording), ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(files.get(1).getPath()), shadowOf(player).getDataSource());
        RecordService.isRecording = false;
    }

    @Test
    public void renameRefusesBlankAndTakenNamesAndMovesFileRowAndList() throws Exception {
        open(4);
        action(0, R.id.action_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("  ");
        // A name of only spaces is refused as empty.
        Host.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_file_name_empty), ShadowToast.getTextOfLatestToast());

        // c_note.m4a is taken even while a search hides its row.
        MenuItem search = searchItem();
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("tape", false);
        action(0, R.id.action_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("c_note");
        Host.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_file_name_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(2000, files.get(2).length());
        search.collapseActionView();

        File renamed = new File(files.get(2).getParent(), "d_song.m4a");
        // The new path gets a duration before the rename so the renamed row can show one.
        Host.duration(renamed, 4000);
        action(0, R.id.action_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("d_song");
        Host.button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(files.get(3).exists());
        assertTrue(renamed.exists());
        // d_song keeps d_tape's date, so it stays first in newest-first order.
        assertEquals("d_song", titles().get(0));
        List<String> paths = new ArrayList<>();
        // The app's saved list of recordings must also hold the new path and drop the old one.
        for (RecordItem item : AppUtils.getRecordings(activity)) {
            paths.add(item.getPath());
        }
        assertTrue(paths.contains(renamed.getPath()));
        assertFalse(paths.contains(files.get(3).getPath()));
    }

    @Test
    public void deleteAfterConfirmingRemovesFileRowAndListUntilEmpty() throws Exception {
        open(1);
        action(0, R.id.action_delete);
        // Cancelling the confirmation keeps the file.
        Host.button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(files.get(0).exists());
        action(0, R.id.action_delete);
        Host.button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(files.get(0).exists());
        // After the only file is deleted, the saved list and the adapter are both empty and the
        // empty view returns.
        assertTrue(AppUtils.getRecordings(activity).isEmpty());
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.text_no_record).getVisibility());
    }

    @Test
    public void shareAndOpenWithSendTheFileAsAudioThroughAChooser() throws Exception {
        open(1);
        Uri uri = Uri.fromFile(files.get(0));
        action(0, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as its EXTRA_INTENT, with the file URI as
        // its stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        action(0, R.id.action_open_with);
        // Open-with also goes through a chooser, with the file URI as the data of the wrapped view
        // intent.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("audio/*", view.getType());
    }

    @Test
    public void selectionTogglesCountsSelectsAllAndDeletes() throws Exception {
        open(3);
        longPress(0);
        assertTrue(fragment.isSelectionMode());
        assertEquals("1 selected", toolbarTitle());
        // Once selecting, a long press does nothing.
        longPress(1);
        assertEquals("1 selected", toolbarTitle());
        row(1).performClick();
        assertEquals("2 selected", toolbarTitle());
        row(1).performClick();
        assertEquals("1 selected", toolbarTitle());
        Host.menu(activity, 1, R.id.action_select_all);
        assertEquals("3 selected", toolbarTitle());
        // Back leaves selection mode. A long click then selects one row, the first select-all
        // selects all three, and a second select-all with everything selected clears the selection
        // and leaves selection mode.
        activity.onBackPressed();
        row(0).performLongClick();
        Host.menu(activity, 1, R.id.action_select_all);
        assertEquals("3 selected", toolbarTitle());
        Host.menu(activity, 1, R.id.action_select_all);
        assertFalse(fragment.isSelectionMode());
        assertEquals("RECORDS", toolbarTitle());

        row(0).performLongClick();
        row(2).performClick();
        // Rows 0 and 2 are c_note and b_memo (files 2 and 0), so only a_talk remains after the
        // delete.
        Host.menu(activity, 1, R.id.action_delete);
        Host.button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(files.get(2).exists());
        assertFalse(files.get(0).exists());
        assertTrue(files.get(1).exists());
        assertEquals(Arrays.asList("a_talk"), titles());
        assertEquals(1, AppUtils.getRecordings(activity).size());
        assertFalse(fragment.isSelectionMode());
    }

    @Test
    public void searchFiltersByTitleWithANotFoundRow() throws Exception {
        open(3);
        MenuItem search = searchItem();
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("MEMO", false);
        assertEquals(Arrays.asList("b_memo"), titles());
        ((SearchView) search.getActionView()).setQuery("zzz", false);
        Host.idle();
        // With no match the adapter holds one placeholder row, with the not-found text shown and
        // the record layout gone, rather than zero rows.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.text_not_found).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.record_layout).getVisibility());
        ((SearchView) search.getActionView()).setQuery("", false);
        assertEquals(3, titles().size());
    }

    @Test
    public void sortItemsReorderTheListAndAreSaved() throws Exception {
        open(3);
        // Expected orders for files b (3000 bytes, oldest, mp3), a (1000 bytes, wav) and c (2000
        // bytes, newest, m4a). For example, size ascending gives 1000, 2000, 3000, that is a c b,
        // and type ascending orders the extensions m4a, mp3, wav, that is c b a.
        Object[][] sorts = {
                {R.id.action_sort_by_date_asc, "b_memo a_talk c_note"},
                {R.id.action_sort_by_date_desc, "c_note a_talk b_memo"},
                {R.id.action_sort_by_size_asc, "a_talk c_note b_memo"},
                {R.id.action_sort_by_size_desc, "b_memo c_note a_talk"},
                {R.id.action_sort_by_az, "a_talk b_memo c_note"},
                {R.id.action_sort_by_za, "c_note b_memo a_talk"},
                {R.id.action_sort_by_type_asc, "c_note b_memo a_talk"},
                {R.id.action_sort_by_type_desc, "a_talk b_memo c_note"},
        };
        for (Object[] sort : sorts) {
            Host.menu(activity, 1, (Integer) sort[0]);
            assertEquals(sort[1], String.join(" ", titles()));
            List<String> saved = new ArrayList<>();
            // The saved list must follow the same order as the displayed rows.
            for (RecordItem item : AppUtils.getRecordings(activity)) {
                saved.add(item.getTitle());
            }
            assertEquals(sort[1], String.join(" ", saved));
        }
        MenuItem search = searchItem();
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("o", false);
        assertEquals("b_memo c_note", String.join(" ", titles()));
        ((SearchView) search.getActionView()).setQuery("", false);
        assertEquals("a_talk b_memo c_note", String.join(" ", titles()));
    }

    @Test
    public void backClosesSearchThenSelectionThenTabThenPromptsToExit() throws Exception {
        open(3);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        MenuItem search = searchItem();
        search.expandActionView();
        row(0).performLongClick();
        // Search is expanded again after the long press, so the first back collapses only the
        // search and selection mode survives it.
        search.expandActionView();
        activity.onBackPressed();
        assertFalse(search.isActionViewExpanded());
        assertTrue(fragment.isSelectionMode());
        activity.onBackPressed();
        assertFalse(fragment.isSelectionMode());
        assertEquals(1, pager.getCurrentItem());
        // Back on the list tab returns to tab 0 rather than leaving the app.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        // Back on tab 0 shows an exit prompt instead of finishing, and its positive button
        // finishes the activity.
        activity.onBackPressed();
        Host.idle();
        assertFalse(activity.isFinishing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }
}
