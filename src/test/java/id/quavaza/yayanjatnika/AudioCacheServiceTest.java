/*
 * Tests AudioCacheService through intents, direct calls and its binder, against an AudioServer on
 * a free port. The ServiceHost creates the service and listens for every cache and loader
 * broadcast before each test, and await then returns the next one of an action. Downloading,
 * saving and deleting finish on other threads, so results are checked only after a broadcast or
 * inside runUntil. Cache files are named per test, and setCurrentFile chooses which one the
 * service writes, so one test's files do not touch another's.
 */
package id.quavaza.yayanjatnika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefixes that intents put before action and extra names; the tests append names such as
     * DOWNLOAD, DOWNLOADED and FROM_URI.
     */
    static final String ACTION = "id.quavaza.yayanjatnika.AudioCache.action.";
    static final String BROADCAST = "id.quavaza.yayanjatnika.AudioCache.broadcast.";
    static final String EXTRA = "id.quavaza.yayanjatnika.extra.";
    
    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private AudioServer server;
    private AudioCacheService service;
    
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        this.server = new AudioServer(0);
        this.service = this.host.service(AudioCacheService.class);
        // Registered before any test step so that no broadcast is missed between starting work and
        // awaiting it.
        this.host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE", BROADCAST + "LOADED", BROADCAST + "SAVED", "id.quavaza.yayanjatnika.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    }
    
    @After
    public void tearDown() {
        this.server.close();
    }
    
    private Intent download(final String url) {
        return new Intent(ACTION + "DOWNLOAD", null, this.application, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }
    
    /**
     * Starts a download, waits for its DOWNLOADED broadcast, checks that it belongs to this URL
     * and returns the cached file's path.
     */
    private String downloaded(final String url) throws InterruptedException {
        this.application.startService(this.download(url));
        final Intent done = this.host.await(BROADCAST + "DOWNLOADED");
        assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
        return done.getStringExtra(EXTRA + "TO_PATH");
    }
    
    private boolean savedIn(final String cacheFile, final String key) throws Exception {
        // The short circuit keeps AudioCacheMap.load from running until the file has been written.
        return this.application.getFileStreamPath(cacheFile).exists() && AudioCacheMap.load(this.application, cacheFile).isCached(key);
    }
    
    @Test
    public void downloadCachesTheFileAndSavesTheCurrentCache() throws Exception {
        this.service.setCurrentFile("download.cache", false);
        final String url = this.server.url("/audio/one.mp3");
        // The download's notification, as the service posts it on each PROGRESS
        final NotificationManager notifications = (NotificationManager) this.application.getSystemService(Context.NOTIFICATION_SERVICE);
        final int[] progressMax = {0};
        // An IntentFilter matches only intents whose categories are all in it, so the filter
        // carries DEFAULT as well.
        final IntentFilter progress = new IntentFilter("id.quavaza.yayanjatnika.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Reads the posted download notification on each progress broadcast and keeps the
                // last maximum it shows.
                progressMax[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, progress);
        final String path = this.downloaded(url);
        
        assertArrayEquals(AudioServer.audio(), Files.readAllBytes(new File(path).toPath()));
        assertEquals(new File(this.service.cacheMap.getDirectory(), "one.mp3").getPath(), path);
        assertTrue(this.service.isItemCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(url).status);
        // The maximum is the body length: 20000 bytes of audio plus a 128-byte tag gives 20128.
        assertEquals(AudioServer.audio().length, progressMax[0]);
        // The cache file is saved after the broadcast, so this polls, and a read that fails counts
        // as not yet saved.
        assertTrue(this.host.runUntil(() -> {
            try {
                return this.savedIn("download.cache", url);
            }
            catch (Exception ex) {
                return false;
            }
        }));
        
        this.application.startService(this.download(url));
        assertEquals(path, this.host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // An item already cached is answered from the cache, so the server is still asked only
        // once.
        assertEquals(1, this.server.hits("/audio/one.mp3"));
        
        // OVERWRITE forces a second fetch even though the item is cached.
        this.application.startService(this.download(url).putExtra(EXTRA + "OVERWRITE", true));
        assertNotNull(this.host.await(BROADCAST + "DOWNLOADED"));
        assertEquals(2, this.server.hits("/audio/one.mp3"));
        // The service leaves the foreground once the downloads are over.
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }
    
    @Test
    public void downloadReportsUnacceptableContentAndNeedsANetwork() throws Exception {
        this.application.startService(this.download(this.server.url("/page")));
        final String message = this.host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        // The error names the unaccepted content type, which AudioServer sends as text/html for
        // /page.
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, this.service.getItem(this.server.url("/page")).status);
        
        shadowOf((ConnectivityManager) this.application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the download is refused at once and false is returned.
        assertFalse(this.service.downloadFile(this.server.url("/audio/two.mp3"), false, false, null));
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }
    
    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        final String url = this.server.url("/audio/three.mp3");
        final String path = this.downloaded(url);
        
        // A local file is deleted offline too
        shadowOf((ConnectivityManager) this.application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Deleting needs no network, since only the local file and the cache entry change.
        this.application.startService(new Intent(ACTION + "DELETE", null, this.application, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, this.host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(this.service.isItemCached(url));
    }
    
    @Test
    public void aSavedCacheFileComesBackInANewService() throws Exception {
        this.service.setCurrentFile("saved.cache", false);
        final String url = this.server.url("/audio/four.mp3");
        final String path = this.downloaded(url);
        this.application.startService(new Intent(ACTION + "SAVE_CACHE", null, this.application, AudioCacheService.class));
        assertEquals("saved.cache", this.host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        
        // A new run of the app: nothing registered, the items come from the file
        AudioCacheService.registerCache("saved.cache", null);
        final AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("saved.cache", false);
        assertEquals("saved.cache", this.host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(next.isItemCached(url));
        assertEquals(path, next.getItemPath(url));
        
        // LOAD_CACHE reads the current file again, and the item is still cached afterwards.
        next.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
        assertNotNull(this.host.await(BROADCAST + "LOADED"));
        assertTrue(next.isItemCached(url));
    }
    
    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        this.service.setCurrentFile("first.cache", false);
        final String url = this.server.url("/audio/five.mp3");
        assertTrue(this.service.downloadFile(url, false, false, null));
        // Changing the current file while a download runs must not move that download into the new
        // file.
        this.service.setCurrentFile("second.cache", false);
        
        final Intent done = this.host.await(BROADCAST + "DOWNLOADED");
        assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(this.savedIn("first.cache", url));
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.load(this.application, "first.cache").getItem(url).status);
        // Once its broadcast is out, the download is no longer counted as pending.
        assertFalse(this.service.isDownloadPending(url));
    }
    
    @Test
    public void aMergedCacheFileBecomesCurrentAndIsDeleted() throws Exception {
        this.service.setCurrentFile("current.cache", false);
        this.service.setItemSaved("current-item", true);
        // Built apart from the service and saved straight to its own file, so the merge is the
        // only way other-item can reach the current cache.
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setSaved("other-item", true);
        other.save(this.application, "other.cache");
        final Intent merge = new Intent(this.application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        
        this.application.startService(merge);
        assertEquals("other.cache", this.host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(this.service.isItemCached("current-item"));
        assertTrue(this.service.isItemCached("other-item"));
        assertTrue(AudioCacheService.getCacheMap("current.cache").isCached("other-item"));
        // The merged file is deleted after LOADED, so this polls until it is gone.
        assertTrue(this.host.runUntil(() -> !this.application.getFileStreamPath("other.cache").exists()));
        assertTrue(AudioCacheService.isNotFound(this.application, "other.cache"));
        
        // A file known to be gone is not read again
        other.save(this.application, "other.cache");
        this.application.startService(merge);
        assertNotNull(this.host.await("id.quavaza.yayanjatnika.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    }
    
    @Test
    public void boundCallsReflectTheCacheAndTellOfStatusChanges() throws Exception {
        final IBinder binder = this.service.onBind(new Intent(this.application, AudioCacheService.class));
        @SuppressWarnings("unchecked")
        final AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) binder).getService();
        assertFalse(manager.containsItem("key"));
        
        manager.setItemStatus("key", CacheItem.Status.QUEUED);
        final Intent change = this.host.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("key", change.getStringExtra(EXTRA + "FILE"));
        // Setting a status makes an entry exist without marking it cached.
        assertTrue(manager.containsItem("key"));
        assertFalse(manager.isItemCached("key"));
        
        manager.setItemSaved("key", true);
        manager.updateProgress("key", 42);
        assertTrue(manager.isItemCached("key"));
        assertEquals(42, manager.getItem("key").progress);
        // An item never downloaded has an empty path rather than null.
        assertEquals("", manager.getItemPath("key"));
    }
}
