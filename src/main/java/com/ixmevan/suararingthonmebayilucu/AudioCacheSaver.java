/*
 * Persists a registered cache map from a foreground IntentService. onStartCommand moves the
 * service to the foreground with the shared work notification before the base class queues the
 * request. onHandleIntent then looks up the map under FILENAME and writes it through save. The
 * updater also uses save and workNotification, and replies go through AudioCacheLoader.reply.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's files,
 * and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started as a foreground service
		startForeground(R.id.audio_cache_saver_notification, workNotification(this));
		// The base class queues the intent for onHandleIntent on its worker thread, so the
		// notification is already shown while the work waits.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// The result stays ERROR both when no map is registered under the name and when writing
		// fails.
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				save(this, filename, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		AudioCacheLoader.reply(this, "com.ixmevan.suararingthonmebayilucu.AudioCacheSaver.broadcast." + result, intent);
	}

	static void save(Context context, String filename, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE replaces the whole file on each save, and try-with-resources closes the
		// stream even when write throws.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE))))
		{
			// The map writes under its own lock, so setters on other threads wait until the file
			// is complete.
			map.write(out);
		}
	}

	/** Shown by the saver and the updater while they run in the foreground. */
	static Notification workNotification(Context context)
	{
		// "audio_cache" is the notification channel id given to the builder.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build();
	}
}
