package com.ixmevan.suararingthonmebayilucu;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable
{
	final Audio473185 audio;
	
	TrackInfoErrorNotifier(Audio473185 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		// GETTING_TRACK_INFO_DIALOG is removed first. No track info fields are changed.
		audio.removeDialog(Audio473185.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
