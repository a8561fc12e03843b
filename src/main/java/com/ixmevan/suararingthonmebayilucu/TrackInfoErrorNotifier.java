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
		// Dialog 3 is removed first. No track info fields are changed.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
