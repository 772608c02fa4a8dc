/*
 * One run method sets up the media provider and synchronous background tasks, launches the
 * manifest's launcher activity, lets the main looper settle, then walks the view tree from the
 * decor view. print recurses depth first and prints a line for each visible view that has text, a
 * title, tabs or a content description.
 */
package com.dallavan.voicerecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a device would: the media provider is there, and the
 * launcher intent from the manifest opens the activity. Prints what the screen shows. Not a test;
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The provider is registered under the authority "media" so the app's MediaStore queries
        // reach a real provider.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        // Background tasks finish before the screen is printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // The class comes from the launcher intent rather than being named here, so a change of
        // launch activity in the manifest needs no change in this file.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Runs the main-thread work posted during startup, such as AsyncTask results, before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + launcher.getComponent().flattenToShortString());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Only what lies on the screen: the pager's other pages lie beside it.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String text = null;
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            // Tabs print as a count and the selected index, for example "2 tabs, tab 0 selected".
            text = tabs.getTabCount() + " tabs, tab " + tabs.getSelectedTabPosition() + " selected";
        } else if (view instanceof Toolbar && ((Toolbar) view).getTitle().length() > 0) {
            text = "title " + ((Toolbar) view).getTitle();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text = ((TextView) view).getText().toString();
        } else if (view.getContentDescription() != null) {
            text = "[" + view.getContentDescription() + "]";
        }
        if (text != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children go one level deeper only under a view that printed a line, so
                // unlabelled containers add no indentation.
                print(group.getChildAt(i), indent + (text != null ? "  " : ""));
            }
        }
    }
}
