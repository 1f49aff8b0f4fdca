/*
 * Keeps the per-URI entries in a HashMap and turns them into one flat byte form, which serves both
 * as the cache file and as the parcelled form passed between components. Setters create missing
 * entries through item(), while getters hand out a new empty CacheItem for an unknown key and do
 * not store it. Only setStatus tells the listener, so changes to path, progress and flag are
 * silent. Parcelling goes through toBytes and fromBytes, so a map that crosses a Parcel arrives
 * with no listener.
 */
package com.torvevio.chebnasro2019;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheStore itself: URI to CacheItem. Each setter creates the entry of an unknown key; the
 * getters give NONE, an empty string or CacheItem.empty() for one. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    /**
     * One instance shared by every holder; it is an ordinary mutable map, so a setter called on it
     * changes it for all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel parcel)
        {
            try
            {
                // createByteArray returns what writeToParcel wrote. A parse failure becomes an
                // unchecked IllegalArgumentException because createFromParcel cannot throw
                // IOException.
                return fromBytes(parcel.createByteArray());
            } catch(IOException e)
            {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    /**
     * Gets the entry or creates it. Only setters and fromBytes call this, so reads never add keys.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if(item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public boolean contains(String key)
    {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key)
    {
        // An unknown key gives false, because a new item's flag defaults to false.
        return getItem(key).flagged;
    }

    @Override
    public CacheStatus getStatus(String key)
    {
        return getItem(key).status;
    }

    @Override
    public String getPath(String key)
    {
        return getItem(key).path;
    }

    @Override
    public String getFileName(String key)
    {
        return new File(getPath(key)).getName();
    }

    @Override
    public String getCacheDirectory()
    {
        // Built from external storage on each call; it is neither stored in the map nor written in
        // its byte form.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.torvevio.chebnasro2019/cache").getPath();
    }

    @Override
    public String createTempPath(String key)
    {
        // Random UUID names are drawn until one does not exist yet. The key is not used, and no
        // file is created or recorded for it.
        File file;
        do
            file = new File(getCacheDirectory(), UUID.randomUUID().toString());
        while(file.exists());
        return file.getPath();
    }

    @Override
    public void setPath(String key, String path)
    {
        item(key).path = path;
    }

    @Override
    public void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    @Override
    public CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // The empty item is new on each call and is not stored, so writing to its fields changes
        // nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setStatus(String key, CacheStatus cacheStatus)
    {
        item(key).status = cacheStatus;
        // The listener is called after the store is updated, so it sees the new status; with no
        // listener the change is silent.
        if(listener != null)
            listener.onStatusChanged(key, cacheStatus);
    }

    @Override
    public void setFlagged(String key, boolean flagged)
    {
        item(key).flagged = flagged;
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setItem(String key, int progress, CacheStatus cacheStatus)
    {
        // Progress is set first, so a listener told of the status already sees the new progress.
        setProgress(key, progress);
        setStatus(key, cacheStatus);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeByteArray(toBytes());
    }

    /** The plain form of the map, which cache files and the Parcelable form hold: each item with its key. */
    byte[] toBytes()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // The layout is an int count, then for each entry its key, path and status name as
            // writeUTF strings, each with a two-byte length, then progress as an int and flagged
            // as one byte. Entries follow HashMap iteration order. Example: key "a", empty path,
            // NONE, 0, false gives 4 + 3 + 2 + 6 + 4 + 1 = 20 bytes.
            out.writeInt(items.size());
            for(Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                out.writeUTF(entry.getKey());
                // The key, path and status must be non-null here. A string longer than 65535
                // encoded bytes makes writeUTF throw an IOException, which lands in the catch
                // below.
                out.writeUTF(entry.getValue().path);
                out.writeUTF(entry.getValue().status.name());
                out.writeInt(entry.getValue().progress);
                out.writeBoolean(entry.getValue().flagged);
            }
        } catch(IOException e)
        {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads the form that toBytes() gives; data that does not hold one throws. */
    static AudioCacheMap fromBytes(byte[] data) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or below reads no entries. A count larger than the data holds ends in
        // EOFException.
        for(int i = in.readInt(); i > 0; i--)
        {
            // item() is used, so a key that appears twice keeps the values read last.
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            // valueOf throws IllegalArgumentException for a name that is no CacheStatus;
            // AudioCacheLoader reports that as ERROR.
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.flagged = in.readBoolean();
        }
        // Any bytes after the last counted entry are ignored.
        return map;
    }
}
