package com.qualador.yeojachingu.musicoffline;

/**
 * When an interstitial runs its pending action, as returned by InterstitialHelperBase.getState().
 */
public final class AdState {
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_DISMISS = 2;
	public static final int ON_DISMISS_OR_FAILURE = 3;

	private AdState() {}
}
