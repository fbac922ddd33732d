/*
 * Checks the order of CountDown's listener callbacks by recording each as a string in events. The
 * main looper is idled over simulated time, so one minute of ticks runs without real waiting.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CountDownTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Field initializers run per test instance, so each test gets a fresh CountDown and an empty
     * events list.
     */
    private final CountDown countDown = new CountDown(new CountDown.CountDownListener() {
        public void onCountDownStart() { events.add("start"); }
        public void onCountDownTick(int second) { events.add("tick " + second); }
        public void onCountDownFinish() { events.add("finish"); }
        public void onCountDownCancel() { events.add("cancel"); }
    });

    @Test
    public void countsDownWholeSecondsThenFinishes() {
        countDown.startCountDown();
        // 62 simulated seconds is enough for the whole run: the first tick reports 61, then 60,
        // and finish is the last event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));

        assertEquals("start", events.get(0));
        assertEquals("tick 61", events.get(1));
        assertEquals("tick 60", events.get(2));
        assertEquals("finish", events.get(events.size() - 1));
    }

    @Test
    public void cancelStopsTheTicksAndIsReported() {
        countDown.startCountDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        countDown.cancelCountDown();
        // Counts the events up to and including the cancel, so the later check can show that no
        // tick or finish comes afterwards.
        int seen = events.size();
        // 70 s more than covers any ticks that would have remained; the list must not grow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));

        assertEquals("cancel", events.get(seen - 1));
        assertEquals(seen, events.size());
    }
}
