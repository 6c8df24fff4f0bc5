/*
 * Audio257227 calls this on the UI thread with the result of TrackMetadata.read for a cached file.
 */
package id.quavaza.yayanjatnika;

/**
 * Receives the tag read from an audio file; null for a file without one.
 */
interface InfoCallback
{
    void onTrackInfo(TrackMetadata trackMetadata);
}
