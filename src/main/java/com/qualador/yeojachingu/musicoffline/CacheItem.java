package com.qualador.yeojachingu.musicoffline;

/**
 * One entry of the audio cache: its status, download progress, file path and whether the file is
 * saved on disk.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    CacheStatus status = CacheStatus.NONE;
    int progress;
    String path = "";
    boolean saved;

    static CacheItem empty() {
        return new CacheItem();
    }
}
