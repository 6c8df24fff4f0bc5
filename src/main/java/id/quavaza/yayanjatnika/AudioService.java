/*
 * Holds the current playlist in one volatile static field, which both callbacks simply replace;
 * the class has no instances.
 */
package id.quavaza.yayanjatnika;

/**
 * Keeps the playlist the app plays from, as the playlist manager hands it over.
 */
final class AudioService
{
    static volatile Playlist playlist;
    
    private AudioService() {
    }
    
    static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }
    
    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
