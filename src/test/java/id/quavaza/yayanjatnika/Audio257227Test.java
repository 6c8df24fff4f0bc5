/*
 * Exercises the main activity against an AudioServer on the fixed playlist port, so the shipped
 * playlist's URLs reach it. Each test launches the activity after the host listens for cache
 * broadcasts, and drives the list by clicks and long presses. It waits on ServiceHost for
 * background work and on Robolectric shadows for dialogs and toasts. tearDown clears the static
 * current playlist and the cache registration, so each test starts as a first run.
 */
package id.quavaza.yayanjatnika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio257227Test
{
    private static final String CACHE = "id.quavaza.yayanjatnika.AudioCache.broadcast.";
    
    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private AudioServer server;
    private Audio257227 activity;
    private ListView list;
    
    @Before
    public void setUp() throws Exception {
        this.server = new AudioServer(AudioServer.PLAYLIST_PORT);
        this.host.listen(CACHE + "DOWNLOADED", CACHE + "DELETED");
        this.activity = this.host.launch().get();
        this.list = this.activity.findViewById(R.id.playlist);
    }
    
    @After
    public void tearDown() {
        this.server.close();
        Audio257227_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(Audio257227.CACHE_FILE, null);
    }
    
    /**
     * A click on the child view at that position; the row id passed is the position too.
     */
    private void click(final int position) {
        this.list.performItemClick(this.list.getChildAt(position), position, position);
    }
    
    /**
     * Opens the row's menu and picks an entry by index; the tests use 0 to download and 1 to
     * delete.
     */
    private void longPress(final int position, final int choice) {
        this.list.getChildAt(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }
    
    /** Runs until dialog 2 shows; its title and text. */
    private String trackInfo() throws InterruptedException {
        // Track info loads in the background, so this waits until the activity marks it showing
        // and the latest dialog is up.
        assertTrue(this.host.runUntil(() -> this.activity.showingTrackInfo && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final String text = shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
        // Dismissed so that the next call finds a fresh dialog rather than this one still showing.
        dialog.dismiss();
        return text;
    }
    
    @Test
    public void theFirstStartExpandsTheShippedPlaylistAndTheNextLoadsIt() throws InterruptedException {
        assertEquals(3, this.list.getCount());
        assertEquals("Live stream", this.list.getItemAtPosition(2));
        assertTrue(this.host.runUntil(() -> Audio257227_PlaylistManager.readStatus(this.application) == PlaylistStatus.SAVED));
        
        // With no current playlist in memory, the next launch must read the saved file, which
        // leaves the status FRESH.
        Audio257227_PlaylistManager.setCurrentPlaylist(null);
        final ActivityController<Audio257227> next = this.host.launch();
        assertEquals(3, ((ListView) next.get().findViewById(R.id.playlist)).getCount());
        assertEquals(PlaylistStatus.FRESH, Audio257227_PlaylistManager.readStatus(this.application));
    }
    
    @Test
    public void theHeaderTakesItsDrawablesRatioCappedByTheRoot() {
        final View root = LayoutInflater.from(this.activity).inflate(R.layout.main, new FrameLayout(this.activity), false);
        final View header = root.findViewById(R.id.header);
        final int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // In a vertical scroll the height is unspecified: the width alone sets the scale
        header.measure(exactly300, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A 300-wide drawable area with unspecified height gives 150, so the drawable's ratio is
        // 2:1.
        assertEquals(150, header.getMeasuredHeight());
        root.measure(exactly300, exactly300);
        assertEquals(300, header.getMeasuredWidth());
        // On the first pass the root has no size yet, so nothing caps the header.
        assertEquals(150, header.getMeasuredHeight());
        // Once the root has its size, the header may take 0.4 of its height
        root.measure(exactly300, exactly300);
        // The cap is 0.4 x 300 = 120 high, and width follows the ratio: 120 x 2 = 240.
        assertEquals(240, header.getMeasuredWidth());
        assertEquals(120, header.getMeasuredHeight());
        // Away from the root, the walk for it ends at the window
        ((ViewGroup) root).removeView(header);
        this.activity.setContentView(header);
        header.measure(exactly300, exactly300);
        assertEquals(150, header.getMeasuredHeight());
    }
    
    @Test
    public void trackInfoShowsTheTagOfADownloadedItemElseItsDescription() throws InterruptedException {
        this.longPress(0, 0);
        // Waits for the download so that track 0 has a local file with the server's ID3v1 tag.
        assertNotNull(this.host.await(CACHE + "DOWNLOADED"));
        this.click(0);
        // A downloaded item shows its tag's artist, album and year above its description.
        assertEquals("First track|Test Artist\nTest Album\n1999\nThe first audio file", this.trackInfo());
        
        this.click(1);
        // Track 1 was never downloaded, so only its description shows.
        assertEquals("Second track|The second audio file", this.trackInfo());
    }
    
    @Test
    public void trackInfoOfAStreamShowsWhatItPlaysOrTimesOut() throws InterruptedException {
        this.click(2);
        // The stream's icy-name and StreamTitle from AudioServer come before the description.
        assertEquals("Live stream|Now Playing (Test Radio)\nA SHOUTcast stream", this.trackInfo());
        
        // With the server gone, the stream request fails and the activity records the URL it
        // tried.
        this.server.close();
        this.click(2);
        assertTrue(this.host.runUntil(() -> this.activity.lastFailedUrl != null));
        assertEquals("http://localhost:8257/stream", this.activity.lastFailedUrl);
        // Advances the main looper past the track-info timeout, after which only a toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio257227.TRACK_INFO_TIMEOUT_MILLIS));
        assertNull(shadowOf(this.activity).getDialogById(3));
        assertEquals(this.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        
        // A stream that failed is not asked again
        this.click(2);
        assertEquals("Live stream|A SHOUTcast stream", this.trackInfo());
    }
    
    @Test
    public void theLongPressMenuDownloadsAndDeletes() throws InterruptedException {
        this.longPress(1, 0);
        // The DOWNLOADED broadcast carries the cached file's path in TO_PATH.
        final String path = this.host.await(CACHE + "DOWNLOADED").getStringExtra("id.quavaza.yayanjatnika.extra.TO_PATH");
        assertTrue(new File(path).exists());
        assertEquals(this.activity.getString(R.string.downloaded), ShadowToast.getTextOfLatestToast());
        
        this.longPress(1, 1);
        assertNotNull(this.host.await(CACHE + "DELETED"));
        assertFalse(new File(path).exists());
        assertEquals(this.activity.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
    }
}
