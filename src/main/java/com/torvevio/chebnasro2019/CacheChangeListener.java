/*
 * Links a store's status changes to the service. The service's listener field is read on every
 * call, so a client listener that is set or removed later takes effect without attaching this
 * object again.
 */
package com.torvevio.chebnasro2019;

/**
 * Hands each status set in the service's store to the service's STATUS_CHANGE broadcast and to
 * the listener that a bound client gave the service.
 */
public class CacheChangeListener implements CacheListener
{
    final AudioCacheService service;

    public CacheChangeListener(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String key, CacheStatus cacheStatus)
    {
        service.broadcastStatusChange(key, cacheStatus);
        if(service.listener != null)
            service.listener.onStatusChanged(key, cacheStatus);
    }
}
