/*
 * Contract for the uri-keyed audio cache that AudioCacheMap implements: lookups of an entry's
 * fields, helpers that turn an input uri into a cache file path, setters for status, progress,
 * path and saved flag, and a listener for status changes.
 */
package com.qualador.yeojachingu.musicoffline;

import com.qualador.yeojachingu.musicoffline.CacheItem.CacheStatus;

/**
 * The audio cache, keyed by the audio's uri.
 */
public interface CacheStore {
    CacheItem getItem(String key);
    boolean contains(String key);
    boolean isCached(String key);
    CacheStatus getStatus(String key);
    String getPath(String key);
    String getOutputName(String inputFile);
    String getAudioCacheDir();
    String createPath(String inputFile);
    void setStatus(String key, CacheStatus status);
    void setStatusWithProgress(String key, int progress, CacheStatus status);
    void setProgress(String key, int progress);
    void setPath(String key, String path);
    void setListener(CacheListener listener);
    void setSaved(String key, boolean isSaved);
}
