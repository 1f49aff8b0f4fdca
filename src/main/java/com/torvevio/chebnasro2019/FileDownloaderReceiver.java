/*
 * Applies each downloader outcome to the service's store and, for every outcome except a cancel,
 * sends a matching service broadcast. setStatus also fires the store's listener, so when a
 * listener is attached each accepted outcome also produces a STATUS_CHANGE through
 * CacheChangeListener. This receiver never creates entries.
 */
package com.torvevio.chebnasro2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into cache status changes and the service's own broadcasts.
 * Results for URIs the cache does not contain are ignored.
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{

    /**
     * service.cache is read on every broadcast, so a store replaced by a load is the one updated.
     */
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.torvevio.chebnasro2019.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            String uri = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FROM_URI");
            // The contains check keeps the store's setters from creating an entry for a URI it
            // never had.
            if(uri != null && uri.length() > 0 && service.cache.contains(uri))
            {
                String path = intent.getStringExtra("com.torvevio.chebnasro2019.extra.TO_PATH");
                // Status is set first, so the listener's STATUS_CHANGE goes out before the
                // DOWNLOADING broadcast.
                service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(uri, path);
            }
        } else
        if("com.torvevio.chebnasro2019.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            String uri = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && service.cache.contains(uri))
            {
                String path = intent.getStringExtra("com.torvevio.chebnasro2019.extra.TO_PATH");
                // A finished download is flagged and marked DOWNLOADED, not READY. READY is set
                // when download() later finds the file on disk.
                service.cache.setFlagged(uri, true);
                // The flag is set before the status, so a listener told of DOWNLOADED already sees
                // isCached as true.
                service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.torvevio.chebnasro2019.extra.AUTOPLAY", false);
                service.broadcastDownloaded(uri, path, autoplay);
            }
        } else
        if("com.torvevio.chebnasro2019.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            // A cancel only updates the status. No broadcast is sent to listeners.
            String uri = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && service.cache.contains(uri))
                service.cache.setStatus(uri, CacheStatus.CANCELLED);
        } else
        if("com.torvevio.chebnasro2019.FileDownloader.broadcast.ERROR".equals(action))
        {
            String uri = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && service.cache.contains(uri))
            {
                // As in the other branches, the status is stored before anything is broadcast.
                service.cache.setStatus(uri, CacheStatus.ERROR);
                String message = intent.getStringExtra("com.torvevio.chebnasro2019.extra.ERROR_MESSAGE");
                // A non-empty message goes out as ERROR_MESSAGE of the service's ERROR broadcast,
                // with the URI as FILE. Otherwise FILE is empty.
                if(message != null && message.length() > 0)
                    service.broadcastErrorMessage(uri, message);
                else
                    service.broadcastError();
            }
        }
    }
}
