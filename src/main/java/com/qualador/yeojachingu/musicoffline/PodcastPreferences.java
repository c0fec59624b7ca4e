package com.qualador.yeojachingu.musicoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode defaultPlayMode = PlayMode.STREAM;
		// Falls back to STREAM when there are no preferences; a stored name that is not a PlayMode
		// throws.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPrefs != null)
			defaultPlayMode = PlayMode.valueOf(sharedPrefs
					.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		return defaultPlayMode;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tracking is attached before the layout is set.
		Tracker.attach(this);
		
		this.setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.a();
			
			actionBar.b(false);
			actionBar.c();
			actionBar.a(true);
			
			actionBar.b();
			actionBar.a(R.string.options_menu_preferences);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home arrow closes this screen; the event is still passed on to super.
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    Tracker.startSession(this, "Podcast Settings");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// onStop lets the ad manager and tracker close this screen's session, which onStart
		// opened.
		AdManager.onActivityStop(this);
		Tracker.endSession(this);
	}
}
