/*
 * Shows the saved voice recordings in a list and plays one at a time through a single MediaPlayer,
 * with a Handler loop that keeps the time labels and seek bar current. LoadRecordsTask reads the
 * records off the UI thread and builds the RecordAdapter; until it finishes, recordAdapter is
 * null. A long click starts a multi-select mode, kept in step in three places: the selectionMode
 * field, the adapter and the toolbar. From that mode the selected items can be deleted in bulk or
 * uploaded to Drive. The row action dialog reports back through request code 10 to rename or
 * delete one record. The Drive menu items set driveDownloadMode before connecting, because the
 * connection callback reads it to choose between the file picker and the folder picker.
 */
package com.dallavan.voicerecorder.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.voicerecorder.adapter.RecordAdapter;
import com.dallavan.voicerecorder.model.RecordItem;
import com.dallavan.voicerecorder.service.DriveDownloadService;
import com.dallavan.voicerecorder.service.DriveUploadService;
import com.dallavan.voicerecorder.service.RecordService;
import com.dallavan.voicerecorder.util.AppUtils;
import com.dallavan.voicerecorder.util.Logger;
import com.dallavan.voicerecorder.util.ToastHelper;
import com.dallavan.voicerecorder.view.LoadingDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;

import go.audio.voicerecorder.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Besides the list, the fragment handles seek bar drags and the GoogleApiClient connection
 * callbacks for the Drive picker flow.
 */
