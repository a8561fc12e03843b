/*
 * Runs on the IntentService worker thread and handles one intent at a time. It needs the
 * AUDIO_ITEM extra; AUDIO_FOLDER and RINGTONE_TYPE are optional. It first builds the MediaStore
 * row, picking the shared folder from the ringtone type. It then inserts the row, streams the
 * sound into it and makes the new uri the system default for that type. The outcome is reported
 * only as a local broadcast with the action RINGTONE_SET or ERROR, so callers must register with
 * LocalBroadcastManager to hear it.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an audio item the default ringtone, notification or alarm sound: registers a file in the
 * shared Ringtones, Notifications or Alarms folder with MediaStore, copies the item's sound (an
 * asset under the folder, or its url) into it, sets it with RingtoneManager and broadcasts
 * RINGTONE_SET, or ERROR when any step fails (after removing the entry it registered).
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.ixmevan.suararingthonmebayilucu.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.ixmevan.suararingthonmebayilucu.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.ixmevan.suararingthonmebayilucu.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.ixmevan.suararingthonmebayilucu.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.ixmevan.suararingthonmebayilucu.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra it falls back to ringtone, and any type other than alarm or
        // notification also picks the Ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
            : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
            : Environment.DIRECTORY_RINGTONES;
        // The file is named after the url's last path segment, e.g. "sounds/b.ogg" gives "b.ogg".
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // For each of the three known types exactly one flag is true, so the sound is listed only
        // under that kind.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, MediaStore places the file itself in the shared folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the code supplies the path itself: it creates the shared folder if
            // missing and stores the full file path in DATA.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        // Stays ERROR unless every step in the try finishes.
        String result = ERROR;
        Uri uri = null;
        try {
            // When insert returns null, the catch has no row to delete.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Assets are looked up under the folder when one is given, e.g. folder "tones" with
            // url "b.ogg" opens "tones/b.ogg"; a null or empty folder uses the url alone.
            String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.url : item.url;
            // The input stream is opened before the output stream, and copy closes both once the
            // copy ends or fails.
            copy(item.isAsset() ? getAssets().open(assetPath) : new URL(item.url).openStream(),
                getContentResolver().openOutputStream(uri));
            // Runs only after copy has closed the output, so the new default always points at a
            // complete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failed copy leaves no empty sound behind in the system's list.
            if (uri != null) getContentResolver().delete(uri, null, null);
        }
        // Sent after the try and catch, so each intent produces exactly one broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Copies in 8 KB chunks until read returns -1; the finally closes both streams before any
     * exception leaves the method.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } finally {
            in.close();
            out.close();
        }
    }
}
