/*
 * Checks a first launch from the launcher intent: three tabs, the record tab showing a zeroed
 * clock, and the default preferences written. The device is set up by hand rather than through
 * Host.device(), so static app state is not reset here.
 */
package com.dallavan.voicerecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.dallavan.voicerecorder.dialog.HomeFragment;
import com.dallavan.voicerecorder.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import go.audio.voicerecorder.R;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentShowsThreeTabsAndRecordScreenAndStoresDefaults() {
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent must resolve to MainActivity, which shows that the manifest declares
        // it as the launcher entry.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs the tasks already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(3, tabs.getTabCount());
        assertEquals(0, pager.getCurrentItem());
        // The fragment is found by the same tag prefix that Host.tab uses, here for position 0.
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:2131689599:0") instanceof HomeFragment);
        TextView time = (TextView) activity.findViewById(R.id.text_time_record);
        assertTrue(time.isShown());
        assertEquals("00:00", time.getText().toString());

        SharedPreferences prefs = AppUtils.getPreferences(context);
        // Each read gives a default the app would not store (true, null or −1), so a missing key
        // fails the assertion.
        assertFalse(prefs.getBoolean("com.dallavan.keys.FIRST_LAUNCH", true));
        assertEquals(Locale.getDefault().getLanguage(), prefs.getString("com.dallavan.keys.LANG", null));
        assertEquals(0, prefs.getInt("com.dallavan.keys.PREF_LIMITED_TIME", -1));
        assertEquals(1, prefs.getInt("com.dallavan.keys.PREF_FORMAT", -1));
        // These sort values match what Host.device() sets on RecordItem, so tests using Host start
        // from the same sort.
        assertEquals(2, prefs.getInt("com.dallavan.keys.PREF_SORT", -1));
        assertEquals(1, prefs.getInt("com.dallavan.keys.PREF_SORT_ORDER", -1));
    }
}
