/*
 * Hosts three tabs (record, record list, settings) in a ViewPager with icon-only tabs, and routes
 * messages to the fragments in those tabs. onCreate seeds default preferences on first launch,
 * applies the stored language to the resources, builds the pager, may show an ad dialog, and then
 * creates a public static Handler. That handler looks up the record and list fragments by their
 * pager tags on each message and updates whichever exist. The handler lives from the end of
 * onCreate until onDestroy sets it to null, so senders must check it for null. Back presses unwind
 * list search, then list selection, then return to the record tab, and only then offer the exit
 * dialog.
 */
package com.dallavan.voicerecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import com.aes.aesadsnetwork.AdDialogFragment;
import com.dallavan.voicerecorder.dialog.HomeFragment;
import com.dallavan.voicerecorder.dialog.RecordListFragment;
import com.dallavan.voicerecorder.dialog.SettingFragment;
import com.dallavan.voicerecorder.model.RecordItem;
import com.dallavan.voicerecorder.service.RecordService;
import com.dallavan.voicerecorder.util.AppUtils;

import exit.dialog.core.ExitDialog;
import exit.dialog.core.ExitListener;

import go.audio.voicerecorder.R;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Message codes read from msg.what by messageHandler. MSG_UPDATE_TIMER carries elapsed seconds
     * in arg1, and MSG_REFRESH_LISTS and MSG_ADD_RECORD carry a RecordItem in obj.
     */
    public static final int MSG_UPDATE_TIMER = 1;
    public static final int MSG_REFRESH_LISTS = 2;
    public static final int MSG_RESET_TO_RECORD = 3;
    public static final int MSG_ADD_RECORD = 4;
    public static final int MSG_NOT_AUDIO_ERROR = 5;
    /**
     * When the launching intent carries this action, onResume switches to the list tab unless a
     * recording is in progress.
     */
    public static final String ACTION_OPEN_RECORD_LIST = "action_open_tab_record_list";

    /**
     * These indices are also the pager positions used in the fragment tag lookups. setTabIcons
     * loops TAB_COUNT times, so it must not exceed the adapter count, which is tabIcons.length.
     */
    private static final int TAB_COUNT = 3;
    private static final int TAB_RECORD = 0;
    private static final int TAB_RECORD_LIST = 1;
    private static final int TAB_SETTINGS = 2;
    /**
     * The order must match TAB_RECORD, TAB_RECORD_LIST and TAB_SETTINGS, since setTabIcons assigns
     * icon i to tab i.
     */
    private int[] tabIcons = {
            R.drawable.ic_recorder,
            R.drawable.ic_btn_list_record,
            R.drawable.ic_btn_setting
    };

    /**
     * The anonymous handler keeps a reference to this activity until onDestroy clears the field.
     */
    public static Handler messageHandler;
    /**
     * Set in onResume and cleared in onStop, not onPause, so it stays true while the activity is
     * paused but still visible.
     */
    public static boolean isResumed = false;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private AdDialogFragment adDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the language is read. On first launch it stores the device language, so
        // later launches keep that stored language even if the device language changes.
        initPreferences();
        String lang = AppUtils.getPreferences(getApplicationContext()).getString("com.dallavan.keys.LANG",
                Locale.getDefault().getLanguage());
        // Locale.setDefault changes the default for the whole process, not only for this
        // activity's resources.
        Locale locale = new Locale(lang.toLowerCase());
        Locale.setDefault(locale);
        Resources res = getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
        initViews();
        // Called before the handler exists, so an exception while showing the ad cannot stop the
        // handler from being created, because maybeShowAdDialog catches it.
        maybeShowAdDialog();
        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // FragmentPagerAdapter tags its fragments "android:switcher:<view id>:<position>".
                // Either lookup may be null until the pager has created that page.
                Fragment recordFragment = getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + TAB_RECORD);
                Fragment listFragment = getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + TAB_RECORD_LIST);
                switch (msg.what) {
                    case MSG_UPDATE_TIMER: // time update
                        // Updates the timer only while recording and while the record tab is
                        // showing. For example, arg1 = 65 is passed to formatDuration as 65000
                        // milliseconds.
                        if (RecordService.isRecording && viewPager.getCurrentItem() == TAB_RECORD && recordFragment != null
                                && recordFragment instanceof HomeFragment) {
                            ((HomeFragment) recordFragment).setTimeText(
                                    AppUtils.formatDuration(msg.arg1 * 1000));
                        }
                        break;
                    // The record tab always returns to idle, and obj may be null, in which case
                    // the list is left untouched.
                    case MSG_REFRESH_LISTS: // reset the record screen and add the new record to the list
                        if (recordFragment != null && recordFragment instanceof HomeFragment) {
                            ((HomeFragment) recordFragment).showIdleState();
                        }
                        if (msg.obj != null && listFragment != null
                                && listFragment instanceof RecordListFragment) {
                            // show new record created
                            ((RecordListFragment) listFragment).addRecord((RecordItem) msg.obj);
                        }
                        break;
                    case MSG_RESET_TO_RECORD: // back to RecordFragment
                        // Switches to the record tab first. Playback in the list is then paused so
                        // it does not overlap the new recording state.
                        viewPager.setCurrentItem(TAB_RECORD);
                        if (recordFragment != null && recordFragment instanceof HomeFragment) {
                            ((HomeFragment) recordFragment).showRecordingState();
                        }
                        if (listFragment != null && listFragment instanceof RecordListFragment) {
                            ((RecordListFragment) listFragment).pausePlayback();
                        }
                        break;
                    case MSG_ADD_RECORD: // new record add
                        if (listFragment != null && listFragment instanceof RecordListFragment) {
                            ((RecordListFragment) listFragment).addRecord((RecordItem) msg.obj);
                        }
                        break;
                    case MSG_NOT_AUDIO_ERROR: // not an audio file
                        AppUtils.showMessageDialog(MainActivity.this, R.string.dialog_title_error,
                                getString(R.string.msg_error_not_audio_file));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The FIRST_LAUNCH flag is cleared in the same apply() that writes the defaults, so the
     * defaults are written only once and later user changes are never overwritten.
     */
    private void initPreferences() {
        SharedPreferences preferences = AppUtils.getPreferences(this);
        if (preferences.getBoolean("com.dallavan.keys.FIRST_LAUNCH", true)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("com.dallavan.keys.LANG", Locale.getDefault().getLanguage());
            editor.putInt("com.dallavan.keys.PREF_LIMITED_TIME", 0);
            editor.putBoolean("com.dallavan.keys.FIRST_LAUNCH", false);
            editor.putInt("com.dallavan.keys.PREF_FORMAT", 1);
            editor.putInt("com.dallavan.keys.PREF_SORT", 2);
            editor.putInt("com.dallavan.keys.PREF_SORT_ORDER", 1);
            editor.apply();
        }
    }

    /**
     * Shows the ad only when the current millisecond count is even, which is roughly half of
     * launches. Any exception while creating or showing it is printed and otherwise ignored, so
     * onCreate continues.
     */
    private void maybeShowAdDialog() {
        try {
            long tt = System.currentTimeMillis();
            if (tt % 2 == 0) {
                adDialog = new AdDialogFragment();
                adDialog.show(getSupportFragmentManager(), "show");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // An active recording takes priority over the list action. getIntent() keeps returning the
        // launching intent here, so each resume without a recording returns to the list tab if
        // that intent had the action.
        if (RecordService.isRecording) { // if still recording then go to recordFragment
            viewPager.setCurrentItem(TAB_RECORD);
        } else if (getIntent().getAction() != null
                && getIntent().getAction().equals(ACTION_OPEN_RECORD_LIST)) {
            // set to go to tab list record
            viewPager.setCurrentItem(TAB_RECORD_LIST);
        }
    }

    @Override
    protected void onStop() {
        isResumed = false;
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment listFragment = getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + TAB_RECORD_LIST);

        // Request codes 199 and 197 both reconnect Drive, and 198 hands the returned data to the
        // list fragment. Results other than RESULT_OK are ignored, and instanceof is false for a
        // null fragment, so no separate null check is needed.
        if (requestCode == 199
                && resultCode == RESULT_OK) {
            if (listFragment instanceof RecordListFragment) {
                ((RecordListFragment) listFragment).connectDrive();
            }
        } else if (requestCode == 198
                && resultCode == RESULT_OK) {
            if (listFragment instanceof RecordListFragment) {
                ((RecordListFragment) listFragment).handleDriveIdResult(data);
            }
        } else if (requestCode == 197
                && resultCode == RESULT_OK) {
            if (listFragment instanceof RecordListFragment) {
                ((RecordListFragment) listFragment).connectDrive();
            }
        }
    }

    public void setAdsEnabled(boolean enable) {
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The adapter must be set before setupWithViewPager, which builds the tabs from it, and
        // the icons can only be set once those tabs exist.
        setupPager();
        tabLayout.setupWithViewPager(viewPager);
        setTabIcons();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the list tab has a search field, so leaving for any other tab dismisses the
                // keyboard.
                if (position != TAB_RECORD_LIST) {
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setTabIcons() {
        for (int i = 0; i < TAB_COUNT; i++) {
            // getTabAt returns null for an index past the tab count, which is why TAB_COUNT must
            // not exceed the adapter count.
            tabLayout.getTabAt(i).setIcon(tabIcons[i]);
        }
    }

    private void setupPager() {
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        messageHandler = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes search, then clears selection, and only if neither applies falls
        // through to switching tabs or exiting.
        if (viewPager.getCurrentItem() == TAB_RECORD_LIST) { // in record list
            Fragment listFragment = getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + TAB_RECORD_LIST);
            if (listFragment != null && listFragment instanceof RecordListFragment) {
                RecordListFragment fragment = (RecordListFragment) listFragment;
                // close searching view
                if (fragment.isSearchExpanded()) {
                    fragment.collapseSearch();
                    return;
                } else if (fragment.isSelectionMode()) { // in selection mode
                    fragment.clearSelection();
                    return;
                }
            }
        }
        if (viewPager.getCurrentItem() != TAB_RECORD) {
            viewPager.setCurrentItem(TAB_RECORD);
        } else {
            // The listener is installed before show. If show returns false, no dialog appeared and
            // the activity finishes immediately; otherwise onExit finishes it later.
            AppUtils.setupExitDialog(this, new ExitListener() {

                @Override
                public void onExit(int result) {
                    // MainActivity.super bypasses this override, so calling it does not re-enter
                    // the tab and exit-dialog logic.
                    MainActivity.super.onBackPressed();
                }
            });
            if (!ExitDialog.show(MainActivity.this)) {
                super.onBackPressed();
            }
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment with the position's tag exists, so
     * the tag lookups elsewhere reach the same instances this creates.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case TAB_RECORD:
                    fragment = new HomeFragment();
                    break;
                case TAB_RECORD_LIST:
                    fragment = new RecordListFragment();
                    break;
                case TAB_SETTINGS:
                    fragment = new SettingFragment();
                    break;
                default:
                    // An unexpected position falls back to a record screen rather than returning
                    // null.
                    fragment = new HomeFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabIcons.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returning null leaves the tabs with icons only.
            return null;
        }
    }

}
