/*
 * Handles only SET_DOWNLOADED: it marks KEY as saved and DOWNLOADED at PATH in the cache file
 * AUDIO_CACHE_FILENAME, then writes that file. It uses the map registered with AudioCacheService
 * when there is one; otherwise it loads the file, or starts an empty map if the file does not
 * exist. The result broadcast carries back all of the request's extras.
 */
package id.quavaza.yayanjatnika;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download saved in a cache file other than the current one, and writes that
 * file. It runs in the foreground as AudioCacheSaver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns without a broadcast.
        if (!"id.quavaza.yayanjatnika.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String cacheFileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("id.quavaza.yayanjatnika.extra.KEY");

        // Stays CANCELLED when the service is being destroyed, and then nothing is written.
        String result = "CANCELLED";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCacheMap(cacheFileName);
            if (cache == null)
            {
                try
                {
                    // A file that exists but fails to read goes to the outer catch and reports
                    // ERROR.
                    cache = AudioCacheMap.load(this, cacheFileName);
                }
                catch (FileNotFoundException e)
                {
                    // This map is only written to the file; it is not registered with the service.
                    cache = new AudioCacheMap(null);
                }
            }

            if (!cancelled)
            {
                // Path and saved are set before the status, so a status listener on a registered
                // map already sees both.
                cache.setPath(key, intent.getStringExtra("id.quavaza.yayanjatnika.extra.PATH"));
                cache.setSaved(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.save(this, cacheFileName);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        // The request's extras go back: KEY, PATH and the AUTOPLAY ones among them
        Intent resultIntent = new Intent("id.quavaza.yayanjatnika.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
