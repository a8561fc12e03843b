package com.ixmevan.suararingthonmebayilucu;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{

	@Override
	public final void a(f_2 builder)
	{
		// PREFER_ARGB_8888 keeps 4 bytes per pixel with a full alpha channel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}

}
