/*
 * Keeps the per-uri cache entries in a HashMap and lets them travel as a parcel between services
 * and to a file. Reads go through getItem, which hands back a fresh default CacheItem for an
 * unknown key without storing it, while every setter goes through obtain, which inserts one first.
 * Only setStatus and setStatusWithProgress notify the listener; progress, path and saved changes
 * are silent. The parcel form is a count followed, per entry, by key, status name, progress, path
 * and a saved flag, and CREATOR reads the same order back.
 */
package com.qualador.yeojachingu.musicoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualador.yeojachingu.musicoffline.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from uri to CacheItem. Setters make the entry when it is absent. The
 * entries travel in a parcel; the listener does not.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * Reads on this shared instance give defaults, but a setter called on it stores the entry in
     * this one object.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a new default item (NONE, progress 0, path "", not saved) that is
        // not stored, so changing its fields does not change the map.
        return (item != null ? item : CacheItem.empty());
    }

    @Override
    public boolean contains(String key) {
        // Unlike getItem, this tells whether an entry exists at all, even one still at NONE.
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).saved;
    }

    @Override
    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    @Override
    public String getOutputName(String inputFile) {
        String name = Uri.parse(inputFile).getLastPathSegment();
        return (name != null ? name : "");
    }

    /**
     * The app's cache folder, which Android gives as java.io.tmpdir, so no Context is needed.
     */
    @Override
    public String getAudioCacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public String createPath(String inputFile) {
        // Depends only on the last segment, so uris that end in the same segment share one path.
        return new File(getAudioCacheDir(), getOutputName(inputFile)).getPath();
    }

    @Override
    public void setStatus(String key, CacheStatus status) {
        // The entry is updated before the listener runs, so a listener that calls getStatus sees
        // the new value.
        obtain(key).status = status;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setStatusWithProgress(String key, int progress, CacheStatus status) {
        // Progress is stored first so that the listener, called from setStatus, sees it together
        // with the new status.
        obtain(key).progress = progress;
        setStatus(key, status);
    }

    @Override
    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    @Override
    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSaved(String key, boolean isSaved) {
        obtain(key).saved = isSaved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so that CREATOR knows how many entries follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // Status is stored by enum name, so renaming a CacheStatus constant makes older files
            // fail in valueOf when they are loaded.
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.path);
            dest.writeInt(item.saved ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the fields in exactly the order writeToParcel wrote them; a count of zero or
            // less gives an empty map.
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.obtain(source.readString());
                item.status = CacheStatus.valueOf(source.readString());
                item.progress = source.readInt();
                item.path = source.readString();
                item.saved = (source.readInt() != 0);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
