/*
 * Wraps the running AudioCacheService, so a client bound in the same process can call the
 * service's methods directly through getService().
 */
package com.torvevio.chebnasro2019;

import android.os.Binder;

/** What a bind to AudioCacheService gives: the service itself. */
public class AudioCacheBinder extends Binder
{
    private final AudioCacheService service;

    public AudioCacheBinder(AudioCacheService service)
    {
        this.service = service;
    }

    public AudioCacheService getService()
    {
        return service;
    }
}
