package com.garlevel.qatami;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset, a file
 * or a web file) into the public folder of that kind, enters it in the MediaStore and hands it to
 * RingtoneManager. Ends with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "com.garlevel.qatami.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.garlevel.qatami.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.garlevel.qatami.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.garlevel.qatami.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.garlevel.qatami.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ERROR;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, type, open(item, folder)));
            action = RINGTONE_SET;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The public folder of the sound type, as named below the external storage. */
    static String folderName(final int type) {
        return type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    }

    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // The same asset path rule as the screens: "folder/uri", or the uri alone.
            return this.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.hasExternalLink()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    /**
     * Copies the track under its own file name into the type's public folder and enters it in the
     * MediaStore, marked as a sound of that type; returns its MediaStore uri.
     */
    private Uri store(final AudioItem item, final int type, final InputStream in) throws IOException {
        try {
            final String name = new File(Uri.parse(item.uri).getPath()).getName();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final ContentResolver resolver = this.getContentResolver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file, the app writes into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName(type));
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }
            final File target = Environment.getExternalStoragePublicDirectory(folderName(type));
            target.mkdirs();
            final String path = new File(target, name).getAbsolutePath();
            final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // An entry left by an earlier copy of the same file gives way to the new one.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            copy(in, new FileOutputStream(path));
            values.put(MediaStore.MediaColumns.DATA, path);
            final Uri added = resolver.insert(table, values);
            if (added == null) {
                throw new IOException("MediaStore refused " + path);
            }
            return added;
        }
        finally {
            in.close();
        }
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }
}
