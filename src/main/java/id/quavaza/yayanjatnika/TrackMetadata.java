/*
 * Reads the 128-byte ID3v1 tag at the end of an audio file and keeps its artist, album and year.
 * Reading never throws: a short file, a missing "TAG" mark or an I/O error all give null.
 */
package id.quavaza.yayanjatnika;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Artist, album and year from an audio file's ID3v1 tag: the last 128 bytes, starting "TAG".
 */
final class TrackMetadata
{
    final String artist;
    final String album;
    final String year;
    
    private TrackMetadata(final byte[] tag) {
        // ID3v1 offsets: artist 33 to 62, album 63 to 92, year 93 to 96.
        this.artist = field(tag, 33, 30);
        this.album = field(tag, 63, 30);
        this.year = field(tag, 93, 4);
    }
    
    /**
     * Stops at the first zero byte or at the field's end, then decodes as ISO-8859-1 and trims.
     * Example: "Test Artist" followed by zeros gives "Test Artist".
     */
    private static String field(final byte[] tag, final int offset, final int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
    
    /** Returns null for a file without a tag, or one that can't be read. */
    static TrackMetadata read(final String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // Shorter than 128 bytes, the file cannot hold a tag.
            if (file.length() < 128) {
                return null;
            }
            final byte[] tag = new byte[128];
            file.seek(file.length() - 128);
            file.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return null;
            }
            return new TrackMetadata(tag);
        }
        catch (IOException ex) {
            return null;
        }
    }
}
