/*
 * Handles a track-info result for one item. It closes dialog 3, cancels the timeout, fills the
 * activity's track-info fields from the item and the metadata, rebuilds the text, stops the
 * listener and opens dialog 2.
 */
package id.quavaza.yayanjatnika;

final class TrackInfoCallback implements InfoCallback
{
    final Audio257227 outer;
    final AudioItem audioItem;
    
    TrackInfoCallback(final Audio257227 audio, final AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        Audio257227.cancelTrackInfoTimeout(this.outer);
        this.outer.trackInfoTitle = this.audioItem.title;
        // Null metadata still shows the dialog, with artist, album and year blanked, so values
        // from an earlier track do not remain.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        Audio257227.buildTrackInfoText(this.outer);
        this.outer.showingTrackInfo = true;
        Audio257227.stopListener(this.outer);
        this.outer.showDialog(2);
    }
}
