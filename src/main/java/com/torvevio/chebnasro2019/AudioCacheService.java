/*
 * Runs as an Android service that fronts an in-memory audio cache map: each CacheStore call is
 * forwarded to the map in cache, with a fallback value once that map is null. Downloads,
 * cache-file saves and loads are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services, and deletions to a FileDeleteTask. onCreate registers receivers for
 * those services' broadcasts, and the broadcast helpers send this service's own AudioCache
 * broadcasts. The saving and loading flags, their file names, pendingFile and cacheFileName are
 * shared between switchFile, saveCache, loadCache and the receivers. onDestroy unregisters the
 * receivers, then requests a save to cacheFileName and drops the map.
 */
package com.torvevio.chebnasro2019;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
    private final Handler handler = new Handler();
    /**
     * Each receiver stays null until onCreate registers it, and onDestroy unregisters it and sets
     * it back to null, so the null checks keep each receiver registered at most once.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Backing store for every CacheStore call. onCreate replaces it when it is null or
     * AudioCacheMap.EMPTY, and onDestroy sets it to null, after which the delegating methods
     * return their fallbacks.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Name of the cache file in use. When it is empty, switchFile loads the new file directly
     * instead of saving first, and saveCache ignores it.
     */
    String cacheFileName = "";
    /**
     * Target file for switchFile while the current file is being saved. It is cleared when
     * loadCache starts loading that file, or when switchFile is asked for the file already in use.
     */
    String pendingFile = "";
    boolean saving;
    /**
     * Guards saveCache against starting a second save of the same file. It is reset to empty in
     * onCreate and onDestroy.
     */
    String savingFile;
    boolean loading;
    /**
     * Guards loadCache against starting a second load of the same file. It is reset the same way
     * as savingFile.
     */
    String loadingFile;

    /**
     * Set only through setListener and kept on the service. The inner map gets its own
     * CacheChangeListener in onCreate instead.
     */
    CacheListener listener;

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From TIRAMISU on, the receiver is registered with RECEIVER_NOT_EXPORTED so it only gets
        // broadcasts from this app. Older versions have no such flag and use the two-argument
        // form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    final void broadcastDownloading(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebnasro2019.AudioCache.broadcast.DOWNLOADING");
        // Every AudioCache broadcast carries the DEFAULT category, so a receiving IntentFilter
        // must list that category as well or the intent will not match it.
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvevio.chebnasro2019.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.chebnasro2019.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebnasro2019.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvevio.chebnasro2019.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.chebnasro2019.extra.TO_PATH", path);
        intent.putExtra("com.torvevio.chebnasro2019.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebnasro2019.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // FILE is sent as an empty string rather than left out, so a receiver reading it gets ""
        // instead of null.
        intent.putExtra("com.torvevio.chebnasro2019.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebnasro2019.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvevio.chebnasro2019.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebnasro2019.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // This ERROR variant carries both ERROR_MESSAGE and FILE. The other two variants send FILE
        // only.
        intent.putExtra("com.torvevio.chebnasro2019.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torvevio.chebnasro2019.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebnasro2019.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvevio.chebnasro2019.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebnasro2019.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvevio.chebnasro2019.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebnasro2019.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvevio.chebnasro2019.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.chebnasro2019.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebnasro2019.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvevio.chebnasro2019.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String key, CacheStatus cacheStatus)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.chebnasro2019.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status travels as the enum name, so a receiver can turn it back into a CacheStatus
        // with valueOf.
        intent.putExtra("com.torvevio.chebnasro2019.extra.STATUS", cacheStatus.name());
        intent.putExtra("com.torvevio.chebnasro2019.extra.FILE", key);
        sendBroadcast(intent);
    }

    /**
     * overwrite forces a new download even when the item is cached. autoplay is passed through as
     * AUTOPLAY. A true result means a download was handed to FileDownloader or the file was
     * already present, not that the download finished.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay)
    {
        // A null or empty uri, or a cache already dropped by onDestroy, returns false with no
        // broadcast and no status change.
        if(this.cache != null && uri != null && uri.length() > 0)
        {
            // Without overwrite, a cached entry is reused only if its file still exists on disk. A
            // cached entry whose file is gone falls through to a fresh download.
            if(!overwrite && this.cache.isCached(uri))
            {
                String path = this.cache.getPath(uri);
                if(new File(path).exists())
                {
                    // A reused entry is marked READY and announced with ALREADY_IN_CACHE instead
                    // of DOWNLOADED, carrying the same URI, path and autoplay extras.
                    this.cache.setStatus(uri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.torvevio.chebnasro2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.torvevio.chebnasro2019.extra.FROM_URI", uri);
                    intent.putExtra("com.torvevio.chebnasro2019.extra.TO_PATH", path);
                    intent.putExtra("com.torvevio.chebnasro2019.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // When offline, the method returns false before any status change, so the entry keeps
            // whatever status it had.
            if(!ConnectivityChecker.isConnected())
                return false;
            // QUEUED is set before the downloader is started. cancelDownload only acts once the
            // status has become DOWNLOADING.
            this.cache.setStatus(uri, CacheStatus.QUEUED);
            File dir = new File(this.cache.getCacheDirectory());
            // The result of mkdirs is ignored. It is also false when the directory already exists.
            dir.mkdirs();
            String tempPath = cache.createTempPath(uri);
            // The entry's stored path is replaced by the temp path, and TO_PATH is read back from
            // the cache, so the downloader writes to that temp path.
            this.cache.setPath(uri, tempPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.torvevio.chebnasro2019.extra.FROM_URI", uri);
            intent.putExtra("com.torvevio.chebnasro2019.extra.TO_PATH", cache.getPath(uri));
            intent.putExtra("com.torvevio.chebnasro2019.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.torvevio.chebnasro2019.extra.AUTOPLAY", autoplay);
            // The downloader always gets OVERWRITE false, whatever overwrite was passed in. The
            // argument only decides whether the cache check above is skipped.
            intent.putExtra("com.torvevio.chebnasro2019.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.torvevio.chebnasro2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
        } else
        {
            return false;
        }
        return true;
    }

    public final void cancelDownload(String uri)
    {
        // A cancel is sent only for an entry in DOWNLOADING status. A QUEUED, READY or unknown
        // entry is left alone.
        if(this.cache != null && uri != null && uri.length() > 0 && this.cache.getStatus(uri) == CacheStatus.DOWNLOADING)
        {
            // The CANCEL action goes to FileDownloader through an explicit intent, and the
            // download is identified only by FROM_URI.
            Intent intent = new Intent("com.torvevio.chebnasro2019.FileDownloader.action.CANCEL");
            intent.setClass(this, FileDownloader.class);
            intent.putExtra("com.torvevio.chebnasro2019.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    public final boolean deleteItem(String uri)
    {
        // False is returned for a null or empty uri, a dropped cache, no connectivity, or an entry
        // that is not cached, and in each case nothing is changed.
        if(this.cache == null || uri == null || uri.length() <= 0 || !ConnectivityChecker.isConnected() || !this.cache.isCached(uri))
            return false;
        String path = this.cache.getPath(uri);
        // A null or empty stored path skips both branches, so the entry is unchanged but the
        // method still returns true.
        if(path != null && path.length() > 0)
        {
            File file = new File(path);
            if(file.exists())
            {
                // Deletion runs in FileDeleteTask, and DeleteCallback receives this service, the
                // uri and the path. The entry is not changed here.
                new FileDeleteTask(new DeleteCallback(this, uri, path)).execute(path);
                return true;
            } else
            {
                // When the file is already missing, no task is started. The flag is cleared and
                // the entry is set to READY directly.
                this.cache.setFlagged(uri, false);
                this.cache.setStatus(uri, CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * This method and the CacheStore methods below forward to cache. When cache is null they
     * return false, NONE, an empty string or CacheItem.empty(), and the setters do nothing.
     */
    @Override
    public final boolean contains(String key)
    {
        if(this.cache != null)
            return this.cache.contains(key);
        return false;
    }

    @Override
    public final boolean isCached(String key)
    {
        if(this.cache != null)
            return this.cache.isCached(key);
        return false;
    }

    @Override
    public final CacheStatus getStatus(String key)
    {
        if(this.cache != null)
            return this.cache.getStatus(key);
        return CacheStatus.NONE;
    }

    @Override
    public final String getPath(String key)
    {
        if(this.cache != null)
            return this.cache.getPath(key);
        return "";
    }

    @Override
    public final String getFileName(String key)
    {
        if(this.cache != null)
            return this.cache.getFileName(key);
        return "";
    }

    @Override
    public final String getCacheDirectory()
    {
        if(this.cache != null)
            return this.cache.getCacheDirectory();
        return "";
    }

    @Override
    public final String createTempPath(String key)
    {
        if(this.cache != null)
            return this.cache.createTempPath(key);
        return "";
    }

    @Override
    public final void setPath(String key, String path)
    {
        if(this.cache != null)
            this.cache.setPath(key, path);
    }

    @Override
    public final void setProgress(String key, int progress)
    {
        if(this.cache != null)
            this.cache.setProgress(key, progress);
    }

    @Override
    public final CacheItem getItem(String key)
    {
        if(this.cache != null)
            return this.cache.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public final void setStatus(String key, CacheStatus cacheStatus)
    {
        if(this.cache != null)
            this.cache.setStatus(key, cacheStatus);
    }

    @Override
    public final void setFlagged(String key, boolean flagged)
    {
        if(this.cache != null)
            this.cache.setFlagged(key, flagged);
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        // The listener is stored on the service and not forwarded to cache.
        this.listener = listener;
    }

    @Override
    public final void setItem(String key, int progress, CacheStatus cacheStatus)
    {
        if(this.cache != null)
            cache.setItem(key, progress, cacheStatus);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new AudioCacheBinder wrapping this service.
        return new AudioCacheBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    final void loadCache(String filename)
    {
        // A request for the file already named in loadingFile is ignored. loadingFile is set
        // before startService, so a repeat request arriving in the meantime is dropped.
        if(filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torvevio.chebnasro2019.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFile = filename;
            startService(intent);
            // Starting the load of the pending file clears pendingFile, so a later call will not
            // load that file a second time.
            if(filename.equals(this.pendingFile))
                this.pendingFile = "";
        }
    }

    private void saveCache(String filename)
    {
        if(filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is cast to AudioCacheMap to be put as an extra. A cache of any other
            // CacheStore type would throw ClassCastException here.
            intent.putExtra("com.torvevio.chebnasro2019.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.torvevio.chebnasro2019.extra.FILENAME", filename);
            this.saving = true;
            this.savingFile = filename;
            startService(intent);
        }
    }

    @Override
    public void onCreate()
    {
        // An existing map is kept unless it is null or the shared AudioCacheMap.EMPTY instance,
        // which is never used as the live map.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Changes to the map are reported through a CacheChangeListener bound to this service.
        cache.setListener(new CacheChangeListener(this));
        if(fileDownloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.torvevio.chebnasro2019.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.torvevio.chebnasro2019.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.torvevio.chebnasro2019.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.torvevio.chebnasro2019.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver(this);
            registerAppReceiver(fileDownloaderReceiver, downloaderFilter);
        }
        if(saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.torvevio.chebnasro2019.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvevio.chebnasro2019.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvevio.chebnasro2019.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver(this);
            registerAppReceiver(saverReceiver, saverFilter);
            // The save flags are reset only when the saver receiver is created, together with it.
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.torvevio.chebnasro2019.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvevio.chebnasro2019.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvevio.chebnasro2019.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerAppReceiver(loaderReceiver, loaderFilter);
            // The load flags are reset only when the loader receiver is created, together with it.
            loading = false;
            loadingFile = "";
        }
    }

    @Override
    public void onDestroy()
    {
        if(fileDownloaderReceiver != null)
        {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // savingFile was reset to empty just above, so this save is not skipped as a repeat, for
        // example when a save of cacheFileName was still running. It is skipped when cacheFileName
        // is empty.
        saveCache(cacheFileName);
        // The map's listener is detached before the reference is dropped. After this, every
        // delegating method returns its fallback.
        if(cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String filename;
        String action = intent.getAction();
        // START does nothing beyond starting the service. The other known actions are dispatched
        // below, and any unknown action falls through untouched.
        if(!action.equals("com.torvevio.chebnasro2019.AudioCache.action.START"))
        {
            if(action.equals("com.torvevio.chebnasro2019.AudioCache.action.SAVE_CACHE"))
            {
                filename = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
                // A missing or empty FILENAME falls back to the default cache file name, and
                // LOAD_CACHE below does the same.
                if(filename == null || filename.length() == 0)
                    filename = "com.torvevio.chebnasro2019_cache.dat";
                saveCache(filename);
            } else
            if(action.equals("com.torvevio.chebnasro2019.AudioCache.action.LOAD_CACHE"))
            {
                filename = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FILENAME");
                if(filename == null || filename.length() == 0)
                    filename = "com.torvevio.chebnasro2019_cache.dat";
                loadCache(filename);
            } else
            if(action.equals("com.torvevio.chebnasro2019.AudioCache.action.SET_ITEM"))
            {
                // Accepted, but nothing is done for this action.
            } else
            if(action.equals("com.torvevio.chebnasro2019.AudioCache.action.DOWNLOAD"))
            {
                String uri = intent.getStringExtra("com.torvevio.chebnasro2019.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.torvevio.chebnasro2019.extra.OVERWRITE", false);
                // Missing OVERWRITE and AUTOPLAY extras default to false, and the result of
                // download is not reported back.
                download(uri, overwrite, intent.getBooleanExtra("com.torvevio.chebnasro2019.extra.AUTOPLAY", false));
            } else
            if(action.equals("com.torvevio.chebnasro2019.AudioCache.action.DELETE"))
                deleteItem(intent.getStringExtra("com.torvevio.chebnasro2019.extra.FROM_URI"));
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    // Saves the current cache first; the requested file is loaded once saving has finished.
    public final void switchFile(String filename)
    {
        if(filename == null || filename.length() <= 0)
            return;
        // With no current file there is nothing to save, so the requested file is loaded right
        // away.
        if(cacheFileName == null || this.cacheFileName.length() == 0)
        {
            loadCache(filename);
        } else
        if(!filename.equals(this.cacheFileName))
        {
            // pendingFile keeps the target while the current file is saved. For example, switching
            // from a.dat to b.dat stores b.dat here and starts a save of a.dat.
            pendingFile = filename;
            saveCache(this.cacheFileName);
        } else
        {
            // The request names the file already in use, so there is nothing to switch, and any
            // earlier pending target is dropped.
            pendingFile = "";
        }
    }
}
