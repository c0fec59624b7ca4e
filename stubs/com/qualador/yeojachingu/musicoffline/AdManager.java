package com.qualador.yeojachingu.musicoffline;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad network, which is not rebuilt here: no ads are served, and each call writes
 * one line to Logcat under the tag "AdManager".
 */
public final class AdManager {
	static final String TAG = "AdManager";

	private AdManager() {}

	public static void onActivityStop(Activity activity) {
		Log.i(TAG, "onActivityStop " + activity.getClass().getSimpleName());
	}

	public static void onInterstitialFinished() {
		Log.i(TAG, "onInterstitialFinished");
	}
}
