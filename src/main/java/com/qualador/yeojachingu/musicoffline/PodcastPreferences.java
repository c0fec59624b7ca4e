/*
 * Settings screen for podcast options. It hosts PodcastPreferencesFragment under a toolbar with an
 * up button, and tracks the visit with Tracker between onStart and onStop. Its static
 * getDefaultPlayMode reads the saved DEFAULT_PLAY_MODE value, the same key the fragment's list
 * preference edits, and falls back to STREAM.
 */
package com.qualador.yeojachingu.musicoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode defaultPlayMode = PlayMode.STREAM;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// valueOf needs the stored string to match a PlayMode constant name. An unset key yields
		// STREAM.
		if (sharedPrefs != null)
			defaultPlayMode = PlayMode.valueOf(sharedPrefs
					.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		return defaultPlayMode;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.attach(this);
		
		this.setContentView(R.layout.podcast_preferences_layout);
		// replace removes any fragment already in the container, so a recreated activity does not
		// stack a second fragment.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen by finishing the activity, and the item still passes on to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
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
		// AdManager is notified on every stop, alongside ending the Tracker session opened in
		// onStart.
		AdManager.onActivityStop(this);
		Tracker.endSession(this);
	}
}
