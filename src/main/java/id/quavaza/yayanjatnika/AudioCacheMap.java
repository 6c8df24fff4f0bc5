/*
 * Maps each cache key to a mutable CacheItem in a ConcurrentHashMap, so service threads can read
 * and write it together. Lookups of unknown keys return a fresh default item without storing it,
 * while the setters create and store items on demand through itemFor. A real status change
 * notifies statusListener. mergeFrom combines two maps and deletes a duplicate saved file, telling
 * deleteListener. load and save read and write one private app file in a fixed binary layout.
 */
package id.quavaza.yayanjatnika;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached audio files, keyed by their URL, as kept in one cache file.
 */
class AudioCacheMap
{
    interface CacheDeleteListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map with no delete listener; its setters would still add items to it, as on any
     * map.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    volatile CacheDeleteListener deleteListener;
    volatile AudioCacheManager.StatusListener statusListener;

    /**
     * ConcurrentHashMap rejects null keys, which is why containsItem guards against null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(CacheDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    boolean containsItem(String key)
    {
        // Null gives false instead of the NullPointerException that
        // ConcurrentHashMap.containsKey(null) throws.
        return (key != null && items.containsKey(key));
    }

    boolean isCached(String key)
    {
        // Only the saved flag counts, not the status: a DOWNLOADED item with saved false is not
        // cached.
        return (containsItem(key) && items.get(key).saved);
    }

    CacheItem getItem(String key)
    {
        // The default item for an unknown or null key is not stored, so changes made to it are
        // lost.
        return (containsItem(key) ? items.get(key) : CacheItem.empty());
    }

    String getPath(String key)
    {
        // An unknown key gives the default path "".
        return getItem(key).path;
    }

    private CacheItem itemFor(String key)
    {
        // Creates and stores a default item for a new key, so every setter has one to write to.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void setPath(String key, String path)
    {
        itemFor(key).path = path;
    }

    String getDirectory()
    {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The cache directory is the folder "Audio257227" in the public Music directory.
        return new File(music, "Audio257227").getPath();
    }

    // The file is named after the last segment of the URL
    String createPath(String key)
    {
        // Example: key "x/y/song.mp3" gives "<directory>/song.mp3", and a key with no '/' uses the
        // whole key as the name.
        return new File(getDirectory(), key.substring(key.lastIndexOf('/') + 1)).getPath();
    }

    void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = itemFor(key);
        // Only a real change notifies, so setting the same status twice calls the listener once.
        if (item.status != status)
        {
            item.status = status;

            // Read once into a local, so a concurrent change cannot null it between the check and
            // the call.
            AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    }

    void setSaved(String key, boolean saved)
    {
        itemFor(key).saved = saved;
    }

    void setProgress(String key, int progress)
    {
        itemFor(key).progress = progress;
    }

    // Takes the other map's items that this one lacks or holds unsaved. Where both hold a saved
    // file at different paths, this one's is kept and the other's deleted.
    void mergeFrom(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            // Cases: theirs replaces an absent or unsaved item of ours; both saved at the same
            // path, or theirs unsaved, changes nothing.
            if (ours == null || !ours.saved)
            {
                items.put(key, theirs);
            }
            else if (theirs.saved && !ours.path.equals(theirs.path))
            {
                // Deleted on the calling thread; success is passed on, and with no listener a
                // failure goes unnoticed.
                boolean success = new File(theirs.path).delete();

                CacheDeleteListener listener = deleteListener;
                if (listener != null)
                {
                    listener.onFileDeleted(key, theirs.path, success);
                }
            }
        }
    }

    // Reads the cache file, a private app file
    static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        // The loaded map has no listeners; callers set them afterwards.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
        {
            // The count comes first; zero or a negative count loads nothing.
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.path = in.readUTF();
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as IOException; a short file ends in EOFException, which is an
                // IOException too.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return map;
    }

    void save(Context context, String fileName) throws IOException
    {
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
        {
            // Copied first, so the count written matches the entries written even if items change
            // meanwhile; the fields follow in load's order.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.saved);
                out.writeInt(item.progress);
            }
        }
    }
}
