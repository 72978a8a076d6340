package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioUtilitiesTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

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

    @Test
    public void themeColorsComeFromTheThemeAndTheToolbarStyle() {
        assertEquals(0xFF3F51B5, ThemeUtils.getThemeColor(context, R.attr.colorPrimary));
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, ThemeUtils.getThemeResourceId(context, R.attr.toolbar_theme));
        assertEquals(0, ThemeUtils.getThemeResourceId(context, R.attr.actionBarPopupTheme));
        final int style = R.style.ThemeOverlay_AppCompat_Dark_ActionBar;
        assertEquals(Color.WHITE, ThemeUtils.getContrastColor(ThemeUtils.getStyledAttributes(context, style)));
        final int secondary = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledAttributes(context, style), Color.WHITE);
        assertNotEquals(Color.WHITE, secondary);
    }

    @Test
    public void appTitleIsTheAppLabel() {
        assertEquals("Qatami", AppTextUtils.getAppTitle(context, AppTextUtils.getNameResource(context)));
        assertEquals("Qatami", AppTextUtils.getAppTitle(context, -1));
        assertNotEquals(IdGenerator.next(), IdGenerator.next());
    }
}
