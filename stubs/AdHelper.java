/*
 * Ad calls do nothing, so the follow-up given to showInterstitial runs at once on the calling
 * thread.
 */
package com.ixlerel.dev17782.app715443;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: a screen's ad space stays empty (banners load nothing), an interstitial shows
 * nothing and its follow-up runs at once.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Loads the banner into the screen's ad layout: here nothing. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Starts the ads over when a screen is shown again (onRestart): here nothing. */
    public static void refresh() {
    }

    /** Shows an interstitial ad and, once it is closed, runs the follow-up: here no ad, the follow-up at once. */
    public static void showInterstitial(Activity activity, EpisodeIntentFactory followUp) {
        followUp.run();
    }
}
