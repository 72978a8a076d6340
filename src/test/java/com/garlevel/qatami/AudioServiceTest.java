/*
 * Drives AudioService in Robolectric the way screens do: each test builds a playlist, hands it to
 * the service object taken from its binder, sends play, next and previous intents through
 * startCommand, and reads back the service's getters and the broadcasts it sends. The shadowed
 * MediaPlayer is given a LENGTH-millisecond track for each source it is asked about, so idling the
 * main looper that long runs a track to its end. setUp binds before any command is sent, and
 * tearDown closes the broadcast recorder before destroying the service.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules of AudioService that no screen reaches, through its intents and its binder, with a shadowed MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Track length in milliseconds that the shadow reports; idling the looper for this long plays
     * a track through to its end.
     */
    private static final int LENGTH = 10000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Last start id given to startCommand; send increments it so each command gets a new id.
     */
    private int startId;
    /**
     * Records the state, now-playing text, position, track and error broadcasts; tests read and
     * clear its received list.
     */
    private AudioScreens.Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before any track is opened so the shadow has media info, with length LENGTH, for
        // whatever source the service gives it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        broadcasts = new AudioScreens.Broadcasts(app, AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR);
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(AudioService.ACTION_START).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        // The binder holds a reference to the service, so tests call the service directly, as a
        // bound screen would.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
    }

    @After
    public void tearDown() {
        broadcasts.close();
        controller.destroy();
    }

    /**
     * Builds a list owned by com.example.Screen with titles "Track 0", "Track 1" and so on, every
     * type "audio", and a description array of nulls of the same length.
     */
    private static Playlist playlist(String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "audio";
        }
        return new Playlist.PlaylistBuilder("com.example.Screen", "Screen/playlist_1")
                .addTracks(uris, titles, new String[uris.length], types).build();
    }

    private void send(String action) {
        send(new Intent(action));
    }

    /**
     * Delivers the intent as a start command, then idles the main looper so whatever the service
     * posts there has run before the test checks.
     */
    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent play(int index) {
        return new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    /**
     * Collects the EXTRA_STATE of each state broadcast in arrival order, then clears the recorder
     * so the next call sees only newer broadcasts.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        broadcasts.received.clear();
        return states;
    }

    /**
     * Walks from the newest broadcast back and returns the latest with that action, or null if
     * none has it.
     */
    private Intent last(String action) {
        for (int i = broadcasts.received.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.received.get(i).getAction())) {
                return broadcasts.received.get(i);
            }
        }
        return null;
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        // The second track is an http URI, which isStreaming is expected to report; the first is a
        // file URI.
        Playlist list = playlist("file:///sdcard/one.ogg", "http://localhost/two.mp3");
        service.setPlaylist(list);
        send(play(0));
        send(service.getNextAction());
        assertEquals(1, list.getCurrentIndex());
        assertEquals("http://localhost/two.mp3", service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertNotNull(last(AudioService.BROADCAST_TRACK_CHANGED));
        // Cleared so the refused next at the last track can be shown to send no broadcast at all.
        broadcasts.received.clear();
        send(service.getNextAction());
        assertEquals(1, list.getCurrentIndex());
        assertTrue(broadcasts.received.isEmpty());

        send(service.getPreviousAction());
        assertEquals(0, list.getCurrentIndex());
        send(service.getPreviousAction());
        assertEquals(0, list.getCurrentIndex());

        // With repeat-all, previous from index 0 wraps to the last index, 1, and next from 1 wraps
        // back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPreviousAction());
        assertEquals(1, list.getCurrentIndex());
        send(service.getNextAction());
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist list = playlist("file:///sdcard/one.ogg", "file:///sdcard/two.ogg");
        service.setPlaylist(list);
        send(play(1));
        // OFF: the last track ends playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertTrue(service.isStopped());
        assertEquals(1, list.getCurrentIndex());

        // With repeat-all, the end of the last track (index 1) starts index 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(play(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertTrue(service.isPlaying());
        assertEquals(0, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Drops the broadcasts so far so only those from the repeated track are compared.
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        // With ONE_TRACK the same track is prepared and played again and the index stays 0.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(0, list.getCurrentIndex());
        assertEquals("file:///sdcard/one.ogg", service.getCurrentItem().uri);
    }

    @Test
    public void aTrackThatCannotBeOpenedReportsAnError() {
        // A bare name with no scheme fails to open, and the error text names the track's title.
        service.setPlaylist(playlist("missing.ogg"));
        send(play(0));
        assertTrue(service.isStopped());
        assertEquals("Unable to play Track 0",
                last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        service.setPlaylist(null);
        send(play(0));
        assertEquals("No track to play", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void aShortFocusLossPausesUntilFocusReturns() {
        service.setPlaylist(playlist("file:///sdcard/one.ogg"));
        send(play(0));
        // A transient loss pauses and, unless cleared, marks playback to resume on the next gain.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // A screen taking over clears the resume.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Clearing the resume mark makes the gain below leave the player paused.
        service.setResumePlayback(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aPlayForAnotherListWaitsForItsManagerToLoadIt() throws Exception {
        Playlist saved = playlist("file:///sdcard/one.ogg", "file:///sdcard/two.ogg");
        // The list is saved under the file name that the manager's load intent names, so the
        // manager can read it back.
        new Playlist.PlaylistLoader(saved).save(app, "Audio451028_playlist.json");
        Intent load = Audio451028_PlaylistManager.createLoadIntent(app, "Audio451028_playlist.json");
        // The playlist id is not the one the service holds, so the intent also carries the
        // manager's prefix and a PendingIntent to its LOAD, which the service starts instead of
        // playing at once.
        Intent playIntent = play(1).putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_TITLE, "Track 1")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio451028_PlaylistManager.getPackagePrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        send(playIntent);
        // Until the list arrives, the now-playing text shows the title passed in EXTRA_TITLE.
        assertEquals("Track 1", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        // The service fired the load PendingIntent, so the started service carries the manager's
        // load action.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // Run the manager's LOAD; it hands the list over through AudioService.onPlaylistLoaded.
        Robolectric.buildService(Audio451028_PlaylistManager.class, started).create().startCommand(0, 1);
        // The manager loads off the test thread, so the test polls until the playlist reaches the
        // service.
        AudioScreens.waitUntil(() -> service.getPlaylist() != null);
        assertEquals(saved.id, service.getPlaylist().id);
        // Once loaded, the pending play of index 1 runs on the second file, with no error
        // broadcast.
        assertTrue(service.isPlaying());
        assertEquals("file:///sdcard/two.ogg", service.getCurrentItem().uri);
        assertNull(last(AudioService.BROADCAST_ERROR));
    }
}
