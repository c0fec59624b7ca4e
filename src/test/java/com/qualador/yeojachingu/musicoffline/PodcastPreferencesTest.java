/*
 * Checks the settings activity from end to end. It covers the default play mode before any choice,
 * the toolbar title, the summary of the DEFAULT_PLAY_MODE list in the preference fragment, and
 * that a chosen value is read back by getDefaultPlayMode. Pressing home must finish the activity.
 * The lifecycle calls it makes to AdManager and Tracker are read back from Logcat in order.
 */
package com.qualador.yeojachingu.musicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * Collects the messages logged under one tag, in order, so the calls made can be compared as a
     * list.
     */
    private static List<String> log(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    @Test
    public void choosesThePlayModeAndCloses() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        assertEquals("Settings", activity.toolbar.getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // setValue stores the enum name, the form getDefaultPlayMode is expected to parse back,
        // and the summary follows the new value.
        playMode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        // pause() then stop() drives onStop, where onActivityStop and endSession are expected to
        // be logged; attach and startSession come from setup().
        controller.pause().stop();
        assertEquals(List.of("onActivityStop PodcastPreferences"), log("AdManager"));
        assertEquals(List.of("attach PodcastPreferences", "startSession Podcast Settings", "endSession PodcastPreferences"),
                log("Tracker"));
    }
}
