package com.dallavan.voicerecorder;

import com.dallavan.voicerecorder.model.RecordItem;
import com.dallavan.voicerecorder.util.AppUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RulesTest {

    @Test
    public void durationsPadMinutesAndSecondsButNotHours() {
        assertEquals("1:02:05", AppUtils.formatDuration(3725000));
        assertEquals("01:05", AppUtils.formatDuration(65999));
        assertEquals("00:00", AppUtils.formatDuration(0));
    }

    @Test
    public void percentHelpersWorkInWholeSeconds() {
        assertEquals(50, AppUtils.getProgressPercent(45500, 90900));
        assertEquals(22000, AppUtils.percentOf(25, 90500));
    }

    @Test
    public void rowsShowSizesInKilobytesOrMegabytesAndNamesWithoutExtension() {
        RecordItem item = new RecordItem("memo", 0, 3 * 1024 * 1024, "/sdcard/VoiceRecorder/memo.mp3", 0);
        assertEquals("3.0 MB", item.getSize());
        assertEquals(".mp3", item.getExtension());
        item.setName("talk.m4a");
        assertEquals("talk", item.getTitle());
        assertEquals("", new RecordItem("x", 0, 0, "/sdcard/a.b/noext", 0).getExtension());
    }
}
