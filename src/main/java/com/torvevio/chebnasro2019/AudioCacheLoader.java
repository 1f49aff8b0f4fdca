/*
 * Runs as a started service in which each start reads one named cache file on a new thread and
 * reports the outcome by broadcast. Every broadcast carries FILENAME, so the receiver can match it
 * to the load it asked for. The parsed map travels back parcelled as AUDIO_CACHE, and a missing
 * file gives an empty map rather than an error.
 */
package com.torvevio.chebnasro2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap off the main thread and sends
 * LOADED with it as AUDIO_CACHE. A file that does not exist yet is a new, empty cache file; one
 * that cannot be read as a cache gives ERROR.
 */
public class AudioCacheLoader extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        // It cannot be bound; callers only start it with an intent.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String filename = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
        new Thread()
        {
            @Override
            public void run()
            {
                Intent broadcast = new Intent("com.torvevio.chebnasro2019.AudioCacheLoader.broadcast.LOADED");
                try
                {
                    AudioCacheMap map = new AudioCacheMap();
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, which is where AudioCacheSaver's openFileOutput writes.
                    File file = getFileStreamPath(filename);
                    if(file.exists())
                        map = read(file);
                    broadcast.putExtra("com.torvevio.chebnasro2019.extra.AUDIO_CACHE", map);
                } catch(IOException | IllegalArgumentException e)
                {
                    // Only the action changes, so FILENAME and the category are still added below
                    // and the receiver can still match the error to its load.
                    broadcast.setAction("com.torvevio.chebnasro2019.AudioCacheLoader.broadcast.ERROR");
                }
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.torvevio.chebnasro2019.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
        }.start();
        // With START_NOT_STICKY, a process killed during a load does not restart this command.
        return START_NOT_STICKY;
    }

    private static AudioCacheMap read(File file) throws IOException
    {
        // The buffer is sized from the file length once, and readFully throws EOFException, an
        // IOException, if fewer bytes can be read, so the caller sends ERROR.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try
        {
            in.readFully(data);
        } finally
        {
            in.close();
        }
        // A truncated or garbled body throws IOException, and an unknown status name throws
        // IllegalArgumentException from valueOf; the caller turns both into ERROR.
        return AudioCacheMap.fromBytes(data);
    }
}
