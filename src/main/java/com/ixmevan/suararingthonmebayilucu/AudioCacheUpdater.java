/*
 * Marks one key as downloaded in a cache map and writes that map back to its file, running as a
 * foreground IntentService like the saver. A map registered with AudioCacheService is used when
 * there is one, so the map in memory and the file get the same change. Otherwise the file is read
 * with AudioCacheLoader.load, or an empty map is started.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in the cache file that asked for it (the map held in
 * memory under that name, else the file) and writes the file. Answers SAVED or ERROR with every
 * extra of the request.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started as a foreground service
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.workNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.KEY");
		String path = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.PATH");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
				map = getFileStreamPath(filename).exists() ? AudioCacheLoader.load(this, filename) : new AudioCacheMap(null);
			// Only the file's name is stored, and getPath later joins it to AudioCacheMap.folder.
			// Each of the three setters notifies the map's statusListener if it has one, so a
			// registered map reports three changes.
			map.setFilename(key, new File(path).getName());
			map.setCached(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// The save happens after all three fields are set, so the file never holds a
			// half-updated item.
			AudioCacheSaver.save(this, filename, map);
			result = "SAVED";
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException comes from an unknown state name while loading the file.
			e.printStackTrace();
		}
		AudioCacheLoader.reply(this, "com.ixmevan.suararingthonmebayilucu.AudioCacheUpdater.broadcast." + result, intent);
	}
}
