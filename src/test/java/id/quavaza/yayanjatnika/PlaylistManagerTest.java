/*
 * Robolectric tests that drive Audio257227_PlaylistManager only through started intents and then
 * check what it broadcasts, its readStatus result, its static current playlist and the files it
 * leaves in app storage. Each test builds an intent from the ACTION and EXTRA prefixes, lets a
 * ServiceHost deliver it, and waits for one named broadcast before asserting. The current playlist
 * is static state shared by every test, so setUp registers the listener before anything starts and
 * tearDown clears the playlist afterwards.
 */
package id.quavaza.yayanjatnika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts are these prefixes plus a verb such as EXPAND or PLAYLIST_SAVED, and
     * extras use EXTRA the same way; the three prefixes are used exactly as written.
     */
    static final String ACTION = "id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.";
    static final String BROADCAST = "id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.";
    static final String EXTRA = "id.quavaza.yayanjatnika.PlaylistManager.extra.";
    
    /**
     * JUnit builds a new instance for every test, so each test gets its own ServiceHost and its
     * own LocalBroadcastManager.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    
    @Before
    public void setUp() {
        // ERROR is listened for as well, so a failing operation gives await a result instead of
        // running to its ten-second timeout.
        this.host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }
    
    @After
    public void tearDown() {
        // The current playlist is static, so clearing it keeps one test's playlist from reaching
        // the next.
        Audio257227_PlaylistManager.setCurrentPlaylist(null);
    }
    
    private Intent intent(final String action) {
        // The explicit component lets ServiceHost.deliver find the service class from the intent.
        return new Intent(ACTION + action, null, this.application, Audio257227_PlaylistManager.class);
    }
    
    private Intent expandIntent() {
        // The extras are resource ids of string arrays; the expand test expects three items from
        // them, the third of type "stream" titled "Live stream".
        return this.intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }
    
    /** Starts the intent and runs the manager until it broadcasts the given name. */
    private Intent run(final Intent intent, final String broadcast) throws InterruptedException {
        this.application.startService(intent);
        final Intent result = this.host.await(BROADCAST + broadcast);
        // await returns null after ten seconds without the broadcast, and the assertion message
        // names the broadcast that never came.
        assertNotNull(broadcast, result);
        return result;
    }
    
    private PlaylistStatus status() {
        return Audio257227_PlaylistManager.readStatus(this.application);
    }
    
    /**
     * Expansion needs a current playlist, so one with id "shipped" is set first;
     * SAVE_AFTER_EXPANDING makes the same request also write the file.
     */
    private void saveShippedPlaylist(final String filename) throws InterruptedException {
        Audio257227_PlaylistManager.setCurrentPlaylist(new Playlist("shipped", "Shipped"));
        this.application.startService(this.expandIntent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertNotNull(this.host.await(BROADCAST + "PLAYLIST_EXPANDED"));
        // The SAVED broadcast must carry back the filename that was asked for.
        assertEquals(filename, this.host.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }
    
    @Test
    public void expandBuildsOneItemPerEntryAndSavesAfterwards() throws InterruptedException {
        this.saveShippedPlaylist("shipped.playlist");
        assertEquals(PlaylistStatus.SAVED, this.status());
        final Playlist playlist = Audio257227_PlaylistManager.getCurrentPlaylist();
        assertEquals("shipped", playlist.id);
        assertEquals(3, playlist.items.size());
        assertEquals("stream", playlist.items.get(2).type);
        assertEquals("Live stream", playlist.items.get(2).title);
        assertTrue(this.application.getFileStreamPath("shipped.playlist").exists());
    }
    
    @Test
    public void expandWithoutCurrentPlaylistIsAnError() throws InterruptedException {
        // tearDown left no current playlist, so expanding fails; the expanding flag must still be
        // cleared afterwards.
        assertEquals("ERROR_EXPANDING", this.run(this.expandIntent(), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio257227_PlaylistManager.isExpanding(this.application));
    }
    
    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnEmptyFilename() throws InterruptedException {
        // Set before the first SAVE and left set, so the empty-filename case below fails on the
        // name alone.
        Audio257227_PlaylistManager.setCurrentPlaylist(new Playlist("header", "Header"));
        this.run(this.intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, this.status());
        assertFalse(Audio257227_PlaylistManager.isSaving(this.application));
        assertTrue(this.application.getFileStreamPath("saved.playlist").exists());
        
        final Intent error = this.run(this.intent("SAVE").putExtra(EXTRA + "FILENAME", ""), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }
    
    @Test
    public void loadBringsASavedPlaylistBackWhole() throws InterruptedException {
        this.saveShippedPlaylist("shipped.playlist");
        final Playlist saved = Audio257227_PlaylistManager.getCurrentPlaylist();
        // Cleared so the loaded playlist can only have come from the file.
        Audio257227_PlaylistManager.setCurrentPlaylist(null);
        
        this.run(Audio257227_PlaylistManager.createLoadIntent(this.application, "shipped.playlist"), "PLAYLIST_LOADED");
        // A freshly loaded playlist reports FRESH, whereas saving reported SAVED.
        assertEquals(PlaylistStatus.FRESH, this.status());
        assertFalse(Audio257227_PlaylistManager.isLoading(this.application));
        final Playlist playlist = Audio257227_PlaylistManager.getCurrentPlaylist();
        assertEquals("shipped", playlist.id);
        assertEquals("Shipped", playlist.title);
        assertEquals(saved.items.size(), playlist.items.size());
        // Items are compared pairwise by index, so their order must survive the round trip.
        for (int i = 0; i < saved.items.size(); i++) {
            assertEquals(saved.items.get(i).file, playlist.items.get(i).file);
            assertEquals(saved.items.get(i).title, playlist.items.get(i).title);
            assertEquals(saved.items.get(i).description, playlist.items.get(i).description);
            assertEquals(saved.items.get(i).type, playlist.items.get(i).type);
        }
    }
    
    @Test
    public void loadReportsMissingStaleAndBrokenFiles() throws Exception {
        final Intent missing = this.run(Audio257227_PlaylistManager.createLoadIntent(this.application, "missing.playlist"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        
        this.saveShippedPlaylist("old.playlist");
        // The file is at least 20 ms old at the load, which is more than MAX_AGE_MILLISECS of 10,
        // so the load reports STALE.
        Thread.sleep(20L);
        final Intent stale = this.run(Audio257227_PlaylistManager.createLoadIntent(this.application, "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        
        // Mode 0 is Context.MODE_PRIVATE; three arbitrary bytes give a file that exists but is not
        // a playlist.
        try (FileOutputStream out = this.application.openFileOutput("broken.playlist", 0)) {
            out.write(new byte[] {1, 2, 3});
        }
        final Intent broken = this.run(Audio257227_PlaylistManager.createLoadIntent(this.application, "broken.playlist"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
    }
    
    @Test
    public void cancelStopsTheLoadAndExpandThatFollow() throws InterruptedException {
        this.saveShippedPlaylist("shipped.playlist");
        // CANCEL is only queued here; the next run delivers it before the load because started
        // intents are handed over in order.
        this.application.startService(this.intent("CANCEL"));
        
        this.run(Audio257227_PlaylistManager.createLoadIntent(this.application, "shipped.playlist"), "ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, this.status());
        
        // The test expects the cancel to stop this expand too, not just the first operation after
        // it.
        this.run(this.expandIntent(), "ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, this.status());
    }
}
