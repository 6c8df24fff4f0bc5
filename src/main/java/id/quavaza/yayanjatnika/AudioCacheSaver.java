/*
 * Writes the map registered with AudioCacheService for FILENAME back to that file on the
 * IntentService worker thread. Each start command puts the service in the foreground before the
 * request is queued. The result is broadcast as SAVED, CANCELLED or ERROR together with FILENAME.
 * AudioCacheUpdater reuses the foreground setup and the cancelled flag through the named
 * constructor.
 */
package id.quavaza.yayanjatnika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered for FILENAME to that file. It is started with
 * startForegroundService, so it runs in the foreground on AudioCacheService's channel.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Package-visible so AudioCacheUpdater can read it; onDestroy sets it.
     */
    volatile boolean cancelled;

    public AudioCacheSaver()
    {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass name its own worker thread.
     */
    AudioCacheSaver(String name)
    {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called on every start command, before IntentService queues the intent; Android requires
        // a service started with startForegroundService to call startForeground promptly.
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap cache = AudioCacheService.getCacheMap(cacheFileName);

        // ERROR stays when no map is registered for the name or saving throws.
        String result = "ERROR";
        // Checked once before writing; a destroy during the write does not stop it.
        if (cancelled)
        {
            result = "CANCELLED";
        }
        else if (cache != null)
        {
            try
            {
                cache.save(this, cacheFileName);
                result = "SAVED";
            }
            catch (IOException e)
            {
                // Reported as ERROR
            }
        }

        Intent resultIntent = new Intent("id.quavaza.yayanjatnika.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("id.quavaza.yayanjatnika.extra.FILENAME", cacheFileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
