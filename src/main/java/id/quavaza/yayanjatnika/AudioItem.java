/*
 * One immutable playlist entry; Audio257227 shows its title, uses its file as a stream URL or
 * cache key, and sends a "stream" type to the listener.
 */
package id.quavaza.yayanjatnika;

/**
 * One entry of a playlist. A type of "stream" marks a SHOUTcast stream.
 */
final class AudioItem
{
    final String file;
    final String title;
    final String description;
    final String type;
    
    AudioItem(final String file, final String title, final String description, final String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
