/*
 * Runs playlist jobs on a background worker: it loads a stored playlist, expands the current
 * playlist from string-array resources, and saves the current playlist to a private file. All
 * three jobs share the static current playlist. Each step records a ManagerState in an instance
 * field and in a private SharedPreferences file, then reports by broadcast. A LOAD or EXPAND must
 * succeed before EXPAND or SAVE has a playlist to work on. CANCEL is caught in onStartCommand,
 * which flags the active PlaylistStore and PlaylistExpander so that the worker's checks report a
 * cancelled result instead of a normal one.
 */
package com.qualador.yeojachingu.musicoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.qualador.yeojachingu.musicoffline.Playlist.PlaylistExpander;
import com.qualador.yeojachingu.musicoffline.Playlist.PlaylistExpander.ExpanderState;
import com.qualador.yeojachingu.musicoffline.Playlist.PlaylistStore;
import com.qualador.yeojachingu.musicoffline.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs on the IntentService worker thread one intent at a time, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields carry cancellation and
 * the active store and expander between those threads.
 */
public class PlaylistManager extends IntentService {
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Static, so every instance in the process shares it; it stays null until a LOAD or EXPAND
     * succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last persisted by setStatus, so it works from any component without the
     * service running; a missing key gives UNKNOWN, and valueOf would throw
     * IllegalArgumentException on a string that is not an enum name.
     */
    static ManagerState readStatus(ContextWrapper contextWrapper) {
        ManagerState managerState = ManagerState.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null)
                && sharedPreferences.contains("STATUS")) {
            managerState = ManagerState.valueOf(sharedPreferences.getString("STATUS", ManagerState.UNKNOWN.name()));
        }
        return managerState;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == ManagerState.EXPANDING);
    }

    /**
     * True while a LOAD job or an EXPAND job is in progress, judged only from the persisted
     * status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        ManagerState managerState = readStatus(contextWrapper);
        return ((managerState == ManagerState.LOADING) || (managerState == ManagerState.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        ManagerState managerState = readStatus(contextWrapper);
        return ((managerState == ManagerState.SAVING) || (managerState == ManagerState.EXPANDING));
    }

    /**
     * Shared by all instances; replaced only after a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by CANCEL and never reset, so every later job handled by this instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store from the most recent load or save, so CANCEL and onDestroy can flag it.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    private volatile ManagerState status = ManagerState.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is not marked cancelled, so a write already started can finish; store and
     * expander states that are FINISHED, FAILED or CANCELLED are left unchanged.
     */
    @Override
    public void onDestroy() {
        if ((status != ManagerState.SAVING) && (store != null)
                && (store.state == StoreState.IDLE || store.state == StoreState.RUNNING)) {
            store.state = StoreState.CANCELLED;
        }
        if ((expander != null)
                && (expander.state == ExpanderState.IDLE
                || expander.state == ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD persists LOADING first, so readers see the job before any file work starts.
            if ("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.action.LOAD".equals(action)) { // LOAD
                setStatus(ManagerState.LOADING);
                String pls_filename = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day; a value of zero or less turns the age check off
                // in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((pls_filename != null) && !("".equals(pls_filename))) {
                    Playlist pls = loadPlaylist(pls_filename, maxAgeMillis);
                    // Cancellation wins over a result, and an expander left from an earlier EXPAND
                    // in this instance also counts.
                    if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(ManagerState.CANCELLED_LOADING);
                        broadcastError(pls_filename, null);
                    }
                    else if (pls != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(pls);
                        broadcast.putExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.FILENAME", pls_filename);
                        sendBroadcast(broadcast);
                    } else {
                        // pls is null here; status is STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist, or still LOADING when the store ended FAILED without
                        // throwing, so receivers read the STATUS extra to tell these apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.FILENAME", pls_filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // A null or empty filename fails before any store is made.
                    setStatus(ManagerState.ERROR_LOADING);
                    broadcastError(pls_filename, null);
                }
            }
            else if ("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.action.EXPAND".equals(action)) { // EXPAND
                setStatus(ManagerState.EXPANDING);
                // EXPAND works from the current playlist; without one it goes straight to
                // ERROR_EXPANDING below.
                Playlist pls = getCurrentPlaylist();
                if (pls != null) {
                    String pls_id = pls.id;
                    // Each resource id defaults to 0 when the extra is missing; all four arrays
                    // are read, so all four ids must be supplied.
                    int filesArrayResId = intent.getIntExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String pls_filename = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.FILENAME");
                    // An empty filename forces no save; a null filename passes the flag through,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(pls_filename) ? false : intent.getBooleanExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(ManagerState.CANCELLED_EXPANDING);
                        broadcastError(null, pls.id);
                    }
                    else {
                        Resources r = getResources();
                        if (r != null) {
                            // Assigned to the field before expand runs, so a CANCEL arriving
                            // during expansion can reach this expander.
                            expander = new PlaylistExpander(pls.id, pls.name);
                            String[] pls_files = r.getStringArray(filesArrayResId);
                            String[] pls_titles = r.getStringArray(titlesArrayResId);
                            String[] pls_descriptions = r.getStringArray(descriptionsArrayResId);
                            String[] pls_trackTypes = r.getStringArray(trackTypesArrayResId);
                            // The expanded playlist keeps the info, metadata, settings and extras
                            // of the playlist it came from.
                            expander.info = pls.info;
                            expander.metadata = pls.metadata;
                            expander.settings = pls.settings;
                            expander.extras = pls.extras;
                            playlist = expander.expand(pls_files, pls_titles, pls_descriptions, pls_trackTypes).build();
                        }
                    }
                    // if expanding was cancelled, ignore the results. Only an expansion run for
                    // this request counts, not an expander left from an earlier one.
                    if ((playlist != null) && expander.isCancelled()) {
                        // The built playlist is dropped and the current playlist stays as it was.
                        setStatus(ManagerState.CANCELLED_EXPANDING);
                        broadcastError(null, pls_id);
                    }
                    else if (playlist != null) {
                        // Status is persisted before the broadcast, and the new playlist is made
                        // current before any save, so receivers and a following SAVE see the
                        // expanded one.
                        setStatus(ManagerState.EXPANDED);
                        // Let listeners know that the expansion has finished
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            // Saving happens after the EXPANDED broadcast, so listeners get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            savePlaylist(playlist, pls_filename);
                        }
                    }
                    else if (!cancelled) {
                        // Reached when getResources returned null or build gave null without a
                        // cancel.
                        setStatus(ManagerState.ERROR_EXPANDING);
                        broadcastError(null, pls_id);
                    }
                }
                else {
                    setStatus(ManagerState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.action.SAVE".equals(action)) { // SAVE
                // SAVE writes whatever playlist is current at that moment; savePlaylist checks for
                // null.
                setStatus(ManagerState.SAVING);
                String pls_filename = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.FILENAME");
                Playlist pls = getCurrentPlaylist();
                savePlaylist(pls, pls_filename);
            }
            else if ("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because the worker may be busy with a long
            // job; flags set here are seen by that job's checks.
            if ("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which applies the same cancel logic
                // again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a Playlist only when the file loads and is fresh enough, and sets the matching
     * status; the store it creates stays in the field so CANCEL can flag it during load.
     */
    private Playlist loadPlaylist(String pls_filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before loading, so time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                store.load(this, pls_filename);
                if (!store.isCancelled() && (store.state != StoreState.FAILED)) {
                    long age = (now - store.timestamp);
                    // Example: maxAgeMillis 86400000 and a timestamp two days old gives an age of
                    // 172800000, which is over the limit, so STALE; a timestamp in the future
                    // gives a negative age and is also STALE.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(ManagerState.STALE);
                    }
                    else {
                        playlist = new Playlist(store, this, (byte) 0);
                        setStatus(ManagerState.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(ManagerState.NOT_FOUND);
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(ManagerState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it persists SAVED and broadcasts PLAYLIST_SAVED; a missing playlist or filename,
     * or any IOException, gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String pls_filename) {
        // Check whether a playlist and a filename were passed
        if ((playlist == null) || (pls_filename == null) || "".equals(pls_filename)) {
            setStatus(ManagerState.ERROR_SAVING);
            broadcastError(pls_filename, null);
        }
        else {
            setStatus(ManagerState.SAVING);
            // Replaces any store kept from an earlier load, so CANCEL and onDestroy now act on
            // this save.
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.state = StoreState.RUNNING;
                    DataOutputStream dataOutStream = null;
                    try {
                        // openFileOutput in MODE_PRIVATE replaces any file of the same name in the
                        // app's private storage.
                        dataOutStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(pls_filename, Context.MODE_PRIVATE)));
                        store.write(dataOutStream);
                        store.state = StoreState.FINISHED;
                    }
                    catch (java.io.IOException e) {
                        // FAILED is recorded before rethrowing, so the outer catch reports the
                        // error while the store state still shows the failure.
                        store.state = StoreState.FAILED;
                        throw e;
                    }
                    finally {
                        // The stream is flushed and closed on both paths, and closed even when the
                        // flush fails. An IOException from either also reaches the outer catch, so
                        // SAVED is never sent in that case.
                        if (dataOutStream != null) {
                            try {
                                dataOutStream.flush();
                            } finally {
                                dataOutStream.close();
                            }
                        }
                    }
                    // Reached only when write, flush and close all completed without an exception.
                    setStatus(ManagerState.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.FILENAME", pls_filename);
                    sendBroadcast(broadcast);
                }
                catch (java.io.IOException e) {
                    e.printStackTrace();
                    setStatus(ManagerState.ERROR_SAVING);
                    broadcastError(pls_filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and then commits synchronously, so a readStatus call made after a
     * broadcast already sees the new value; the persisted status also outlives the service.
     */
    private void setStatus(ManagerState status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers set the status first; the filename and
     * id extras are added only when not null.
     */
    private void broadcastError(String pls_filename, String pls_id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.qualador.yeojachingu.musicoffline.Audio278356.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.STATUS", status.name());
        if (pls_filename != null) {
            broadcast.putExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.FILENAME", pls_filename);
        }
        if (pls_id != null) {
            broadcast.putExtra("com.qualador.yeojachingu.musicoffline.PlaylistManager.extra.PLAYLIST_ID", pls_id);
        }
        sendBroadcast(broadcast);
    }
}
