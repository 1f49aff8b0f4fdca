/*
 * Handles the end of a save for the service, keyed by savingFile, so results for any other file
 * are ignored. Every accepted outcome sends one service broadcast and clears saving and
 * savingFile. If a switch left a pendingFile, it then starts loading that file, so a switch is a
 * save followed by a load that starts here. The three branches differ only in which service
 * broadcast they send.
 */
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

    public AudioCacheSaverReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.torvevio.chebnasro2019.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String filename = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            if(filename != null && filename.equals(service.savingFile))
            {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFile = "";
                // savingFile is cleared before loadCache is called, so no in-progress save remains
                // recorded when the switch proceeds.
                if(service.pendingFile != null && service.pendingFile.length() > 0)
                {
                    // pendingFile is cleared only after loadCache has been given the name. A later
                    // save result then finds no switch waiting.
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else
        if("com.torvevio.chebnasro2019.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String filename = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            if(filename != null && filename.equals(service.savingFile))
            {
                // broadcastCancelled gets the file name, while the ERROR branch below calls
                // broadcastError with none.
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                if(service.pendingFile != null && service.pendingFile.length() > 0)
                {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else
        if("com.torvevio.chebnasro2019.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String filename = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
            // An error also carries the switch forward, so a failed save still loads the requested
            // file. Unsaved changes to the old file are not written.
            if(filename != null && filename.equals(service.savingFile))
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
