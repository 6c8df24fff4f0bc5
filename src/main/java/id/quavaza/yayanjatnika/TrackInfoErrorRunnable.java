/*
 * Holds the Audio257227 activity whose dialog it removes; the toast uses that activity as its
 * context.
 */
package id.quavaza.yayanjatnika;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio257227 outer;
    
    TrackInfoErrorRunnable(final Audio257227 audio) {
        this.outer = audio;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
