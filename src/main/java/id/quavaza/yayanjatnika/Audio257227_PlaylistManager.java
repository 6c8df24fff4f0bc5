/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read progress from other components. The loaded or expanded
 * playlist lives in a static field shared with the rest of the app. EXPAND and SAVE work on that
 * field, so they need a playlist set earlier by LOAD or setCurrentPlaylist. A CANCEL intent is
 * acted on in onStartCommand on the main thread, which marks the running storage and expander as
 * cancelled.
 */
package id.quavaza.yayanjatnika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import id.quavaza.yayanjatnika.Playlist.PlaylistExpander;
import id.quavaza.yayanjatnika.Playlist.PlaylistStorage;
import id.quavaza.yayanjatnika.Playlist.PlaylistStorage.StorageState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio257227_PlaylistManager extends IntentService
{
    /**
     * Storage for the current load or save, replaced at the start of each. It is read from the
     * main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStorage playlistLoader;
    /**
     * Expander from the latest EXPAND, which CANCEL and onDestroy can cancel from the main thread.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * The last status set. It mirrors the value setStatus writes to SharedPreferences and is the
     * value broadcastError reports.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by CANCEL and not cleared in this class, so later LOAD requests on the same instance
     * report CANCELLED_LOADING and later EXPAND requests skip the expansion.
     */
    private volatile boolean cancelled;
    /**
     * Playlist shared process-wide through getCurrentPlaylist and setCurrentPlaylist. It is set
     * after a successful load or expand and is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    
    /**
     * Builds a LOAD intent aimed at this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, whereas an intent without that extra gets one day.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.LOAD", null, context, Audio257227_PlaylistManager.class);
        intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null on cancellation, a FAILED storage state, a missing file, a stale timestamp or
     * an IOException. Only the last three set a status here, so the first two leave LOADING in
     * place for the caller.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.playlistLoader = new PlaylistStorage();
        Playlist playlist = null;
        if (this.playlistLoader == null) {
            return playlist;
        }
        try {
            // The current time is taken before the load, so the load's own duration does not add
            // to the age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.state == StorageState.FAILED) {
                return playlist;
            }
            final long age = currentTimeMillis - this.playlistLoader.timestamp;
            // a positive maximum age rejects playlists that are too old or dated in the future
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = new Playlist(this.playlistLoader);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the status that setStatus persisted, so it reflects the service's progress without a
     * reference to the service; it returns UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("id.quavaza.yayanjatnika.Audio257227.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Shared prefix of this service's action and broadcast names.
     */
    public static String getActionPrefix() {
        return "id.quavaza.yayanjatnika.Audio257227.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio257227_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Writes the playlist to the app-private file fileName, replacing any earlier contents, and
     * then broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name, or any IOException
     * ends in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new PlaylistStorage(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            // The state reads WRITING during the write and DONE or FAILED after it; onDestroy
            // checks it.
            this.playlistLoader.state = StorageState.WRITING;
            DataOutputStream dataOutputStream = null;
            try {
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
                this.playlistLoader.write(dataOutputStream);
                this.playlistLoader.state = StorageState.DONE;
            }
            catch (IOException ex) {
                this.playlistLoader.state = StorageState.FAILED;
                // Rethrown after marking FAILED so that the outer catch sets ERROR_SAVING and
                // broadcasts the error.
                throw ex;
            }
            finally {
                if (dataOutputStream != null) {
                    // The nested finally closes the stream even if flushing throws; an exception
                    // from either one also reaches the outer catch.
                    try {
                        dataOutputStream.flush();
                    }
                    finally {
                        dataOutputStream.close();
                    }
                }
            }
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(intent);
            // Returning here skips the error reporting below, which runs only after an
            // IOException.
            return;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * Keeps the status in the field and commits it to SharedPreferences before returning, so a
     * readStatus call made afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("id.quavaza.yayanjatnika.Audio257227.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Sends an ERROR broadcast carrying the current status name plus whichever of the file name
     * and playlist id is non-null. Callers set the status first, so receivers see the reason.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio257227_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Reads the persisted status, so it works without a reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as saving here, just as it counts as loading in isLoading.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * IntentService needs a name, which it uses for its worker thread. The status starts as
     * UNKNOWN in memory only, until setStatus persists a value.
     */
    public Audio257227_PlaylistManager() {
        super("Audio257227_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every report goes through this broadcaster, so it has to exist before any intent is
        // handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Storage that is still pending or writing is marked CANCELLED, except while the status is
        // SAVING, so a save under way is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == StorageState.PENDING || this.playlistLoader.state == StorageState.WRITING)) {
            this.playlistLoader.state = StorageState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == PlaylistExpander.State.PENDING || this.playlistExpander.state == PlaylistExpander.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts right
        // away on the work in progress instead of waiting behind it. The CANCEL intent is still
        // queued, and onHandleIntent ignores it.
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
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is one day; createLoadIntent always sets 0, which
            // disables the check.
            final long maxAgeMillis = intent.getLongExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName != null && !"".equals(fileName)) {
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation takes precedence over any result, even a playlist that did load.
                if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see it.
                        Audio257227_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // Reached when the playlist is null. The status name tells receivers whether the
                // cause was NOT_FOUND, STALE, ERROR_LOADING or a status still at LOADING.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(notLoadedIntent);
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
        }
        else if ("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.EXPAND".equals(action)) {
            Playlist expandedPlaylist = null;
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Audio257227_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else {
                final String playlistId = currentPlaylist.id;
                // The four resource ids name string arrays of files, titles, descriptions and
                // track types; each defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveFileName = intent.getStringExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A missing file name is null, which does not equal the empty string, so the save
                // flag is still read and savePlaylist later reports ERROR_SAVING for the null
                // name.
                if (!"".equals(saveFileName)) {
                    saveAfterExpanding = intent.getBooleanExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id, title, author,
                        // category, description and language, and takes the tracks from the four
                        // arrays.
                        this.playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.author = currentPlaylist.author;
                            this.playlistExpander.category = currentPlaylist.category;
                            this.playlistExpander.description = currentPlaylist.description;
                            this.playlistExpander.language = currentPlaylist.language;
                            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander is reported as cancelled even if it produced a playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion;
                    // currentPlaylist is replaced with the expanded one only after this call.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio257227_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving follows the expanded broadcast, so SAVING and then SAVED or
                    // ERROR_SAVING overwrite EXPANDED in the stored status.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, saveFileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
        }
        else if ("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever playlist is current at that moment; if there is none,
            // savePlaylist reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio257227_PlaylistManager.currentPlaylist, intent.getStringExtra("id.quavaza.yayanjatnika.PlaylistManager.extra.FILENAME"));
        }
        else if ("id.quavaza.yayanjatnika.Audio257227.PlaylistManager.action.CANCEL".equals(action)) {}
    }
}
