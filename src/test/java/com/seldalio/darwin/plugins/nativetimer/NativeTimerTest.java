/*
 * Drives the NativeTimer plugin through execute with the arguments delay in milliseconds, repeat
 * flag and timer id, and reads each firing from a Recorder. Timing is checked against wall-clock
 * time and poll timeouts.
 */
package com.seldalio.darwin.plugins.nativetimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldalio.driver.CordovaHost;
import com.seldalio.driver.CordovaHost.Recorder;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeTimerTest {
    private NativeTimer timer;

    @Before
    public void takePluginFromTheApp() throws Exception {
        timer = CordovaHost.plugin(CordovaHost.start().get(), "NativeTimer");
    }

    private Recorder call(String action, String args) throws Exception {
        Recorder recorder = new Recorder();
        assertTrue(timer.execute(action, new JSONArray(args), recorder));
        return recorder;
    }

    @Test
    public void oneShotTimerAnswersOnceAfterItsDelay() throws Exception {
        long started = System.nanoTime();
        // A one-shot timer: 100 ms, not repeating, id 1.
        Recorder fired = call("startTimer", "[100, false, 1]");
        PluginResult result = fired.next();
        // Elapsed milliseconds from nanoTime must reach the 100 ms delay before the answer.
        assertTrue((System.nanoTime() - started) / 1_000_000 >= 100);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // A one-shot firing closes the callback, and nothing further arrives within 300 ms.
        assertFalse(result.getKeepCallback());
        assertNull(fired.poll(300));
    }

    @Test
    public void repeatingTimerKeepsAnsweringUntilCancelled() throws Exception {
        Recorder fired = call("startTimer", "[20, true, 7]");
        for (int i = 0; i < 3; i++) {
            // Each repeating tick keeps the callback open.
            assertTrue(fired.next().getKeepCallback());
        }
        assertEquals(PluginResult.Status.OK.ordinal(), call("cancelTimer", "[7]").next().getStatus());
        // Ticks already queued when the cancel lands may still arrive; they are drained first, so
        // poll(200) checks that none come after.
        Thread.sleep(50);
        while (fired.poll(0) != null) { }
        assertNull(fired.poll(200));
    }

    @Test
    public void cancelOfAnUnknownIdStillAnswersOk() throws Exception {
        // Cancelling an id that was never started still answers OK.
        assertEquals(PluginResult.Status.OK.ordinal(), call("cancelTimer", "[42]").next().getStatus());
    }

    @Test
    public void clearTimersStopsEveryTimer() throws Exception {
        Recorder first = call("startTimer", "[300, false, 1]");
        Recorder second = call("startTimer", "[20, true, 2]");
        // Waiting for one tick makes sure both timers are running when clearTimers is called.
        second.next();
        assertEquals(PluginResult.Status.OK.ordinal(), call("clearTimers", "[]").next().getStatus());
        Thread.sleep(50);
        while (second.poll(0) != null) { }
        assertNull(second.poll(200));
        // The one-shot timer's 300 ms has passed by now, yet it never fires, because clearTimers
        // stopped it first.
        assertNull(first.poll(300));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // pauseTimer is not an action, so execute returns false.
        assertFalse(timer.execute("pauseTimer", new JSONArray("[1]"), new Recorder()));
    }
}
