package com.qualador.yeojachingu.musicoffline;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each call writes one line to
 * Logcat under the tag "Tracker" and sends nothing.
 */
public final class Tracker {
	static final String TAG = "Tracker";

	private Tracker() {}

	public static void attach(Context context) {
		Log.i(TAG, "attach " + context.getClass().getSimpleName());
	}

	public static void startSession(Context context, String screen) {
		Log.i(TAG, "startSession " + screen);
	}

	public static void endSession(Context context) {
		Log.i(TAG, "endSession " + context.getClass().getSimpleName());
	}

	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, "logEvent " + category + " " + action + " " + label);
	}

	public static void logDetail(String category, String detail, String label) {
		Log.i(TAG, "logDetail " + category + " " + detail + " " + label);
	}

	public static void commitEvents() {
		Log.i(TAG, "commitEvents");
	}

	public static void logScreen(String screen) {
		Log.i(TAG, "logScreen " + screen);
	}

	public static void dispatch() {
		Log.i(TAG, "dispatch");
	}
}
