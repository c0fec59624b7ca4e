package com.qualador.yeojachingu.musicoffline;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which is not rebuilt here: no ad is ever loaded or
 * shown, so show() runs its action at once. The AdState is given when it is made.
 */
public class InterstitialHelper extends InterstitialHelperBase {
	private final int state;

	public InterstitialHelper(int state) {
		this.state = state;
	}

	@Override
	protected int getState() {
		return state;
	}

	@Override
	protected boolean canShowAd(Activity activity) {
		return false;
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected boolean tryShow(Activity activity) {
		return false;
	}

	@Override
	protected void load() {
	}
}
