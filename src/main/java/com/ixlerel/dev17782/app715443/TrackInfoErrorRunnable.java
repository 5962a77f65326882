/*
 * Runnable that dismisses the activity's dialog with id 3 and shows a long toast saying track info
 * couldn't be retrieved.
 */
package com.ixlerel.dev17782.app715443;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1588376965_93d3e4da99 outer;

    TrackInfoErrorRunnable(Shoutcastradio_1588376965_93d3e4da99 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
