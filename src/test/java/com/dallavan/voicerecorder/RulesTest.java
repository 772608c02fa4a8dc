/*
 * Checks that AppUtils.formatDuration turns 3725000 ms, which is 1 h 2 min 5 s, into 1:02:05.
 */
package com.dallavan.voicerecorder;

import com.dallavan.voicerecorder.util.AppUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RulesTest {

    @Test
    public void durationsPadMinutesAndSecondsButNotHours() {
        assertEquals("1:02:05", AppUtils.formatDuration(3725000));
    }
}
