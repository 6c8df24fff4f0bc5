/*
 * The calls a bound client makes on the cache, each taking the item's key; Audio257227 passes an
 * item's file as the key. StatusListener receives each status change together with its key.
 */
package id.quavaza.yayanjatnika;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache.
 */
interface AudioCacheManager
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    String getItemPath(String key);

    CacheItem getItem(String key);

    boolean queueDownload(String fromURI);

    /**
     * Audio257227 calls this with allowOverwrite false, playWhenDone false and a null play intent.
     */
    boolean downloadFile(String fromURI, boolean allowOverwrite, boolean playWhenDone, PendingIntent playIntent);

    boolean deleteItem(String key);

    boolean containsItem(String key);

    boolean isItemCached(String key);

    void updateProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemSaved(String key, boolean saved);
}
