/*
 * Runs SetRingtoneService synchronously under Robolectric and checks its broadcasts and the
 * default ringtones it sets. Before each test a Broadcasts listener is opened for RINGTONE_SET and
 * ERROR, and it is closed afterwards. send fills the three extras, runs one handleIntent, then
 * idles the main looper so that queued broadcasts reach the listener before any assertion. Web
 * sources come from RadioStandIn, which serves a temporary folder over loopback.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private AudioScreens.Broadcasts broadcasts;

    @Before
    public void listen() {
        broadcasts = new AudioScreens.Broadcasts(context, SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
    }

    @After
    public void stopListening() {
        broadcasts.close();
    }

    private void send(final AudioItem item, final String folder, final int type) {
        final Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.garlevel.qatami.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.garlevel.qatami.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.garlevel.qatami.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachTypeFromAFileOrAWebFile() throws Exception {
        final File folder = Files.createTempDirectory("radio").toFile();
        Files.write(new File(folder, "episode.ogg").toPath(), new byte[] { 4, 5, 6 });
        final File local = new File(folder, "local.wav");
        Files.write(local.toPath(), new byte[] { 1, 2, 3 });
        final int port = RadioStandIn.start(folder);
        final String web = "http://localhost:" + port + "/episode.ogg";
        final String[] uris = { Uri.fromFile(local).toString(), web, Uri.fromFile(local).toString() };
        final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        final String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        // Round i sets type i: a ringtone from the local file, a notification from the web file,
        // then an alarm from the local file again. Broadcasts accumulate across rounds, so round i
        // reads entry i.
        for (int i = 0; i < 3; i++) {
            send(new AudioItem(uris[i], "Track", null, AudioItem.TrackType.AUDIO), null, types[i]);
            assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.received.get(i).getAction());
            final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor row = context.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                final File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // The copy must sit in the type's folder under external storage and hold the
                // source's bytes; only round 1 expects 4, 5, 6.
                assertEquals(new File(Environment.getExternalStorageDirectory(), SetRingtoneService.folderName(types[i])), copy.getParentFile());
                assertArrayEquals(i == 1 ? new byte[] { 4, 5, 6 } : new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
                // On that row only the flag of the type just set is 1, and the other two are 0.
                for (int f = 0; f < 3; f++) {
                    assertEquals(f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
                }
            }
        }
    }

    @Test
    public void aMissingSourceIsAnError() {
        // none.ogg is a bare relative name with no file behind it, so exactly one ERROR is
        // expected and the alarm default stays null.
        send(new AudioItem("none.ogg", "None", null, AudioItem.TrackType.AUDIO), "Html112688", RingtoneManager.TYPE_ALARM);
        assertEquals(1, broadcasts.received.size());
        assertEquals(SetRingtoneService.ERROR, broadcasts.received.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
