/*
 * Loads a saved cache map on the IntentService worker thread. onHandleIntent takes a file name
 * from the request, reads that file into a fresh map through load, registers the map with
 * AudioCacheService and then broadcasts the outcome. The updater also calls load directly, and the
 * loader, saver and updater all answer through reply.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a new map, registers it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME");
		String result;
		try
		{
			// putCacheMap runs only after load has returned, so a failed read registers nothing
			// under the name.
			AudioCacheService.putCacheMap(filename, load(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		reply(this, "com.ixmevan.suararingthonmebayilucu.AudioCacheLoader.broadcast." + result, intent);
	}

	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		// The map gets no DeleteListener and no statusListener, so reading it notifies no one.
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			map.read(in);
		}
		return map;
	}

	/** Broadcasts the action with every extra of the request, as the cache workers answer. */
	static void reply(Context context, String action, Intent request)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras means the broadcast carries the same FILENAME the request
		// named.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}
}
