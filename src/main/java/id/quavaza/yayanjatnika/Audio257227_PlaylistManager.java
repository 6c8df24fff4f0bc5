package id.quavaza.yayanjatnika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import id.quavaza.yayanjatnika.Playlist.PlaylistExpander;
import id.quavaza.yayanjatnika.Playlist.PlaylistStorage;
import id.quavaza.yayanjatnika.Playlist.PlaylistStorage.StorageState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles one intent at a time on a worker thread. Its status is stored in
 * preferences so other components can poll readStatus, and results go out as local broadcasts.
 */
public class Audio257227_PlaylistManager extends IntentService
{
    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread.
     */
    private volatile PlaylistStorage playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.LOAD", null, context, Audio257227_PlaylistManager.class);
        intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME", s);
        // A maximum age of 0 turns the age check off. An intent without this extra gets 24 hours
        // in onHandleIntent.
        intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private Playlist loadPlaylist(final String s, final long n) {
        this.playlistLoader = new PlaylistStorage();
        Playlist playlist = null;
        if (this.playlistLoader == null) {
            return playlist;
        }
        try {
            // The clock is read before loading, so load time does not count toward the playlist's
            // age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, s);
            // A cancelled or failed load returns null and leaves the status at LOADING, which the
            // caller set.
            if (this.playlistLoader.isCancelled() || this.playlistLoader.state == StorageState.FAILED) {
                return playlist;
            }
            // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which passes a
            // 24-hour limit of 86,400,000.
            final long n2 = currentTimeMillis - this.playlistLoader.timestamp;
            // a positive maximum age rejects playlists that are too old or dated in the future
            if (n > 0L && (n2 < 0L || n2 > n)) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = new Playlist(this.playlistLoader);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("id.quavaza.yayanjatnika.Audio257227.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws if the stored text is not a constant name, so names already saved
            // must stay valid.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }
    
    public static String getActionPrefix() {
        return "id.quavaza.yayanjatnika.Audio257227.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio257227_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String s) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without writing
        // anything.
        if (playlist == null || s == null || "".equals(s)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(s, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new PlaylistStorage(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            // onDestroy leaves this state alone while the status is SAVING, so a running save is
            // not marked cancelled there.
            this.playlistLoader.state = StorageState.WRITING;
            DataOutputStream dataOutputStream = null;
            try {
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(s, 0)));
                this.playlistLoader.write(dataOutputStream);
                this.playlistLoader.state = StorageState.DONE;
            }
            catch (IOException ex) {
                this.playlistLoader.state = StorageState.FAILED;
                // The finally block still flushes and closes before the outer catch reports
                // ERROR_SAVING.
                throw ex;
            }
            finally {
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.flush();
                    }
                    finally {
                        dataOutputStream.close();
                    }
                }
            }
            // SAVED is set only after the stream is closed.
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME", s);
            this.broadcaster.sendBroadcast(intent);
            return;
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("id.quavaza.yayanjatnika.Audio257227.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                edit.commit();
            }
        }
    }
    
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Callers set the status first because this extra carries its current value.
        intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio257227_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audio257227_PlaylistManager() {
        super("Audio257227_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == StorageState.PENDING || this.playlistLoader.state == StorageState.WRITING)) {
            this.playlistLoader.state = StorageState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == PlaylistExpander.State.PENDING || this.playlistExpander.state == PlaylistExpander.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // CANCEL is handled here on the main thread, because onHandleIntent would queue it behind
        // the running job. The job then sees the flags and stops.
        if (intent != null && "id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = StorageState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // Every intent, CANCEL included, must still reach super so it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, n, n2);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String stringExtra = intent.getStringExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME");
            final long longExtra = intent.getLongExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (stringExtra != null && !"".equals(stringExtra)) {
                final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked after loading and takes priority, so a playlist that did
                // load is discarded.
                if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The static is set before broadcasting so receivers can fetch it with
                        // getCurrentPlaylist.
                        Audio257227_PlaylistManager.currentPlaylist = playlist;
                        intent2.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(intent2);
                    }
                    return;
                }
                final Intent intent3 = new Intent();
                intent3.setAction("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent3.addCategory("android.intent.category.DEFAULT");
                intent3.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.STATUS", this.status.name());
                intent3.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME", stringExtra);
                this.broadcaster.sendBroadcast(intent3);
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, null);
            }
        }
        else if ("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.EXPAND".equals(action)) {
            Playlist playlist2 = null;
            this.setStatus(PlaylistStatus.EXPANDING);
            // The static is read into a local once, so a later setCurrentPlaylist cannot change
            // the playlist mid-expansion.
            final Playlist currentPlaylist = Audio257227_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else {
                final String playlistId = currentPlaylist.id;
                // All four resource ids must be supplied. The default 0 makes getStringArray throw
                // Resources.NotFoundException.
                final int intExtra = intent.getIntExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME");
                boolean b = false;
                // An empty filename turns saving off. A null filename still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(stringExtra2)) {
                    b = intent.getBooleanExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.playlistExpander != null) {
                            final String[] stringArray = resources.getStringArray(intExtra);
                            final String[] stringArray2 = resources.getStringArray(intExtra2);
                            final String[] stringArray3 = resources.getStringArray(intExtra3);
                            final String[] stringArray4 = resources.getStringArray(intExtra4);
                            this.playlistExpander.author = currentPlaylist.author;
                            this.playlistExpander.category = currentPlaylist.category;
                            this.playlistExpander.description = currentPlaylist.description;
                            this.playlistExpander.language = currentPlaylist.language;
                            playlist2 = this.playlistExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                        }
                    }
                }
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (playlist2 != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist2 != null) {
                        final Intent intent4 = new Intent();
                        intent4.setAction("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the static only after EXPANDED is stored
                        // and AudioService is told.
                        Audio257227_PlaylistManager.currentPlaylist = playlist2;
                        intent4.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        this.broadcaster.sendBroadcast(intent4);
                    }
                    // Saving runs after the EXPANDED broadcast, and its statuses then overwrite
                    // EXPANDED.
                    if (b) {
                        this.savePlaylist(playlist2, stringExtra2);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
        }
        else if ("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio257227_PlaylistManager.currentPlaylist, intent.getStringExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME"));
        }
        else if ("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.CANCEL".equals(action)) {}
    }
}
