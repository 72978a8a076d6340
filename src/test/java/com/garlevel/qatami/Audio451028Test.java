package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio451028Test {

    @Test
    public void opensAndShowsItsTwoAssetTracks() {
        final Audio451028 activity = Robolectric.buildActivity(Audio451028.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("Tone A", adapter.getItem(0).title);
        assertEquals("tone_660.wav", adapter.getItem(1).uri);
    }

    @Test
    public void trackInfoWithNothingPendingClosesAndReportsTheFailure() {
        final Audio451028 activity = Robolectric.buildActivity(Audio451028.class).setup().get();
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
