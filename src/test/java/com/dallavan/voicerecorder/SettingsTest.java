/*
 * Robolectric tests of the settings page, which is page 2 of the view pager, one test per
 * preference row. open() launches MainActivity, turns the pager and fetches the framework
 * PreferenceFragment. tap() clicks a row by position, which holds only while the screen has
 * exactly the four rows that the first test counts. Each choice is checked first in the stored
 * preference, then in its effect: the next recording's folder or the next activity's language.
 */
package com.dallavan.voicerecorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.dallavan.voicerecorder.service.RecordService;
import com.dallavan.voicerecorder.util.AppUtils;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import go.audio.voicerecorder.R;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity activity;
    private PreferenceFragment settings;

    private void open() {
        activity = Host.launch();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        Host.idle();
        // This is a framework PreferenceFragment, so it is found through getFragmentManager, not
        // the support manager.
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_setting);
    }

    /**
     * Taps a row of the preference list: 0 store folder, 1 language, 2 hide notify icon, 3 about.
     */
    private void tap(int position) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        // The row view is built from the adapter so the list's click handling gets a real view for
        // that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    @Test
    public void storeFolderIsChosenSavedShownAndUsedByTheNextRecording() throws Exception {
        open();
        assertNull(settings.findPreference(activity.getString(R.string.key_pref_buy_pro)));
        // Four rows and no buy-pro row keep the positions 0 to 3 of tap() valid.
        assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
        File memos = new File(Environment.getExternalStorageDirectory(), "Memos");
        memos.mkdirs();

        RecordService.isRecording = true;
        tap(0);
        // While recording, the store folder row refuses with a toast; isRecording is set back at
        // once so the next tap can open the chooser.
        assertEquals(activity.getString(R.string.msg_cannot_setting_menu), ShadowToast.getTextOfLatestToast());
        RecordService.isRecording = false;

        tap(0);
        DirectoryChooserFragment chooser = null;
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DirectoryChooserFragment) {
                chooser = (DirectoryChooserFragment) fragment;
            }
        }
        ListView folders = chooser.getView().findViewById(net.rdrei.android.dirchooser.R.id.directoryList);
        for (int i = 0; i < folders.getCount(); i++) {
            if ("Memos".equals(folders.getItemAtPosition(i))) {
                // Picks the Memos entry; confirming then stores its path, as the assertions below
                // show.
                folders.performItemClick(null, i, i);
            }
        }
        chooser.getView().findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        Host.idle();
        assertEquals(memos.getPath(), AppUtils.getPreferences(activity).getString("com.dallavan.keys.PREF_STORE_PATH", null));
        assertEquals(memos.getPath(), settings.findPreference(activity.getString(R.string.key_pref_store)).getSummary());
        // The next recording is written straight into the chosen folder.
        assertEquals(memos, Host.record(activity, 1).getParentFile());
    }

    @Test
    public void languageIsListedByNameStoredAndShownAtTheNextStart() {
        open();
        ListPreference language = (ListPreference) settings.findPreference(activity.getString(R.string.key_pref_language));
        assertEquals(Arrays.asList("English", "Vietnamese"), Arrays.asList(language.getEntries()));
        tap(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is Vietnamese, stored as the code vi, and it takes effect only on restart, as the
        // toast says.
        dialog.getListView().performItemClick(null, 1, 1);
        Host.idle();
        assertEquals("vi", AppUtils.getPreferences(activity).getString("com.dallavan.keys.LANG", null));
        assertEquals(activity.getString(R.string.restart_to_apply_change), ShadowToast.getTextOfLatestToast());

        // A new activity reads the stored language, so the title of tab 1 comes out in Vietnamese.
        MainActivity next = Host.open();
        Toolbar toolbar = Host.tab(next, 1).getView().findViewById(R.id.toolbar);
        assertEquals("BẢN GHI", toolbar.getTitle().toString());
    }

    @Test
    public void hideNotifyIconStoresItsFlagAndWarnsWhileRecording() {
        open();
        RecordService.isRecording = true;
        tap(2);
        // Unlike the store folder row, this one is not refused while recording: the flag is stored
        // and only a warning toast appears.
        assertTrue(AppUtils.getPreferences(activity).getBoolean("com.dallavan.keys.PREF_HIDE_NOTIFY_ICON", false));
        assertEquals(activity.getString(R.string.msg_setting_while_record), ShadowToast.getTextOfLatestToast());
        RecordService.isRecording = false;
    }

    @Test
    public void aboutShowsTheVersionName() {
        open();
        tap(3);
        assertEquals("Version: 1.1", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }
}
