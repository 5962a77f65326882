/*
 * Tests the first podcast's list screen and episode screen through PodcastScreens, with a fresh
 * app world per test built in setUp and torn down in close. The job tests cover loading the feed
 * and then the saved list, refreshing, opening episodes, playback, downloads, sharing, repeat and
 * shuffle modes, and auto-play. The rule tests cover which entries the row menus offer, how long a
 * saved list is reused, and how dates and sizes are shown. Each test walks the user's path,
 * settling the services after each action, and then checks the player, the cache service or the
 * text on the screen.
 */
package com.ixlerel.dev17782.app715443;

import static com.ixlerel.dev17782.app715443.PodcastScreens.P;
import static com.ixlerel.dev17782.app715443.PodcastScreens.list;
import static com.ixlerel.dev17782.app715443.PodcastScreens.menuItem;
import static com.ixlerel.dev17782.app715443.PodcastScreens.row;
import static com.ixlerel.dev17782.app715443.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The first podcast's list and episode screens, reached from the start screen, with its feed on the station server. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * The start screen's section title that opens this podcast's list.
     */
    static final String TITLE = "Test Podcast One";
    /**
     * The file the fetched list is saved to; age and the dates test rewrite it to control whether
     * a launch fetches the feed.
     */
    static final String SAVED = "Podcast_1589319566_08b9b72f89_playlist.json";
    /**
     * The action sent to the playlist manager when the feed has to be fetched; its presence in
     * app.starts shows that a fetch took place.
     */
    static final String EXPAND = P + "Podcast_1589319566_08b9b72f89.PlaylistManager.action.EXPAND";
    /**
     * Episode addresses, newest first as the list shows them: row 0 is EP3, row 1 is EP2 and row 2
     * is EP1.
     */
    static final String EP3 = "http://localhost:8099/podcast1/episode3.wav";
    static final String EP2 = "http://localhost:8099/podcast1/episode2.wav";
    static final String EP1 = "http://localhost:8099/podcast1/episode1.wav";

    PodcastScreens app;
    /**
     * The player created in setUp; no test here calls home, so it stays the live player.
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
    }

    /**
     * Reads one text view from every row in adapter order; each row is scrolled into view first,
     * and hidden views read as "".
     */
    static List<String> rows(Podcast_1589319566_08b9b72f89 screen, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            texts.add(text(row(screen, i), id));
        }
        return texts;
    }

    static boolean spinning(Podcast_1589319566_08b9b72f89 screen) {
        // The refresh item's action view is expanded while a fetch is running and collapsed once
        // the list has arrived.
        return menuItem(screen, "refreshMenuItem").isActionViewExpanded();
    }

    /** Taps the row: the episode screen it opens. */
    Podcast_1589319566_08b9b72f89_Episode episode(Podcast_1589319566_08b9b72f89 screen, int position) {
        // The click only queues the episode screen's intent; the check on TRACK_INDEX confirms
        // that the tapped position is what gets passed on.
        row(screen, position).performClick();
        Intent open = shadowOf(app.app).getNextStartedActivity();
        assertEquals(position, open.getIntExtra("TRACK_INDEX", -1));
        return app.open(open);
    }

    /** Drags the seek bar to the position as a finger does. */
    void drag(View bar, int position) {
        // Calls the progress bar's internal setter with fromUser true and animate false, so the
        // change listener sees a user's move.
        ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, position),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        app.settle();
    }

    static boolean visible(android.app.Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // ---- jobs

    @Test
    public void showsTheFeedsEpisodesThenTheSavedListAtTheSamePlace() {
        // start rather than fromStart, so the services have not run yet and the spinning state can
        // be checked after a single step.
        Podcast_1589319566_08b9b72f89 screen = app.start(app.tapStart(TITLE));
        // Nothing saved yet: the manager is asked to fetch and parse the feed, and the refresh item spins.
        app.step();
        assertTrue(spinning(screen));
        app.settle();
        assertFalse(spinning(screen));
        assertEquals(List.of("Episode Three", "Episode Two", "Episode One"), rows(screen, R.id.title));
        assertEquals(List.of("Dec 9, 2026", "Dec 2, 2026", "Nov 25, 2026"), rows(screen, R.id.date));
        assertEquals(List.of("1:02:03", "4:05", "1:30"), rows(screen, R.id.duration));
        assertEquals(List.of("Streaming", "", ""), rows(screen, R.id.status));
        // Scrolling down by one row's height leaves row 1 as the first row fully visible; the list
        // should come back at that position next time.
        list(screen).scrollToPosition(0);
        list(screen).scrollBy(0, row(screen, 0).getHeight());
        app.back();
        assertTrue(app.app.getFileStreamPath(SAVED).exists());

        // Started again: the saved list, no fetch, scrolled as it was left.
        app.starts.clear();
        screen = app.fromStart(TITLE);
        assertFalse(app.starts.contains(EXPAND));
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals(1, ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        // fromStart settles, so the first fetch has finished before the refresh.
        Podcast_1589319566_08b9b72f89 screen = app.fromStart(TITLE);
        AudioItem before = ((PlaylistAdapter2) list(screen).getAdapter()).getItem(0);
        app.starts.clear();
        // Clicked on the shadow without settle, so the spinner is checked while the fetch is still
        // queued.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning(screen));
        app.settle();
        assertFalse(spinning(screen));
        assertTrue(app.starts.contains(EXPAND));
        // Compares identity: a new item object shows the list was rebuilt from a fresh fetch
        // rather than kept.
        assertTrue(before != ((PlaylistAdapter2) list(screen).getAdapter()).getItem(0));
        assertEquals(List.of("Episode Three", "Episode Two", "Episode One"), rows(screen, R.id.title));
    }

    @Test
    public void opensAnEpisodeAndGoesToTheCurrentOne() {
        Podcast_1589319566_08b9b72f89 screen = app.fromStart(TITLE);
        Podcast_1589319566_08b9b72f89_Episode episode = episode(screen, 1);
        assertEquals("Episode Two", text(episode, R.id.title_text));
        // Position 1 of 3 rows shows as 2 of 3, that is, the position plus one out of the row
        // count.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("The second episode.", text(episode, R.id.description_text));
        assertEquals("4:05", text(episode, R.id.time_total));
        assertEquals("", text(episode, R.id.status_text));

        // The fresh launch played the first episode: going to the current track shows it.
        app.menu(episode, R.id.goto_current_track);
        assertEquals("Episode Three", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals("1:02:03", text(episode, R.id.time_total));
    }

    @Test
    public void playsPausesSeeksStopsAndRewindsOnBothScreens() {
        Podcast_1589319566_08b9b72f89 screen = app.fromStart(TITLE);
        app.contextMenu(row(screen, 1), "Stream");
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals(EP2, player.getCurrentItem().uri);
        assertTrue(row(screen, 1).isActivated());
        assertFalse(row(screen, 0).isActivated());
        // Advances the main looper's clock by 2.5 s of playback; the display truncates this to
        // 0:02, and progress divided by 1000 gives 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        app.click(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        // The list shows where the player stands.
        assertEquals("0:02", text(screen, R.id.time_current));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's maximum is episode two's length in milliseconds, 245000, which is 4:05.
        assertEquals(245000, bar.getMax());
        assertEquals(2, bar.getProgress() / 1000);
        app.contextMenu(row(screen, 1), "Stop");
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        assertFalse(row(screen, 1).isActivated());

        Podcast_1589319566_08b9b72f89_Episode episode = episode(screen, 1);
        app.click(episode.findViewById(R.id.play));
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertTrue(visible(episode, R.id.pause));
        assertFalse(visible(episode, R.id.play));
        // 3.5 s of play shows as 0:03, again truncated to whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(episode, R.id.time_current));
        // Dragging to 60000 ms puts the player at 60 s, shown as 1:00.
        drag(episode.findViewById(R.id.seekbar), 60000);
        assertEquals(60, player.getPosition() / 1000);
        assertEquals("1:00", text(episode, R.id.time_current));
        app.click(episode.findViewById(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertTrue(visible(episode, R.id.play));
        app.menu(episode, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        // The stop clears the time shown on the episode screen, while the row below keeps the
        // stopped position.
        assertEquals("0:00", text(episode, R.id.time_current));

        // Back on the list the row shows where the episode was left, and playing it goes on from there.
        app.back();
        // The row shows the saved 1:00 even though the player's display was reset by the stop.
        assertEquals("Stopped · 1:00", text(row(screen, 1), R.id.status));
        app.contextMenu(row(screen, 1), "Stream");
        assertEquals(60, player.getPosition() / 1000);
        app.contextMenu(row(screen, 1), "Rewind");
        assertEquals(0, player.getPosition() / 1000);
        // After the rewind, the position the cache keeps for the episode is zero too.
        assertEquals(0, app.cache.get().getProgress(EP2));
    }

    @Test
    public void downloadsCancelsAndDeletesEpisodes() {
        Podcast_1589319566_08b9b72f89 screen = app.fromStart(TITLE);
        // Row 2 is EP1: its download completes during settle, and playback then uses the local
        // file.
        app.contextMenu(row(screen, 2), "Download and play");
        File one = new File(app.cache.get().getFilePath(EP1));
        assertTrue(one.exists());
        assertEquals("Playing", text(row(screen, 2), R.id.status));
        assertEquals(EP1, player.getCurrentItem().uri);
        assertTrue(player.isPlayingLocally());

        // On the episode screen: the download's progress, then the menu follows the state.
        Podcast_1589319566_08b9b72f89_Episode episode = episode(screen, 1);
        assertTrue(menuItem(episode, "downloadItem").isVisible());
        assertFalse(menuItem(episode, "deleteItem").isVisible());
        List<String> progress = new ArrayList<>();
        // A second receiver on the downloader's progress action records the status text each time
        // a progress broadcast arrives.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(text(episode, R.id.status_text));
            }
        };
        LocalBroadcastManager.getInstance(app.app).registerReceiver(watcher, filter);
        app.menu(episode, R.id.download);
        LocalBroadcastManager.getInstance(app.app).unregisterReceiver(watcher);
        // Exactly one progress broadcast arrives, carrying the full size.
        assertEquals(List.of("Downloading 16.04 kB of 16.04 kB"), progress);
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(new File(app.cache.get().getFilePath(EP2)).exists());
        assertFalse(menuItem(episode, "downloadItem").isVisible());
        assertTrue(menuItem(episode, "deleteItem").isVisible());

        // A download that cannot be deleted (a folder with a file in it): the screen says why.
        File two = new File(app.cache.get().getFilePath(EP2));
        // Replacing the file with a folder that has a file in it makes the delete fail, because
        // File.delete cannot remove a non-empty directory.
        two.delete();
        assertTrue(new File(two, "inside").mkdirs());
        app.menu(episode, R.id.delete);
        assertEquals("Error: " + app.app.getString(R.string.unable_to_delete_file, two.getPath()),
                text(episode, R.id.status_text));
        // Once the folder is empty again, the same delete succeeds.
        new File(two, "inside").delete();
        app.menu(episode, R.id.delete);
        assertFalse(two.exists());
        assertEquals("Download deleted", text(episode, R.id.status_text));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());

        // A download cancelled while it waits.
        app.choose(episode.findViewById(R.id.play), "Download");
        assertEquals("Waiting to download", text(episode, R.id.status_text));
        assertTrue(menuItem(episode, "cancelDownloadItem").isVisible());
        // The menu's settle delivers the cancel in the same step as the request, before the
        // worker's paused looper runs, so nothing is cached.
        app.menu(episode, R.id.cancel_download);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
        assertFalse(app.cache.get().isCached(EP2));

        app.back();
        // Reset so that the next assertion can only see the toast from this delete.
        ShadowToast.reset();
        app.contextMenu(row(screen, 2), "Delete the download");
        assertFalse(one.exists());
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheEpisodes() {
        Podcast_1589319566_08b9b72f89 screen = app.fromStart(TITLE);
        // The list's share names the current track, which is the auto-played EP3, without the host
        // and podcast details that a row's share adds.
        app.menu(screen, R.id.share);
        assertEquals("Listening to Episode Three " + EP3, app.shared());
        app.contextMenu(row(screen, 1), "Share");
        String two = "Listening to Episode Two (Test Host, Test Podcast One, Dec 2, 2026) " + EP2;
        assertEquals(two, app.shared());
        // The episode screen's share gives the same text as that episode's row.
        app.menu(episode(screen, 1), R.id.share);
        assertEquals(two, app.shared());
    }

    @Test
    public void repeatShuffleSettingsAndUp() {
        Podcast_1589319566_08b9b72f89 screen = app.fromStart(TITLE);
        // The repeat button cycles off, this track, all tracks; the menu sets any mode; the choice is stored.
        app.click(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        app.click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        app.click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        app.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        // The chosen mode is stored by name in the shared preferences under that file name.
        assertEquals("ALL_TRACKS", app.app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
        // Shuffle: the button turns it on and off, and says so; the menu sets it.
        app.click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        app.click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        app.menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        app.menu(screen, R.id.preferences);
        // The preferences screen is only started, not opened; reading the intent consumes it.
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
        // "Download it first": the episode screen's play fetches the episode, and plays the downloaded copy.
        PreferenceManager.getDefaultSharedPreferences(app.app).edit().putString("playback_mode", "DOWNLOAD_AND_PLAY").commit();
        app.menu(screen, R.id.stop);
        Podcast_1589319566_08b9b72f89_Episode episode = episode(screen, 1);
        app.click(episode.findViewById(R.id.play));
        assertTrue(app.cache.get().isCached(EP2));
        assertEquals(EP2, player.getCurrentItem().uri);
        assertTrue(player.isPlayingLocally());

        app.back();
        app.menu(screen, android.R.id.home);
        // Up starts the start screen and finishes this list screen.
        Intent up = shadowOf(app.app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoPlaysAFreshLaunchButNotWhenReopenedFromThePlayer() {
        app.fromStart(TITLE);
        // A fresh launch from the start screen plays row 0, EP3, with no tap.
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals(EP3, player.getCurrentItem().uri);
        // A second list screen opened with a plain intent; streaming row 1 then makes EP2 the
        // playing episode.
        Podcast_1589319566_08b9b72f89 screen = app.open(new Intent(app.app, Podcast_1589319566_08b9b72f89.class));
        app.contextMenu(row(screen, 1), "Stream");

        // The player's notification reopens the list on the episode playing, and starts nothing.
        NotificationManager notifications = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification that has a content intent and reads the intent saved in its
        // PendingIntent.
        Intent reopen = shadowOf(shadowOf(notifications).getAllNotifications().stream().filter(n -> n.contentIntent != null).findFirst().get().contentIntent).getSavedIntent();
        // Cleared so that the PLAY check covers only the reopen.
        app.starts.clear();
        screen = app.open(reopen);
        assertFalse(app.starts.contains(P + "audio.action.PLAY"));
        assertEquals(EP2, player.getCurrentItem().uri);
        assertTrue(row(screen, 1).isActivated());

        // A launch that names a track plays it when the player is free.
        app.menu(screen, R.id.stop);
        // AutoPlayTrack is a row position: 2 is EP1.
        app.open(new Intent(app.app, Podcast_1589319566_08b9b72f89.class).putExtra("AutoPlayTrack", 2));
        assertEquals(EP1, player.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
    }

    // ---- rules

    @Test
    public void rowMenusFollowTheDownloadAndThePlayer() {
        Podcast_1589319566_08b9b72f89 screen = app.fromStart(TITLE);
        // Stops the auto-played track, so row 1's menu starts from an idle player.
        app.menu(screen, R.id.stop);
        AudioCacheService cache = app.cache.get();
        // not downloaded: idle, queued, downloading, streaming, paused
        assertEquals(List.of("Download and play", "Download", "Stream", "Share"), app.contextMenu(row(screen, 1)));
        // The cache status is set directly, so the menus change without any download running.
        cache.setStatus(EP2, CacheItem.Status.QUEUED);
        assertEquals(List.of("Stream", "Share"), app.contextMenu(row(screen, 1)));
        cache.setStatus(EP2, CacheItem.Status.DOWNLOADING);
        assertEquals(List.of("Cancel the download", "Share"), app.contextMenu(row(screen, 1)));
        // Status NONE puts the row back to the not-downloaded state before streaming.
        cache.setStatus(EP2, CacheItem.Status.NONE);
        app.contextMenu(row(screen, 1), "Stream");
        assertEquals(List.of("Download", "Pause", "Stop", "Rewind", "Share"), app.contextMenu(row(screen, 1)));
        app.contextMenu(row(screen, 1), "Pause");
        assertEquals(List.of("Download and play", "Download", "Stream", "Stop", "Rewind", "Share"),
                app.contextMenu(row(screen, 1)));
        // downloaded: idle (with a saved position), playing
        app.contextMenu(row(screen, 2), "Download");
        assertEquals(List.of("Play", "Delete the download", "Share"), app.contextMenu(row(screen, 2)));
        // A saved position of 5000 ms on the downloaded episode adds Rewind to its menu.
        cache.setProgress(EP1, 5000);
        assertEquals(List.of("Play", "Rewind", "Delete the download", "Share"), app.contextMenu(row(screen, 2)));
        app.contextMenu(row(screen, 2), "Play");
        assertEquals(List.of("Pause", "Stop", "Rewind", "Delete the download", "Share"), app.contextMenu(row(screen, 2)));
    }

    /** Saves the feed's list with its fetch time moved back by the hours. */
    void age(int hours) throws Exception {
        // Reads the saved list back, moves its fetch time, and writes it to the same file.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app.app, SAVED);
        Playlist saved = loader.getPlaylist(app.app);
        // The arithmetic is done in long milliseconds: 23 hours is 82,800,000 ms.
        saved.timestamp = System.currentTimeMillis() - hours * 3600000L;
        new Playlist.PlaylistLoader(saved).save(app.app, SAVED);
    }

    @Test
    public void aSavedListIsUsedForADay() throws Exception {
        // The first launch fetches and saves the list; back lets the next launch open as new.
        app.fromStart(TITLE);
        app.back();
        // 23 hours old: the saved list is still used and nothing is fetched.
        age(23);
        app.starts.clear();
        app.fromStart(TITLE);
        assertFalse(app.starts.contains(EXPAND));
        app.back();
        // 25 hours old: the saved list has expired and the feed is fetched again.
        age(25);
        app.starts.clear();
        app.fromStart(TITLE);
        assertTrue(app.starts.contains(EXPAND));
    }

    @Test
    public void datesAndSizesAsTheScreensShowThem() throws Exception {
        // A date two hours ago in the same pattern with the US locale; the other three dates are
        // an ISO-style day, text that cannot be read as a date, and none.
        String twoHoursAgo = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(System.currentTimeMillis() - 2 * 3600000L));
        String[] dates = {twoHoursAgo, "2026-11-03", "in the spring", null};
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < dates.length; i++) {
            AudioItem item = new AudioItem("http://localhost:8099/podcast1/episode" + (i + 1) + ".wav", "Episode", "",
                    AudioItem.TrackType.FILE);
            item.date = dates[i];
            items.add(item);
        }
        // Saved with the current time as its fetch time, so the launch uses these four items and
        // does not fetch the feed.
        Playlist playlist = new Playlist("Podcast_1589319566_08b9b72f89/podcast_playlist_6", items);
        playlist.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app.app, SAVED);

        // The rows show the day, the episode screen how long ago; a date that cannot be read as it is.
        Podcast_1589319566_08b9b72f89 screen = app.fromStart(TITLE);
        // Row 0 is skipped because its day depends on the clock; an unreadable date is shown as it
        // stands, and a missing one as "".
        assertEquals(List.of("Nov 3, 2026", "in the spring", ""), rows(screen, R.id.date).subList(1, 4));
        List<String> shown = new ArrayList<>();
        for (int i : new int[] {0, 2, 3}) {
            shown.add(text(episode(screen, i), R.id.date_text));
            app.back();
        }
        // The episode screen shows row 0's date relative to now: two hours ago.
        assertEquals(List.of("2 hr. ago", "in the spring", ""), shown);

        // Download progress: with the size known, and without.
        Podcast_1589319566_08b9b72f89_Episode episode = episode(screen, 0);
        // The same intent is sent twice; the second putExtra replaces TOTAL_BYTES.
        Intent progress = new Intent(P + "FileDownloader.broadcast.PROGRESS").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", EP1).putExtra(P + "extra.PROGRESS_BYTES", 1500000L);
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(progress.putExtra(P + "extra.TOTAL_BYTES", 4000000L));
        // The test sends the broadcast itself, and settle lets the main looper deliver it to the
        // screen.
        app.settle();
        // Sizes use 1,000,000 bytes to the MB: 1500000 bytes shows as 1.50 MB and 4000000 as 4.00
        // MB.
        assertEquals("Downloading 1.50 MB of 4.00 MB", text(episode, R.id.status_text));
        assertTrue(visible(episode, R.id.download_progress));
        // A total of 0 means the size is unknown, so only the amount downloaded so far is shown.
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(progress.putExtra(P + "extra.TOTAL_BYTES", 0L));
        app.settle();
        assertEquals("Downloading 1.50 MB", text(episode, R.id.status_text));
    }
}
