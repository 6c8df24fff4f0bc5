/*
 * Keeps one in-memory audio cache map current, drives downloads, loads and saves of it through
 * separate worker services, and passes their results on to the rest of the app as local
 * broadcasts. Public methods and start actions call downloadFile, deleteItem, loadFile and
 * saveCache. These start FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater,
 * which report back through local broadcasts handled by the four inner receivers. Shared state
 * ties the receivers and methods together: cacheMap and currentFileName name the live cache, the
 * saving, loading and queued names order file work, pendingDownloads and activeDownloadCount track
 * downloads and the foreground notification, and lastUpdateTime against lastSaveTime decides
 * whether a save is due. onCreate must run before any receiver or broadcast helper, because it
 * sets localBroadcaster.
 */
package id.quavaza.yayanjatnika;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a bound and a started service. Bound clients call the AudioCacheManager methods
 * directly, while start intents are sent through onStartCommand to the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Handles FileDownloader broadcasts. Each branch first ignores URIs that belong neither to the
     * current cache file nor to an item of cacheMap, then updates the item status and the
     * pending-download bookkeeping.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was tagged with the cache file that is current now. A
            // download started under a file name that setCurrentFile has since replaced gives
            // false, and its DOWNLOADED result is handed to the updater further down.
            boolean fileMatches = (cacheFileName != null && cacheFileName.equals(currentFileName));

            final String downloading = "id.quavaza.yayanjatnika.FileDownloader.broadcast.DOWNLOADING";
            if (downloading.equals(action))
            {
                String fromURI = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FROM_URI");
                // Drops broadcasts that have no URI, or whose URI is unknown to both the current
                // file and cacheMap, so downloads for other caches never change this map's status.
                if (fromURI == null || fromURI.length() == 0 ||
                        !(fileMatches || cacheMap.containsItem(fromURI)))
                {
                    return;
                }

                String toPath = intent.getStringExtra("id.quavaza.yayanjatnika.extra.TO_PATH");
                // The URI is marked DOWNLOADING and recorded as pending. Later results can then
                // count it against activeDownloadCount. Because pendingDownloads is a set, a URI
                // already added by downloadFile is not added twice.
                cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                addPendingDownload(fromURI);

                // Re-sent under the AudioCache action with the same URI and path, so listeners
                // only need to watch this service and not FileDownloader.
                Intent downloadIntent = new Intent();
                downloadIntent.setAction("id.quavaza.yayanjatnika.AudioCache.broadcast.DOWNLOADING");
                downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.FROM_URI", fromURI);
                downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.TO_PATH", toPath);
                localBroadcaster.sendBroadcast(downloadIntent);
            }

            final String downloaded = "id.quavaza.yayanjatnika.FileDownloader.broadcast.DOWNLOADED";
            if (downloaded.equals(action))
            {
                String fromURI = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FROM_URI");
                // Unlike the other branches, an unknown URI does not return here. The updater
                // hand-off at the end of this branch still has to run for downloads that belong to
                // another cache file.
                if (fromURI == null || fromURI.length() == 0)
                {
                    return;
                }

                if (fileMatches || cacheMap.containsItem(fromURI))
                {
                    String toPath = intent.getStringExtra("id.quavaza.yayanjatnika.extra.TO_PATH");
                    cacheMap.setSaved(fromURI, true);
                    cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);

                    // When the download was requested with playback, the caller's PendingIntent is
                    // fired as soon as the file is stored. A CanceledException is swallowed, so
                    // playback simply does not start.
                    boolean autoplay = intent.getBooleanExtra("id.quavaza.yayanjatnika.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("id.quavaza.yayanjatnika.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignored
                            }
                        }
                    }

                    // Must be read before the URI is removed from pendingDownloads below. Read
                    // afterwards, isDownloadPending would always be false and the active count
                    // would never drop for downloads tracked only by the set.
                    boolean loadSucceeded = (fileMatches || isDownloadPending(fromURI));

                    // pendingDownloads goes back to null whenever it empties. That is why every
                    // remover checks for null first and addPendingDownload recreates the set.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Listeners hear about the stored file whether or not this service counted the
                    // download as active.
                    broadcastDownloaded(fromURI, toPath);

                    if (loadSucceeded)
                    {
                        // When the last active download ends, the counter is clamped at zero,
                        // unsaved status changes are saved, and the foreground notification is
                        // removed. For example, two downloads give a count of 2: the first
                        // DOWNLOADED leaves 1 and keeps the notification, and the second reaches 0
                        // and calls stopForeground.
                        if (--activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // A download finished for another cache file is written into that file by
                // AudioCacheUpdater. updateCache returns early when the file name, URI or path is
                // missing, so a result without a cache file name goes no further.
                if (!fileMatches)
                {
                    String toPath = intent.getStringExtra("id.quavaza.yayanjatnika.extra.TO_PATH");
                    updateCache(cacheFileName, fromURI, toPath, intent);
                }
            }

            final String progress = "id.quavaza.yayanjatnika.FileDownloader.broadcast.PROGRESS";
            if (progress.equals(action))
            {
                String fromURI = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0 ||
                        !(fileMatches || cacheMap.containsItem(fromURI)))
                {
                    return;
                }

                // Missing byte counts default to 0, so the notification then gets a maximum and a
                // progress of 0.
                long progressBytes = intent.getLongExtra("id.quavaza.yayanjatnika.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("id.quavaza.yayanjatnika.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("id.quavaza.yayanjatnika.extra.TO_PATH");

                String shortFileName = "";

                // Extract just the file name
                if (toPath != null)
                {
                    shortFileName = toPath;

                    int lastSlash = shortFileName.lastIndexOf('/');
                    if (lastSlash < 0)
                    {
                        lastSlash = shortFileName.lastIndexOf('\\'); // Just to be safe
                    }

                    if (lastSlash > -1)
                    {
                        shortFileName = shortFileName.substring(lastSlash + 1);
                    }
                }

                // Builds from the shared builder and posts under the same id that downloadFile
                // passed to startForeground. Each update therefore replaces the foreground
                // notification instead of adding another one.
                Notification notification = getNotificationBuilder()
                        .setContentText(shortFileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            final String cancelled = "id.quavaza.yayanjatnika.FileDownloader.broadcast.CANCELLED";
            if (cancelled.equals(action))
            {
                String fromURI = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0 ||
                        !(fileMatches || cacheMap.containsItem(fromURI)))
                {
                    return;
                }

                // The status is set for any known URI. The counter only drops when this service
                // was tracking the download, which is the same rule the DOWNLOADED branch uses.
                cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);

                if (fileMatches || isDownloadPending(fromURI))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Reaching zero saves pending changes and drops foreground, as in the
                    // DOWNLOADED branch.
                    if (--activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }

            final String error = "id.quavaza.yayanjatnika.FileDownloader.broadcast.ERROR";
            if (error.equals(action))
            {
                String fromURI = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0 ||
                        !(fileMatches || cacheMap.containsItem(fromURI)))
                {
                    return;
                }

                cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);

                // A non-empty message from the downloader is forwarded as it is, without a FILE
                // extra. Otherwise broadcastError sends a generic error with an empty FILE extra.
                String message = intent.getStringExtra("id.quavaza.yayanjatnika.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("id.quavaza.yayanjatnika.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("id.quavaza.yayanjatnika.extra.ERROR_MESSAGE", message);
                    localBroadcaster.sendBroadcast(errorIntent);
                }
                else
                {
                    broadcastError();
                }

                // Only a tracked or current-file download releases its pending entry and lowers
                // the active count.
                if (fileMatches || isDownloadPending(fromURI))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    if (--activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which updateCache starts for downloads finished
     * under another cache file. Results are matched by their KEY extra, which holds the item's
     * URI, and an empty key is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            final String updaterActionSaved = "id.quavaza.yayanjatnika.AudioCacheUpdater.broadcast.SAVED";
            if (updaterActionSaved.equals(action))
            {
                String key = intent.getStringExtra("id.quavaza.yayanjatnika.extra.KEY");
                if (key == null || key.length() == 0)
                {
                    return;
                }

                String path = intent.getStringExtra("id.quavaza.yayanjatnika.extra.PATH");

                // Reads the same AUTOPLAY flag and PendingIntent extras that the downloader's
                // DOWNLOADED broadcast carries. A cancelled PendingIntent is ignored.
                boolean autoplay = intent.getBooleanExtra("id.quavaza.yayanjatnika.extra.AUTOPLAY", false);
                if (autoplay)
                {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("id.quavaza.yayanjatnika.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // Ignored
                        }
                    }
                }

                // A download this service was counting releases its pending entry and may end the
                // foreground state. Both paths broadcast DOWNLOADED, so listeners learn of the
                // stored file either way.
                boolean fileIsPendingDownload = isDownloadPending(key);
                if (fileIsPendingDownload)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    if (--activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
                else
                {
                    broadcastDownloaded(key, path);
                }
            }

            final String updaterActionCancelled = "id.quavaza.yayanjatnika.AudioCacheUpdater.broadcast.CANCELLED";
            if (updaterActionCancelled.equals(action))
            {
                String key = intent.getStringExtra("id.quavaza.yayanjatnika.extra.KEY");
                if (key == null || key.length() == 0)
                {
                    return;
                }

                // A cancelled update only releases the pending entry and the counter. No
                // AudioCache broadcast is sent for it.
                boolean fileIsPendingDownload = isDownloadPending(key);
                if (fileIsPendingDownload)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    if (--activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }

            final String updaterActionError = "id.quavaza.yayanjatnika.AudioCacheUpdater.broadcast.ERROR";
            if (updaterActionError.equals(action))
            {
                String key = intent.getStringExtra("id.quavaza.yayanjatnika.extra.KEY");
                if (key == null || key.length() == 0)
                {
                    return;
                }

                // A failed update is handled like a cancelled one: bookkeeping only, with no error
                // broadcast.
                boolean fileIsPendingDownload = isDownloadPending(key);
                if (fileIsPendingDownload)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    if (--activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load counts only when it matches currentFileName
     * or loadingFileName. A load with MERGE_AND_DELETE set folds a saved cache file into the live
     * map, then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            final String loaderActionLoaded = "id.quavaza.yayanjatnika.AudioCacheLoader.broadcast.LOADED";
            if (loaderActionLoaded.equals(action))
            {
                String cacheFileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FILENAME");
                if (cacheFileName == null || cacheFileName.length() == 0)
                {
                    return;
                }

                boolean merge = intent.getBooleanExtra("id.quavaza.yayanjatnika.extra.MERGE_AND_DELETE", false);
                if (merge)
                {
                    boolean canMerge = false;
                    // Merging the current file into itself is skipped. getCacheMap returns null
                    // unless a map was registered under cacheFileName, and in that case nothing is
                    // merged and no LOADED broadcast is sent.
                    if (cacheFileName.length() > 0 && !cacheFileName.equals(currentFileName))
                    {
                        AudioCacheMap fromCache = getCacheMap(cacheFileName);
                        if (fromCache != null)
                        {
                            // Reassign listeners before merge so delete/status events fire
                            fromCache.deleteListener = cacheEventListener;
                            fromCache.statusListener = cacheStatusListener;

                            // Always assign cache to current so we don't discard the sync that just happened
                            if (fromCache != cacheMap)
                            {
                                if (cacheMap != null)
                                {
                                    // mergeFrom is called on the loaded map with the live map as
                                    // its argument. The loaded map then becomes cacheMap and is
                                    // registered under currentFileName, not under its own name.
                                    fromCache.mergeFrom(cacheMap);
                                }
                            }

                            cacheMap = fromCache;
                            registerCache(currentFileName, cacheMap); // Make sure we're the cache for the current filename

                            // Delete the merged cache file under its own name (all good if it doesn't exist)
                            File merged = getFileStreamPath(cacheFileName);
                            // The path is taken before the delete, which runs on a FileDeleteTask
                            // whose result is ignored. A file that is already missing is simply
                            // left alone.
                            final String cacheFilePath = merged.getAbsolutePath();
                            if (merged.exists())
                            {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // Result is ignored
                                    }
                                }).execute(cacheFilePath);
                            }

                            // Remember we can't find that file any longer
                            markNotFound(AudioCacheService.this, cacheFileName);
                            // Removes the registry entry under the merged name, so a later
                            // getCacheMap for it returns null.
                            if (cacheFileName.length() > 0 && cacheMaps != null)
                            {
                                cacheMaps.remove(cacheFileName);
                            }

                            canMerge = true;
                        }
                    }

                    if (canMerge) {
                        // Counting the merge as an update makes hasUnsavedChanges true. The next
                        // saveCurrentIfChanged then writes the merged map under currentFileName.
                        lastUpdateTime = System.currentTimeMillis();

                        broadcastLoaded(cacheFileName);
                    }
                }
                else if (cacheFileName.equals(currentFileName))
                {
                    // If a map is registered for this name, setCurrentFile adopts it and copies in
                    // the previous live map when the two differ. If none is registered, it creates
                    // an empty one, and its loadFile call returns at once because loadingFileName
                    // still names this file. loadingFileName is therefore cleared only at the end
                    // of this branch.
                    setCurrentFile(cacheFileName, true);

                    // A load that was queued for this same file is now satisfied, so the queue is
                    // cleared.
                    if (cacheFileName.equals(queuedFileName))
                    {
                        queuedFileName = "";
                    }

                    lastUpdateTime = System.currentTimeMillis();

                    broadcastLoaded(cacheFileName);

                    loadingFileName = "";
                }
            }

            final String loaderActionCancelled = "id.quavaza.yayanjatnika.AudioCacheLoader.broadcast.CANCELLED";
            if (loaderActionCancelled.equals(action))
            {
                String cacheFileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FILENAME");
                // Only the load in flight counts; cancellations for any other name are stale and
                // dropped.
                if (cacheFileName == null || !cacheFileName.equals(loadingFileName))
                {
                    return;
                }

                broadcastCancelled(cacheFileName);

                loadingFileName = "";
            }

            final String loaderActionFileNotFound =
                    "id.quavaza.yayanjatnika.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            if (loaderActionFileNotFound.equals(action))
            {
                String cacheFileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("id.quavaza.yayanjatnika.extra.MERGE_AND_DELETE", false);
                // For a merge load, the missing file is only remembered as not found, with no
                // error broadcast, because the live cache is unaffected.
                if (merge)
                {
                    markNotFound(AudioCacheService.this, cacheFileName);
                }
                else
                {
                    // A plain not-found result counts only for the load in flight. It reports a
                    // generic error and frees the loading slot.
                    if (cacheFileName == null || !cacheFileName.equals(loadingFileName))
                    {
                        return;
                    }

                    broadcastError();

                    loadingFileName = "";
                }
            }

            final String loaderActionError = "id.quavaza.yayanjatnika.AudioCacheLoader.broadcast.ERROR";
            if (loaderActionError.equals(action))
            {
                String cacheFileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("id.quavaza.yayanjatnika.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads, and from loads that are no longer in flight, are
                // dropped without any broadcast.
                if (!merge && cacheFileName != null && cacheFileName.equals(loadingFileName))
                {
                    broadcastError();

                    loadingFileName = "";
                }
                // Ignore result of merge
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight, which savingFileName names. Every
     * outcome clears savingFileName and then starts any load that was queued while the save ran,
     * so a queued load waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            final String saverActionSaved = "id.quavaza.yayanjatnika.AudioCacheSaver.broadcast.SAVED";
            if (saverActionSaved.equals(action))
            {
                String cacheFileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FILENAME");
                if (cacheFileName == null || !cacheFileName.equals(savingFileName))
                {
                    return;
                }

                // Recording the save time makes hasUnsavedChanges false until a later status
                // change moves lastUpdateTime past it. For example, an update at 1000 and a save
                // finishing at 1500 give 1000 > 1500, which is false.
                lastSaveTime = System.currentTimeMillis();

                Intent saverIntent = new Intent();
                saverIntent.setAction("id.quavaza.yayanjatnika.AudioCache.broadcast.SAVED");
                saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saverIntent.putExtra("id.quavaza.yayanjatnika.extra.FILENAME", cacheFileName);
                localBroadcaster.sendBroadcast(saverIntent);

                // Cleared before the queued load starts, so a later startSaving of the same name
                // is not refused as a duplicate.
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0)
                {
                    // loadFile itself clears queuedFileName when the names match. The explicit
                    // reset also covers the case where loadFile returned early because that file
                    // was already loading.
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            }

            final String saverActionCancelled = "id.quavaza.yayanjatnika.AudioCacheSaver.broadcast.CANCELLED";
            if (saverActionCancelled.equals(action))
            {
                String cacheFileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FILENAME");
                if (cacheFileName == null || !cacheFileName.equals(savingFileName))
                {
                    return;
                }

                // Uses the same CANCELLED broadcast as a cancelled load; only the FILENAME extra
                // tells them apart.
                broadcastCancelled(cacheFileName);

                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0)
                {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            }

            final String saverActionError = "id.quavaza.yayanjatnika.AudioCacheSaver.broadcast.ERROR";
            if (saverActionError.equals(action))
            {
                String cacheFileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FILENAME");
                if (cacheFileName == null || !cacheFileName.equals(savingFileName))
                {
                    return;
                }

                // A failed save sends the generic error and still frees the saving slot, so the
                // next save of this name can start.
                broadcastError();

                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0)
                {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The live cache map. Package-visible, replaced by setCurrentFile and by merges, and set to
     * null only by onDestroy, which is why the accessors check for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Names the cache file the live map belongs to. While it is empty, saveCurrentIfChanged and a
     * SAVE_CACHE without a name do nothing, because startSaving rejects empty names.
     */
    String currentFileName = "";
    /**
     * Name of the file whose save is in flight, or empty. startSaving refuses a second save of the
     * same name, and the saver receiver clears it on every outcome.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight, or empty. It guards loadFile against duplicates,
     * and loader results for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * File to load once the current save finishes. It is cleared when that load starts or when the
     * loader reports it loaded.
     */
    private String queuedFileName = "";
    /**
     * Wall-clock milliseconds that hasUnsavedChanges compares. Both start at 0.
     */
    private long lastSaveTime;
    private long lastUpdateTime;

    /**
     * Number of downloads started by downloadFile and not yet finished, cancelled or failed. The
     * foreground notification stays up while it is above zero.
     */
    private int activeDownloadCount;
    /**
     * URIs this service treats as in flight. It is null rather than an empty set whenever nothing
     * is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so it is shared by every instance of this service in the process. It maps cache file
     * names to maps and is created lazily by registerCache.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Gets every status change after the STATUS_CHANGE broadcast. A null value is skipped.
     */
    private AudioCacheManager.StatusListener externalStatusListener;

    LocalBroadcastManager localBroadcaster;

    /**
     * Attached to every map this service creates or adopts. It turns the map's delete results into
     * DELETED broadcasts, or into ERROR broadcasts whose message names the path that could not be
     * deleted.
     */
    private AudioCacheMap.CacheDeleteListener cacheEventListener =
            new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorFor(key, message);
            }
        }
    };

    /**
     * Installed as statusListener on every live map. Each change stamps lastUpdateTime so the map
     * counts as unsaved, broadcasts STATUS_CHANGE with the status name and the item key, then
     * notifies the external listener.
     */
    private AudioCacheManager.StatusListener cacheStatusListener =
            new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            lastUpdateTime = System.currentTimeMillis();

            // Pass on notifications
            Intent statusIntent = new Intent();
            statusIntent.setAction("id.quavaza.yayanjatnika.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("id.quavaza.yayanjatnika.extra.STATUS", status.name());
            statusIntent.putExtra("id.quavaza.yayanjatnika.extra.FILE", key);

            localBroadcaster.sendBroadcast(statusIntent);

            if (externalStatusListener != null)
            {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A map exists from construction, so it is there before onCreate runs. onCreate still replaces
     * it if it is missing or is the shared EMPTY_MAP, and then attaches the status listener.
     */
    public AudioCacheService()
    {
        cacheMap = new AudioCacheMap(cacheEventListener);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind returns a new ServiceBinder that wraps this instance for direct method calls.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Has to come first, because every receiver registration below and every broadcast helper
        // uses localBroadcaster.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android 8.0 notifications need a channel. The id "audio_cache" matches
        // getNotificationBuilder, and low importance with no lights, vibration or badge keeps
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String notificationChannelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notiChannel = new NotificationChannel(
                    "audio_cache", notificationChannelName,
                    NotificationManager.IMPORTANCE_LOW);
            notiChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notiChannel.setShowBadge(false);
            notiChannel.enableLights(false);
            notiChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notiChannel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
        {
            cacheMap = new AudioCacheMap(cacheEventListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only when its field is null, so a receiver is never
        // registered twice. onDestroy unregisters each one and sets the field back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter =
                    new IntentFilter("id.quavaza.yayanjatnika.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("id.quavaza.yayanjatnika.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("id.quavaza.yayanjatnika.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("id.quavaza.yayanjatnika.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("id.quavaza.yayanjatnika.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter =
                    new IntentFilter("id.quavaza.yayanjatnika.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("id.quavaza.yayanjatnika.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("id.quavaza.yayanjatnika.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // The in-flight names start empty so the equality checks in startSaving, loadFile
                // and the receivers compare against a non-null value.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter =
                    new IntentFilter("id.quavaza.yayanjatnika.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("id.quavaza.yayanjatnika.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("id.quavaza.yayanjatnika.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("id.quavaza.yayanjatnika.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter =
                    new IntentFilter("id.quavaza.yayanjatnika.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("id.quavaza.yayanjatnika.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("id.quavaza.yayanjatnika.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final save. Results of that save, and of any
        // downloads still running, no longer reach this instance.
        if (downloaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A last save starts only if changes are pending. It must run before cacheMap is cleared
        // below, because startSaving reads the map and registers it for the saver.
        saveCurrentIfChanged();

        if (cacheMap != null)
        {
            // Detaching the listeners keeps the map, which may stay in the static registry, from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent needs an action, because equals is called on it without a null check.
        String action = intent.getAction();

        if (action.equals("id.quavaza.yayanjatnika.AudioCache.action.START"))
        {
            // Do nothing, this service should already be started
        }

        else if (action.equals("id.quavaza.yayanjatnika.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FILENAME");
            // A missing or empty file name falls back to the current cache file. If both are
            // empty, startSaving returns without doing anything.
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }

            boolean onlyIfChanged =
                    intent.getBooleanExtra("id.quavaza.yayanjatnika.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last finished save.
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(fileName);
            }
        }

        else if (action.equals("id.quavaza.yayanjatnika.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }

            // Same fallback as for saving. loadFile ignores an empty name or a file that is
            // already loading.
            loadFile(fileName);
        }

        else if (action.equals("id.quavaza.yayanjatnika.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do here
        }

        else if (action.equals("id.quavaza.yayanjatnika.AudioCache.action.DOWNLOAD"))
        {
            String fromURI = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FROM_URI");
            boolean allowOverwrite =
                    intent.getBooleanExtra("id.quavaza.yayanjatnika.extra.OVERWRITE", false);
            boolean playFlag =
                    intent.getBooleanExtra("id.quavaza.yayanjatnika.extra.AUTOPLAY", false);
            PendingIntent playIntent =
                    intent.getParcelableExtra("id.quavaza.yayanjatnika.extra.AUTOPLAY_INTENT");

            // Missing OVERWRITE or AUTOPLAY extras default to false, and a missing PendingIntent
            // is passed on as null.
            downloadFile(fromURI, allowOverwrite, playFlag, playIntent);
        }

        else if (action.equals("id.quavaza.yayanjatnika.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FROM_URI");

            deleteItem(key);
        }

        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service with a null intent, which the getAction call above depends on.
        return START_NOT_STICKY;
    }

    /**
     * Registers a map under a file name, or removes the entry when cache is null. An empty name is
     * ignored, so an empty currentFileName never enters the registry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        if (fileName == null || fileName.length() <= 0)
        {
            return;
        }

        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null)
        {
            if (cache != null)
            {
                cacheMaps.put(fileName, cache);
            }
            else
            {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or for a name that is
     * not registered.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
        {
            return null;
        }

        return cacheMaps.get(fileName);
    }

    /**
     * Reads the per-file flag that markNotFound writes into the private "AudioCacheService"
     * preferences under "notfound_" plus the name. Unlike markNotFound it calls length without a
     * null check, so callers must pass a non-null name.
     */
    static boolean isNotFound(Context context, String cacheFileName) {
        boolean result = false;

        if (cacheFileName.length() > 0)
        {
            SharedPreferences sharedPrefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                result = sharedPrefs.getBoolean("notfound_" + cacheFileName, false);
            }
        }

        return result;
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     * This class never clears the flag.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0)
        {
            return;
        }

        SharedPreferences sharedPrefs =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + cacheFileName, true);
                editor.apply();
            }
        }
    }

    // Hands a finished download for another cache file over to the updater
    private void updateCache(String cacheFileName, String key, String path, Intent sourceIntent)
    {
        // File name, item key and path are all needed; without any one of them, nothing is sent.
        if (cacheFileName == null || cacheFileName.length() == 0 ||
                key == null || key.length() == 0 ||
                path == null || path.length() == 0)
        {
            return;
        }

        Intent updaterIntent = new Intent("id.quavaza.yayanjatnika.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null)
        {
            // The updater receives every extra of the original downloader broadcast. The three
            // named extras are put afterwards, so they replace any copies under the same keys.
            updaterIntent.putExtras(sourceIntent.getExtras());
        }
        updaterIntent.putExtra("id.quavaza.yayanjatnika.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        updaterIntent.putExtra("id.quavaza.yayanjatnika.extra.KEY", key);
        updaterIntent.putExtra("id.quavaza.yayanjatnika.extra.PATH", path);

        // Started as a foreground service, so it may start while the app is in the background on
        // Android 8.0 and later. The started service then has to call startForeground itself soon
        // after.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the live map under currentFileName only when hasUnsavedChanges is true. It is called
     * when the last active download ends and on destroy.
     */
    private void saveCurrentIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFileName, cacheMap);
        }
    }

    private boolean hasUnsavedChanges()
    {
        // True when a status change or merge came after the last finished save. Both times start
        // at 0, so a new service with no changes reports false.
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * Saves unconditionally, under the given name even when it differs from currentFileName. The
     * live map is registered under that name for the saver.
     */
    void saveCache(String cacheFileName)
    {
        startSaving(cacheFileName, cacheMap);
    }

    private void startSaving(String cacheFileName, AudioCacheMap cache)
    {
        if ((cacheFileName == null || cacheFileName.length() <= 0) || cache == null)
        {
            return;
        }

        // A save of the same name already in flight makes this call do nothing. The saver receiver
        // clears savingFileName on every outcome.
        if (cacheFileName.equals(savingFileName))
        {
            return;
        }

        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, so getCacheMap returns it for this name
        // while the save runs.
        registerCache(cacheFileName, cache);
        serviceIntent.putExtra("id.quavaza.yayanjatnika.extra.FILENAME", cacheFileName);

        savingFileName = cacheFileName;

        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Each of these setters does nothing once onDestroy has cleared cacheMap.
     */
    public void updateProgress(String key, int progress) {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    public void setItemSaved(String key, boolean saved) {
        if (cacheMap != null)
        {
            cacheMap.setSaved(key, saved);
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or that file is already loading.
     * loadingFileName marks the load in flight until the loader receiver clears it.
     */
    void loadFile(String cacheFileName)
    {
        if ((cacheFileName == null || cacheFileName.length() <= 0) ||
                cacheFileName.equals(loadingFileName))
        {
            return;
        }

        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("id.quavaza.yayanjatnika.extra.FILENAME", cacheFileName);

        loadingFileName = cacheFileName;

        // Started with plain startService, unlike the saver and the updater, which start as
        // foreground services.
        startService(serviceIntent);

        if (cacheFileName.equals(queuedFileName))
        {
            queuedFileName = "";
        }
    }

    /**
     * Switches the live map to the one for fileName. An unregistered name gets a new empty map,
     * registered at once, and a load; when LOADED arrives for that name, the loader receiver calls
     * this again and finds the registered map. A registered map is adopted directly, with the old
     * live map merged in when canCopyItems is set. currentFileName changes before any load
     * completes.
     */
    void setCurrentFile(String fileName, boolean canCopyItems)
    {
        AudioCacheMap fromCache = getCacheMap(fileName);
        if (fromCache == null)
        {
            // Start loading next cache, merge current into when loaded
            cacheMap = new AudioCacheMap(cacheEventListener);
            cacheMap.statusListener = cacheStatusListener;

            registerCache(fileName, cacheMap);

            loadFile(fileName);
        }
        else
        {
            // Start using next cache at once
            fromCache.deleteListener = cacheEventListener;
            fromCache.statusListener = cacheStatusListener;
            if (canCopyItems && (cacheMap != null && fromCache != cacheMap))
            {
                fromCache.mergeFrom(cacheMap);
            }
            cacheMap = fromCache;
        }

        currentFileName = fileName;
    }

    /**
     * Returns an empty string when no live map exists.
     */
    public String getItemPath(String key) {
        String result = "";

        if (cacheMap != null)
        {
            result = cacheMap.getPath(key);
        }

        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when no live map exists.
     */
    public CacheItem getItem(String key) {
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * A plain download with no overwrite and no playback.
     */
    public boolean queueDownload(String fromURI) {
        return downloadFile(fromURI, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. Returns false when there is no map, the URI is empty, or there is no
     * network. A cached item whose file has gone falls through to a new download.
     */
    public boolean downloadFile(String fromURI, boolean allowOverwrite,
                                boolean playWhenDone, PendingIntent playIntent) {
        // The pending check comes first, so repeating a request for a download in flight returns
        // true without starting another or raising activeDownloadCount.
        if (isDownloadPending(fromURI))
        {
            return true;
        }

        if (cacheMap == null)
        {
            return false;
        }

        if (fromURI == null || fromURI.length() <= 0)
        {
            return false;
        }

        if (!allowOverwrite && cacheMap.isCached(fromURI))
        {
            String path = cacheMap.getPath(fromURI);
            File cached = new File(path);

            // Sets the item to READY and sends ALREADY_IN_CACHE instead of downloading. With
            // allowOverwrite set, the file is downloaded again even when it is cached.
            if (cached.exists())
            {
                cacheMap.setStatus(fromURI, CacheItem.Status.READY);

                Intent cachedIntent = new Intent();
                cachedIntent.setAction("id.quavaza.yayanjatnika.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("id.quavaza.yayanjatnika.extra.FROM_URI", fromURI);
                cachedIntent.putExtra("id.quavaza.yayanjatnika.extra.TO_PATH", path);
                localBroadcaster.sendBroadcast(cachedIntent);

                return true;
            }
        }

        if (NetworkChecker.isConnected())
        {
            cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);

            // Creates the cache directory and any parents before the path is made. mkdirs returns
            // false when they already exist, and its result is not used.
            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();

            // The new path is stored on the item first, and the downloader gets it read back from
            // the map.
            String cachePath = cacheMap.createPath(fromURI);
            cacheMap.setPath(fromURI, cachePath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.FROM_URI", fromURI);
            downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.TO_PATH", cacheMap.getPath(fromURI));
            downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.AUTOPLAY", playWhenDone);
            // Tags the download with the current cache file, so the downloader receiver can tell
            // through fileMatches whether that cache is still current when results arrive.
            downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null)
            {
                downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.AUTOPLAY_INTENT", playIntent);
            }

            downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.OVERWRITE", allowOverwrite);

            ArrayList<String> badMimetypes = new ArrayList<String>();
            badMimetypes.add("text/html");
            downloadIntent.putStringArrayListExtra("id.quavaza.yayanjatnika.extra.UNACCEPTABLE_MIME_TYPES", badMimetypes);

            Notification notification =
                    getNotificationBuilder()
                            .setContentText("")
                            .build();
            // The count rises before startForeground and before the download starts. Each finish,
            // cancel or error path lowers it and drops foreground once it reaches zero.
            activeDownloadCount++;
            startForeground(R.id.audio_download_notification, notification);

            startService(downloadIntent);

            // Marked pending after the start request, so isDownloadPending covers the DOWNLOADED,
            // CANCELLED and ERROR results that follow.
            addPendingDownload(fromURI);

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns true when the item is cached, whether its file is deleted in the background, already
     * missing, or has no path. Returns false when there is no map, the key is empty, or the item
     * is not cached. For an existing file, the status change and the DELETED broadcast happen only
     * when FileDeleteTask reports success.
     */
    public boolean deleteItem(final String key) {
        boolean result = false;

        if (cacheMap != null && key != null && key.length() > 0)
        {
            if (cacheMap.isCached(key))
            {
                final String path = cacheMap.getPath(key);

                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success)
                                {
                                    // The callback reads the cacheMap field when it runs, so if
                                    // the live map was swapped in the meantime, the update applies
                                    // to the new map.
                                    cacheMap.setSaved(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);

                                    broadcastDeleted(key, path);
                                }
                                else
                                {
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorFor(key, message);
                                }
                            }
                        });
                        task.execute(path);

                        result = true;
                    }
                    else
                    {
                        // A file that is already gone is treated as deleted at once, without a
                        // DELETED broadcast.
                        cacheMap.setSaved(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);

                        result = true;
                    }
                }
                else
                {
                    // An item that is marked cached but has no path still counts as success and is
                    // left unchanged.
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Creates the set lazily, because removers set it to null whenever it empties.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    boolean isDownloadPending(String key)
    {
        // Returns false for a null key or when no set exists, without touching the set.
        return (pendingDownloads != null && key != null &&
                pendingDownloads.contains(key));
    }

    public boolean containsItem(String key) {
        boolean result = false;

        if (cacheMap != null)
        {
            result = cacheMap.containsItem(key);
        }

        return result;
    }

    public boolean isItemCached(String key) {
        boolean result = false;

        if (cacheMap != null)
        {
            result = cacheMap.isCached(key);
        }

        return result;
    }

    /**
     * Built once and reused. Callers change the content text and progress on this shared builder,
     * so downloadFile sets an empty text before building the foreground notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A generic error with an empty FILE extra and no message, used for failed loads and saves and
     * for download errors that carry no message.
     */
    void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("id.quavaza.yayanjatnika.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("id.quavaza.yayanjatnika.extra.FILE", "");
        localBroadcaster.sendBroadcast(errorIntent);
    }

    /**
     * An error tied to an item key and carrying a message, used when a file delete fails.
     */
    void broadcastErrorFor(String fileName, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("id.quavaza.yayanjatnika.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("id.quavaza.yayanjatnika.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("id.quavaza.yayanjatnika.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the DOWNLOADING and ALREADY_IN_CACHE
     * broadcasts, so listeners read them the same way.
     */
    void broadcastDownloaded(String fromURI, String toPath)
    {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("id.quavaza.yayanjatnika.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.FROM_URI", fromURI);
        downloadIntent.putExtra("id.quavaza.yayanjatnika.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(downloadIntent);
    }

    /**
     * Sent both from the map's delete listener and from deleteItem's own FileDeleteTask callback.
     */
    void broadcastDeleted(String key, String path)
    {
        // Pass along notice that file was deleted
        Intent statusIntent = new Intent();
        statusIntent.setAction("id.quavaza.yayanjatnika.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("id.quavaza.yayanjatnika.extra.FROM_URI", key);
        statusIntent.putExtra("id.quavaza.yayanjatnika.extra.TO_PATH", path);

        localBroadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Sent after a plain load of the current file or after a merge. For a merge, FILENAME holds
     * the merged file's name, not currentFileName.
     */
    void broadcastLoaded(String cacheFileName)
    {
        Intent loaderIntent = new Intent();
        loaderIntent.setAction("id.quavaza.yayanjatnika.AudioCache.broadcast.LOADED");
        loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loaderIntent.putExtra("id.quavaza.yayanjatnika.extra.FILENAME", cacheFileName);
        localBroadcaster.sendBroadcast(loaderIntent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; only the FILENAME extra tells them apart.
     */
    void broadcastCancelled(String cacheFileName)
    {
        Intent stopIntent = new Intent();
        stopIntent.setAction("id.quavaza.yayanjatnika.AudioCache.broadcast.CANCELLED");
        stopIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stopIntent.putExtra("id.quavaza.yayanjatnika.extra.FILENAME", cacheFileName);
        localBroadcaster.sendBroadcast(stopIntent);
    }
}
