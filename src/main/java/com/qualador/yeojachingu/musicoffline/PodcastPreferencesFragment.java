/*
 * Preference fragment for the podcast settings that keeps each list preference's summary showing
 * its chosen entry. It sets the play-mode summary on resume. It listens to the default shared
 * preferences only while resumed and unregisters on pause.
 */
package com.qualador.yeojachingu.musicoffline;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference playModePref;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_prefs);
		
		PreferenceHelper.setUp(this);
		
		// The cast requires the DEFAULT_PLAY_MODE entry in podcast_prefs to be a ListPreference.
		playModePref = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPrefs != null)
			sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// This is set on every resume because the listener is not registered while paused, so
		// changes made during that time are not heard.
		playModePref.setSummary(playModePref.getEntry().toString());
				
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPrefs != null)
			sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A key with no matching preference gives null, which fails the instanceof check and is
		// ignored.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
}
