package com.qualador.yeojachingu.musicoffline;

/**
 * The largest bitmap that can be drawn, read from the first hardware-accelerated canvas. Older
 * devices keep the limits below.
 */
public class MaxTextureSize {
	public static int maxBitmapWidth = 2048;
	public static int maxBitmapHeight = 2048;
}
