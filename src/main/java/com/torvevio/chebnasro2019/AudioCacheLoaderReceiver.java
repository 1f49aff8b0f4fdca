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

    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService audiocacheservice)
    {
        super();
        this.service = audiocacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if("com.torvevio.chebnasro2019.AudioCacheLoader.broadcast.LOADED".equals(s))
        {
            String s1 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            if(s1 != null && s1.equals(service.loadingFile))
            {
                service.cacheFileName = s1;
                // The whole store is replaced with the one parcelled by the loader. The listener
                // must be attached again below, because the new map does not carry the old one.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.torvevio.chebnasro2019.extra.AUDIO_CACHE");
                if(s1.equals(service.pendingFile))
                    service.pendingFile = "";
                service.cache.setListener(new CacheLoadListener(this));
                service.broadcastLoaded(s1);
                // The flags are cleared after broadcastLoaded, so a LOADED handler that calls
                // loadCache with the same name is still ignored.
                service.loading = false;
                service.loadingFile = "";
            }
        } else
        if("com.torvevio.chebnasro2019.AudioCacheLoader.broadcast.CANCELLED".equals(s))
        {
            String s2 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            // Cancel and error only clear the loading state. The current cache and cacheFileName
            // stay as they were.
            if(s2 != null && s2.equals(service.loadingFile))
            {
                service.broadcastCancelled(s2);
                service.loading = false;
                service.loadingFile = "";
            }
        } else
        if("com.torvevio.chebnasro2019.AudioCacheLoader.broadcast.ERROR".equals(s))
        {
            String s3 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            if(s3 != null && s3.equals(service.loadingFile))
            {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
