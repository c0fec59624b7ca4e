package com.qualador.yeojachingu.musicoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide through its module interface.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Decode bitmaps as full 32-bit ARGB instead of the lower-memory default.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
