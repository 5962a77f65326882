package com.ixlerel.dev17782.app715443;

import android.widget.Toast;

final class Podcast_1589319728_ee42ff93bf$18 implements  Runnable {

    Podcast_1589319728_ee42ff93bf$18(Podcast_1589319728_ee42ff93bf podcast_1589319728_ee42ff93bf) {
        this$0 = podcast_1589319728_ee42ff93bf;
    }

    /**
     * Failure path: it removes dialog 3 and shows a long toast. No track info dialog is shown.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast_1589319728_ee42ff93bf this$0;
}
