package com.torvevio.chebnasro2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies saver results only when FILENAME matches the save in progress. Whether the save
 * succeeded, was cancelled or failed, the loop continues a pending switchFile by loading
 * pendingFile.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver
{

    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService audiocacheservice)
    {
        super();
        this.service = audiocacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if("com.torvevio.chebnasro2019.AudioCacheSaver.broadcast.SAVED".equals(s))
        {
            String s1 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            if(s1 != null && s1.equals(service.savingFile))
            {
                service.broadcastSaved(s1);
                service.saving = false;
                service.savingFile = "";
                // savingFile is cleared before loadCache is called, so no in-progress save remains
                // recorded when the switch proceeds.
                if(service.pendingFile != null && service.pendingFile.length() > 0)
                {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else
        if("com.torvevio.chebnasro2019.AudioCacheSaver.broadcast.CANCELLED".equals(s))
        {
            String s2 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            if(s2 != null && s2.equals(service.savingFile))
            {
                service.broadcastCancelled(s2);
                service.saving = false;
                service.savingFile = "";
                if(service.pendingFile != null && service.pendingFile.length() > 0)
                {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else
        if("com.torvevio.chebnasro2019.AudioCacheSaver.broadcast.ERROR".equals(s))
        {
            String s3 = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            // An error also carries the switch forward, so a failed save still loads the requested
            // file. Unsaved changes to the old file are not written.
            if(s3 != null && s3.equals(service.savingFile))
            {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if(service.pendingFile != null && service.pendingFile.length() > 0)
                {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
