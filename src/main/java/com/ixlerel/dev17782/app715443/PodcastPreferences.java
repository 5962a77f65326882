/*
 * A PreferenceActivity that builds its screen from the podcast_preferences resource, plus a static
 * reader that turns the stored string back into a PlaybackMode.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings of the podcast screens: whether an episode that is not downloaded yet is streamed or
 * downloaded first. The screens read the choice back with {@link #getPlaybackMode(Context)}.
 */
public class PodcastPreferences extends PreferenceActivity {
    static final String KEY_PLAYBACK_MODE = "playback_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        // The mode is stored as the enum constant's name. When nothing is stored, STREAM's name is
        // the default.
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        try {
            return PlaybackMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            // Any stored text that is not exactly a constant's name also yields STREAM instead of
            // throwing.
            return PlaybackMode.STREAM;
        }
    }
}
