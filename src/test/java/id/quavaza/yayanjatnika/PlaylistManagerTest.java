package id.quavaza.yayanjatnika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String ACTION = "id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.";
    private static final String BROADCAST = "id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.";
    private static final String EXTRA = "id.quavaza.yayanjatnika.PlaylistManager.extra.";
    
    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            PlaylistManagerTest.this.broadcasts.add(intent);
        }
    };
    
    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.application).registerReceiver(this.receiver, filter);
    }
    
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(this.application).unregisterReceiver(this.receiver);
        Audio257227_PlaylistManager.setCurrentPlaylist(null);
    }
    
    private Intent intent(final String action) {
        return new Intent(ACTION + action, null, this.application, Audio257227_PlaylistManager.class);
    }
    
    private Intent expandIntent() {
        return this.intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }
    
    /** Starts the intent and runs the manager until it broadcasts; returns the broadcast. */
    private Intent run(final Intent intent) throws InterruptedException {
        final int before = this.broadcasts.size();
        this.application.startService(intent);
        assertTrue(this.host.runUntil(() -> this.broadcasts.size() > before));
        return this.broadcasts.get(this.broadcasts.size() - 1);
    }
    
    private PlaylistStatus status() {
        return Audio257227_PlaylistManager.readStatus(this.application);
    }
    
    private void saveShippedPlaylist(final String filename) throws InterruptedException {
        Audio257227_PlaylistManager.setCurrentPlaylist(new Playlist("shipped", "Shipped"));
        this.run(this.expandIntent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertTrue(this.host.runUntil(() -> this.status() == PlaylistStatus.SAVED));
    }
    
    @Test
    public void expandBuildsOneItemPerEntryAndSavesAfterwards() throws InterruptedException {
        this.saveShippedPlaylist("shipped.playlist");
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", this.broadcasts.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", this.broadcasts.get(1).getAction());
        final Playlist playlist = Audio257227_PlaylistManager.getCurrentPlaylist();
        assertEquals("shipped", playlist.id);
        assertEquals(3, playlist.items.size());
        assertEquals("stream", playlist.items.get(2).type);
        assertEquals("Live stream", playlist.items.get(2).title);
        assertTrue(this.application.getFileStreamPath("shipped.playlist").exists());
        assertFalse(Audio257227_PlaylistManager.isSaving(this.application));
    }
    
    @Test
    public void expandWithoutCurrentPlaylistIsAnError() throws InterruptedException {
        final Intent error = this.run(this.expandIntent());
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio257227_PlaylistManager.isExpanding(this.application));
    }
    
    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnEmptyFilename() throws InterruptedException {
        Audio257227_PlaylistManager.setCurrentPlaylist(new Playlist("header", "Header"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", this.run(this.intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist")).getAction());
        assertEquals(PlaylistStatus.SAVED, this.status());
        assertTrue(this.application.getFileStreamPath("saved.playlist").exists());
        
        final Intent error = this.run(this.intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }
    
    @Test
    public void loadBringsASavedPlaylistBackWhole() throws InterruptedException {
        this.saveShippedPlaylist("shipped.playlist");
        final Playlist saved = Audio257227_PlaylistManager.getCurrentPlaylist();
        Audio257227_PlaylistManager.setCurrentPlaylist(null);
        
        final Intent loaded = this.run(Audio257227_PlaylistManager.createLoadIntent(this.application, "shipped.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, this.status());
        assertFalse(Audio257227_PlaylistManager.isLoading(this.application));
        final Playlist playlist = Audio257227_PlaylistManager.getCurrentPlaylist();
        assertEquals("shipped", playlist.id);
        assertEquals("Shipped", playlist.title);
        assertEquals(saved.items.size(), playlist.items.size());
        for (int i = 0; i < saved.items.size(); i++) {
            assertEquals(saved.items.get(i).file, playlist.items.get(i).file);
            assertEquals(saved.items.get(i).title, playlist.items.get(i).title);
            assertEquals(saved.items.get(i).description, playlist.items.get(i).description);
            assertEquals(saved.items.get(i).type, playlist.items.get(i).type);
        }
    }
    
    @Test
    public void loadReportsMissingStaleAndBrokenFiles() throws Exception {
        final Intent missing = this.run(Audio257227_PlaylistManager.createLoadIntent(this.application, "missing.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        
        this.saveShippedPlaylist("old.playlist");
        Thread.sleep(20L);
        final Intent stale = this.run(Audio257227_PlaylistManager.createLoadIntent(this.application, "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        
        try (FileOutputStream out = this.application.openFileOutput("broken.playlist", 0)) {
            out.write(new byte[] {1, 2, 3});
        }
        final Intent broken = this.run(Audio257227_PlaylistManager.createLoadIntent(this.application, "broken.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
    }
    
    @Test
    public void cancelStopsTheLoadAndExpandThatFollow() throws InterruptedException {
        this.saveShippedPlaylist("shipped.playlist");
        this.application.startService(this.intent("CANCEL"));
        
        final Intent load = this.run(Audio257227_PlaylistManager.createLoadIntent(this.application, "shipped.playlist"));
        assertEquals(BROADCAST + "ERROR", load.getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, this.status());
        
        this.run(this.expandIntent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, this.status());
    }
}
