/*
 * Cache files store constants by name, so renaming one makes older files fail to load.
 */
package com.torvevio.chebnasro2019;

/** The state of one cache entry; broadcast by name(). */
public enum CacheStatus
{
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
