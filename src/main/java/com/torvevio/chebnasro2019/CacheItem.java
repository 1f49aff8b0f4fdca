/*
 * A mutable record whose fields the store reads and writes directly. A new one has zero progress
 * and is unflagged.
 */
package com.torvevio.chebnasro2019;

/** One cache entry. */
public class CacheItem
{
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public boolean flagged;

    /** The entry for an unknown key: NONE, empty path. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