public class RecordListFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private RecyclerView recyclerView;
    private RecordAdapter recordAdapter;
    private View noRecordView;
    private View footerLayout;

    /**
     * Replaced as a whole by LoadRecordsTask, and the adapter is built on that list. The loops in
     * this class read each item's selected and playing flags from it.
     */
    private List<RecordItem> records;
    /**
     * Passed to each RecordAdapter this fragment creates, both in LoadRecordsTask and in
     * addRecord, so rows built either way report to the same handlers.
     */
    RecordAdapter.OnItemActionListener recordListener;

    private MediaPlayer mediaPlayer;
    /**
     * Set true after playFile has prepared and started a file, and false when it fails to.
     */
    private boolean mediaPrepared = false;

    private View playButton;
    private ImageView playButtonBackground;
    private TextView durationText;
    private TextView currentDurationText;
    private SeekBar seekBar;

    /**
     * Set by showFileActionDialog and read after the dialog returns, by the rename and
     * single-delete paths.
     */
    private RecordItem selectedRecord;
    /**
     * The item whose playing flag was last set by playRecord. stopPlayback clears that flag
     * through this reference.
     */
    private RecordItem playingRecord;
    private int selectedPosition;
    private boolean selectionMode = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * progressUpdater touches views, so that has to be the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Toggled by the select-all item, recomputed by handleRecordClick, and forced back to false
     * whenever setSelectionMode(false) runs.
     */
    private boolean allSelected = false;

    private MenuItem searchMenuItem;
    private Menu optionsMenu;
    private Toolbar toolbar;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    private GoogleApiClient driveClient;
    // true when the Drive picker is used to download, false when it picks an upload folder
    private boolean driveDownloadMode = false;

    /**
     * Reschedules itself every 200 ms, but only while the player is playing. After a pause or
     * completion, the next run updates nothing and posts nothing, so the loop ends by itself.
     * removeCallbacks elsewhere drops any run still pending.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                long duration = mediaPlayer.getDuration();
                long currentPosition = mediaPlayer.getCurrentPosition();
                durationText.setText(AppUtils.formatDuration(duration));
                currentDurationText.setText(AppUtils.formatDuration(currentPosition));
                int percent = AppUtils.getProgressPercent(currentPosition, duration);
                seekBar.setProgress(percent);
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the view exists. sortRecords and handleDriveIdResult write to it later.
        prefs = AppUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_record, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // toolbar must be assigned before setupToolbar runs. The steps after it depend on order
        // too: initViews finds the play controls that setPlayControlsEnabled sets, and
        // LoadRecordsTask runs last because its onPreExecute hides views found by initViews.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setupToolbar();
        initViews(view);
        initAdapter();
        loadAdView(view);
        initMediaPlayer();
        // mediaPrepared is still false here, so the seek bar starts disabled while the play button
        // stays enabled to play the first record.
        setPlayControlsEnabled(false);
        new LoadRecordsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A failed ad load hides the banner so it leaves no empty space in the layout.
     */
    private void loadAdView(View view) {
        final AdView adView = (AdView) view.findViewById(R.id.adView2);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onPause() {
        // Only disconnects. The client object is kept, and the next connectDrive reconnects the
        // same instance.
        if (driveClient != null) {
            driveClient.disconnect();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A pause rather than a stop keeps mediaPrepared valid, so the play button can resume from
        // the same position.
        pausePlayback();
    }

    @Override
    public void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Runs from onViewCreated, so a view built again gets a new player.
     */
    private void initMediaPlayer() {
        // A view made again replaces the player of the last one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        // Completion stops the progress loop and restores the play icon, but leaves mediaPrepared
        // true. A later tap on play goes through togglePlayback's prepared branch and starts the
        // same file again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressUpdater);
                playButtonBackground.setImageResource(R.drawable.ic_btn_play);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Creates only the listener and an empty list. The adapter itself is made later by
     * LoadRecordsTask or addRecord.
     */
    private void initAdapter() {
        recordListener = new RecordAdapter.OnItemActionListener() {
            @Override
            public void onRecordSelected(RecordItem record) {
                handleRecordClick(record);
            }

            @Override
            public void onRecordLongClick(RecordItem record) {
                // A long click only has an effect outside selection mode. It selects that record,
                // so the one-item title set by setSelectionMode(true) matches. Inside the mode,
                // long clicks are ignored and plain clicks toggle items.
                if (!selectionMode) {
                    selectionMode = true;
                    record.setSelected(true);
                    recordAdapter.setSelectionMode(true);
                    recordAdapter.notifyDataSetChanged();
                    setSelectionMode(true);
                }
            }

            @Override
            public void onActionClick(RecordItem record, int position) {
                showFileActionDialog(record, position);
            }
        };

        records = new ArrayList<>();
    }

    /**
     * Keeps the record and its adapter position for the rename and delete steps. Request code 10
     * in setTargetFragment is the code onActivityResult accepts.
     */
    private void showFileActionDialog(RecordItem recordItem, int pos) {
        selectedRecord = recordItem;
        selectedPosition = pos;
        FileActionDialog dialog = FileActionDialog.newInstance(recordItem.getName(), recordItem.getPath());
        dialog.setTargetFragment(this, 10);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * The list needs a LayoutManager before an adapter is attached, or RecyclerView lays out no
     * rows.
     */
    private void initViews(View view) {
        playButton = view.findViewById(R.id.btn_play);
        playButtonBackground = (ImageView) view.findViewById(R.id.btn_play_bg);
        durationText = (TextView) view.findViewById(R.id.text_duration);
        currentDurationText = (TextView) view.findViewById(R.id.text_current_duration);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar_duration);
        footerLayout = view.findViewById(R.id.footer_layout);
        noRecordView = view.findViewById(R.id.text_no_record);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_record);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * In selection mode a click toggles the item, then counts selections over the whole records
     * list. Example: with 5 records and 2 selected, unselecting one gives a count of 1, a one-item
     * title and allSelected false. Reaching 0 leaves selection mode.
     */
    private void handleRecordClick(RecordItem recordItem) {
        if (selectionMode) {
            recordItem.setSelected(!recordItem.isSelected());
            int selectCount = 0;
            for (RecordItem item : records) {
                if (item.isSelected()) {
                    selectCount++;
                }
            }
            if (selectCount == 0) {
                selectionMode = false;
                recordAdapter.setSelectionMode(false);
                setSelectionMode(false);
            } else {
                // allSelected turns true only when every record in the list is selected. This lets
                // the next select-all press clear them all.
                allSelected = selectCount == records.size();
                toolbar.setTitle(getResources().getQuantityString(R.plurals.items_selected, selectCount, selectCount));
            }
            recordAdapter.notifyDataSetChanged();
        } else if (RecordService.isRecording) {
            ToastHelper.show(getActivity(), R.string.msg_cannot_play_audio_while_recording, Toast.LENGTH_SHORT);
        } else {
            playRecord(recordItem);
        }
    }

    /**
     * Clears the old item's playing flag before setting the new one, so at most one row is marked
     * as playing by this method. The controls follow mediaPrepared, which playFile has just set to
     * show whether the prepare succeeded.
     */
    private void playRecord(RecordItem recordItem) {
        if (playingRecord != null) {
            playingRecord.setPlaying(false);
        }
        recordItem.setPlaying(true);
        playingRecord = recordItem;
        playFile(recordItem.getPath());
        setPlayControlsEnabled(mediaPrepared);
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * When enabled is false and a file is prepared, the play button is disabled as well. Example:
     * after stopPlayback, mediaPrepared stays true, so the button is off until another record is
     * tapped.
     */
    public void setPlayControlsEnabled(boolean enabled) {
        if (enabled) {
            playButtonBackground.setImageResource(R.drawable.ic_btn_pause);
        } else {
            playButtonBackground.setImageResource(R.drawable.ic_btn_play);
        }
        // With nothing prepared the play button stays usable, since it then plays the first record.
        playButton.setEnabled(enabled || !mediaPrepared);
        seekBar.setEnabled(enabled);
    }

    /**
     * The prepared branch resumes a paused or completed player. After stopPlayback, the button
     * that calls this is disabled.
     */
    private void togglePlayback() {
        if (mediaPlayer.isPlaying()) {
            pausePlayback();
        } else if (RecordService.isRecording) {
            ToastHelper.show(getActivity(), R.string.msg_cannot_play_audio_while_recording, Toast.LENGTH_SHORT);
        } else if (mediaPrepared) {
            mediaPlayer.start();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playButtonBackground.setImageResource(R.drawable.ic_btn_pause);
            startProgressUpdates();
        } else {
            // If nothing has been prepared yet, the play button plays the first record in the
            // list, as a tap on it would.
            playRecord(records.get(0));
        }
    }

    /**
     * reset() returns the player to its idle state, which setDataSource needs whether a file was
     * loaded before or not. prepare() is synchronous, so it blocks the UI thread until the file is
     * ready.
     */
    private void playFile(String filePath) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPrepared = true;
            seekBar.setProgress(0);
            // The seek bar runs from 0 to 100. The progress loop and onStopTrackingTouch both
            // treat its value as a percentage of the duration.
            seekBar.setMax(100);
            startProgressUpdates();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playButtonBackground.setImageResource(R.drawable.ic_btn_pause);
        } catch (IOException ex) {
            Logger.log(ex.toString());
            // The reset player holds no file now.
            mediaPrepared = false;
            playButtonBackground.setImageResource(R.drawable.ic_btn_play);
        }
    }

    /**
     * Posts without delay, so the labels update at once. The runnable then schedules its own later
     * runs.
     */
    private void startProgressUpdates() {
        handler.post(progressUpdater);
    }

    /**
     * The menu lives on the fragment's own toolbar and is handled by its click listener, not by
     * the activity's options menu.
     */
    private void setupToolbar() {
        String title = getString(R.string.list_records);
        toolbar.setTitle(title.toUpperCase());
        toolbar.inflateMenu(R.menu.menu_list_record);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItemSelected(item);
            }
        });
        optionsMenu = toolbar.getMenu();
        // Runs before searchMenuItem is assigned. That works because the false branch of
        // setSelectionMode does not touch the search item.
        setSelectionMode(false);

        searchMenuItem = optionsMenu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Filters on every keystroke with the trimmed text. Submitting returns false, which
            // leaves the SearchView's default submit handling in place.
            @Override
            public boolean onQueryTextChange(String newText) {
                recordAdapter.filter(newText.trim());
                return true;
            }
        });
    }

    private boolean onMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_delete:
                confirmDeleteSelected();
                return true;
            case R.id.action_select_all:
                // The select-all item works as a toggle. Example: with 4 records all selected,
                // pressing it clears all 4 and leaves selection mode, and setSelectionMode(false)
                // then replaces the count title.
                allSelected = !allSelected;
                for (RecordItem item : records) {
                    item.setSelected(allSelected);
                }
                toolbar.setTitle(getResources().getQuantityString(R.plurals.items_selected, records.size(),
                        records.size()));
                if (!allSelected) {
                    selectionMode = false;
                    recordAdapter.setSelectionMode(false);
                    setSelectionMode(false);
                }
                recordAdapter.notifyDataSetChanged();
                return true;
            // The Drive flow shows a loading dialog, then connects. The dialog is created once and
            // reused, and the connection callbacks dismiss it.
            case R.id.action_cloud_upload:
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    ToastHelper.show(getActivity(), R.string.not_connect_internet, Toast.LENGTH_LONG);
                    return false;
                } else {
                    if (progressDialog == null) {
                        progressDialog = LoadingDialog.create(getActivity(), getString(R.string.msg_loading));
                    }
                    progressDialog.show();
                    // Must be set before connectDrive, since onConnected uses it to pick the
                    // folder chooser or the file chooser.
                    driveDownloadMode = false;
                    connectDrive();
                }
                return true;
            case R.id.action_cloud_download:
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    ToastHelper.show(getActivity(), R.string.not_connect_internet, Toast.LENGTH_LONG);
                } else {
                    if (progressDialog == null) {
                        progressDialog = LoadingDialog.create(getActivity(), getString(R.string.msg_loading));
                    }
                    progressDialog.show();
                    driveDownloadMode = true;
                    connectDrive();
                }
                return true;
            // Each sort item passes a field code from 0 to 3 and a direction. The direction is 0
            // for the asc and az items and 1 for the desc and za items.
            case R.id.action_sort_by_date_asc:
                sortRecords(2, 0);
                return true;
            case R.id.action_sort_by_date_desc:
                sortRecords(2, 1);
                return true;
            case R.id.action_sort_by_size_asc:
                sortRecords(1, 0);
                return true;
            case R.id.action_sort_by_size_desc:
                sortRecords(1, 1);
                return true;
            case R.id.action_sort_by_az:
                sortRecords(0, 0);
                return true;
            case R.id.action_sort_by_za:
                sortRecords(0, 1);
                return true;
            case R.id.action_sort_by_type_asc:
                sortRecords(3, 0);
                return true;
            case R.id.action_sort_by_type_desc:
                sortRecords(3, 1);
                return true;
        }
        return false;
    }

    /**
     * Saves the choice to preferences, then sets the static sort keys on RecordItem before
     * sorting. Collections.sort uses RecordItem's natural ordering, so the keys must be in place
     * first.
     */
    private void sortRecords(int sortBy, int order) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("com.dallavan.keys.PREF_SORT", sortBy);
        editor.putInt("com.dallavan.keys.PREF_SORT_ORDER", order);
        editor.apply();
        RecordItem.setSortType(sortBy);
        RecordItem.setSortOrder(order);
        Collections.sort(records);
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Nothing is removed until the user confirms, which then runs deleteSelectedRecords.
     */
    private void confirmDeleteSelected() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle2);
        alertDialogBuilder.setMessage(getString(R.string.confirm_delete_record));
        alertDialogBuilder.setPositiveButton(getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        deleteSelectedRecords();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.dialog_cancel), null);
        alertDialogBuilder.show();
    }

    /**
     * Removes every selected item from records and deletes its file off the UI thread. An item
     * whose file is already missing is still dropped from the list and from the media store; one
     * whose file cannot be deleted stays, unselected, and the failure is reported.
     */
    private void deleteSelectedRecords() {
        new AsyncTask<Void, Void, Void>() {
            // This local dialog shadows the fragment's progressDialog field, so the Drive loading
            // dialog is left alone. It cannot be cancelled while files are being deleted.
            ProgressDialog progressDialog;
            boolean deleteSuccess = true;
            boolean stopPlaybackNeeded = false;

            @Override
            protected void onPreExecute() {
                progressDialog = LoadingDialog.create(getActivity(), getString(R.string.msg_deleting));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The explicit Iterator allows removal during the loop. Calling records.remove
                // inside a for-each would throw ConcurrentModificationException.
                Iterator<RecordItem> iterator = records.iterator();
                while (iterator.hasNext()) {
                    RecordItem item = iterator.next();
                    if (item.isSelected()) {
                        File file = new File(item.getPath());
                        if (file.exists()) {
                            if (file.delete()) {
                                iterator.remove();
                                AppUtils.removeFromMediaStore(getActivity(), item.getPath());
                                if (item.isPlaying()) {
                                    // Playback is stopped later in onPostExecute, on the UI
                                    // thread, since stopPlayback touches views and the player.
                                    stopPlaybackNeeded = true;
                                }
                            } else {
                                item.setSelected(false);
                                deleteSuccess = false;
                            }
                        } else {
                            iterator.remove();
                            AppUtils.removeFromMediaStore(getActivity(), item.getPath());
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Leaves selection mode for good. A record that failed to delete was unselected in
                // doInBackground, so no stale selections remain.
                progressDialog.dismiss();
                selectionMode = false;
                recordAdapter.setSelectionMode(false);
                recordAdapter.notifyDataSetChanged();
                recordAdapter.setRecords(records);
                if (records.isEmpty()) {
                    setPlayControlsEnabled(false);
                    setEmptyState(true);
                }
                setSelectionMode(false);
                if (stopPlaybackNeeded) {
                    stopPlayback();
                } else {
                    recordAdapter.notifyDataSetChanged();
                }
                if (deleteSuccess) {
                    ToastHelper.show(getActivity(), R.string.delete_record_success, Toast.LENGTH_SHORT);
                } else {
                    ToastHelper.show(getActivity(), R.string.delete_record_fail, Toast.LENGTH_SHORT);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * true shows only the no-record message. false shows the list and the footer with the play
     * controls.
     */
    private void setEmptyState(boolean noRecord) {
        if (noRecord) {
            recyclerView.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
        }
    }

    /**
     * The player is stopped only if it is playing, but the labels, seek bar and playing flag are
     * reset in every case. mediaPrepared stays true.
     */
    private void stopPlayback() {
        if (mediaPlayer.isPlaying()) {
            handler.removeCallbacks(progressUpdater);
            mediaPlayer.stop();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        currentDurationText.setText(R.string.start_time);
        durationText.setText(R.string.start_time);
        seekBar.setProgress(0);
        setPlayControlsEnabled(false);
        // Precondition: playingRecord is non-null. Both callers reach here only for a record
        // flagged as playing, and only playRecord sets that flag.
        playingRecord.setPlaying(false);
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a new record, ignoring null. It first closes an open search and shows the list if it
     * was hidden for being empty.
     */
    public void addRecord(RecordItem recordItem) {
        if (recordItem != null) {
            if (isSearchExpanded()) {
                collapseSearch();
            }
            if (recyclerView.getVisibility() == View.GONE) {
                setEmptyState(false);
            }
            // recordAdapter is still null when LoadRecordsTask has not finished. In that case the
            // record goes to the top of records and an adapter is built around that list.
            if (recordAdapter == null) {
                records.add(0, recordItem);
                recordAdapter = new RecordAdapter(getActivity(), records, recordListener);
                recyclerView.setAdapter(recordAdapter);
            } else {
                recordAdapter.addRecord(recordItem);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10:
                handleDialogResult(resultCode);
                break;
        }
    }

    // result codes sent back by FileActionDialog: 1 = rename, 2 = delete
    private void handleDialogResult(int resultCode) {
        switch (resultCode) {
            case 1:
                showRenameDialog();
                break;
            case 2:
                confirmDeleteCurrent();
                break;
        }
    }

    /**
     * Nothing is removed until the user confirms, which then runs deleteCurrentRecord on
     * selectedRecord.
     */
    private void confirmDeleteCurrent() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle2);
        alertDialogBuilder.setMessage(getString(R.string.confirm_delete_record))
                .setPositiveButton(getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        deleteCurrentRecord();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), null);
        alertDialogBuilder.show();
    }

    /**
     * There are three outcomes. If the delete succeeds, the record leaves the media store and the
     * adapter. If it fails, everything stays. If the file is missing, the record leaves only the
     * media store and stays in the list.
     */
    private void deleteCurrentRecord() {
        File file = new File(selectedRecord.getPath());
        if (file.exists()) {
            if (file.delete()) {
                AppUtils.removeFromMediaStore(getActivity(), selectedRecord.getPath());
                recordAdapter.removeRecord(selectedRecord);
                // selectedRecord is then the same object as playingRecord, which meets
                // stopPlayback's precondition.
                if (selectedRecord.isPlaying()) {
                    stopPlayback();
                }
                if (records.isEmpty()) {
                    setEmptyState(true);
                    setPlayControlsEnabled(false);
                } else {
                    recordAdapter.notifyDataSetChanged();
                }
                ToastHelper.show(getActivity(), R.string.delete_record_success, Toast.LENGTH_SHORT);
            } else {
                ToastHelper.show(getContext(), R.string.delete_record_fail, Toast.LENGTH_SHORT);
            }
        } else {
            AppUtils.removeFromMediaStore(getActivity(), selectedRecord.getPath());
            ToastHelper.show(getContext(), R.string.msg_file_not_exist, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The user types only the base name. The record's extension is added back on OK, so "notes "
     * becomes "notes" followed by that extension.
     */
    private void showRenameDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_edit, null);
        TextView title = (TextView) dialogView.findViewById(R.id.text_title);
        title.setText(R.string.action_rename);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);
        AppUtils.forceShowKeyboard(getActivity());
        Dialog dialog = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString().trim();
                        if ("".equals(name)) {
                            ToastHelper.show(getActivity(), R.string.msg_file_name_empty, Toast.LENGTH_SHORT);
                        } else {
                            renameCurrentRecord(name + selectedRecord.getExtension());
                        }
                        AppUtils.showKeyboard(getActivity());
                    }
                }).setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.showKeyboard(getActivity());
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppUtils.showKeyboard(getActivity());
                    }
                }).create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Keeps the directory and swaps the file name. Example: "/sdcard/Rec/a.mp3" renamed to "b.mp3"
     * gives "/sdcard/Rec/b.mp3". oldPath must contain "/", since lastIndexOf would return -1 and
     * substring would throw.
     */
    private void renameCurrentRecord(String newName) {
        String oldPath = selectedRecord.getPath();
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + newName;
        // The duplicate check covers every listed path, including rows hidden by a search.
        for (RecordItem item : recordAdapter.getAllRecords()) {
            // The match is an exact, case-sensitive string compare. Keeping the same name matches
            // the record's own path and is reported as an existing name.
            if (newPath.equals(item.getPath())) {
                ToastHelper.show(getActivity(), R.string.msg_file_name_exist, Toast.LENGTH_SHORT);
                return;
            }
        }
        File file = new File(oldPath);
        if (file.renameTo(new File(newPath))) {
            // The media store entry moves to the new path before the item's fields change. The
            // list is sorted again because a new name can change its place under name sort.
            AppUtils.removeFromMediaStore(getActivity(), oldPath);
            AppUtils.registerRecording(getActivity(), newPath);
            ToastHelper.show(getActivity(), R.string.rename_file_success, Toast.LENGTH_SHORT);
            selectedRecord.setName(newName);
            selectedRecord.setPath(newPath);
            records.set(selectedPosition, selectedRecord);
            Collections.sort(records);
            recordAdapter.notifyDataSetChanged();
        } else {
            ToastHelper.show(getActivity(), R.string.rename_file_fail, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Clears every selected flag and leaves selection mode, updating the adapter and the toolbar
     * together.
     */
    public void clearSelection() {
        for (RecordItem item : records) {
            if (item.isSelected()) {
                item.setSelected(false);
            }
        }
        selectionMode = false;
        recordAdapter.setSelectionMode(false);
        recordAdapter.notifyDataSetChanged();
        setSelectionMode(false);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * searchMenuItem is assigned in setupToolbar, so this and collapseSearch only work after
     * onViewCreated.
     */
    public boolean isSearchExpanded() {
        return searchMenuItem.isActionViewExpanded();
    }

    public void collapseSearch() {
        searchMenuItem.collapseActionView();
    }

    /**
     * Updates only the toolbar. Callers set the selectionMode field and the adapter themselves.
     * The two menu groups swap visibility, so each mode shows its own actions.
     */
    private void setSelectionMode(boolean selectionMode) {
        optionsMenu.setGroupVisible(R.id.grp1, !selectionMode);
        optionsMenu.setGroupVisible(R.id.grp2, selectionMode);
        if (selectionMode) {
            toolbar.setTitle(getResources().getQuantityString(R.plurals.items_selected,
                    1, 1));
            // Selection counts go over the whole list, so an open search is closed when the mode
            // starts.
            searchMenuItem.collapseActionView();
        } else {
            allSelected = false;
            String title = getString(R.string.list_records);
            toolbar.setTitle(title.toUpperCase());
        }
    }

    /**
     * Hides every list view while loading. onPostExecute then shows either the list with its
     * footer or the no-record message.
     */
    public class LoadRecordsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = LoadingDialog.create(getActivity(), getString(R.string.msg_loading));
            noRecordView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the records field off the UI thread. The adapter is built from the new list
            // only in onPostExecute, on the UI thread.
            records = AppUtils.getRecordings(getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed only when it is showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            recordAdapter = new RecordAdapter(getActivity(), records, recordListener);
            recyclerView.setAdapter(recordAdapter);
            if (records.isEmpty()) {
                noRecordView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Stops the progress loop while the thumb is dragged, so it cannot move the thumb away from
     * the user's finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to the dropped percentage, then restarts the loop. If the player is paused, that
        // one run updates nothing and posts nothing more.
        handler.removeCallbacks(progressUpdater);
        int totalDuration = mediaPlayer.getDuration();
        // converts the seek bar percentage into a playback position
        int currentPosition = AppUtils.percentOf(this.seekBar.getProgress(), totalDuration);
        mediaPlayer.seekTo(currentPosition);
        startProgressUpdates();
    }

    /**
     * Checks for null and does nothing unless playing. The prepared file and position stay, so
     * togglePlayback can resume.
     */
    public void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButtonBackground.setImageResource(R.drawable.ic_btn_play);
            handler.removeCallbacks(progressUpdater);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Opens the Drive picker limited to the folder MIME type. It is launched from the activity
     * with request code 198, so the result goes to the activity's onActivityResult. The client
     * must already be connected.
     */
    private void startDirChooser() {
        Logger.log("startDirChooser");
        try {
            IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
                    .setMimeType(new String[]{"application/vnd.google-apps.folder"}).build(getDriveClient());
            getActivity().startIntentSenderForResult(
                    intentSender, 198, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.log("Unable to send intent: " + e.toString());
        }
    }

    /**
     * Same picker and request code 198 as startDirChooser, with no MIME filter, so any Drive item
     * can be chosen.
     */
    private void startFileChooser() {
        Logger.log("startFileChooser");
        try {
            IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder().build(getDriveClient());
            getActivity().startIntentSenderForResult(intentSender,
                    198, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.log("Unable to send intent: " + e.toString());
        }
    }

    public GoogleApiClient getDriveClient() {
        return driveClient;
    }

    /**
     * If Play Services is unavailable, checkPlayServices is called, but the connection is still
     * attempted. The client is built once with this fragment as its callback target and is then
     * reused by later calls.
     */
    public void connectDrive() {
        if (!AppUtils.isPlayServicesAvailable(getActivity())) {
            AppUtils.checkPlayServices(getActivity());
        }
        Logger.log("connectDrive");
        if (driveClient == null) {
            driveClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        driveClient.connect();
    }

    /**
     * data must carry the picked DriveId under "response_drive_id". A non-null resource ID is
     * either queued for download or saved as the upload folder. A null one reopens the picker, or
     * reconnects first if the client has dropped.
     */
    public void handleDriveIdResult(Intent data) {
        DriveId result = data.getParcelableExtra("response_drive_id");
        String id = result.getResourceId();
        if (id != null) {
            if (driveDownloadMode) {
                // Adds to a static queue and starts DriveDownloadService only when its running
                // flag is false.
                DriveDownloadService.pendingFiles.add(id);
                if (!DriveDownloadService.running) {
                    Intent intent = new Intent(getActivity(), DriveDownloadService.class);
                    getActivity().startService(intent);
                }
            } else {
                // The folder is saved in two forms: the encoded DriveId and its resource ID.
                prefs.edit().putString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID",
                        result.encodeToString()).apply();
                prefs.edit().putString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", id).apply();
                // Collects the selected paths and clears their flags in the same pass. With
                // nothing selected, an empty array is still sent to the upload service.
                List<String> selectedFiles = new ArrayList<>();
                for (RecordItem item : records) {
                    if (item.isSelected()) {
                        item.setSelected(false);
                        selectedFiles.add(item.getPath());
                    }
                }
                String[] selectedArray = new String[selectedFiles.size()];
                Intent intent = new Intent(getActivity(), DriveUploadService.class);
                intent.putExtra("com.dallavan.keys.LIST_FILE_PATH", selectedFiles.toArray(selectedArray));
                getActivity().startService(intent);

                selectionMode = false;
                recordAdapter.setSelectionMode(false);
                recordAdapter.notifyDataSetChanged();
                setSelectionMode(false);
            }
        } else {
            if (getDriveClient().isConnected()) {
                if (driveDownloadMode) {
                    startFileChooser();
                } else {
                    startDirChooser();
                }
            } else {
                connectDrive();
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Each connection outcome dismisses the loading dialog shown by the Drive menu items
        // before doing anything else.
        if (progressDialog != null) progressDialog.dismiss();
        if (driveDownloadMode) {
            startFileChooser();
        } else {
            startDirChooser();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // Like the picker, the resolution flow is started on the activity, so its result code 199
        // reaches the activity rather than this fragment.
        if (progressDialog != null) progressDialog.dismiss();
        // Failures without a resolution show an error dialog and stop. Otherwise the resolution
        // activity is launched with request code 199.
        if (!result.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), result.getErrorCode(), 0).show();
            return;
        }
        try {
            result.startResolutionForResult(getActivity(), 199);
            Logger.log("GoogleApiClient connection failed: REQUEST_CODE_RESOLUTION: " + result.toString());
        } catch (IntentSender.SendIntentException e) {
            Logger.log("Exception while starting resolution activity: " + e.toString());
        }
    }
}
