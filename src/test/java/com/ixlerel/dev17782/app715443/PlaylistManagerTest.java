/*
 * Exercises the playlist managers of two podcasts and one radio station by building each manager
 * as a Robolectric service and handling its intents directly on the test thread. A local server on
 * port 8099 is started before each test and stopped after it, and tests that need it unreachable
 * or silent stop it first. listen collects a manager's local broadcasts, and received flushes the
 * main looper and turns them into a compact string. Results are read back through the managers'
 * static current playlist, the stored load status and AudioService.expandedPlaylist, which must
 * hold the very same expanded object. A static current playlist must be seeded before an
 * expansion, since expand fills in that seed.
 */
package com.ixlerel.dev17782.app715443;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers' jobs, each through the manager's own intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.ixlerel.dev17782.app715443.";
    /**
     * Extras share one prefix across all managers, while actions and broadcasts use each manager's
     * own prefix below.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String PODCAST1 = PKG + "Podcast_1589319566_08b9b72f89.PlaylistManager.";
    private static final String PODCAST2 = PKG + "Podcast_1589319728_ee42ff93bf.PlaylistManager.";
    private static final String RADIO = PKG + "Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.";
    /**
     * One day in milliseconds, used as the maximum playlist age on LOAD.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        StationServer.start(8099);
    }

    @After
    public void stopServer() throws Exception {
        StationServer.stop();
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Broadcasts carrying the default category would otherwise not match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The broadcast names received so far, each with its STATUS extra when it has one; clears the list. */
    private String received() {
        // Broadcasts are delivered on the main looper, so they are only added to broadcasts after
        // this idle.
        shadowOf(getMainLooper()).idle();
        StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // Keeps only the last dotted segment, so ".broadcast.PLAYLIST_NOT_LOADED" with a
            // STATUS of STALE becomes "PLAYLIST_NOT_LOADED:STALE".
            names.append(action.substring(action.lastIndexOf('.') + 1));
            if (intent.hasExtra(EXTRA + "STATUS")) {
                names.append(':').append(intent.getStringExtra(EXTRA + "STATUS"));
            }
            names.append(' ');
        }
        broadcasts.clear();
        // Names are space-separated, and the trim removes the trailing space; no broadcasts give
        // "".
        return names.toString().trim();
    }

    /** The seed playlist a screen hands its manager before an expansion. */
    private static Playlist seed(String id, String detailClass) {
        // Only the id and the detail class are set; the tracks come from the expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = id;
        builder.detailActivityClass = detailClass;
        return builder.build();
    }

    private Intent expand(String prefix, Class<?> manager, int files, int titles, int descriptions, int types, String fileName) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // An empty file name turns saving off, which is why the radio expansion broadcasts no
        // PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", fileName.length() > 0);
        return intent;
    }

    private Intent podcast2Expand() {
        return expand(PODCAST2, Podcast_1589319728_ee42ff93bf_PlaylistManager.class,
                R.array.Podcast_1589319728_ee42ff93bf_track_files, R.array.Podcast_1589319728_ee42ff93bf_track_titles,
                R.array.Podcast_1589319728_ee42ff93bf_track_descriptions, R.array.Podcast_1589319728_ee42ff93bf_track_types,
                "Podcast_1589319728_ee42ff93bf_playlist.json");
    }

    private Intent podcast2(String action, String fileName, long maxAge) {
        Intent intent = new Intent(PODCAST2 + "action." + action, null, app, Podcast_1589319728_ee42ff93bf_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // The same builder makes SAVE intents, where the tests pass an age of 0.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Podcast_1589319566_08b9b72f89_PlaylistManager podcast1Manager(Intent intent) {
        return Robolectric.buildService(Podcast_1589319566_08b9b72f89_PlaylistManager.class, intent).create().get();
    }

    private void handle(Intent intent) {
        Podcast_1589319728_ee42ff93bf_PlaylistManager manager =
                Robolectric.buildService(Podcast_1589319728_ee42ff93bf_PlaylistManager.class, intent).create().get();
        // Called directly so the work finishes before the method returns, with no worker thread.
        manager.onHandleIntent(intent);
    }

    @Test
    public void expandingTheFeedGivesOneItemPerEpisodeAndSavesIt() {
        listen(PODCAST1);
        Podcast_1589319566_08b9b72f89_PlaylistManager.setCurrentPlaylist(
                seed("Podcast_1589319566_08b9b72f89/podcast_playlist_6", PKG + "Podcast_1589319566_08b9b72f89_Episode"));
        Intent intent = expand(PODCAST1, Podcast_1589319566_08b9b72f89_PlaylistManager.class,
                R.array.Podcast_1589319566_08b9b72f89_track_files, R.array.Podcast_1589319566_08b9b72f89_track_titles,
                R.array.Podcast_1589319566_08b9b72f89_track_descriptions, R.array.Podcast_1589319566_08b9b72f89_track_types,
                "Podcast_1589319566_08b9b72f89_playlist.json");
        podcast1Manager(intent).onHandleIntent(intent);

        // Expansion broadcasts first, then the save to the given file.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
        assertEquals(LoadStatus.SAVED, Podcast_1589319566_08b9b72f89_PlaylistManager.readStatus(app));
        assertFalse(Podcast_1589319566_08b9b72f89_PlaylistManager.isLoadingOrExpanding(app));
        Playlist playlist = Podcast_1589319566_08b9b72f89_PlaylistManager.getCurrentPlaylist();
        assertEquals("Podcast_1589319566_08b9b72f89/podcast_playlist_6", playlist.id);
        // Playlist title, author, image and subtitle come from the feed served by the local
        // server.
        assertEquals("Test Podcast One|Test Host|http://localhost:8099/podcast1/cover.png|Short episodes",
                playlist.title + "|" + playlist.author + "|" + playlist.imageUrl + "|" + playlist.subtitle);
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        // The first item is "Episode Three", and its duration is 3723 as a number, not a time
        // string.
        assertEquals("Episode Three|The third episode.|http://localhost:8099/podcast1/episode3.wav|"
                + "Wed, 09 Dec 2026 10:00:00 GMT|3723|Guest Three|Test Podcast One",
                first.title + "|" + first.description + "|" + first.uri + "|" + first.date + "|" + first.duration
                        + "|" + first.artist + "|" + first.album);
        assertTrue(first.isDownloadable());
        // The second item is expected to carry the same artist as the playlist author.
        assertEquals("Test Host", playlist.getItem(1).artist);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(new File(app.getFilesDir(), "Podcast_1589319566_08b9b72f89_playlist.json").exists());
        // The manager publishes the same instance to AudioService, not a copy.
        assertSame(playlist, AudioService.expandedPlaylist);
    }

    @Test
    public void expandingTheStationPlaylistGivesItsLiveStream() {
        listen(RADIO);
        Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.setCurrentPlaylist(
                seed("Shoutcastradio_1588376965_93d3e4da99/radio_playlist_1", null));
        Intent intent = expand(RADIO, Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.class,
                R.array.Shoutcastradio_1588376965_93d3e4da99_track_files, R.array.Shoutcastradio_1588376965_93d3e4da99_track_titles,
                R.array.Shoutcastradio_1588376965_93d3e4da99_track_descriptions, R.array.Shoutcastradio_1588376965_93d3e4da99_track_types, "");
        Robolectric.buildService(Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.class, intent).create().get()
                .onHandleIntent(intent);

        assertEquals("PLAYLIST_EXPANDED", received());
        assertEquals(LoadStatus.EXPANDED, Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.readStatus(app));
        Playlist playlist = Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.getCurrentPlaylist();
        // Two items come back, and item 0 is the live stream.
        assertEquals(2, playlist.size()); // the stream and its backup
        AudioItem stream = playlist.getItem(0);
        assertEquals("http://localhost:8099/stream|Test Station|The stand-in SHOUTcast station.",
                stream.uri + "|" + stream.title + "|" + stream.description);
        assertTrue(stream.type.isLiveStream());
        // Live streams cannot be downloaded, unlike the podcast episodes.
        assertFalse(stream.isDownloadable());
        assertSame(playlist, AudioService.expandedPlaylist);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        listen(PODCAST2);
        Podcast_1589319728_ee42ff93bf_PlaylistManager.setCurrentPlaylist(seed("Podcast_1589319728_ee42ff93bf/podcast_playlist_5", null));
        handle(podcast2Expand());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
        Playlist expanded = Podcast_1589319728_ee42ff93bf_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.expandedPlaylist);
        // Clearing the current playlist makes sure the list checked below comes from the saved
        // file.
        Podcast_1589319728_ee42ff93bf_PlaylistManager.setCurrentPlaylist(null);

        handle(podcast2("LOAD", "Podcast_1589319728_ee42ff93bf_playlist.json", DAY));

        assertEquals("PLAYLIST_LOADED", received());
        // Saved moments ago, well under the one-day limit, so the status is FRESH.
        assertEquals(LoadStatus.FRESH, Podcast_1589319728_ee42ff93bf_PlaylistManager.readStatus(app));
        Playlist loaded = Podcast_1589319728_ee42ff93bf_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isIdentical(expanded));
        // Loading keeps the saved fetch time instead of stamping a new one.
        assertEquals(expanded.timestamp, loaded.timestamp);
        AudioItem item = loaded.getItem(1);
        assertEquals("Second Show, Part One|Mon, 07 Dec 2026 08:30:00 +0000|300|Other Host|http://localhost:8099/podcast2/cover.png",
                item.title + "|" + item.date + "|" + item.duration + "|" + item.artist + "|" + loaded.imageUrl);
    }

    @Test
    public void oldOrMissingFileIsNotLoaded() {
        listen(PODCAST2);
        Podcast_1589319728_ee42ff93bf_PlaylistManager.setCurrentPlaylist(seed("Podcast_1589319728_ee42ff93bf/podcast_playlist_5", null));
        handle(podcast2Expand());
        Playlist expanded = Podcast_1589319728_ee42ff93bf_PlaylistManager.getCurrentPlaylist();
        // The tracks were fetched 25 hours ago; the screen saves the list again when it stops.
        expanded.timestamp -= DAY + 60 * 60 * 1000;
        handle(podcast2("SAVE", "Podcast_1589319728_ee42ff93bf_playlist.json", 0));
        received();

        handle(podcast2("LOAD", "Podcast_1589319728_ee42ff93bf_playlist.json", DAY));
        // A 25-hour-old list exceeds the DAY limit, so LOAD reports STALE and no playlist is
        // loaded.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", received());

        // Loaded with no age limit and saved again, the list keeps the time it was fetched.
        handle(Podcast_1589319728_ee42ff93bf_PlaylistManager.createLoadIntent(app, "Podcast_1589319728_ee42ff93bf_playlist.json"));
        handle(podcast2("SAVE", "Podcast_1589319728_ee42ff93bf_playlist.json", 0));
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", received());
        handle(podcast2("LOAD", "Podcast_1589319728_ee42ff93bf_playlist.json", DAY));
        // The re-save kept the old fetch time, so the list is still 25 hours old and still stale.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", received());

        handle(podcast2("LOAD", "never_saved.json", DAY));
        // A file that was never written gives NOT_FOUND, both in the broadcast and in the stored
        // status.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", received());
        assertEquals(LoadStatus.NOT_FOUND, Podcast_1589319728_ee42ff93bf_PlaylistManager.readStatus(app));
    }

    @Test
    public void unreachableSourceEndsInErrorExpanding() throws Exception {
        // Nothing listens on the port, so fetching the feed fails.
        StationServer.stop();
        listen(PODCAST2);
        Podcast_1589319728_ee42ff93bf_PlaylistManager.setCurrentPlaylist(seed("Podcast_1589319728_ee42ff93bf/podcast_playlist_5", null));
        handle(podcast2Expand());

        assertEquals("ERROR:ERROR_EXPANDING", received());
        assertEquals(LoadStatus.ERROR_EXPANDING, Podcast_1589319728_ee42ff93bf_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // The port is freed so that the silent socket below can take it.
        StationServer.stop();
        listen(PODCAST1);
        // A host that takes the feed request and never answers.
        try (ServerSocket silent = new ServerSocket(8099, 50, InetAddress.getLoopbackAddress())) {
            CountDownLatch requested = new CountDownLatch(1);
            Thread host = new Thread(() -> {
                try {
                    Socket client = silent.accept();
                    InputStream in = client.getInputStream();
                    String request = "";
                    // Reads the request up to the blank line that ends the headers, so the latch
                    // only opens once the manager has sent its request.
                    while (!request.endsWith("\r\n\r\n")) {
                        request += (char) in.read();
                    }
                    requested.countDown();
                    // Blocks on a second accept and never replies, leaving the manager waiting on
                    // its request.
                    silent.accept();
                } catch (Exception e) {
                    // Closed at the end of the test.
                }
            });
            // Daemon, so a thread still blocked at the end cannot keep the JVM alive.
            host.setDaemon(true);
            host.start();
            Podcast_1589319566_08b9b72f89_PlaylistManager.setCurrentPlaylist(seed("Podcast_1589319566_08b9b72f89/podcast_playlist_6", null));
            Intent intent = expand(PODCAST1, Podcast_1589319566_08b9b72f89_PlaylistManager.class,
                    R.array.Podcast_1589319566_08b9b72f89_track_files, R.array.Podcast_1589319566_08b9b72f89_track_titles,
                    R.array.Podcast_1589319566_08b9b72f89_track_descriptions, R.array.Podcast_1589319566_08b9b72f89_track_types,
                    "Podcast_1589319566_08b9b72f89_playlist.json");
            Podcast_1589319566_08b9b72f89_PlaylistManager manager = podcast1Manager(intent);
            // The expansion runs on its own thread because it blocks on the silent host.
            Thread worker = new Thread(() -> manager.onHandleIntent(intent));
            worker.start();
            // Waits until the request has arrived, so the cancel hits an expansion already in
            // progress.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            assertTrue(Podcast_1589319566_08b9b72f89_PlaylistManager.isExpanding(app));

            long start = System.currentTimeMillis();
            // The cancel is delivered on the test thread with startId 2 while the worker is still
            // blocked.
            manager.onStartCommand(new Intent(PODCAST1 + "action.CANCEL", null, app,
                    Podcast_1589319566_08b9b72f89_PlaylistManager.class), 0, 2);
            worker.join(20000);

            assertFalse(worker.isAlive());
            // The worker must end within 5 seconds of the cancel, much sooner than the 20-second
            // join allows.
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertEquals("ERROR:CANCELLED_EXPANDING", received());
            assertEquals(LoadStatus.CANCELLED_EXPANDING, Podcast_1589319566_08b9b72f89_PlaylistManager.readStatus(app));
            // After a cancel the manager has called stopSelf.
            assertTrue(shadowOf(manager).isStoppedBySelf());
        }
    }
}
