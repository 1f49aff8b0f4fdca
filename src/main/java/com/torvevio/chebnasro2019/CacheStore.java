/*
 * Separates what the service needs from a cache store keyed by URI from the way AudioCacheMap
 * keeps it. Callers hold a store, set fields one at a time, and hear only status changes, through
 * a single listener.
 */
package com.torvevio.chebnasro2019;

/** URI to CacheItem. */
public interface CacheStore
{
    boolean contains(String key);

    boolean isCached(String key);

    CacheStatus getStatus(String key);

    String getPath(String key);

    String getFileName(String key);

    String getCacheDirectory();

    String createTempPath(String key);

    void setPath(String key, String path);

    void setProgress(String key, int progress);

    CacheItem getItem(String key);

    void setStatus(String key, CacheStatus cacheStatus);

    void setFlagged(String key, boolean flagged);

    void setListener(CacheListener listener);

    void setItem(String key, int progress, CacheStatus cacheStatus);
}
