/*
 * Holds an immutable playlist and two helpers that produce one: PlaylistStore reads or writes a
 * playlist file through data streams, and PlaylistExpander builds the track list from parallel
 * arrays. Each helper keeps its progress in a volatile state that another thread can set to
 * CANCELLED; it is checked before starting and between tracks, and once cancelled the helper never
 * moves to another state. A finished store or expander is then turned into a Playlist, whose
 * constructor copies the tracks into an unmodifiable list.
 */
package com.qualador.yeojachingu.musicoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, the fields that the manager copies across unchanged, and its tracks.
 */
public class Playlist {
    final String id;
    final String name;
    final String info;
    final String metadata;
    final String settings;
    final String extras;
    final List<AudioItem> tracks;

    private Playlist(String id, String name, String info, String metadata, String settings,
                     String extras, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.metadata = metadata;
        this.settings = settings;
        this.extras = extras;
        // Copying first means later changes to the source list, such as an expander adding tracks,
        // do not reach this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
    }

    /**
     * Builds the playlist that a store has loaded; the manager passes itself and a zero flag.
     */
    Playlist(PlaylistStore store, Context context, byte flags) {
        this(store.id, store.name, store.info, store.metadata, store.settings, store.extras,
                store.tracks);
    }

    /**
     * Reads a playlist from an app-private file and writes one in the same form: the timestamp,
     * the fields, then the tracks.
     */
    static class PlaylistStore {
        enum StoreState {
            IDLE, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the loop in load.
         */
        volatile StoreState state = StoreState.IDLE;
        /**
         * Set from the file by load and to the current time by write.
         */
        long timestamp;
        private String id;
        private String name;
        private String info;
        private String metadata;
        private String settings;
        private String extras;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            info = playlist.info;
            metadata = playlist.metadata;
            settings = playlist.settings;
            extras = playlist.extras;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Stops between tracks once the state is CANCELLED, and leaves it so.
         */
        void load(Context context, String filename) throws IOException {
            // A store cancelled before loading does not even open the file.
            if (isCancelled()) return;
            state = StoreState.RUNNING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // The order here must match write: timestamp, six optional strings, the track
                // count, then four strings per track.
                timestamp = in.readLong();
                id = readString(in);
                name = readString(in);
                info = readString(in);
                metadata = readString(in);
                settings = readString(in);
                extras = readString(in);
                int count = in.readInt();
                // Cancelling midway keeps the tracks read so far and skips the rest of the file.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                if (!isCancelled()) state = StoreState.FINISHED;
            } catch (IOException e) {
                // A failure after cancellation keeps CANCELLED, so callers can tell a cancel from
                // a read error; the exception is still thrown.
                if (!isCancelled()) state = StoreState.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        void write(DataOutputStream out) throws IOException {
            // Each write stamps the current time, so the saved timestamp is when the file was
            // written, not when it was loaded.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            writeString(out, id);
            writeString(out, name);
            writeString(out, info);
            writeString(out, metadata);
            writeString(out, settings);
            writeString(out, extras);
            out.writeInt(tracks.size());
            for (AudioItem track : tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // Mirrors writeString: a false flag means null, a true flag means a readUTF string
            // follows.
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * A presence flag comes before each string, which keeps null apart from the empty string;
         * writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) out.writeUTF(value);
        }
    }

    /**
     * Makes a playlist with the given id and name from four parallel arrays: the track at an index
     * takes the file, title, description and type at that index.
     */
    static class PlaylistExpander {
        enum ExpanderState {
            IDLE, RUNNING, CANCELLED, FINISHED
        }

        private final String id;
        private final String name;
        String info;
        String metadata;
        String settings;
        String extras;
        volatile ExpanderState state = ExpanderState.IDLE;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            state = ExpanderState.RUNNING;
            // The other three arrays must be at least as long as files or an
            // ArrayIndexOutOfBoundsException is thrown; their extra entries are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) state = ExpanderState.FINISHED;
            return this;
        }

        Playlist build() {
            // Can be called in any state; after a cancel it holds the tracks added so far.
            return new Playlist(id, name, info, metadata, settings, extras, tracks);
        }
    }
}
