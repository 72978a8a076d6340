package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared audio layouts and menu hold the views and items the screens look up, of the types they cast to. */
@RunWith(RobolectricTestRunner.class)
public class AudioResourcesTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void mainLayoutTakesTheControlsIntoItsStub() {
        final View main = LayoutInflater.from(context).inflate(R.layout.audio_main, null);
        assertTrue(main.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(main.findViewById(R.id.recycler) instanceof RecyclerView);
        assertTrue(main.findViewById(R.id.contentAdLayout) instanceof LinearLayout);
        final ViewStub stub = (ViewStub) main.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(-1);
        stub.inflate();
        assertTrue(main.findViewById(R.id.music_controls) instanceof LinearLayout);
        for (final int id : new int[]{R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(main.findViewById(id) instanceof ImageButton);
        }
        assertTrue(main.findViewById(R.id.seekbar) instanceof SeekBar);
        for (final int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertTrue(main.findViewById(id) instanceof TextView);
        }
    }

    @Test
    public void trackInfoHasEverySection() {
        final View info = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
        assertTrue(info instanceof ScrollView);
        assertEquals(R.id.scrollview, info.getId());
        final int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text,
                R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading, R.id.description_heading};
        for (final int id : ids) {
            assertTrue(info.findViewById(id) instanceof TextView);
        }
        for (final int id : new int[]{R.id.artist_line, R.id.album_line, R.id.year_line, R.id.shoutcast_line, R.id.description_line}) {
            assertNotNull(info.findViewById(id));
        }
    }

    @Test
    public void optionsMenuHasTheModesAndARefreshSpinner() {
        final MenuBuilder menu = new MenuBuilder(context);
        new SupportMenuInflater(context).inflate(R.menu.audio_list_options_menu, menu);
        assertTrue(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)) instanceof ProgressBar);
        for (final int id : new int[]{R.id.share, R.id.goto_current_track, R.id.stop}) {
            assertNotNull(menu.findItem(id));
        }
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isCheckable());
        assertNotNull(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off));
        for (final int id : new int[]{R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all}) {
            assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(id).isCheckable());
        }
    }
}
