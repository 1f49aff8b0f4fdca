/*
 * AudioCacheMap calls it synchronously from setStatus, on whichever thread sets the status.
 */
package com.torvevio.chebnasro2019;

/** Told of each status that a CacheStore sets, with its key. */
public interface CacheListener
{
    void onStatusChanged(String key, CacheStatus cacheStatus);
}
