/*
 * Checks that NetTimingRecorder ignores marks made before start, stores later marks as offsets
 * from it, and records start itself as the wall-clock time.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTimingRecorderTest {
    @Test
    public void tagsAreOffsetsFromStartAndDroppedBeforeIt() throws Exception {
        NetTimingRecorder recorder = new NetTimingRecorder().markTime("connect");
        // A connect mark made before any start leaves nothing in timings.
        assertFalse(recorder.timings.has("connect"));

        long before = System.currentTimeMillis();
        JSONObject timings = new JSONObject(recorder.markTime("start").markTime("connect").markTime("end").toJsonString());
        assertTrue(timings.getLong("start") >= before);
        long connect = timings.getLong("connect");
        // connect is an offset from start, so it is small and non-negative, unlike start.
        assertTrue(connect >= 0 && connect < 60_000);
        assertTrue(timings.getLong("end") >= connect);
        assertEquals(3, timings.length());
    }
}
