package com.qualador.yeojachingu.musicoffline;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does at a tap on the launcher, with Robolectric as its host, and prints
 * what the settings screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // setup() runs create, start and resume, so the fragment is attached and its screen built
        // before it is read.
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        System.out.println("Title: " + activity.toolbar.getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Only direct children of the screen are printed. Preferences nested inside a category are
        // not visited.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            System.out.println(pref.getTitle() + ": " + pref.getSummary());
        }
    }
}
