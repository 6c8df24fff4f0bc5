/*
 * Loads one audio cache file on the IntentService worker thread, one request at a time. The map
 * read from FILENAME is registered with AudioCacheService unless the service is being destroyed.
 * The outcome goes out as a local broadcast ending in LOADED, FILE_NOT_FOUND, CANCELLED or ERROR,
 * carrying FILENAME and MERGE_AND_DELETE back.
 */
package id.quavaza.yayanjatnika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String cacheFileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("id.quavaza.yayanjatnika.extra.MERGE_AND_DELETE", false);

        String result;
        // For a merge request, AudioCacheService.isNotFound decides first; when it holds, no file
        // is read.
        if (merge && AudioCacheService.isNotFound(this, cacheFileName))
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                AudioCacheMap cache = AudioCacheMap.load(this, cacheFileName);
                // Checked after reading, so a map loaded while the service was being destroyed is
                // never registered.
                if (cancelled)
                {
                    result = "CANCELLED";
                }
                else
                {
                    AudioCacheService.registerCache(cacheFileName, cache);
                    result = "LOADED";
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch precedes the IOException one because FileNotFoundException is its
                // subclass.
                result = "FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }

        // For example, a successful load sends
        // "id.quavaza.yayanjatnika.AudioCacheLoader.broadcast.LOADED".
        Intent resultIntent = new Intent("id.quavaza.yayanjatnika.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("id.quavaza.yayanjatnika.extra.FILENAME", cacheFileName);
        resultIntent.putExtra("id.quavaza.yayanjatnika.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
