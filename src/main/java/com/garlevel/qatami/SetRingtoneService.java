package com.garlevel.qatami;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset, a file
 * or a web file) into the public folder of that kind, enters it in the MediaStore and hands it to
 * RingtoneManager. Ends with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.garlevel.qatami.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.garlevel.qatami.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.garlevel.qatami.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.garlevel.qatami.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.garlevel.qatami.SetRingtoneService.ERROR";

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
            final Uri sound = addToMediaStore(item, type, copy(item, folder, publicFolder(type)));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            action = RINGTONE_SET;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static File publicFolder(final int type) {
        final String name = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        return Environment.getExternalStoragePublicDirectory(name);
    }

    /** Copies the track into the folder under its own file name. */
    private File copy(final AudioItem item, final String folder, final File target) throws Exception {
        final InputStream in;
        if (item.isAsset()) {
            // The same asset path rule as the screens: "folder/uri", or the uri alone.
            in = this.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        else if (item.hasExternalLink()) {
            in = new URL(item.uri).openStream();
        }
        else {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }
        target.mkdirs();
        final File file = new File(target, new File(Uri.parse(item.uri).getPath()).getName());
        try {
            final OutputStream out = new FileOutputStream(file);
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
        finally {
            in.close();
        }
        return file;
    }

    /** Enters the file, or updates its entry, marked as a sound of the type; returns its uri. */
    private Uri addToMediaStore(final AudioItem item, final int type, final File file) {
        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = this.getContentResolver();
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A file set before (or already scanned) keeps its entry.
        final Cursor cursor = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                    resolver.update(uri, values, null, null);
                    return uri;
                }
            }
            finally {
                cursor.close();
            }
        }
        return resolver.insert(table, values);
    }
}
