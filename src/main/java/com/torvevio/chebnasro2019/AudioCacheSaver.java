/*
 * Writes a snapshot of a cache map to a private app file on a background thread and reports SAVED
 * or ERROR by broadcast. Each broadcast carries FILENAME, so the saver receiver can match it to
 * the save in progress. The bytes are taken on the main thread when the command arrives, so
 * changes made to the service's map after that point do not reach this write.
 */
package com.torvevio.chebnasro2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given (AUDIO_CACHE), in its plain form, to the app's private
 * file FILENAME off the main thread, then sends SAVED, or ERROR when the write fails.
 */
public class AudioCacheSaver extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String filename = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
        // The map is copied here, as it stands when the save is asked for.
        final byte[] data = ((AudioCacheMap) intent.getParcelableExtra("com.torvevio.chebnasro2019.extra.AUDIO_CACHE")).toBytes();
        new Thread()
        {
            @Override
            public void run()
            {
                String result = "SAVED";
                try
                {
                    // MODE_PRIVATE replaces any earlier content of the file. It is the same file
                    // that AudioCacheLoader finds with getFileStreamPath.
                    FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
                    try
                    {
                        out.write(data);
                    } finally
                    {
                        out.close();
                    }
                } catch(IOException e)
                {
                    result = "ERROR";
                }
                // The action is built from result, so SAVED and ERROR are the only broadcasts sent
                // from here.
                Intent broadcast = new Intent("com.torvevio.chebnasro2019.AudioCacheSaver.broadcast." + result);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.torvevio.chebnasro2019.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
        }.start();
        return START_NOT_STICKY;
    }
}
