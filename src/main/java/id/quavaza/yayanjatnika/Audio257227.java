/*
 * Shows the playlist's titles and routes every result through one local broadcast receiver.
 * onCreate registers for the playlist manager's and audio cache's broadcasts, starts and binds
 * AudioCacheService, and asks for the playlist file to be loaded. onBroadcast answers a failed
 * load with an EXPAND request built from resource arrays, and refills items and titles whenever a
 * playlist arrives. A click runs showTrackInfo, which shows progress dialog 3, arms a time-out and
 * gets info from a stream listener, a cached file's tag or the item itself, ending in dialog 2. A
 * long press reaches the cache through audioCache, which is null until the service connects.
 */
package id.quavaza.yayanjatnika;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a header above the playlist's titles. A click shows an item's track info, a
 * long press offers to download it to the audio cache or delete it there.
 */
public class Audio257227 extends Activity
{
    /**
     * Both the load request in onCreate and the EXPAND request (with SAVE_AFTER_EXPANDING set)
     * name this file.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * The bound cache service is made to use this file as its current one as soon as it connects.
     */
    static final String CACHE_FILE = "audio_cache";
    /**
     * Delay in milliseconds (10 s) before the TrackInfoErrorRunnable posted by showTrackInfo runs,
     * unless a result cancels it first.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;
    
    /**
     * A stream item whose file equals this value skips the listener and takes the cache or
     * plain-item path in showTrackInfo.
     */
    volatile String lastFailedUrl;
    /**
     * These fields must hold the clicked track's values before dialog 2 is created: the title
     * becomes the dialog title, and buildTrackInfoText joins the rest into its message.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true while dialog 2 is up; its dismiss listener clears it.
     */
    boolean showingTrackInfo;
    /**
     * Written only by buildTrackInfoText and read when dialog 2 is created.
     */
    private String trackInfoText;
    
