/*
 * Shows track info built only from the item's own title and description: it closes dialog 3, stops
 * the timeout and listener, and then opens dialog 2.
 */
package id.quavaza.yayanjatnika;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio257227 outer;
    final AudioItem audioItem;
    
    ShowTrackInfoRunnable(final Audio257227 audio, final AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio257227.cancelTrackInfoTimeout(this.outer);
        Audio257227.stopListener(this.outer);
        this.outer.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and Shoutcast text are blanked so that values from an earlier track
        // do not carry into the rebuilt text.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        Audio257227.buildTrackInfoText(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
