/*
 * Drives PlaylistManager, an intent-handling service, through its EXPAND, LOAD, SAVE and CANCEL
 * actions. It checks the broadcasts the service sends and the static current playlist it keeps.
 * Each request builds a fresh service from an intent and calls onHandleIntent directly, so the
 * work runs synchronously on the test thread. Results are read from the broadcasts Robolectric
 * captured for the application. These stay in order across the whole test, with the action prefix
 * stripped and the STATUS extra taken from the last one.
 */
package com.qualador.yeojachingu.musicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefixes of the intent actions, broadcast actions and extras. The extra prefix lacks the
     * Audio278356 segment that the other two share.
     */
    private static final String ACTION = "com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.action.";
    private static final String BROADCAST = "com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only the header fields are set here. EXPAND is expected to fill the tracks from the
        // resource arrays while keeping these fields, which are compared again after a save and
        // reload.
        Playlist.PlaylistExpander first = new Playlist.PlaylistExpander("pls-1", "Daily");
        first.info = "info";
        first.metadata = "metadata";
        first.settings = "settings";
        first.extras = "extras";
        PlaylistManager.setCurrentPlaylist(first.build());
    }

    /** Runs one intent as Android does: the service is created, then its worker handles the intent. */
    private PlaylistManager run(Intent intent) {
        PlaylistManager manager =
                Robolectric.buildService(PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        return manager;
    }

    private static Intent expand(String filename) {
        // Points at the four parallel string arrays (files, titles, descriptions, track types) the
        // playlist is built from. SAVE_AFTER_EXPANDING makes one request send both the EXPANDED
        // and the SAVED broadcast.
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Intent load(String filename) {
        return new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        // Strips the shared prefix so the asserts compare bare names. Broadcasts pile up over the
        // whole test, so indexes carry on from earlier requests.
        for (Intent intent : broadcasts()) actions.add(intent.getAction().replace(BROADCAST, ""));
        return actions;
    }

    private String lastStatus() {
        List<Intent> sent = broadcasts();
        // Throws an index error if nothing has been broadcast yet.
        return sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandSavesAndLoadsThePlaylist() {
        PlaylistManager manager = run(expand("daily.pls"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(ManagerState.SAVED, PlaylistManager.readStatus(manager));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // Tracks are expected to map one to one onto the titles array; index 2 is checked as a
        // sample.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[2], expanded.tracks.get(2).title);

        // Clearing the static playlist shows that the next values came from the saved file and not
        // from memory.
        PlaylistManager.setCurrentPlaylist(null);
        run(load("daily.pls"));
        assertEquals("PLAYLIST_LOADED", actions().get(2));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of("pls-1", "Daily", "info", "metadata", "settings", "extras"),
                List.of(loaded.id, loaded.name, loaded.info, loaded.metadata, loaded.settings, loaded.extras));
        assertEquals(expanded.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < loaded.tracks.size(); i++) {
            AudioItem a = expanded.tracks.get(i), b = loaded.tracks.get(i);
            assertEquals(List.of(a.file, a.title, a.description, a.type), List.of(b.file, b.title, b.description, b.type));
        }
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        run(expand("old.pls"));
        // Waits 20 ms so the file written just before is older than the 5 ms MAX_AGE_MILLISECS
        // given next, which makes the load report STALE.
        Thread.sleep(20);
        run(load("old.pls").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("PLAYLIST_NOT_LOADED", actions().get(2));
        assertEquals("STALE", lastStatus());

        run(load("missing.pls"));
        assertEquals("PLAYLIST_NOT_LOADED", actions().get(3));
        assertEquals("NOT_FOUND", lastStatus());

        // An empty file name is expected to fail with an ERROR broadcast and ERROR_LOADING, not
        // with NOT_FOUND.
        run(load(""));
        assertEquals("ERROR", actions().get(4));
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        PlaylistManager.setCurrentPlaylist(null);
        PlaylistManager manager =
                run(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "none.pls"));
        assertEquals(List.of("ERROR"), actions());
        assertEquals(ManagerState.ERROR_SAVING, PlaylistManager.readStatus(manager));
    }

    @Test
    public void cancelDropsTheResults() {
        run(expand("kept.pls"));
        Playlist before = PlaylistManager.getCurrentPlaylist();

        // startCommand delivers CANCEL through onStartCommand, the path a real start takes. Later
        // requests on this same instance are expected to end in ERROR broadcasts with CANCELLED
        // statuses.
        PlaylistManager manager = Robolectric
                .buildService(PlaylistManager.class, new Intent(ACTION + "CANCEL"))
                .create().startCommand(0, 1).get();
        manager.onHandleIntent(load("kept.pls"));
        assertEquals("ERROR", actions().get(2));
        assertEquals("CANCELLED_LOADING", lastStatus());
        manager.onHandleIntent(expand("kept.pls"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR", "ERROR"), actions());
        assertEquals("CANCELLED_EXPANDING", lastStatus());
        // A cancelled expand must leave the static playlist untouched, so the playlist from the
        // first expand is still current.
        assertEquals(before, PlaylistManager.getCurrentPlaylist());
    }
}
