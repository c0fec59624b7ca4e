package com.qualador.yeojachingu.musicoffline;

/**
 * The player's states, sent by name in its STATE_CHANGED broadcast.
 */
public class AudioService {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}
}
