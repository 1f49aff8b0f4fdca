/*
 * Tests AudioCacheService under Robolectric against a local HTTP server that serves a fixed byte
 * pattern as audio, an HTML page, a slow stream and 404s. Each test drives the service either by
 * intents sent through the host's app or by direct calls on the service. It then checks the
 * broadcasts recorded by the host and the service's store. setUp fills SONG, starts the server on
 * a free port, builds the base URL and only then starts the service. tearDown stops the server.
 */
package com.torvevio.chebnasro2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's jobs, run through AudioCacheExample's host as the app's other parts use them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Shared across tests and refilled in every setUp with (i * 31) cut to a byte, so the content
     * is not all zeros; for example i = 9 gives 279, stored as 23.
     */
    private static final byte[] SONG = new byte[20000];

    /**
     * JUnit builds a new test instance per test, so each test gets its own host with empty
     * broadcast and service records.
     */
    private final AudioCacheExample host = new AudioCacheExample();
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException
    {
        for(int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) (i * 31);
        // Port 0 lets the system pick a free port, which is read back when base is built; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow stream run while other requests are still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Only page.html is labelled text/html; every other path, including the 404 ones, is
            // labelled audio/mpeg, so page.html is a full-size body with the wrong type.
            String path = exchange.getRequestURI().getPath();
            if(path.equals("/page.html"))
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            else
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            try(OutputStream out = exchange.getResponseBody())
            {
                // The slow stream uses length 0, which means chunked, and sends 200 writes of 100
                // bytes: 20000 bytes in total, the bound checked by the cancel test.
                if(path.equals("/slow.mp3"))
                {
                    // About ten seconds of a few bytes at a time, unless the client goes away.
                    exchange.sendResponseHeaders(200, 0);
                    for(int i = 0; i < 200; i++)
                    {
                        out.write(SONG, 0, 100);
                        out.flush();
                        Thread.sleep(50);
                    }
                } else if(path.equals("/song.mp3") || path.equals("/page.html"))
                {
                    // A fixed length matching SONG lets the client see the whole body arrive.
                    exchange.sendResponseHeaders(200, SONG.length);
                    out.write(SONG);
                } else
                    exchange.sendResponseHeaders(404, -1);
            } catch(IOException | InterruptedException e)
            {
                // Reached when a write fails, for example after the client drops the connection on
                // cancel, or when the sleep is interrupted; closing the exchange ends the request
                // without rethrowing.
                exchange.close();
            }
        });
        server.start();
        // base ends in a slash, so file names are appended directly and the full URL doubles as
        // the store key.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Started after the server is running, so downloads in tests can reach it at once.
        service = host.start();
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops at once and frees the port before the next test.
        server.stop(0);
    }

    /**
     * Scans every recorded broadcast and keeps the last one whose action is BROADCAST plus name;
     * returns null when none matches.
     */
    private Intent last(String name)
    {
        Intent found = null;
        for(Intent intent : host.broadcasts)
            if(intent.getAction().equals(AudioCacheExample.BROADCAST + name))
                found = intent;
        return found;
    }

    private String extra(String name, String extra)
    {
        // Throws a NullPointerException when no broadcast of that name was recorded, so a missing
        // event fails the test.
        return last(name).getStringExtra(AudioCacheExample.EXTRA + extra);
    }

    /**
     * A null extra skips putExtra, which is how SAVE_CACHE is sent without a file name; tests read
     * results right after this returns, after host.settle() has run.
     */
    private void send(String action, String extra, String value)
    {
        Intent intent = host.intent(action);
        if(extra != null)
            intent.putExtra(AudioCacheExample.EXTRA + extra, value);
        host.app.startService(intent);
        host.settle();
    }

    /**
     * Returns the full URL because that is the key the service stores the download under.
     */
    private String download(String name)
    {
        send("DOWNLOAD", "FROM_URI", base + name);
        return base + name;
    }

    @Test
    public void startAndBindGiveTheStartedService()
    {
        // The instance returned by host.start() must be the same object the host registered under
        // the class name.
        assertSame(host.services.get(AudioCacheService.class.getName()), service);
    }

    @Test
    public void statusSetGoesOutAsStatusChangeAndToTheListener()
    {
        List<String> heard = new ArrayList<String>();
        // The listener records each change as "key status", giving "[a QUEUED]" after one
        // setStatus.
        service.setListener((key, status) -> heard.add(key + " " + status));
        service.setStatus("a", CacheStatus.QUEUED);
        host.settle();
        assertEquals("a", extra("STATUS_CHANGE", "FILE"));
        assertEquals("QUEUED", extra("STATUS_CHANGE", "STATUS"));
        assertEquals("[a QUEUED]", heard.toString());
    }

    @Test
    public void storeCallsThroughTheBinder()
    {
        assertFalse(service.contains("a"));
        // An unknown key gives an item with status NONE rather than null.
        assertEquals(CacheStatus.NONE, service.getItem("a").status);
        service.setItem("a", 40, CacheStatus.DOWNLOADING);
        service.setPath("a", service.getCacheDirectory() + "/song.mp3");
        service.setFlagged("a", true);
        service.setProgress("a", 50);
        assertTrue(service.contains("a"));
        assertTrue(service.isCached("a"));
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus("a"));
        assertEquals("song.mp3", service.getFileName("a"));
        assertEquals(50, service.getItem("a").progress);
        // Each call gives a different path inside the cache directory, and it does not create the
        // file.
        String temp = service.createTempPath("a");
        assertEquals(service.getCacheDirectory(), new File(temp).getParent());
        assertNotEquals(temp, service.createTempPath("a"));
        assertFalse(new File(temp).exists());
    }

    @Test
    public void afterStopStoreCallsGiveDefaultsAndTheCacheFileIsSaved()
    {
        // Loading a.dat first makes it the current file, so onDestroy saves into it and a fresh
        // host can load it back.
        send("LOAD_CACHE", "FILENAME", "a.dat");
        service.setStatus("a", CacheStatus.READY);
        // After onDestroy the store answers with defaults: false, NONE and an empty path.
        service.onDestroy();
        host.settle();
        assertFalse(service.contains("a"));
        assertEquals(CacheStatus.NONE, service.getStatus("a"));
        assertEquals("", service.getPath("a"));
        assertEquals(CacheStatus.NONE, service.getItem("a").status);
        assertEquals("", service.getItem("a").path);

        AudioCacheExample next = new AudioCacheExample();
        AudioCacheService again = next.start();
        next.app.startService(next.intent("LOAD_CACHE").putExtra(AudioCacheExample.EXTRA + "FILENAME", "a.dat"));
        next.settle();
        assertEquals(CacheStatus.READY, again.getStatus("a"));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws IOException
    {
        String uri = download("song.mp3");
        // A download sends DOWNLOADING with the source URI, then DOWNLOADED with the stored path.
        assertEquals(uri, extra("DOWNLOADING", "FROM_URI"));
        assertEquals(service.getPath(uri), extra("DOWNLOADED", "TO_PATH"));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
    }

    @Test
    public void cachedFileIsReadyUnlessOverwrittenOrGone()
    {
        String uri = download("song.mp3");
        String path = service.getPath(uri);
        // A second download of a cached URI sends ALREADY_IN_CACHE with the same path and sets
        // READY.
        download("song.mp3");
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertEquals(path, extra("ALREADY_IN_CACHE", "TO_PATH"));

        // With true as the second argument the file is fetched again to a new path and the status
        // goes back to DOWNLOADED.
        assertTrue(service.download(uri, true, false));
        host.settle();
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertNotEquals(path, service.getPath(uri));

        // Removing the file on disk makes the next download fetch again; clearing the broadcasts
        // first means extra reads only the new events.
        assertTrue(new File(service.getPath(uri)).delete());
        host.broadcasts.clear();
        download("song.mp3");
        assertEquals(uri, extra("DOWNLOADED", "FROM_URI"));
        assertEquals(SONG.length, new File(service.getPath(uri)).length());
    }

    @Test
    public void offlineOrUncachedDownloadAndDeleteAreRefused()
    {
        String uri = download("song.mp3");
        // Deleting an unknown key returns false and does not add an entry.
        assertFalse(service.deleteItem(base + "other.mp3"));
        assertFalse(service.contains(base + "other.mp3"));
        // While offline, downloads and deletes are refused, and the existing file and its status
        // stay unchanged.
        host.online(false);
        assertFalse(service.download(base + "other.mp3", false, false));
        assertFalse(service.download(uri, true, false));
        assertFalse(service.deleteItem(uri));
        host.settle();
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(new File(service.getPath(uri)).exists());
    }

    @Test
    public void failedDownloadsEndInError()
    {
        // missing.mp3 gets a 404, and page.html gets 200 with an HTML type; both must end in ERROR
        // with a non-empty message.
        for(String name : new String[] {"missing.mp3", "page.html"})
        {
            String uri = download(name);
            assertEquals(CacheStatus.ERROR, service.getStatus(uri));
            assertEquals(uri, extra("ERROR", "FILE"));
            assertTrue(extra("ERROR", "ERROR_MESSAGE").length() > 0);
        }
    }

    @Test
    public void cancelStopsARunningDownload()
    {
        String uri = download("slow.mp3");
        // The slow stream takes about ten seconds, so the download is still running when send
        // returns.
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(uri));
        service.cancelDownload(uri);
        host.settle();
        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
        // A cancelled download leaves a partial file shorter than the full 200 * 100 bytes.
        assertTrue(new File(service.getPath(uri)).length() < 200 * 100);
    }

    @Test
    public void deleteRemovesTheCachedFile()
    {
        String uri = download("song.mp3");
        String path = service.getPath(uri);
        // A DELETE intent removes the file and reports both the URI and the old path in DELETED.
        send("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertEquals(uri, extra("DELETED", "FROM_URI"));
        assertEquals(path, extra("DELETED", "TO_PATH"));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveCacheSendsSaved()
    {
        service.setStatus("a", CacheStatus.READY);
        send("SAVE_CACHE", "FILENAME", "a.dat");
        assertEquals("a.dat", extra("SAVED", "FILENAME"));
        // With no file name the save goes to a default name built from the package name.
        send("SAVE_CACHE", null, null);
        assertEquals("com.torvevio.chebnasro2019_cache.dat", extra("SAVED", "FILENAME"));
    }

    @Test
    public void loadCacheBringsTheSavedItemsBack()
    {
        service.setItem("a", 10, CacheStatus.DOWNLOADED);
        service.setPath("a", "/x/a.mp3");
        service.setFlagged("a", true);
        send("SAVE_CACHE", "FILENAME", "a.dat");
        // The status is changed after saving, so a successful load must bring back DOWNLOADED over
        // ERROR.
        service.setStatus("a", CacheStatus.ERROR);
        send("LOAD_CACHE", "FILENAME", "a.dat");
        assertEquals("a.dat", extra("LOADED", "FILENAME"));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus("a"));
        assertEquals("/x/a.mp3", service.getPath("a"));
        assertTrue(service.isCached("a"));

        List<CacheStatus> heard = new ArrayList<CacheStatus>();
        // A listener set after a load still receives changes, both as a broadcast and as a direct
        // call.
        service.setListener((key, status) -> heard.add(status));
        service.setStatus("a", CacheStatus.READY);
        host.settle();
        assertEquals("READY", extra("STATUS_CHANGE", "STATUS"));
        assertEquals("[READY]", heard.toString());
    }

    @Test
    public void loadOfAFileThatHoldsNoCacheGivesError() throws IOException
    {
        service.setStatus("a", CacheStatus.READY);
        // The file is written into the app's files directory, where LOAD_CACHE looks for its file
        // name.
        try(FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("junk.dat")))
        {
            out.write("no cache here".getBytes("UTF-8"));
        }
        send("LOAD_CACHE", "FILENAME", "junk.dat");
        assertTrue(last("ERROR") != null);
        // A failed load sends ERROR and leaves the items already in the store unchanged.
        assertEquals(CacheStatus.READY, service.getStatus("a"));
    }

    @Test
    public void switchFileSavesTheCurrentFileThenLoadsTheNewOne()
    {
        send("LOAD_CACHE", "FILENAME", "a.dat");
        service.setStatus("a", CacheStatus.READY);
        // switchFile saves to the current file a.dat, then loads b.dat, which holds no item a;
        // switching back restores it.
        service.switchFile("b.dat");
        host.settle();
        assertEquals("a.dat", extra("SAVED", "FILENAME"));
        assertEquals("b.dat", extra("LOADED", "FILENAME"));
        assertFalse(service.contains("a"));
        service.switchFile("a.dat");
        host.settle();
        assertEquals(CacheStatus.READY, service.getStatus("a"));
    }
}
