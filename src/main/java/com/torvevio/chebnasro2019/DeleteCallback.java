/*
 * Holds the key and path of one deletion. The result arrives on the main thread after the
 * background delete, and this object applies it to the right entry through the service.
 */
package com.torvevio.chebnasro2019;

/**
 * The outcome of deleteItem()'s FileDeleteTask: a file that is gone leaves the entry unflagged and
 * READY and sends DELETED; one that could not be deleted sends ERROR naming the file.
 */
public class DeleteCallback
{
    private final AudioCacheService service;
    private final String key;
    private final String path;

    public DeleteCallback(AudioCacheService service, String key, String path)
    {
        this.service = service;
        this.key = key;
        this.path = path;
    }

    void onDeleted(boolean gone)
    {
        if(gone)
        {
            service.setFlagged(key, false);
            service.setStatus(key, CacheStatus.READY);
            service.broadcastDeleted(key, path);
        } else
            service.broadcastErrorFile(path);
    }
}
