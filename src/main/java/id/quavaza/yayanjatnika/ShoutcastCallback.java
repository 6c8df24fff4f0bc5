/*
 * Stream-listener callback that forwards Shoutcast metadata for one item to Audio257227's display
 * and records the URL behind certain errors.
 */
package id.quavaza.yayanjatnika;

final class ShoutcastCallback implements Listener.Callback
{
    final Audio257227 outer;
    final AudioItem audioItem;
    
    ShoutcastCallback(final Audio257227 audio, final AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata metadata) {
        Audio257227.showStreamInfo(this.outer, this.audioItem, metadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // only error codes -3 and -1 are remembered
        if (code == -3 || code == -1) {
            // Each matching error overwrites the field, so only the latest failed URL is kept.
            this.outer.lastFailedUrl = url;
        }
    }
}
