/*
 * Holds a playlist's header fields and ordered items, and two helpers that produce one.
 * PlaylistStorage saves a playlist to a private app file and loads it back in a fixed binary
 * layout. PlaylistExpander builds one from parallel arrays. Both expose a volatile state that
 * another thread can set to CANCELLED to stop the item loop between entries. Storage and expander
 * each pass their result to the outside through the playlist they hold, which the
 * Playlist(PlaylistStorage) constructor copies once loading is done.
 */
package id.quavaza.yayanjatnika;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields and its items, in order.
 */
final class Playlist
{
    String id;
    String title;
    String author;
    String category;
    String description;
    String language;
    final List<AudioItem> items = new ArrayList<AudioItem>();
    
    Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }
    
    /**
     * The storage must already hold a playlist. The item list is new, but the AudioItem objects in
     * it are the same ones the storage holds.
     */
    Playlist(final PlaylistStorage storage) {
        this(storage.playlist.id, storage.playlist.title);
        this.author = storage.playlist.author;
        this.category = storage.playlist.category;
        this.description = storage.playlist.description;
        this.language = storage.playlist.language;
        this.items.addAll(storage.playlist.items);
    }
    
    /**
     * A playlist file: the time it was written, then the header fields and the items. Missing
     * fields are written as empty strings.
     */
    static final class PlaylistStorage
    {
        enum StorageState
        {
            PENDING,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }
        
        /**
         * Volatile so that CANCELLED, set on another thread, is seen by the load loop between
         * items.
         */
        volatile StorageState state = StorageState.PENDING;
        long timestamp;
        Playlist playlist;
        
        PlaylistStorage() {
        }
        
        PlaylistStorage(final Playlist playlist) {
            this.playlist = playlist;
        }
        
        boolean isCancelled() {
            return this.state == StorageState.CANCELLED;
        }
        
        /**
         * Reads the layout that write produces: a long, six UTF strings, an int count, then four
         * UTF strings per item. The stream is always closed, and the file must exist in the app's
         * private files.
         */
        void load(final Context context, final String name) throws IOException {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
            try {
                // A state that is already CANCELLED stays as it is, so the loop stops before the
                // first item.
                if (this.state == StorageState.PENDING) {
                    this.state = StorageState.READING;
                }
                this.timestamp = in.readLong();
                final Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.author = in.readUTF();
                read.category = in.readUTF();
                read.description = in.readUTF();
                read.language = in.readUTF();
                // A count of zero or less reads no items; the header alone makes a whole playlist.
                for (int count = in.readInt(); count > 0; count--) {
                    if (this.isCancelled()) {
                        // On a cancel the partial list is dropped and the playlist this storage
                        // held is kept.
                        return;
                    }
                    read.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // With a count of zero this line is reached even when cancelled, so the playlist
                // is replaced while the state stays CANCELLED.
                this.playlist = read;
                if (!this.isCancelled()) {
                    this.state = StorageState.DONE;
                }
            }
            catch (IOException ex) {
                // Any read error, including a file that ends early, marks FAILED even after a
                // cancel, and the error still reaches the caller.
                this.state = StorageState.FAILED;
                throw ex;
            }
            finally {
                in.close();
            }
        }
        
        void write(final DataOutputStream out) throws IOException {
            // Stamps the current time, not the timestamp field, so a reloaded file shows when it
            // was last written.
            out.writeLong(System.currentTimeMillis());
            writeString(out, this.playlist.id);
            writeString(out, this.playlist.title);
            writeString(out, this.playlist.author);
            writeString(out, this.playlist.category);
            writeString(out, this.playlist.description);
            writeString(out, this.playlist.language);
            out.writeInt(this.playlist.items.size());
            for (final AudioItem item : this.playlist.items) {
                writeString(out, item.file);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.type);
            }
        }
        
        private static void writeString(final DataOutputStream out, final String s) throws IOException {
            // A null is written as "" and reads back as "", not null. writeUTF throws if a string
            // encodes to more than 65535 bytes.
            out.writeUTF(s == null ? "" : s);
        }
    }
    
    /**
     * Builds a playlist from four parallel arrays, one item per entry.
     */
    static final class PlaylistExpander
    {
        enum State
        {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }
        
        volatile State state = State.PENDING;
        String author;
        String category;
        String description;
        String language;
        private final Playlist playlist;
        
        PlaylistExpander(final String id, final String title) {
            this.playlist = new Playlist(id, title);
        }
        
        void cancel() {
            this.state = State.CANCELLED;
        }
        
        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
        
        /**
         * The other three arrays need at least files.length entries, or an index error is thrown.
         * Items are appended, so two calls add both sets. Example: two files add two AudioItems,
         * pairing files[0] with titles[0] and so on.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            if (this.state == State.PENDING) {
                this.state = State.RUNNING;
            }
            for (int i = 0; i < files.length; i++) {
                if (this.isCancelled()) {
                    // A cancel returns at once and keeps the items added so far.
                    return this;
                }
                this.playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!this.isCancelled()) {
                this.state = State.DONE;
            }
            return this;
        }
        
        /**
         * Copies the header fields set on the expander into the playlist and returns that same
         * object each time, so later changes show in it.
         */
        Playlist build() {
            this.playlist.author = this.author;
            this.playlist.category = this.category;
            this.playlist.description = this.description;
            this.playlist.language = this.language;
            return this.playlist;
        }
    }
}
