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

    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService audiocacheservice)
    {
        super();
        this.service = audiocacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if("com.torvevio.chebnasro2019.FileDownloader.broadcast.DOWNLOADING".equals(s))
        {
            String s3 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FROM_URI");
            if(s3 != null && s3.length() > 0 && service.cache.contains(s3))
            {
                String s5 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.TO_PATH");
                service.cache.setStatus(s3, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(s3, s5);
            }
        }
        // This test is not chained with else to the DOWNLOADING branch. It still runs, but an
        // action can match only one branch.
        if("com.torvevio.chebnasro2019.FileDownloader.broadcast.DOWNLOADED".equals(s))
        {
            String s6 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FROM_URI");
            if(s6 != null && s6.length() > 0 && service.cache.contains(s6))
            {
                String s8 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.TO_PATH");
                // A finished download is flagged and marked DOWNLOADED, not READY. READY is set
                // when download() later finds the file on disk.
                service.cache.setFlagged(s6, true);
                service.cache.setStatus(s6, CacheStatus.DOWNLOADED);
                boolean flag = intent.getBooleanExtra("com.torvevio.chebnasro2019.extra.AUTOPLAY", false);
                service.broadcastDownloaded(s6, s8, flag);
            }
        } else
        if("com.torvevio.chebnasro2019.FileDownloader.broadcast.CANCELLED".equals(s))
        {
            // A cancel only updates the status. No broadcast is sent to listeners.
            String s9 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FROM_URI");
            if(s9 != null && s9.length() > 0 && service.cache.contains(s9))
                service.cache.setStatus(s9, CacheStatus.CANCELLED);
        } else
        if("com.torvevio.chebnasro2019.FileDownloader.broadcast.ERROR".equals(s))
        {
            String s10 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FROM_URI");
            if(s10 != null && s10.length() > 0 && this.service.cache.contains(s10))
            {
                this.service.cache.setStatus(s10, CacheStatus.ERROR);
                String s11 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.ERROR_MESSAGE");
                // A non-empty message goes out as ERROR_MESSAGE of the service's ERROR broadcast,
                // with the URI as FILE. Otherwise FILE is empty.
                if(s11 != null && s11.length() > 0)
                {
                    this.service.broadcastErrorMessage(s10, s11);
                    return;
                }
                else
                {
                    this.service.broadcastError();
                    return;
                }
            }
        }
    }
}
