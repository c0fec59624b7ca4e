package com.qualador.yeojachingu.musicoffline;

/**
 * How a track is played by default: streamed, or from the audio cache once it is downloaded.
 */
public enum PlayMode {
	STREAM, DOWNLOAD
}
