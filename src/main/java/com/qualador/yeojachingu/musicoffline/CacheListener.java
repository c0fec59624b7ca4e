/*
 * Callback that AudioCacheMap calls after a status change, with the key and the new status.
 */
package com.qualador.yeojachingu.musicoffline;

import com.qualador.yeojachingu.musicoffline.CacheItem.CacheStatus;

public interface CacheListener {
    void onStatusChanged(String key, CacheStatus status);
}
