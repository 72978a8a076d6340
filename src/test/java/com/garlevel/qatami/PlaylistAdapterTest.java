package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndLongPresses() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        final Playlist playlist = new Playlist.PlaylistBuilder(activity).loadFromResources(activity, R.array.Audio451028_track_files,
                R.array.Audio451028_track_titles, R.array.Audio451028_track_descriptions, R.array.Audio451028_track_types).build();
        playlist.setCurrentIndex(1);
        final List<String> calls = new ArrayList<String>();
        final PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(final int index) {
                calls.add("tap " + index);
            }
        }, new PlaylistAdapter.ContextMenuCreator() {
            @Override
            public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
                calls.add("menu " + index);
            }
        }, null, R.layout.audio_list_row_audio451028);
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        assertEquals(0, adapter.getItemCount());
        adapter.setPlaylist(playlist);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        final View first = recycler.getChildAt(0);
        final View second = recycler.getChildAt(1);
        assertEquals("Tone B", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_current).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_current).getVisibility());
        second.performClick();
        first.performLongClick();
        assertEquals("[tap 1, menu 0]", calls.toString());
        assertEquals("tone_440.wav", adapter.getItem(0).uri);
        assertNull(adapter.getItem(2));
        assertNull(adapter.getItem(-1));
    }
}
