package com.qualador.yeojachingu.musicoffline;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference playModePref;

	@Override
	public final void a() {
		a(R.xml.podcast_prefs);
		
		PreferenceHelper.setUp(this);
		
		// Looked up after the preferences are inflated, since onResume uses it.
		playModePref = (ListPreference) a.c.b("DEFAULT_PLAY_MODE");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The listener is registered in onResume and removed here, so summaries only update while
		// the screen is visible.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPrefs != null)
			sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Shows the current choice as the summary; this throws if no entry is selected yet.
		playModePref.a((CharSequence) playModePref.f().toString());
				
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPrefs != null)
			sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = a(key);

		// Only list preferences have their summary set to the chosen entry.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
