/*
 * Declares the callback that reports a cache key together with the state its item has after a
 * change.
 */
package com.ixmevan.suararingthonmebayilucu;

/**
 * Implemented by AudioCacheService. StatusListener hears every change of a cache map's items.
 */
public interface AudioCacheCallback
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
