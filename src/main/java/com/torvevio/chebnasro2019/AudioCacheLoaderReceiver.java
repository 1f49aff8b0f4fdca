/*
 * Receives AudioCacheLoader's broadcasts for the service and writes the service's loading fields
 * directly. loadingFile works as a token: a result whose FILENAME differs from it is ignored, so a
 * late result from an older load cannot overwrite a newer one. Only LOADED replaces the store.
 * Every accepted outcome forwards one service broadcast and then clears loading and loadingFile.
 */
package com.torvevio.chebnasro2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies loader results only when FILENAME matches the load in progress. Results from superseded
 * or unknown loads are dropped.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{

    /**
     * Package-visible so that CacheLoadListener can reach the service through this receiver.
     */
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.torvevio.chebnasro2019.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            // A null FILENAME never matches, and calling equals on the extra means a null
            // loadingFile does not throw.
            if(filename != null && filename.equals(service.loadingFile))
            {
                service.cacheFileName = filename;
                // The whole store is replaced with the one parcelled by the loader. The listener
                // must be attached again below, because the new map does not carry the old one.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.torvevio.chebnasro2019.extra.AUDIO_CACHE");
                // When this load was the pending target of a switch, the switch is complete here,
                // so the pending name is cleared.
                if(filename.equals(service.pendingFile))
                    service.pendingFile = "";
                service.cache.setListener(new CacheLoadListener(this));
                service.broadcastLoaded(filename);
                // The flags are cleared after broadcastLoaded, so a LOADED handler that calls
                // loadCache with the same name is still ignored.
                service.loading = false;
                service.loadingFile = "";
            }
        } else
        if("com.torvevio.chebnasro2019.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String filename = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            // Cancel and error only clear the loading state. The current cache and cacheFileName
            // stay as they were.
            if(filename != null && filename.equals(service.loadingFile))
            {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else
        if("com.torvevio.chebnasro2019.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String filename = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            if(filename != null && filename.equals(service.loadingFile))
            {
                // Unlike the CANCELLED branch, the error goes out through broadcastError, which is
                // given no file name.
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
