/*
 * Holds the two values read from a stream's header and metadata; either may be whatever the caller
 * passed.
 */
package id.quavaza.yayanjatnika;

/**
 * What a SHOUTcast stream tells of itself: its name (icy-name) and what it plays (StreamTitle).
 */
final class ShoutcastMetadata
{
    final String name;
    final String streamTitle;
    
    ShoutcastMetadata(final String name, final String streamTitle) {
        this.name = name;
        this.streamTitle = streamTitle;
    }
}
