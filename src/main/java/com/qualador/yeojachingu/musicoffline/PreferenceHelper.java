package com.qualador.yeojachingu.musicoffline;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

/**
 * The set-up that a preference screen shares once its preferences are inflated.
 */
public final class PreferenceHelper {
	private PreferenceHelper() {}

	/**
	 * Shows each list preference's chosen entry as its summary.
	 */
	public static void setUp(PreferenceFragmentCompat fragment) {
		PreferenceGroup screen = fragment.getPreferenceScreen();
		// The null check covers a fragment whose screen is not inflated yet. Only direct children
		// are visited, so list preferences nested inside a category or group keep their summary.
		for (int i = 0; screen != null && i < screen.getPreferenceCount(); i++) {
			Preference pref = screen.getPreference(i);
			if (pref instanceof ListPreference) {
				// getEntry is null when the value matches no entry, which clears the summary.
				pref.setSummary(((ListPreference) pref).getEntry());
			}
		}
	}
}
