package com.ixlerel.dev17782.app715443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The second podcast reached from the start screen: its list, its episode screen, with the player, the episode
 * cache and the playlist manager run as Android runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2Test {
    static final String P = "com.ixlerel.dev17782.app715443.";
    /** The feed's episodes: row 0 is Part Two (10:00), row 1 Part One (5:00). */
    static final String EP1 = "http://localhost:8099/podcast2/episode1.wav";
    static final String EP2 = "http://localhost:8099/podcast2/episode2.wav";

    Application app;
    ServiceController<AudioService> player;
    ServiceController<AudioCacheService> cache;
    Podcast_1589319728_ee42ff93bf list;
    Podcast_1589319728_ee42ff93bf_Episode episode;
    /** The screens opened, closed after the test (the broadcast manager outlives it). */
    final List<ActivityController<?>> screens = new ArrayList<>();
    /** The IntentServices started so far, one each as on Android. */
    final Map<String, IntentService> workers = new HashMap<>();
    BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        StationServer.start(8099);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : new String[] {"audio_cache.dat", "Podcast_1589319728_ee42ff93bf_cache.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        cache = Robolectric.buildService(AudioCacheService.class).create();
        for (String uri : new String[] {EP1, EP2}) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(uri.equals(EP1) ? 300000 : 600000, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.get().getTargetPath(uri)), info);
        }
        // The screens bind the cache with its START action, the player binds it without one; all other binds
        // reach the player.
        for (Intent bind : new Intent[] {new Intent(P + "AudioCache.action.START"), new Intent()}) {
            bind.setClass(app, AudioCacheService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, AudioCacheService.class), cache.get().onBind(bind));
        }
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        StationServer.stop();
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (IntentService service : workers.values()) {
            service.onDestroy();
        }
        player.destroy();
        cache.destroy();
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** Opens the podcast from the start screen, as a user does, and lets its list load. */
    void open() {
        open(fromStartScreen());
    }

    /** The start screen's section that opens the podcast, tapped. */
    Intent fromStartScreen() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        screens.add(start);
        ListView sections = start.get().findViewById(R.id.sections);
        for (int i = 0; i < sections.getCount(); i++) {
            if ("Test Podcast Two".equals(sections.getItemAtPosition(i))) {
                sections.performItemClick(null, i, i);
            }
        }
        return shadowOf(app).getNextStartedActivity();
    }

    ActivityController<Podcast_1589319728_ee42ff93bf> show(Intent intent) {
        ActivityController<Podcast_1589319728_ee42ff93bf> screen =
                Robolectric.buildActivity(Podcast_1589319728_ee42ff93bf.class, intent).setup();
        screens.add(screen);
        list = screen.get();
        return screen;
    }

    void open(Intent intent) {
        show(intent);
        settle();
    }

    /** Taps a row of the list and shows the episode screen it opens. */
    void openEpisode(int row) {
        row(row).performClick();
        showEpisode(shadowOf(app).getNextStartedActivity());
    }

    void showEpisode(Intent intent) {
        assertEquals(Podcast_1589319728_ee42ff93bf_Episode.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast_1589319728_ee42ff93bf_Episode> screen =
                Robolectric.buildActivity(Podcast_1589319728_ee42ff93bf_Episode.class, intent).setup();
        screens.add(screen);
        episode = screen.get();
        settle();
    }

    /**
     * Runs the services started so far and delivers what they send; true if there were any. As on Android, an
     * IntentService gets all its start commands before its worker runs (a cancel can overtake a download).
     */
    boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        Set<IntentService> working = new LinkedHashSet<>();
        for (Intent i : started) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.get().onStartCommand(i, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists binds too; the player's (no action) starts nothing.
                if (i.getAction() != null) {
                    cache.get().onStartCommand(i, 0, 1);
                }
            } else {
                IntentService service = workers.get(name);
                if (service == null) {
                    try {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create().get();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    workers.put(name, service);
                    // Its worker runs only when the test says so.
                    shadowOf(worker(service)).pause();
                }
                service.onStartCommand(i, 0, 1);
                working.add(service);
            }
        }
        for (IntentService service : working) {
            shadowOf(worker(service)).idle();
            // Done with all it was given, it stops itself and goes.
            if (shadowOf(service).isStoppedBySelf() && workers.values().remove(service)) {
                service.onDestroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return !started.isEmpty();
    }

    static Looper worker(IntentService service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    void settle() {
        while (step()) {
        }
    }

    void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        settle();
    }

    RecyclerView rows() {
        return list.findViewById(R.id.recycler);
    }

    View row(int row) {
        return rows().findViewHolderForAdapterPosition(row).itemView;
    }

    String row(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** The options menu as it is shown now. */
    static Menu optionsMenu(Activity screen) {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getOptionsMenu();
    }

    /** Long-presses the view and picks the context menu entry with this title. */
    void contextMenu(View view, String entry) {
        view.performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    String sharedText() {
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    boolean spinning() {
        return shadowOf(list).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    // ---- jobs

    @Test
    @Config(qualifiers = "h220dp")
    public void showsTheFetchedEpisodesThenTheSavedOnes() throws Exception {
        ActivityController<Podcast_1589319728_ee42ff93bf> first = show(fromStartScreen());
        // Nothing saved yet: the manager's load fails and the screen has the feed fetched, with the spinner.
        step();
        assertTrue(spinning());
        settle();
        assertFalse(spinning());
        assertEquals("Test Podcast Two", list.getTitle());
        assertEquals(2, rows().getAdapter().getItemCount());
        assertEquals("Second Show, Part Two", row(0, R.id.title));
        assertEquals("Dec 14, 2026", row(0, R.id.date));
        assertEquals("10:00", row(0, R.id.duration));
        assertEquals("Second Show, Part One", row(1, R.id.title));
        assertEquals("5:00", row(1, R.id.duration));
        assertTrue(app.getFileStreamPath("Podcast_1589319728_ee42ff93bf_playlist.json").exists());

        // A downloaded episode shows so in its row once the list is back in front.
        openEpisode(1);
        menu(episode, R.id.download);
        screens.remove(screens.size() - 1).pause().stop().destroy();
        first.restart().start().resume();
        settle();
        assertEquals("Downloaded", row(1, R.id.status));
        assertEquals("", row(0, R.id.status));
        // The list is left scrolled down to the second episode (on a screen too low for both).
        rows().scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();
        screens.remove(first);

        // Within a day the saved list is shown, without the feed's host.
        StationServer.stop();
        open();
        assertFalse(spinning());
        assertEquals(2, rows().getAdapter().getItemCount());
        assertEquals("Second Show, Part One", row(1, R.id.title));
        assertEquals("Downloaded", row(1, R.id.status));
        assertEquals(1, ((LinearLayoutManager) rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        open();
        Playlist shown = ReflectionHelpers.getField(rows().getAdapter(), "playlist");
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        settle();
        assertFalse(spinning());
        Playlist fetched = ReflectionHelpers.getField(rows().getAdapter(), "playlist");
        assertNotSame(shown, fetched);
        assertEquals(2, fetched.size());
        // The player goes on with the fetched list.
        assertSame(fetched, player.get().getPlaylist());
        assertEquals(EP2, player.get().getCurrentItem().uri);
    }

    @Test
    public void opensAnEpisodeAndGoesToTheCurrentOne() {
        open();
        openEpisode(1);
        assertEquals("Second Show, Part One", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(shown(episode, R.id.date_text));
        assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).startsWith("Dec 7"));
        assertEquals("Part one.", text(episode, R.id.description_text));
        assertEquals("5:00", text(episode, R.id.time_total));
        assertEquals("", text(episode, R.id.status_text));

        // The first episode plays (started with the list): the screen goes to it.
        assertTrue(optionsMenu(episode).findItem(R.id.goto_current_track).isVisible());
        menu(episode, R.id.goto_current_track);
        assertEquals("Second Show, Part Two", text(episode, R.id.title_text));
        assertEquals("1 of 2", text(episode, R.id.track_text));
        assertEquals("10:00", text(episode, R.id.time_total));
        assertTrue(shown(episode, R.id.pause));
        assertFalse(optionsMenu(episode).findItem(R.id.goto_current_track).isVisible());

        // And so does the list.
        menu(list, R.id.goto_current_track);
        Intent current = shadowOf(app).getNextStartedActivity();
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));
        showEpisode(current);
        assertEquals("Second Show, Part Two", text(episode, R.id.title_text));
    }

    @Test
    public void streamsPausesSeeksRewindsAndStopsAnEpisode() {
        open();
        openEpisode(1);
        assertTrue(shown(episode, R.id.play));
        contextMenu(episode.findViewById(R.id.buttons), "Stream");
        assertEquals(EP1, player.get().getCurrentItem().uri);
        assertTrue(player.get().isStreaming());
        assertTrue(shown(episode, R.id.pause));
        assertFalse(shown(episode, R.id.play));
        idle(3.5);
        assertEquals("0:03", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(player.get().isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertTrue(shown(episode, R.id.play));

        // A drag of the bar moves the episode and keeps the place.
        SeekBar bar = episode.findViewById(R.id.seekbar);
        assertEquals(300000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        settle();
        assertEquals(60000, player.get().getPosition());
        assertEquals("1:00", text(episode, R.id.time_current));
        assertEquals(60000, cache.get().getProgress(EP1));

        episode.findViewById(R.id.play).performClick();
        settle();
        assertTrue(player.get().isPlaying());
        assertTrue(player.get().getPosition() >= 60000);

        menu(episode, R.id.rewind);
        assertTrue(player.get().getPosition() < 1000);
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(0, cache.get().getProgress(EP1));

        menu(episode, R.id.stop);
        assertTrue(player.get().isStopped());
        assertTrue(shown(episode, R.id.play));
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void resumesAnEpisodeWhereItWasLeft() {
        open();
        openEpisode(0);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
        settle();
        screens.remove(screens.size() - 1).pause().stop().destroy();
        contextMenu(row(1), "Stream");
        assertEquals(EP1, player.get().getCurrentItem().uri);

        // Back on the first episode: its bar is where it was left, and Play goes on from there.
        openEpisode(0);
        assertEquals("1:30", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        settle();
        assertEquals(EP2, player.get().getCurrentItem().uri);
        assertTrue(player.get().getPosition() >= 90000);

        // So does the list's Play for an episode with a saved place.
        contextMenu(row(1), "Stream");
        idle(20);
        contextMenu(row(1), "Pause");
        contextMenu(row(0), "Stream");
        contextMenu(row(1), "Stream");
        assertTrue(player.get().getPosition() >= 20000);
    }

    @Test
    public void downloadsCancelsAndDeletesEpisodes() {
        open();
        openEpisode(1);
        final List<String> progress = new ArrayList<>();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // after the screen's own receiver: what it shows for each step of the download
                progress.add(text(episode, R.id.status_text));
            }
        };
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        assertTrue(optionsMenu(episode).findItem(R.id.download).isVisible());
        menu(episode, R.id.download);
        assertFalse(progress.isEmpty());
        assertTrue(progress.get(0), progress.get(0).startsWith("Downloading "));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(cache.get().isCached(EP1));
        Menu menu = optionsMenu(episode);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());

        menu(episode, R.id.delete);
        assertEquals("Download deleted", text(episode, R.id.status_text));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.get().isCached(EP1));
        assertTrue(optionsMenu(episode).findItem(R.id.download).isVisible());

        // Download and play from the list: the episode plays from its download.
        contextMenu(row(1), "Download and play");
        assertTrue(cache.get().isCached(EP1));
        assertEquals(EP1, player.get().getCurrentItem().uri);
        assertTrue(player.get().isPlayingLocally());
        contextMenu(row(1), "Delete the download");
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", row(1, R.id.status));

        // A download cancelled before it runs.
        shadowOf(episode).clickMenuItem(R.id.download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Waiting to download", text(episode, R.id.status_text));
        assertTrue(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
        menu(episode, R.id.cancel_download);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
        assertFalse(cache.get().isCached(EP1));
        assertEquals("Download cancelled", row(1, R.id.status));
    }

    @Test
    public void sharesThePlayingEpisodeAndOneEpisode() {
        open();
        menu(list, R.id.share);
        assertEquals("Listening to Second Show, Part Two " + EP2, sharedText());
        contextMenu(row(1), "Share");
        String text = sharedText();
        assertTrue(text, text.startsWith("Listening to Second Show, Part One (Other Host, Test Podcast Two, Dec 7"));
        assertTrue(text, text.endsWith(") " + EP1));

        openEpisode(1);
        menu(episode, R.id.share);
        assertEquals(text, sharedText());
    }

    @Test
    public void repeatShuffleSettingsAndUp() {
        open();
        contextMenu(row(1), "Stream");
        menu(list, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
        // The last episode runs on into the first.
        idle(301);
        assertEquals(EP2, player.get().getCurrentItem().uri);
        assertTrue(player.get().isPlaying());
        menu(list, R.id.repeat_mode_single);
        idle(601);
        assertEquals(EP2, player.get().getCurrentItem().uri);
        assertTrue(player.get().isPlaying());
        menu(list, R.id.repeat_mode_off);
        idle(601);
        assertEquals(EP1, player.get().getCurrentItem().uri);

        // Shuffle, as the screen has it, changes nothing.
        menu(list, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());

        menu(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        openEpisode(1);
        menu(episode, android.R.id.home);
        assertTrue(episode.isFinishing());
        menu(list, android.R.id.home);
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void autoPlaysAtAFreshLaunchOnly() {
        open();
        // A fresh launch plays the first episode.
        assertEquals(EP2, player.get().getCurrentItem().uri);
        assertTrue(player.get().isPlaying());
        contextMenu(row(0), "Pause");

        // The player's notification leads back to the list, which leaves the player as it is.
        Notification notification = shadowOf(player.get()).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(back.getBooleanExtra("fromNotification", false));
        open(back);
        assertEquals(Podcast_1589319728_ee42ff93bf.class, list.getClass());
        assertTrue(player.get().isPaused());

        // Neither does a recreated list.
        ActivityController<?> shown = screens.get(screens.size() - 1);
        shown.recreate();
        list = (Podcast_1589319728_ee42ff93bf) shown.get();
        settle();
        assertTrue(player.get().isPaused());

        // A launch that names an episode plays that one, the player being stopped.
        menu(list, R.id.stop);
        open(new Intent(app, Podcast_1589319728_ee42ff93bf.class).putExtra("AutoPlayTrack", 1));
        assertEquals(EP1, player.get().getCurrentItem().uri);
        assertTrue(player.get().isPlaying());
    }
}
