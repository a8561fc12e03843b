package com.ixmevan.suararingthonmebayilucu;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an audio item the default ringtone, notification or alarm sound: copies its sound to
 * shared storage, registers the copy with MediaStore, sets it with RingtoneManager and broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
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
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ERROR;
        try {
            File file = copyToSharedStorage(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Copies the item's sound (an asset under folder, or its url) into the public folder of the type. */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
            : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
            : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.url : item.url;
        InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.url).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