    /**
     * Bound to the main looper, so the time-out and ShowTrackInfoRunnable run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the one pending time-out so cancelTrackInfoTimeout can remove exactly it; each click
     * replaces it.
     */
    private Runnable trackInfoTimeout;
    /**
     * At most one listener runs; showTrackInfo stops the old one before making a new one.
     */
    private Listener listener;
    /**
     * Null before the service connects and after it disconnects, so every use checks it first.
     */
    private AudioCacheManager audioCache;
    /**
     * Kept index-aligned with titles: a list position indexes this list directly, so both are
     * filled together in playlist order.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private ArrayAdapter<String> titles;
    
    /**
     * LocalBroadcastManager delivers on the main thread, so onBroadcast may touch views and fields
     * directly.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio257227.this.onBroadcast(intent);
        }
    };
    
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cast assumes the service's binder is a ServiceBinder of AudioCacheService.
            final AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The current file is set before the field is assigned, so no menu choice reaches the
            // service before that.
            service.setCurrentFile(CACHE_FILE, false);
            Audio257227.this.audioCache = service;
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio257227.this.audioCache = null;
        }
    };
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        this.titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        final ListView list = (ListView) this.findViewById(R.id.playlist);
        list.setAdapter(this.titles);
        // The position indexes items, which only works while items matches the adapter.
        list.setOnItemClickListener((parent, view, position, id) -> this.showTrackInfo(this.items.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            this.offerCacheActions(this.items.get(position));
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        
        final IntentFilter filter = new IntentFilter();
        // onBroadcast later keeps only the text after the last dot, so these bare names alone pick
        // its branch.
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(Audio257227_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        for (final String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction("id.quavaza.yayanjatnika.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the services are started below, so early result broadcasts find a
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);
        
        // Started as well as bound, so the service is not tied only to this binding; the binding
        // hands over the AudioCacheManager.
        this.startService(new Intent("id.quavaza.yayanjatnika.AudioCache.action.START", null, this, AudioCacheService.class));
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // The answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to onBroadcast.
        this.startService(Audio257227_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }
    
    @Override
    protected void onDestroy() {
        // The receiver goes first, and the time-out and listener are stopped, so no later result
        // reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        this.unbindService(this.cacheConnection);
        cancelTrackInfoTimeout(this);
        stopListener(this);
        super.onDestroy();
    }
    
    private void onBroadcast(final Intent intent) {
        // For example, "id.quavaza.yayanjatnika.AudioCache.broadcast.DELETED" becomes "DELETED"; a
        // suffix from either sender takes the same branch.
        final String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        if ("PLAYLIST_NOT_LOADED".equals(action)) {
            // A fallback playlist from string resources becomes current before EXPAND fills it
            // from the arrays.
            Audio257227_PlaylistManager.setCurrentPlaylist(new Playlist(this.getString(R.string.playlist_id), this.getString(R.string.playlist_title)));
            // These extra keys use the fixed PlaylistManager prefix, not getActionPrefix.
            final String extra = "id.quavaza.yayanjatnika.PlaylistManager.extra.";
            this.startService(new Intent(Audio257227_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio257227_PlaylistManager.class)
                    .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(extra + "FILENAME", PLAYLIST_FILE)
                    .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        }
        else if ("PLAYLIST_LOADED".equals(action) || "PLAYLIST_EXPANDED".equals(action)) {
            // Both lists are cleared and refilled in one pass to keep their indexes aligned;
            // duplicate titles are kept.
            this.items.clear();
            this.titles.clear();
            for (final AudioItem item : Audio257227_PlaylistManager.getCurrentPlaylist().items) {
                this.items.add(item);
                this.titles.add(item.title);
            }
        }
        else if ("DOWNLOADED".equals(action)) {
            Toast.makeText(this, R.string.downloaded, Toast.LENGTH_SHORT).show();
        }
        else if ("ALREADY_IN_CACHE".equals(action)) {
            Toast.makeText(this, R.string.already_in_cache, Toast.LENGTH_SHORT).show();
        }
        else if ("DELETED".equals(action)) {
            Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show();
        }
        else if ("ERROR".equals(action) && intent.getStringExtra("id.quavaza.yayanjatnika.extra.ERROR_MESSAGE") != null) {
            Toast.makeText(this, intent.getStringExtra("id.quavaza.yayanjatnika.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
        }
    }
    
    private void offerCacheActions(final AudioItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(new String[] {this.getString(R.string.download), this.getString(R.string.delete)}, (dialog, which) -> {
                    // With the service unbound, the choice is dropped silently.
                    if (this.audioCache == null) {
                        return;
                    }
                    // Index 0 is the first entry, Download; anything else is Delete.
                    if (which == 0) {
                        // No overwrite, no playing when done, no play intent.
                        this.audioCache.downloadFile(item.file, false, false, null);
                    }
                    else {
                        this.audioCache.deleteItem(item.file);
                    }
                })
                .show();
    }
    
    private void showTrackInfo(final AudioItem item) {
        // The progress dialog goes up first; it stays until a result path or the time-out deals
        // with it.
        this.showDialog(3);
        // Cancelled before replacing the field, so only the latest click's time-out stays pending.
        cancelTrackInfoTimeout(this);
        this.trackInfoTimeout = new TrackInfoErrorRunnable(this);
        this.handler.postDelayed(this.trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // Streams use the listener unless this URL matches lastFailedUrl; such a stream falls
        // through to the cache check and then the plain item.
        if ("stream".equals(item.type) && !item.file.equals(this.lastFailedUrl)) {
            // Only one stream connection runs at a time.
            stopListener(this);
            this.listener = new Listener(item.file, new ShoutcastCallback(this, item));
            this.listener.start();
        }
        else if (this.audioCache != null && this.audioCache.isItemCached(item.file)) {
            final String path = this.audioCache.getItemPath(item.file);
            final InfoCallback callback = new TrackInfoCallback(this, item);
            // The tag is read off the UI thread, and the callback then runs on the UI thread.
            new Thread(() -> {
                final TrackMetadata trackMetadata = TrackMetadata.read(path);
                this.runOnUiThread(() -> callback.onTrackInfo(trackMetadata));
            }).start();
        }
        else {
            // Posted rather than called, so it runs after this click handler returns.
            this.handler.post(new ShowTrackInfoRunnable(this, item));
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // showDialog keeps this managed dialog once made, so it is built only until
        // removeDialog(3) discards it.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(this.getString(R.string.getting_track_info));
            return progress;
        }
        // The title and text are read only now, at creation, so they must be set before
        // showDialog(2).
        if (id == 2) {
            final AlertDialog trackInfo = new AlertDialog.Builder(this).setTitle(this.trackInfoTitle).setMessage(this.trackInfoText).setPositiveButton(android.R.string.ok, null).create();
            // Made anew for each track
            trackInfo.setOnDismissListener(dialog -> {
                this.showingTrackInfo = false;
                // Discarding the managed dialog forces onCreateDialog to run again on the next
                // showDialog(2); without it, the old text would reappear.
                this.removeDialog(2);
            });
            return trackInfo;
        }
        return super.onCreateDialog(id);
    }
    
    /** Shows what a stream plays, from the listener's thread, as TrackInfoCallback shows a tag. */
    static void showStreamInfo(final Audio257227 activity, final AudioItem item, final ShoutcastMetadata metadata) {
        // Called from the listener's thread, so every field write and dialog call is moved to the
        // UI thread.
        activity.runOnUiThread(() -> {
            // Dismisses the progress dialog and drops it, so the next click builds it again.
            activity.removeDialog(3);
            cancelTrackInfoTimeout(activity);
            activity.trackInfoTitle = item.title;
            // A stream carries no tag, so these stay empty and buildTrackInfoText skips them.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            // Example: streamTitle "Song" with name "Radio" gives "Song (Radio)", and with an
            // empty name just "Song"; Listener never passes a null name.
            activity.trackInfoShoutcast = metadata.name.isEmpty() ? metadata.streamTitle : metadata.streamTitle + " (" + metadata.name + ")";
            activity.trackInfoDescription = item.description;
            buildTrackInfoText(activity);
            activity.showingTrackInfo = true;
            // The listener has already reported, so stopping it here only disconnects it and
            // clears the field.
            stopListener(activity);
            // Comes after buildTrackInfoText, since the dialog reads the text when it is created.
            activity.showDialog(2);
        });
    }
    
    /** Builds dialog 2's text from the non-empty track info fields. */
    static void buildTrackInfoText(final Audio257227 activity) {
        final StringBuilder text = new StringBuilder();
        // The title is left out because dialog 2 uses it as its title.
        for (final String field : new String[] {activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription}) {
            if (field != null && !field.isEmpty()) {
                // A newline goes only between fields: artist "A", album "", year "1999" gives
                // "A\n1999", and all empty gives "".
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        activity.trackInfoText = text.toString();
    }
    
    /** Removes the pending track info time-out. */
    static void cancelTrackInfoTimeout(final Audio257227 activity) {
        // Only the runnable now in the field is removed, which is why showTrackInfo cancels before
        // replacing it.
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }
    
    /** Stops a running stream listener. */
    static void stopListener(final Audio257227 activity) {
        // Clearing the field makes a second call do nothing.
        if (activity.listener != null) {
            activity.listener.stop();
            activity.listener = null;
        }
    }
}
