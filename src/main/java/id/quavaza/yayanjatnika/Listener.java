/*
 * Reads the current title of a SHOUTcast stream once, on a new thread for each start. listen asks
 * for metadata with Icy-MetaData: 1, needs a 200 response and a positive icy-metaint, skips that
 * many audio bytes, reads one metadata block and pulls out StreamTitle. It always ends in exactly
 * one callback, run on the listener's thread. stop sets the flag and disconnects the shared
 * connection so a blocked read fails; any end after a stop is reported as -2.
 */
package id.quavaza.yayanjatnika;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads what a SHOUTcast stream plays, on its own thread: it asks for metadata, skips icy-metaint
 * bytes of audio and reads one metadata block. Errors: -1 the connection or read failed, -2
 * stopped, -3 the stream sends no metadata.
 */
final class Listener
{
    interface Callback
    {
        void onMetadata(ShoutcastMetadata metadata);
        
        void onError(String url, int code);
    }
    
    private final String url;
    private final Callback callback;
    /**
     * Written by stop on another thread and read by listen, hence volatile.
     */
    private volatile boolean stopped;
    /**
     * Published so stop can disconnect it from another thread; a stop before it is set is caught
     * by the flag checks.
     */
    private volatile HttpURLConnection connection;
    
    Listener(final String url, final Callback callback) {
        this.url = url;
        this.callback = callback;
    }
    
    void start() {
        new Thread(this::listen, "Listener").start();
    }
    
    void stop() {
        this.stopped = true;
        final HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }
    
    private void listen() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            this.connection = connection;
            connection.setRequestProperty("Icy-MetaData", "1");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A stop during the request is reported as -2, not as a failure.
                this.callback.onError(this.url, this.stopped ? -2 : -1);
                return;
            }
            // A missing header reads as 0, which gives -3.
            final int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaint <= 0) {
                this.callback.onError(this.url, this.stopped ? -2 : -3);
                return;
            }
            final String name = connection.getHeaderField("icy-name");
            final DataInputStream in = new DataInputStream(connection.getInputStream());
            // Skips exactly metaint audio bytes; the length byte follows them, and a stream ending
            // early throws EOFException, reported as -1.
            in.readFully(new byte[metaint]);
            // The length byte counts 16-byte units: 3 gives a 48-byte block, and 0 gives an empty
            // block and the title "".
            final byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            final String metadata = new String(block, StandardCharsets.UTF_8);
            // 13 is the length of "StreamTitle='": "StreamTitle='Song';" gives "Song", and a
            // missing start or end marker gives "".
            final int start = metadata.indexOf("StreamTitle='");
            final int end = metadata.indexOf("';", start + 13);
            final String title = (start < 0 || end < 0) ? "" : metadata.substring(start + 13, end);
            // Checked after parsing, so a stop during the read yields -2 instead of metadata.
            if (this.stopped) {
                this.callback.onError(this.url, -2);
                return;
            }
            this.callback.onMetadata(new ShoutcastMetadata(name == null ? "" : name, title));
        }
        catch (IOException ex) {
            this.callback.onError(this.url, this.stopped ? -2 : -1);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
