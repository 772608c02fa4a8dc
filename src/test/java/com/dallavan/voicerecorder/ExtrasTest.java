/*
 * Robolectric tests of the ad banners and of AppUtils.appendRecording. The append test registers
 * two AAC recordings through copy. It first tries inputs that must be refused and checks that
 * nothing changed, then joins the two and checks the result by parsing it with mp4parser.
 */
package com.dallavan.voicerecorder;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.voicerecorder.model.RecordItem;
import com.dallavan.voicerecorder.util.AppUtils;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import go.audio.voicerecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    @Test
    public void bannersHideWithoutAnAd() {
        MainActivity activity = Host.launch();
        for (int id : new int[]{R.id.adView, R.id.adView2}) {
            // adView sits on tab 0 and adView2 on tab 1; with no ad loaded, each must be gone and
            // hold no child view.
            View banner = Host.tab(activity, id == R.id.adView ? 0 : 1).getView().findViewById(id);
            assertEquals(View.GONE, banner.getVisibility());
            assertEquals(0, ((ViewGroup) banner).getChildCount());
        }
    }

    @Test
    public void appendingJoinsTwoRecordingsIntoTheFirstAndDropsTheSecond() throws Exception {
        Host.device();
        Application app = RuntimeEnvironment.getApplication();
        File dest = copy("first.m4a", 1000);
        File src = copy("second.m4a", 2000);
        long destLength = dest.length();

        File empty = new File(dest.getParent(), "empty.m4a");
        empty.createNewFile();
        // An empty file and a missing file are both refused, and neither the empty file nor dest
        // is touched.
        assertFalse(AppUtils.appendRecording(app, dest.getPath(), empty.getPath()));
        assertFalse(AppUtils.appendRecording(app, dest.getPath(), new File(dest.getParent(), "missing.m4a").getPath()));
        assertTrue(empty.exists());
        assertEquals(destLength, dest.length());

        // Unequal track counts: nothing is joined and both recordings stay.
        Movie twoTracks = MovieCreator.build(src.getPath());
        twoTracks.addTrack(MovieCreator.build(dest.getPath()).getTracks().get(0));
        File two = new File(dest.getParent(), "two.m4a");
        try (FileOutputStream out = new FileOutputStream(two)) {
            new DefaultMp4Builder().build(twoTracks).writeContainer(out.getChannel());
        }
        assertFalse(AppUtils.appendRecording(app, two.getPath(), src.getPath()));
        assertTrue(two.exists() && src.exists());

        assertTrue(AppUtils.appendRecording(app, dest.getPath(), src.getPath()));
        assertFalse(src.exists());
        // 1 s and 2 s should join to 3 s. The track's duration in timescale units is divided by
        // the timescale to get seconds, within 0.1.
        Track joined = MovieCreator.build(dest.getPath()).getTracks().get(0);
        assertEquals(3.0, (double) joined.getDuration() / joined.getTrackMetaData().getTimescale(), 0.1);
        // src's row is gone, and empty.m4a and two.m4a were made directly and never registered, so
        // only dest is listed.
        List<RecordItem> rows = AppUtils.getRecordings(app);
        assertEquals(1, rows.size());
        assertEquals(dest.getPath(), rows.get(0).getPath());
    }

    /**
     * A test recording (an AAC tone that ffmpeg made) in the store folder, registered with the
     * duration a device reports.
     */
    private static File copy(String name, int millis) throws Exception {
        File file = new File(AppUtils.getStorePath(RuntimeEnvironment.getApplication()), name);
        // The tone is read from the test resources, at the root, under the same name.
        try (InputStream in = ExtrasTest.class.getResourceAsStream("/" + name)) {
            Files.copy(in, file.toPath());
        }
        // The duration is set first, since a file whose duration cannot be read is not registered
        // as audio.
        Host.duration(file, millis);
        AppUtils.registerRecording(RuntimeEnvironment.getApplication(), file.getPath());
        return file;
    }
}
