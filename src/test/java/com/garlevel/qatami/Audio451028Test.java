/*
 * Robolectric tests for the Audio451028 screen, opened through the inherited open helper with the
 * playback service bound and reachable as the inherited service field. They check the two-row
 * asset list, the controls against the service's state, shuffle and repeat kept across a restart,
 * sharing, the track info dialog, the three ringtone kinds through SetRingtoneService, and a
 * service already playing another playlist. Row actions go through rowMenu(activity, choice, row),
 * and the asserts on the started intent's item show that the last argument is the row position.
 * Most actions are followed by runServices() before any assertion reads the service or the screen.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/** The Audio451028 screen, opened from the start page's app link, with the real playback service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio451028Test extends AudioScreens {

    private ActivityController<Audio451028> openFromStartPage() {
        return open(Audio451028.class);
    }

    /**
     * Reads a TextView's current text as a String, so it can be compared with the expected titles
     * and m:ss times.
     */
    private static String text(final Audio451028 activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view and then calls runServices(), so each control check reads the service and
     * the screen after the click has been handled; a bare performClick followed by asserts would
     * skip that step.
     */
    private void tap(final Audio451028 activity, final int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void opensAndShowsItsTwoAssetTracks() {
        final Audio451028 activity = openFromStartPage().get();
        // The list holds exactly two rows: row 0 has the title Tone A and row 1 the asset name
        // tone_660.wav, which the later tests rely on.
        assertEquals(2, adapter(activity).getItemCount());
        assertEquals("Tone A", adapter(activity).getItem(0).title);
        assertEquals("tone_660.wav", adapter(activity).getItem(1).uri);
        assertEquals(activity.getString(R.string.Audio451028_activity_title), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aRowTapPlaysThatTrackAndTheControlsFollowTheService() {
        final Audio451028 activity = openFromStartPage().get();
        // Row 1 is tone_660.wav, so playback starts there, and the service must also post a
        // foreground notification.
        tapRow(activity, 1);
        assertTrue(service.isPlaying());
        assertEquals("tone_660.wav", service.getCurrentItem().uri);
        assertNotNull("playback shows its notification", shadowOf(service).getLastForegroundNotification());
        assertEquals("Tone B", text(activity, R.id.track_title));
        // The total time is shown as m:ss, here ten seconds.
        assertEquals("0:10", text(activity, R.id.time_total));
        // While playing, the play button is hidden; the pause step below brings it back.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        tap(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        final View time = activity.findViewById(R.id.time_current);
        final int before = time.getVisibility();
        // Advancing the main looper clock by 600 ms runs the delayed posts due in that window; the
        // check passes only if the visibility toggled an odd number of times, since two toggles
        // would restore it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("the paused time blinks", time.getVisibility() != before);

        tap(activity, R.id.play);
        assertTrue(service.isPlaying());
        // Resuming must leave the current time visible, even if the blink had hidden it at that
        // moment.
        assertEquals(View.VISIBLE, time.getVisibility());

        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(4000);
        // setProgress alone reports fromUser as false, so the listener is called by hand with
        // true, the form a user drag takes.
        shadowOf((SeekBar) activity.findViewById(R.id.seekbar)).getOnSeekBarChangeListener().onProgressChanged((SeekBar) activity.findViewById(R.id.seekbar), 4000, true);
        runServices();
        // The third argument accepts any position from 3900 to 4100 ms.
        assertEquals(4000, service.getPosition(), 100);
        assertEquals("0:04", text(activity, R.id.time_current));

        // Prev from row 1 goes to row 0, and next then returns to row 1.
        tap(activity, R.id.prev);
        assertEquals("tone_440.wav", service.getCurrentItem().uri);
        assertEquals("Tone A", text(activity, R.id.track_title));
        tap(activity, R.id.next);
        assertEquals("tone_660.wav", service.getCurrentItem().uri);

        // Stop, unlike pause, puts the current time back to 0:00.
        tap(activity, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeByButtonAndMenuAndSurviveARestart() {
        final ActivityController<Audio451028> controller = openFromStartPage();
        final Audio451028 activity = controller.get();
        // Each indicator tap shows a toast; in a fresh screen the first repeat tap gives one-track
        // repeat.
        tap(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Menu items set the same modes as the buttons.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The screen is closed and a new one opened, so the checked menu items must come from
        // modes kept past the close, not from the old activity.
        close(controller);

        final Audio451028 again = openFromStartPage().get();
        final Toolbar toolbar = (Toolbar) again.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu is called by hand on the toolbar's menu so the checked states match
        // the current modes before they are read, and again after each change.
        again.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        again.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        again.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheListeningToText() {
        final Audio451028 activity = openFromStartPage().get();
        // Sharing from row 0 names Tone A; after row 1 is played, sharing from the menu names the
        // current track, Tone B.
        rowMenu(activity, 4, 0);
        final Intent fromRow = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, fromRow.getAction());
        assertEquals("Listening to Tone A", fromRow.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(activity, 1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        final Intent fromMenu = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, fromMenu.getAction());
        assertEquals("Listening to Tone B", fromMenu.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() {
        final Audio451028 activity = openFromStartPage().get();
        // Nothing has been played in this screen, so the menu item only shows a toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        final Audio451028 activity = openFromStartPage().get();
        // every asset descriptor the screen opens reads as this one tagged source
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Signals");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // AsyncTask background work runs inline on the calling thread, so the look-up that the row
        // menu starts has finished before runServices and the dialog checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rowMenu(activity, 6, 0);
        runServices();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title comes from the row, and the other three fields come from the tags added above.
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Tones", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Test Signals", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void trackInfoWithNothingPendingClosesAndReportsTheFailure() {
        final Audio451028 activity = openFromStartPage().get();
        // The dialog is shown by id without any look-up having been started; the only check is the
        // failure toast once the main looper idles.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the write-settings app operation for this process's uid and package to allowed or
     * errored, which decides whether the ringtone path first sends the user to the system settings
     * screen.
     */
    private void allowWriteSettings(final boolean allowed) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Takes the next started service and fails unless it is SetRingtoneService; when no service
     * was started, the getComponent call throws.
     */
    private Intent nextRingtoneRequest() {
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The permission list handed back in the simulated permission results.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheTrack() throws PackageManager.NameNotFoundException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A GSM phone type lets the ringtone kind go ahead; PHONE_TYPE_NONE gives the on-wifi
        // refusal checked in a later test.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        allowWriteSettings(false);
        final Audio451028 activity = openFromStartPage().get();
        rowMenu(activity, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the operation errored, confirming the dialog starts the system screen for granting
        // write settings, started for a result.
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        allowWriteSettings(true);
        // The result comes back with the operation now allowed, and the screen then asks for
        // storage with request code 1.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Android on API 35 lets the app hold the storage permission only when it asks for it and targets 32 or lower
        final PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(app.getApplicationInfo().targetSdkVersion <= 32);
        // No service may start until the storage answer arrives.
        assertNull(shadowOf(app).getNextStartedService());
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});

        // The request names the ringtone type and the screen's folder, and running the service's
        // handling on it sets a default ringtone.
        final Intent request = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("Audio451028", request.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        Robolectric.buildIntentService(SetRingtoneService.class, request).create().handleIntent();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSoundsGoStraightToTheServiceWhenAllowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        // Both grants are in place up front, so no dialog or permission request stands between the
        // menu choice and the service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio451028 activity = openFromStartPage().get();
        rowMenu(activity, 2, 1);
        final Intent notification = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, notification.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        // The request carries row 1's item, tone_660.wav.
        assertEquals("tone_660.wav", ((AudioItem) notification.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
        rowMenu(activity, 3, 0);
        assertEquals(RingtoneManager.TYPE_ALARM, nextRingtoneRequest().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
    }

    @Test
    public void ringtoneRequestsThatCannotBeMet() {
        allowWriteSettings(true);
        final Audio451028 activity = openFromStartPage().get();
        // denied storage permission: nothing is set
        rowMenu(activity, 2, 0);
        // A denial for request code 2 must start nothing.
        activity.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage removed, the toast names the alarm sound kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(activity, 3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // There is no row 5 in a two-row list, which gives the selection error toast.
        rowMenu(activity, 3, 5);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        // With no phone radio, a ringtone is refused and no service starts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        rowMenu(activity, 1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aShownTrackInfoDialogIsRestoredAfterRecreation() {
        final ActivityController<Audio451028> controller = openFromStartPage();
        // Inline execution as above; no tags are added in this test, so row 1 has no artist.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rowMenu(controller.get(), 6, 1);
        runServices();
        final Bundle saved = new Bundle();
        // State is saved from the first activity, then a new one is built from the same intent and
        // that bundle.
        controller.saveInstanceState(saved);
        close(controller);
        final Audio451028 again = track(Robolectric.buildActivity(Audio451028.class, controller.getIntent()).setup(saved)).get();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The restored dialog shows Tone B and hides the artist row, since no artist was read.
        assertTrue(dialog.isShowing());
        assertEquals("Tone B", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void whileTheServicePlaysAnotherListTheControlsLeaveItAlone() {
        // A one-track playlist from a file path, started at index 0 through the play action before
        // the screen opens.
        final Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] {"file:///sdcard/other.ogg"},
                new String[] {"Other track"}, new String[] {""}, new String[] {"audio"}).build();
        service.setPlaylist(other);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.garlevel.qatami.extra.TRACK_INDEX", 0), 0, 1);
        final Audio451028 activity = openFromStartPage().get();
        assertTrue(service.isPlaying());
        // The service's item is not one of this screen's rows, so the title shows no_track while
        // playback goes on.
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        // Next acts on the service's own list; with its one track the service stays on Other track
        // and does not move to this screen's rows.
        tap(activity, R.id.next);
        assertEquals("Other track", service.getNowPlayingText());

        // A row tap hands the screen's list to the service, and both sides then show Tone A.
        tapRow(activity, 0);
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals("Tone A", text(activity, R.id.track_title));
    }
}
