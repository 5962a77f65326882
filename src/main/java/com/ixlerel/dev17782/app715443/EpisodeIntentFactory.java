/*
 * A Runnable that holds an activity and a prepared intent and starts that intent when run. It lets
 * the ad-closing path and the no-ad path share one action.
 */
package com.ixlerel.dev17782.app715443;

import android.app.Activity;
import android.content.Intent;

/**
 * What a list screen does once its interstitial ad is closed (or when none is shown): opens the episode screen
 * with the intent it prepared.
 */
public class EpisodeIntentFactory implements Runnable {
    /**
     * The activity is kept until run is called and is the context that performs the start.
     */
    private final Activity activity;
    private final Intent intent;

    public EpisodeIntentFactory(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /** Starts the episode screen. */
    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
