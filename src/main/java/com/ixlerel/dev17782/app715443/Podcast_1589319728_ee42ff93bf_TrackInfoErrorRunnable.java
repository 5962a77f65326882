/*
 * A Runnable that closes dialog 3 on a Podcast_1589319728_ee42ff93bf activity and reports the
 * failed request. The activity's track info fields and showingTrackInfo are left untouched.
 */
package com.ixlerel.dev17782.app715443;

import android.widget.Toast;

final class Podcast_1589319728_ee42ff93bf_TrackInfoErrorRunnable implements Runnable {

    Podcast_1589319728_ee42ff93bf_TrackInfoErrorRunnable(Podcast_1589319728_ee42ff93bf activity) {
        outer = activity;
    }

    /**
     * Failure path: it removes dialog 3 and shows a long toast. No track info dialog is shown.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast_1589319728_ee42ff93bf outer;
}
