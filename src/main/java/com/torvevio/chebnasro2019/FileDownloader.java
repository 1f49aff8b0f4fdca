/*
 * A started service that runs each download on a new thread. It keeps one cancel flag per URI in a
 * concurrent map that onStartCommand and the worker threads share. A CANCEL only sets the flag of
 * the transfer currently registered under that URI, and the copy loop checks the flag before each
 * write. Before any byte is written, three checks run in order: existing target file, HTTP status,
 * unacceptable content type. Each failure is an ERROR broadcast with ERROR_MESSAGE.
 */
package com.torvevio.chebnasro2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, each download on a thread of its own, so that a CANCEL
 * reaches a transfer while it runs. Sends DOWNLOADING when the transfer starts, then DOWNLOADED,
 * CANCELLED or ERROR.
 */
public class FileDownloader extends Service
{
    private static final String BROADCAST = "com.torvevio.chebnasro2019.FileDownloader.broadcast.";

    /** The transfers running, by URI: each is flagged to stop by a CANCEL. */
    private final Map<String, AtomicBoolean> transfers = new ConcurrentHashMap<String, AtomicBoolean>();

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        final String uri = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FROM_URI");
        if("com.torvevio.chebnasro2019.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A CANCEL for a URI with no running transfer does nothing and sends no broadcast.
            AtomicBoolean cancelled = transfers.get(uri);
            if(cancelled != null)
                cancelled.set(true);
        } else
        {
            final AtomicBoolean cancelled = new AtomicBoolean();
            // A second download of the same URI replaces this entry, so a later CANCEL reaches
            // only the newer transfer.
            transfers.put(uri, cancelled);
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // download sends its own ERROR broadcast when a check fails, so only a
                        // thrown IOException reaches this catch.
                        download(intent, uri, cancelled);
                    } catch(IOException e)
                    {
                        broadcastError(uri, e.toString());
                    } finally
                    {
                        // The two-argument remove drops the entry only if it still holds this
                        // transfer's flag, so a newer download of the same URI keeps its entry.
                        transfers.remove(uri, cancelled);
                    }
                }
            }.start();
        }
        return START_NOT_STICKY;
    }

    private void download(Intent intent, String uri, AtomicBoolean cancelled) throws IOException
    {
        String path = intent.getStringExtra("com.torvevio.chebnasro2019.extra.TO_PATH");
        // Without OVERWRITE, an existing target file is reported as an ERROR before any connection
        // is made.
        if(!intent.getBooleanExtra("com.torvevio.chebnasro2019.extra.OVERWRITE", false) && new File(path).exists())
        {
            broadcastError(uri, path + " exists");
            return;
        }
        // A malformed URI makes new URL throw MalformedURLException, an IOException, which the
        // calling thread sends as ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try
        {
            connection.setRequestProperty("Accept", intent.getStringExtra("com.torvevio.chebnasro2019.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request, so the Accept header must be set before this
            // call.
            int code = connection.getResponseCode();
            // Only 2xx passes. Example: a 404 gives the ERROR message "HTTP 404 Not Found" when
            // the server sends that reason phrase.
            if(code < 200 || code > 299)
            {
                broadcastError(uri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvevio.chebnasro2019.extra.UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            // Only the media type is compared, lower-cased and stripped of parameters:
            // "Audio/MPEG; charset=x" becomes "audio/mpeg". List entries must therefore be
            // lower-case to match.
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                broadcastError(uri, "Unacceptable Content-Type " + type);
                return;
            }
            // DOWNLOADING goes out, with TO_PATH, only after all checks pass and just before the
            // body is read.
            Intent downloading = broadcast("DOWNLOADING", uri);
            downloading.putExtra("com.torvevio.chebnasro2019.extra.TO_PATH", path);
            sendBroadcast(downloading);
            InputStream in = connection.getInputStream();
            // FileOutputStream creates the target or truncates it, so with OVERWRITE an existing
            // file is replaced from its first byte.
            OutputStream out = new FileOutputStream(path);
            try
            {
                byte[] buffer = new byte[8192];
                for(int n; (n = in.read(buffer)) != -1; )
                {
                    // The flag is checked after each read and before that buffer is written, so a
                    // cancel leaves at path only the buffers written so far.
                    if(cancelled.get())
                    {
                        sendBroadcast(broadcast("CANCELLED", uri));
                        // Returning here still runs both finally blocks: the file is closed and
                        // the connection is disconnected.
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            } finally
            {
                out.close();
            }
            Intent downloaded = broadcast("DOWNLOADED", uri);
            downloaded.putExtra("com.torvevio.chebnasro2019.extra.TO_PATH", path);
            // AUTOPLAY is copied from the request so the receiver can pass it on.
            downloaded.putExtra("com.torvevio.chebnasro2019.extra.AUTOPLAY", intent.getBooleanExtra("com.torvevio.chebnasro2019.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        } finally
        {
            // Runs on every way out of the method, including the early ERROR returns.
            connection.disconnect();
        }
    }

    private void broadcastError(String uri, String message)
    {
        Intent intent = broadcast("ERROR", uri);
        intent.putExtra("com.torvevio.chebnasro2019.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private Intent broadcast(String name, String uri)
    {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries the DEFAULT category, so a receiving filter must list it, since
        // a filter matches only if it holds all of an intent's categories.
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvevio.chebnasro2019.extra.FROM_URI", uri);
        return intent;
    }
}
