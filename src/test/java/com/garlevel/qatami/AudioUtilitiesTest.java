package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioUtilitiesTest {

    @Test
    public void blinkTicksOnTheUiThreadUntilStopped() {
        final int[] ticks = {0};
        final BlinkController blink = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        blink.start();
        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, ticks[0]);
    }

    @Test
    public void timesShowMinutesAndHoursOnlyFromOneHour() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
