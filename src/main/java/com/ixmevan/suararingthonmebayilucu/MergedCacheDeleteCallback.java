package com.ixmevan.suararingthonmebayilucu;

// Callback for deleting a cache file after its data was merged; the result is ignored
final class MergedCacheDeleteCallback implements FileDeleteTask.TaskCallback
{
	final AudioCacheService service;
	final String path;
	MergedCacheDeleteCallback(AudioCacheService service, String path)
	{
		this.service=service;
		this.path=path;
	}

	/**
	 * The merged data already lives in the current map, so a failed delete changes nothing.
	 */
	@Override
	public final void onResult(boolean success)
	{
	}
}
