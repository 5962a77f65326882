/*
 * Drives AudioService under Robolectric through the same intents, binds and broadcasts the screens
 * use, with ShadowMediaPlayer in place of real playback. setUp gives each test source a known
 * duration and a 100 ms preparation delay, records the shadow of every player created and collects
 * the service's local broadcasts into received. Each test first calls startService, which creates
 * and binds the service and optionally hands it a playlist, then drives it with play or send.
 * Between steps, idle or elapse runs the main looper so that preparation, playback progress and
 * posted broadcasts actually happen. Assertions read the collected broadcasts through events and
 * last, and the current source through assertSource.
 */
package com.ixlerel.dev17782.app715443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix that every action and extra key below is built from, for example P +
     * "broadcast.ERROR".
     */
    static final String P = "com.ixlerel.dev17782.app715443.";
    /**
     * Playlist id given to every list built by playlist(), so the saved file and the PLAYLIST_ID
     * extra name the same list.
     */
    static final String ID = "Podcast_1589319566_08b9b72f89/podcast_playlist_6";
    static final String FILE = "Podcast_1589319566_08b9b72f89_playlist.json";
    static final String EP1 = "http://localhost:8099/podcast1/episode1.wav";
    static final String EP2 = "http://localhost:8099/podcast1/episode2.wav";
    static final String EP3 = "http://localhost:8099/podcast1/episode3.wav";
    /**
     * The only source that playlist() marks with type "stream"; all others are "file".
     */
    static final String STREAM = "http://localhost:8099/stream";

    Application app;
    ServiceController<AudioService> controller;
    AudioService audio;
    /**
     * Every broadcast in arrival order; only unplayableSourceReportsErrorAndStops clears it, so
     * indices into events() count from the start of a test.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * One shadow per MediaPlayer created, in order, so the last entry is the player the service is
     * using now.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Durations of 10, 20 and 30 seconds; the timings in
        // trackEndAdvancesByRepeatAndShuffleModes are traced from them.
        media(EP1, 10000);
        media(EP2, 20000);
        media(EP3, 30000);
        media(STREAM, Integer.MAX_VALUE); // a live stream never ends
        // Catches every MediaPlayer the service creates, so tests can check its data source and
        // count how many were made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "ERROR"})
            filter.addAction(P + "broadcast." + a);
        // An intent matches only if all its categories are in the filter, so adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The cache map is registered statically, so it is unregistered after each test to keep
        // the cache test's map out of the others.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    // ---- helpers: the service is started and bound as the screens do it

    static void media(String source, int duration) {
        // The second argument is the preparation delay: a prepared source reports Playing only
        // after elapse(100).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(duration, 100));
    }

    static Playlist playlist(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // The title is the last path segment, so ".../episode2.wav" becomes "episode2.wav",
            // the now-playing text the tests expect.
            titles[i] = files[i].substring(files[i].lastIndexOf('/') + 1);
            types[i] = files[i].equals(STREAM) ? "stream" : "file";
        }
        // No descriptions are given, so the description array is empty.
        return new Playlist.PlaylistBuilder(ID, "Podcast").addTracks(files, titles, new String[0], types).build();
    }

    void startService(Playlist list) {
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 2);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The service instance is taken from the binder onBind returns, as a bound screen would
        // reach it.
        audio = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        // Runs whatever creation and binding posted to the main looper before the playlist is set.
        idle();
        if (list != null) {
            audio.setPlaylist(list);
            audio.playerType = 2;
        }
    }

    void send(String action) {
        // Delivers the action as a start command with flags 0 and startId 1, then runs what it
        // posted.
        controller.withIntent(new Intent(action, null, app, AudioService.class)).startCommand(0, 1);
        idle();
    }

    void play(int index, int seekTo) {
        // The play action carries the track index and the position to start from in milliseconds.
        controller.withIntent(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.SEEK_TO", seekTo)
                .putExtra(P + "extra.PLAYER_TYPE", 2)).startCommand(0, 1);
        idle();
    }

    /** The next service started (binds count too) of this class. */
    Intent started(Class<?> service) {
        // Each call to getNextStartedService takes one intent off the queue, so intents for other
        // services are skipped and consumed.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName()))
                return i;
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    static void idle() {
        // Runs only tasks already due; elapse advances the clock, which is what moves preparation
        // and playback positions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void elapse(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts received so far, as "ACTION" or "STATE_CHANGED:State", and forgets them. */
    List<String> events() {
        List<String> list = new ArrayList<>();
        for (Intent i : received) {
            // Strips the prefix and "broadcast.", leaving for example "STATE_CHANGED".
            String action = i.getAction().substring((P + "broadcast.").length());
            list.add(action.equals("STATE_CHANGED") ? action + ":" + i.getStringExtra(P + "extra.STATE") : action);
        }
        return list;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent i : received)
            if (i.getAction().equals(P + "broadcast." + action))
                found = i;
        return found;
    }

    void assertSource(String expected) {
        // Compares against the most recently created player only.
        assertEquals(DataSource.toDataSource(expected), players.get(players.size() - 1).getDataSource());
    }

    // ---- jobs

    @Test
    public void playIntentPlaysTrackFromSeekPositionAndTellsTheScreens() {
        startService(playlist(EP1, EP2));
        play(1, 4000);
        // Right after the play intent the track is only preparing, so no Playing state yet.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing"), events());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("episode2.wav", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        Intent state = last("STATE_CHANGED");
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(EP2, ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        // Position reads -1 while the player is still preparing.
        assertEquals(-1, audio.getPosition());

        // The 100 ms preparation delay passes and the player starts; the Playing broadcast is the
        // fourth one since the test began.
        elapse(100);
        assertEquals("STATE_CHANGED:Playing", events().get(3));
        assertTrue(audio.isPlaying() && audio.isStreaming() && audio.isPlayerReady());
        assertSource(EP2);
        assertEquals(1, audio.currentIndex);
        assertEquals(AudioService.PlayerState.Playing, audio.getPlaylist().playerState);
        assertEquals(20000, audio.getDuration());
        elapse(1000);
        // Started at the 4000 ms seek and played 1000 ms: 4000 + 1000 = 5000.
        assertEquals(5000, audio.getPosition());
        assertEquals("episode2.wav", audio.getNowPlayingText());
    }

    @Test
    public void pauseResumeSeekAndStopKeepTheScreensInStep() {
        startService(playlist(EP1, EP2));
        play(0, 0);
        elapse(100);
        // A seek while playing broadcasts POSITION_CHANGED with the new position and the playing
        // source.
        audio.seekTo(3000);
        idle();
        Intent position = last("POSITION_CHANGED");
        assertEquals(3000, position.getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(EP1, position.getStringExtra(P + "extra.FILE"));

        elapse(500);
        send(audio.getPauseAction());
        assertEquals("STATE_CHANGED:Paused", events().get(events().size() - 1));
        // Seeked to 3000 and played 500 ms more, so the pause reports 3500.
        assertEquals(3500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        elapse(5000);
        // While paused, 5000 ms of clock time leave the position unchanged.
        assertEquals(3500, audio.getPosition());

        play(0, 0); // the list's play entry on the paused track, with the stored progress
        assertEquals("STATE_CHANGED:Playing", events().get(events().size() - 1));
        // Resuming the paused track reuses the existing player rather than creating a new one.
        assertEquals(1, players.size());
        elapse(1000);
        // 3500 stored on pause plus 1000 ms of playback.
        assertEquals(4500, audio.getPosition());

        send(audio.getStopAction());
        assertEquals("STATE_CHANGED:Stopped", events().get(events().size() - 1));
        assertTrue(audio.isStopped());
        assertEquals(-1, audio.getPosition());
        // Stopping removes the foreground notification.
        assertNull(shadowOf(audio).getLastForegroundNotification());
    }

    @Test
    public void previousAndNextMoveThroughThePlaylist() {
        startService(playlist(EP1, EP2, EP3));
        play(1, 0);
        // From index 1 the next action moves to 2.
        send(audio.getNextAction());
        assertEquals(2, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        elapse(100);
        assertSource(EP3);
        // Two previous actions step back 2 to 1 to 0.
        send(audio.getPreviousAction());
        send(audio.getPreviousAction());
        elapse(100);
        assertEquals(0, audio.currentIndex);
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void notificationWhilePlayingOpensThePlaylistScreen() {
        startService(playlist(EP1));
        play(0, 0);
        elapse(100);
        // While playing the service is in the foreground, with the track title in the
        // notification.
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("episode1.wav", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's content intent targets the class named by the prefix plus the first
        // part of ID.
        assertEquals(P + "Podcast_1589319566_08b9b72f89", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playPendingIntentLoadsThePlaylistFirst() throws Exception {
        // saved by the screen; since the download began the feed gained an episode at the top
        new Playlist.PlaylistLoader(playlist(EP3, EP1, EP2)).save(app, FILE);
        // No playlist is handed over, so the service must load one from the play intent's extras.
        startService(null);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 2)
                .putExtra(P + "extra.PLAYLIST_ID", ID).putExtra(P + "extra.TITLE", "episode2.wav")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast_1589319566_08b9b72f89_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(),
                        Podcast_1589319566_08b9b72f89_PlaylistManager.createLoadIntent(app, FILE), 0));
        // Sending the pending intent only records a started service; the next line delivers it to
        // the service.
        PendingIntent.getService(app, RequestCodes.next(), play, 0).send();
        controller.withIntent(started(AudioService.class)).startCommand(0, 1);
        idle();
        // The playlist is still null until the manager's load runs.
        assertNull(audio.getPlaylist());

        Intent load = started(Podcast_1589319566_08b9b72f89_PlaylistManager.class);
        // The load intent is handled synchronously on the test thread, then idle delivers the
        // result to the service.
        Robolectric.buildService(Podcast_1589319566_08b9b72f89_PlaylistManager.class, load).create().get()
                .onHandleIntent(load);
        idle();
        assertEquals(ID, audio.getPlaylist().id);
        // The intent asked for index 1, but in the saved order EP3, EP1, EP2 the title
        // "episode2.wav" is at index 2, and the service ends on index 2.
        assertEquals(2, audio.currentIndex);
        elapse(100);
        assertSource(EP2);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void unplayableSourceReportsErrorAndStops() {
        // Setting EP2 as the data source will throw this exception.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP2), new IOException("no such file"));
        startService(playlist(EP1, EP2));
        play(1, 0);
        // The error message names the track that failed.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("episode2.wav"));
        assertEquals("STATE_CHANGED:Stopped", events().get(events().size() - 1));
        assertTrue(audio.isStopped());

        // an error while playing ends the same way
        ShadowMediaPlayer.MediaInfo info = new MediaInfo(10000, 0);
        // Schedules a player error 2000 ms into playback.
        info.scheduleErrorAtOffset(2000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), info);
        // Cleared so that events() lists only the second run.
        received.clear();
        play(0, 0);
        elapse(2000);
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing", "ERROR", "STATE_CHANGED:Stopped"), events());
        assertFalse(audio.isActive());
    }

    // ---- rules

    @Test
    public void trackEndAdvancesByRepeatAndShuffleModes() {
        Playlist list = playlist(EP1, EP2);
        startService(list);
        play(1, 0);
        // EP2 lasts 20000 ms after 100 ms of preparation, so it ends at 20100; with repeat off
        // nothing follows.
        elapse(20200); // OFF: the last track ends the playback
        assertTrue(audio.isStopped());
        assertEquals(1, audio.currentIndex);

        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1, 0);
        // EP1 is then mid-preparation, 50 ms into its 100 ms delay.
        elapse(20150); // ended at 20100 after start, the first track prepares
        assertEquals(0, audio.currentIndex);
        elapse(100);
        assertTrue(audio.isPlaying());

        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // EP1 started at 20200 and lasts 10000, so it ends at 30200 and prepares again until
        // 30300; the next 100 ms reach 30350, just after the restart.
        elapse(10000);
        elapse(100);
        assertEquals(0, audio.currentIndex);
        assertTrue(audio.isPlaying() && audio.getPosition() < 100);

        audio.setRepeatMode(Playlist.RepeatMode.OFF);
        // The shuffle mode is set on the playlist object the service holds.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        elapse(10000);
        // With two tracks and repeat off, the test expects the end of track 0 to move to index 1.
        assertEquals(1, audio.currentIndex);
    }

    @Test
    public void sourceIsTheDownloadedCopyWhenTheCacheIsEnabledAndHoldsItElseTheNetwork() {
        // External storage is reported as mounted so the cache service can give file paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A map with one entry, EP1, marked as cached under the file name "ep1.wav".
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setFileName(EP1, "ep1.wav");
        map.setCached(EP1, true);
        AudioCacheService.registerMap("audio_cache.dat", map);
        cache.switchCache("audio_cache.dat");
        String copy = cache.getFilePath(EP1);
        // The cached copy's path gets its own media info so the player can open it.
        media(copy, 10000);
        // Any bindService call for AudioCacheService receives this cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent()));

        startService(playlist(EP1, EP2));
        play(0, 0);
        elapse(100);
        assertSource(copy);
        assertTrue(audio.isPlayingLocally());
        play(1, 0); // not downloaded
        assertSource(EP2);

        // With the cache off, EP1 is played from the network even though a copy exists.
        audio.setCacheEnabled(false);
        play(0, 0);
        elapse(100);
        assertSource(EP1);
        assertTrue(audio.isStreaming());

        audio.setPlaylist(playlist(STREAM));
        // The 5000 ms start position is asked for, but the position below shows playback starting
        // from 0.
        play(0, 5000);
        elapse(100);
        assertSource(STREAM);
        audio.seekTo(1000); // a live stream cannot seek
        elapse(1000);
        // Neither seek took effect: 1000 ms of playback from 0 gives 1000.
        assertEquals(1000, audio.getPosition());
        // No POSITION_CHANGED was broadcast at any point in this test.
        assertNull(last("POSITION_CHANGED"));
    }
}
