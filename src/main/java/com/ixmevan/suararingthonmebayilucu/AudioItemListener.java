/*
 * Passes the metadata fetch result for one audio item to the activity's showTrackInfo.
 */
package com.ixmevan.suararingthonmebayilucu;

final class AudioItemListener implements MetadataFetchTask.ResultListener
{
	final Audio473185 audio;
	final AudioItem item;
	
	AudioItemListener(Audio473185 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo result)
	{
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int error)
	{
		// Only these two error codes record the failing URL as lastBadStreamUrl; any other error
		// is ignored.
		if (error == MetadataFetchTask.ERROR_BAD_STATUS || error == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
			audio.lastBadStreamUrl = url;
	}
}
