/*
 * UI tests for the second podcast's list screen and its episode screen, run through the
 * PodcastScreens harness, which starts the app, the AudioService, the download cache and the
 * station server. Each test opens the list from the start screen, then drives rows, menus, buttons
 * and the seek bar, and checks the shown text against the player's state and the cache. setUp
 * makes a fresh harness and keeps the player it started. tearDown closes the harness and clears
 * the static current playlist, so no playlist leaks into the next test's fresh launch. The helpers
 * let the main looper run after each action, so the views being asserted have caught up.
 */
package com.ixlerel.dev17782.app715443;

import static com.ixlerel.dev17782.app715443.PodcastScreens.P;
import static com.ixlerel.dev17782.app715443.PodcastScreens.list;
import static com.ixlerel.dev17782.app715443.PodcastScreens.menuItem;
import static com.ixlerel.dev17782.app715443.PodcastScreens.row;
import static com.ixlerel.dev17782.app715443.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The second podcast's list and episode screens, reached from the start screen, with its own feed on the station
 * server (run by {@link PodcastScreens}: there episode 2 is a track of 4:05, episode 1 one of 1:30).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2Test {
    /**
     * The start screen entry tapped to reach this podcast; it also appears in shared text.
     */
    static final String TITLE = "Test Podcast Two";
    /** Row 0 of the feed is Part Two, row 1 Part One. */
    static final String EP2 = "http://localhost:8099/podcast2/episode2.wav";
    static final String EP1 = "http://localhost:8099/podcast2/episode1.wav";

    PodcastScreens app;
    /**
     * The player taken at setup. After app.home() a new player replaces it, so that test reads
     * app.player.get() again.
     */
    AudioService player;

    @Before
    public void setUp() throws Exception {
        app = new PodcastScreens();
        player = app.player.get();
    }

    @After
    public void tearDown() {
        app.close();
        // The current playlist is static and outlives the harness, so it must be cleared here.
        Podcast_1589319728_ee42ff93bf_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Taps the row: the episode screen it opens. */
    Podcast_1589319728_ee42ff93bf_Episode episode(Podcast_1589319728_ee42ff93bf screen, int position) {
        // The click only starts the episode activity; its intent is taken from the shadow
        // application and opened by the harness.
        row(screen, position).performClick();
        return app.open(shadowOf(app.app).getNextStartedActivity());
    }

    /** The options menu as it shows when opened. */
    static Menu options(Activity screen) {
        // Invalidating and then idling the looper makes the screen's visibility changes apply
        // before the menu is read; without this, stale visibility would be checked.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getOptionsMenu();
    }

    /** Drags the seek bar to the position. */
    void drag(Activity screen, int position) {
        // A plain setProgress reports fromUser as false. The explicit listener call with true is
        // what makes the screen treat this as a user's seek.
        SeekBar bar = screen.findViewById(R.id.seekbar);
        bar.setProgress(position);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
        app.settle();
    }

    void idle(long millis) {
        // Advances the main looper's clock by the given time, running posted and delayed work such
        // as playback progress and track ends, then lets the harness settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        app.settle();
    }

    /** The time shown, also while it blinks (paused). */
    static String time(Activity screen) {
        // Reads the view's text rather than its visibility, so the value holds even while the
        // paused blink hides it.
        return ((TextView) screen.findViewById(R.id.time_current)).getText().toString();
    }

    static boolean visible(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static boolean spinning(Podcast_1589319728_ee42ff93bf screen) {
        return menuItem(screen, "refreshMenuItem").isActionViewExpanded();
    }

    // ---- jobs

    @Test
    @Config(qualifiers = "h400dp") // the list is too low for both rows
    public void showsTheFetchedEpisodesThenTheSavedOnesAtTheSamePlace() throws Exception {
        // step runs only the start of the launch, catching the fetch in flight; settle then
        // finishes it.
        Podcast_1589319728_ee42ff93bf screen = app.start(app.tapStart(TITLE));
        // Nothing saved yet: the feed is fetched, and the refresh item spins meanwhile.
        app.step();
        assertTrue(spinning(screen));
        app.settle();
        assertFalse(spinning(screen));
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals("Second Show, Part Two", text(row(screen, 0), R.id.title));
        assertEquals("Dec 14, 2026", text(row(screen, 0), R.id.date));
        // These durations come from the feed's text, not from the audio files' own lengths given
        // above.
        assertEquals("10:00", text(row(screen, 0), R.id.duration));
        assertEquals("Second Show, Part One", text(row(screen, 1), R.id.title));
        assertEquals("5:00", text(row(screen, 1), R.id.duration));

        // Its row shows an episode downloaded.
        app.menu(episode(screen, 1), R.id.download);
        app.back();
        assertEquals("Downloaded", text(row(screen, 1), R.id.status));
        assertEquals("Streaming", text(row(screen, 0), R.id.status));
        // The call scrolls to the row, so that scroll position is what gets saved when leaving.
        row(screen, 1); // scrolled down to it
        app.back();

        // Started again, without the feed's host: the saved list, scrolled as it was left.
        StationServer.stop();
        screen = app.fromStart(TITLE);
        assertFalse(spinning(screen));
        assertEquals("Second Show, Part One", text(row(screen, 1), R.id.title));
        // 1 means the saved scroll position was restored, not just the saved items.
        assertEquals(1, ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("Downloaded", text(row(screen, 1), R.id.status));
    }

    @Test
    @Config(qualifiers = "h260dp") // the list shows one row at a time
    public void theTopRowScrolledToKeepsItsDivider() {
        Podcast_1589319728_ee42ff93bf screen = app.fromStart(TITLE);
        // With one row visible, fetching row 1 scrolls it to the top, which makes it child 0.
        View second = row(screen, 1);
        assertSame(second, list(screen).getChildAt(0));
        // Drawing onto a bitmap makes the item decoration place its divider. The divider is then
        // read by reflection and must sit at the top row's own top.
        list(screen).draw(new Canvas(Bitmap.createBitmap(list(screen).getWidth(), list(screen).getHeight(), Bitmap.Config.ARGB_8888)));
        Drawable divider = ReflectionHelpers.getField(list(screen).getItemDecorationAt(0), "divider");
        assertEquals(second.getTop(), divider.getBounds().top);
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Podcast_1589319728_ee42ff93bf screen = app.fromStart(TITLE);
        AudioItem before = ((PlaylistAdapter2) list(screen).getAdapter()).getItem(0);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning(screen));
        app.settle();
        assertFalse(spinning(screen));
        AudioItem after = ((PlaylistAdapter2) list(screen).getAdapter()).getItem(0);
        // Refresh builds new item objects rather than keeping the old ones.
        assertNotSame(before, after);
        assertEquals("Second Show, Part Two", after.title);
        // The player goes on with the fetched list.
        assertSame(after, player.getPlaylist().getItem(0));
        assertEquals(EP2, player.getCurrentItem().uri);
    }

    @Test
    public void opensAnEpisodeAndGoesToTheCurrentOne() {
        Podcast_1589319728_ee42ff93bf screen = app.fromStart(TITLE);
        Podcast_1589319728_ee42ff93bf_Episode episode = episode(screen, 1);
        assertEquals("Second Show, Part One", text(episode, R.id.title_text));
        // Row 1 is the second of the two tracks.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).startsWith("Dec 7"));
        assertEquals("Part one.", text(episode, R.id.description_text));
        assertEquals("5:00", text(episode, R.id.time_total));
        // Empty because nothing has been played or downloaded for this episode yet.
        assertEquals("", text(episode, R.id.status_text));

        // The fresh launch played the first episode: the screen goes to it.
        assertTrue(options(episode).findItem(R.id.goto_current_track).isVisible());
        app.menu(episode, R.id.goto_current_track);
        assertEquals("Second Show, Part Two", text(episode, R.id.title_text));
        assertEquals("1 of 2", text(episode, R.id.track_text));
        assertTrue(visible(episode, R.id.pause));
        assertFalse(options(episode).findItem(R.id.goto_current_track).isVisible());

        // And so does the list.
        app.back();
        app.menu(screen, R.id.goto_current_track);
        assertEquals("Second Show, Part Two", text(app.open(shadowOf(app.app).getNextStartedActivity()), R.id.title_text));
    }

    @Test
    public void streamsPausesSeeksRewindsAndStopsAnEpisode() {
        Podcast_1589319728_ee42ff93bf_Episode episode = episode(app.fromStart(TITLE), 1);
        assertTrue(visible(episode, R.id.play));
        // Picks Stream from the buttons' context menu.
        app.contextMenu(episode.findViewById(R.id.buttons), "Stream");
        assertEquals(EP1, player.getCurrentItem().uri);
        assertTrue(player.isStreaming());
        assertTrue(visible(episode, R.id.pause));
        assertFalse(visible(episode, R.id.play));
        idle(3500);
        // 3500 ms shows as 0:03 because the time is cut to whole seconds.
        assertEquals("0:03", time(episode));

        app.click(episode.findViewById(R.id.pause));
        assertTrue(player.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertTrue(visible(episode, R.id.play));
        // Dragged while paused, so the player's position matches the bar exactly at 60000 ms.
        drag(episode, 60000);
        assertEquals(60000, player.getPosition());
        assertEquals("1:00", time(episode));

        app.click(episode.findViewById(R.id.play));
        assertTrue(player.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        // Compared in whole seconds because playback may have moved the position past 60000.
        assertEquals(60, player.getPosition() / 1000);
        app.menu(episode, R.id.rewind);
        assertEquals(0, player.getPosition() / 1000);
        assertEquals("0:00", time(episode));
        app.menu(episode, R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(visible(episode, R.id.play));

        // Back after Home, with a new player that holds no track: Play plays the episode.
        app.home();
        app.click(episode.findViewById(R.id.play));
        assertEquals(EP1, app.player.get().getCurrentItem().uri);
        assertTrue(app.player.get().isStreaming());
    }

    @Test
    public void resumesAnEpisodeWhereItWasLeft() {
        Podcast_1589319728_ee42ff93bf screen = app.fromStart(TITLE);
        // Dragging episode 0's bar without playing it stores 90 s for EP2. The track is 4:05, so
        // that position lies inside it.
        drag(episode(screen, 0), 90000);
        app.back();
        app.contextMenu(row(screen, 1), "Stream");
        assertEquals(EP1, player.getCurrentItem().uri);

        // Back on the first episode: its bar is where it was left, and Play goes on from there.
        Podcast_1589319728_ee42ff93bf_Episode episode = episode(screen, 0);
        assertEquals("1:30", time(episode));
        app.click(episode.findViewById(R.id.play));
        assertEquals(EP2, player.getCurrentItem().uri);
        assertEquals(90, player.getPosition() / 1000);
    }

    @Test
    public void downloadsCancelsAndDeletesEpisodes() {
        Podcast_1589319728_ee42ff93bf screen = app.fromStart(TITLE);
        // Download and play must both cache the file and play the local copy.
        app.contextMenu(row(screen, 1), "Download and play");
        assertTrue(app.cache.get().isCached(EP1));
        assertEquals(EP1, player.getCurrentItem().uri);
        assertTrue(player.isPlayingLocally());
        app.contextMenu(row(screen, 1), "Delete the download");
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(app.cache.get().isCached(EP1));

        Podcast_1589319728_ee42ff93bf_Episode episode = episode(screen, 0);
        List<String> progress = new ArrayList<>();
        // Records the status text as it reads when each progress broadcast arrives.
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(text(episode, R.id.status_text));
            }
        };
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // An intent carrying the default category only matches a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app.app).registerReceiver(watcher, filter);
        app.menu(episode, R.id.download);
        LocalBroadcastManager.getInstance(app.app).unregisterReceiver(watcher);
        // A single broadcast carrying the full size means the file arrived in one step.
        assertEquals(List.of("Downloading 16.04 kB of 16.04 kB"), progress);
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // Once the episode is downloaded, the menu swaps Download for Delete.
        assertFalse(options(episode).findItem(R.id.download).isVisible());
        assertTrue(options(episode).findItem(R.id.delete).isVisible());
        app.menu(episode, R.id.delete);
        assertEquals("Download deleted", text(episode, R.id.status_text));
        assertFalse(app.cache.get().isCached(EP2));

        // A download cancelled while it waits.
        app.choose(episode.findViewById(R.id.buttons), "Download");
        assertEquals("Waiting to download", text(episode, R.id.status_text));
        assertTrue(options(episode).findItem(R.id.cancel_download).isVisible());
        app.menu(episode, R.id.cancel_download);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
        assertFalse(app.cache.get().isCached(EP2));
        app.back();
        assertEquals("Download cancelled", text(row(screen, 0), R.id.status));
    }

    @Test
    public void sharesThePlayingEpisodeAndOneEpisode() {
        Podcast_1589319728_ee42ff93bf screen = app.fromStart(TITLE);
        app.menu(screen, R.id.share);
        // The list's share names the playing episode by title and uri only. A row's share adds
        // host, podcast and date, and the episode screen's share gives the same text as its row.
        assertEquals("Listening to Second Show, Part Two " + EP2, app.shared());
        app.contextMenu(row(screen, 1), "Share");
        String one = "Listening to Second Show, Part One (Other Host, Test Podcast Two, Dec 7, 2026) " + EP1;
        assertEquals(one, app.shared());
        app.menu(episode(screen, 1), R.id.share);
        assertEquals(one, app.shared());
    }

    @Test
    public void repeatShuffleSettingsAndUp() {
        Podcast_1589319728_ee42ff93bf screen = app.fromStart(TITLE);
        app.contextMenu(row(screen, 1), "Stream");
        // The repeat button cycles this track, all tracks, off.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            app.click(screen.findViewById(R.id.indicator_repeat));
            assertEquals(mode, player.getPlaylist().repeatMode);
        }
        app.menu(screen, R.id.repeat_mode_all);
        // The menu's choice is written to the SoundBoardActivity preferences under REPEAT_MODE.
        assertEquals("ALL_TRACKS", app.app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
        // The last episode runs on into the first, and that one again when repeating it.
        idle(91000);
        assertEquals(EP2, player.getCurrentItem().uri);
        app.menu(screen, R.id.repeat_mode_single);
        idle(246000);
        assertEquals(EP2, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        // The shuffle button turns shuffle on, and says so; the menu turns it off.
        app.click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        app.menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        app.menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
        // "Download it first": the episode screen's Play fetches the episode, then plays the downloaded copy from
        // where its bar stands.
        PreferenceManager.getDefaultSharedPreferences(app.app).edit().putString("playback_mode", "DOWNLOAD_AND_PLAY").commit();
        Podcast_1589319728_ee42ff93bf_Episode episode = episode(screen, 1);
        drag(episode, 30000);
        app.click(episode.findViewById(R.id.play));
        assertTrue(app.cache.get().isCached(EP1));
        assertEquals(EP1, player.getCurrentItem().uri);
        assertTrue(player.isPlayingLocally());
        assertEquals(30, player.getPosition() / 1000);

        // Up on the episode screen only finishes it. Up on the list starts the start screen and
        // finishes the list.
        app.menu(episode, android.R.id.home);
        assertTrue(episode.isFinishing());
        app.back();
        app.menu(screen, android.R.id.home);
        assertEquals(StartActivity.class.getName(), shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoPlaysAFreshLaunchOnly() {
        Podcast_1589319728_ee42ff93bf screen = app.fromStart(TITLE);
        // A fresh launch auto-plays row 0, which is EP2.
        assertEquals(EP2, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        app.contextMenu(row(screen, 0), "Pause");

        // The player's notification leads back to the list, which leaves the player as it is.
        Notification notification = shadowOf(player).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        // The flag marks an open from the notification, which leaves the player paused and keeps
        // row 0 marked as current.
        assertTrue(back.getBooleanExtra("fromNotification", false));
        screen = app.open(back);
        assertTrue(player.isPaused());
        assertTrue(row(screen, 0).isActivated());

        // A launch that names an episode plays it when the player is free.
        app.menu(screen, R.id.stop);
        app.open(new Intent(app.app, Podcast_1589319728_ee42ff93bf.class).putExtra("AutoPlayTrack", 1));
        assertEquals(EP1, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
    }

    // ---- where this podcast's episode screen differs from the first's

    @Test
    public void aFinishedDownloadKeepsTheEpisodesOwnPlace() {
        Podcast_1589319728_ee42ff93bf screen = app.fromStart(TITLE);
        // EP2 has played about 5 s since the launch.
        idle(5000);
        // Another episode playing: the downloaded one keeps no place of its own.
        app.menu(episode(screen, 1), R.id.download);
        app.back();
        assertEquals("Downloaded", text(row(screen, 1), R.id.status));
        // The one playing: its place is kept.
        app.menu(episode(screen, 0), R.id.download);
        // Downloading the playing EP2 keeps its current position, about 5 s, as the cache's
        // progress for it.
        assertEquals(5, app.cache.get().getProgress(EP2) / 1000);
    }
}
