package com.ixlerel.dev17782.app715443;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name; actions() strips it so comparisons stay short.
     */
    static final String P = "com.ixlerel.dev17782.app715443.";
    static final String EP1 = "http://localhost:8099/podcast1/episode1.wav";
    static final String EP2 = "http://localhost:8099/podcast1/episode2.wav";
    static final String CACHE = "audio_cache.dat";
    /**
     * An older per-screen record file, which the record test merges into the shared one and then
     * expects to be deleted.
     */
    static final String OLD = "Podcast_1589319566_08b9b72f89_cache.dat";

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService cache;
    /**
     * Every intent the test receiver got, in the order it arrived.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Start intents already pulled from the shadow application but not yet consumed by take().
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * AsyncTask work captured by the overridden executor, run only when runBackground() is called.
     */
    final List<Runnable> background = new ArrayList<>();
    /**
     * The download notification as it was at the latest progress broadcast, because it is gone by
     * the time the download ends.
     */
    Notification progressNotification;
    BroadcastReceiver receiver;

    @BeforeClass
    public static void startServer() throws Exception {
        // One stub server serves the whole class; the port is fixed because EP1 and EP2 name it.
        StationServer.start(8099);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StationServer.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background AsyncTask work is collected in the list instead of being run, so each test
        // decides when it happens.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        for (String name : new String[] {CACHE, OLD, "other.dat"})
            AudioCacheService.registerMap(name, null);
        // The start command uses id 1, so later commands sent through this controller use ids 2
        // and up.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START"))
                .create().startCommand(0, 1);
        // bound as the screens bind it, then the shared cache file is opened
        cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
        // switchCache starts the loader service, so the loader is run at once and every test
        // begins with the file loaded; take() would throw if it had not been started.
        cache.switchCache(CACHE);
        run(AudioCacheLoader.class);

        // registered after the service's receivers, so it sees the notification they leave
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE",
                "SAVED", "LOADED", "ERROR", "CANCELLED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        for (String a : new String[] {"PROGRESS", "CANCELLED", "ERROR"})
            filter.addAction(P + "FileDownloader.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                // The notification is read at each progress broadcast, because it is cancelled
                // once the last download ends.
                if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS"))
                    progressNotification = notifications().getNotification(R.id.audio_download_notification);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // the broadcast manager is a process-wide singleton: no receiver may outlive its test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Restores the default executor, so other test classes run AsyncTasks normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    // ---- helpers: the services the cache service starts are run as Android would run them

    Intent take(Class<?> service) {
        // Moves every newly started intent into started, then removes and returns the first one
        // for the service. Unmatched intents stay for later calls, and an AssertionError is thrown
        // when none matches.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            started.add(i);
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                started.remove(i);
                return i;
            }
        }
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    boolean wasStarted(Class<?> service) {
        try {
            // take removes the intent it finds, so it is added back, at the end of the list,
            // leaving it available to later calls.
            started.add(take(service));
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    static Looper worker(IntentService service) {
        // IntentService keeps its worker looper in a private field; it is read by reflection so
        // the test can drain that thread.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Starts the service with the next intent sent to it and waits for its worker thread. */
    void run(Class<? extends IntentService> service) {
        // create and startCommand queue the intent on the service's worker looper. Idling that
        // looper runs onHandleIntent, and idling the main looper afterwards delivers the
        // broadcasts it sent.
        ServiceController<? extends IntentService> c = Robolectric.buildService(service, take(service)).create()
                .startCommand(0, 1);
        shadowOf(worker(c.get())).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the FileDeleteTasks started so far on a background thread. */
    void runBackground() throws InterruptedException {
        while (!background.isEmpty()) {
            // Each task gets a new thread, so code that checks for the main thread sees a
            // background one. join finishes each task before the next starts, keeping the original
            // order.
            Thread t = new Thread(background.remove(0));
            t.start();
            t.join();
        }
        // The main looper then delivers the results those threads posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent i : received)
            list.add(i.getAction().substring(P.length()));
        return list;
    }

    List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent i : received) {
            // Only STATUS_CHANGE broadcasts for that uri count, kept in the order received.
            if (i.getAction().endsWith("STATUS_CHANGE") && uri.equals(i.getStringExtra(P + "extra.FILE")))
                list.add(i.getStringExtra(P + "extra.STATUS"));
        }
        return list;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent i : received) {
            // Keeps the last match, so the latest broadcast of the action wins.
            if (i.getAction().equals(P + action))
                found = i;
        }
        return found;
    }

    Intent downloadIntent(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    static byte[] served(String path) throws Exception {
        // Read from the folder the stub server serves, so downloads can be compared with it byte
        // for byte.
        return Files.readAllBytes(new File("stubs/www/" + path).toPath());
    }

    // ---- jobs

    @Test
    public void downloadIntentFetchesEpisodeIntoCacheWithProgressAndAutoplay() throws Exception {
        // An immutable PendingIntent the service must fire once the download finishes with
        // autoplay on.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // Sent as start id 2; the notification already exists before the downloader has run.
        controller.withIntent(downloadIntent(EP1).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 2);
        assertNotNull(notifications().getNotification(R.id.audio_download_notification));

        run(FileDownloader.class);

        File file = new File(cache.getFilePath(EP1));
        // The file lands in the cache directory itself, not in a subfolder.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(served("podcast1/episode1.wav"), Files.readAllBytes(file.toPath()));
        // The full status sequence for this uri, with nothing skipped or repeated.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(EP1));
        assertTrue(cache.isCached(EP1));
        assertTrue(actions().contains("FileDownloader.broadcast.PROGRESS"));
        // indexOf returns the first occurrence of each action, so DOWNLOADING must have come
        // before DOWNLOADED.
        assertTrue(actions().indexOf("AudioCache.broadcast.DOWNLOADING") >= 0
                && actions().indexOf("AudioCache.broadcast.DOWNLOADING") < actions().indexOf("AudioCache.broadcast.DOWNLOADED"));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // the notification showed the file's progress, and went with the last download
        assertEquals(file.getName(), progressNotification.extras.getString(Notification.EXTRA_TEXT));
        // Progress and its maximum both equal the file length at the last update, so the bar was
        // full when it ended.
        assertEquals(file.length(), progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(file.length(), progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(notifications().getNotification(R.id.audio_download_notification));
        // The autoplay PendingIntent produced the first broadcast the shadow application recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // asked again: already in the cache, nothing fetched, no notification left behind
        received.clear();
        // downloadFile returns true for a file already cached, answering at once without starting
        // a downloader.
        assertTrue(cache.downloadFile(EP1, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getPath(), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getStatus(EP1));
        assertFalse(wasStarted(FileDownloader.class));
        assertNull(notifications().getNotification(R.id.audio_download_notification));

        // no storage: refused, and again no notification left behind
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the request is refused before anything starts: false is returned,
        // no downloader runs and no notification is shown.
        assertFalse(cache.downloadFile(EP2, false));
        assertFalse(wasStarted(FileDownloader.class));
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }
    /** A host that sends the head and half of a 2000-byte body, then holds until released. */
    static String holdingServer(CountDownLatch halfSent, CountDownLatch release) throws Exception {
        // Port 0 picks a free port, which is read back for the returned address.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                InputStream in = s.getInputStream();
                // Reads the request until four CR or LF characters in a row, the blank line that
                // ends the HTTP headers; any other character resets the count to 0.
                for (int n = 0, c; n < 4 && (c = in.read()) != -1; )
                    n = (c == '\r' || c == '\n') ? n + 1 : 0;
                OutputStream out = s.getOutputStream();
                // Content-Length tells the client to expect exactly 2000 body bytes, so the first
                // 1000 alone do not complete the download.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 2000\r\n\r\n".getBytes());
                out.write(new byte[1000]);
                out.flush();
                // Signals after the first 1000 body bytes are flushed, so the test knows the
                // download is under way.
                halfSent.countDown();
                // Waits up to 10 seconds for release, then sends the rest; if the client has
                // already gone, the write fails and the exception is ignored.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
                out.flush();
            } catch (Exception e) {
                // the test fails on its own
            }
        }).start();
        return "http://localhost:" + server.getLocalPort() + "/long.wav";
    }

    int count(String action, String uri) {
        int n = 0;
        for (Intent i : received) {
            // Matches on FROM_URI as well as the action, so the tests can check a broadcast came
            // exactly once for each download.
            if (i.getAction().equals(P + action) && uri.equals(i.getStringExtra(P + "extra.FROM_URI")))
                n++;
        }
        return n;
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloadsAndTheOthersGoOn() throws Exception {
        CountDownLatch halfSent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String running = holdingServer(halfSent, release);
        // Three requests are queued in order: the holding host, then EP1, then EP2.
        assertTrue(cache.startDownload(running, false, false, null));
        assertTrue(cache.startDownload(EP1, false, false, null));
        assertTrue(cache.startDownload(EP2, false, false, null));
        // The paths are taken before cancelling, so the test can check afterwards that neither
        // file is left behind.
        String runningPath = cache.getFilePath(running);
        String queuedPath = cache.getFilePath(EP2);

        // one downloader works through the three requests in turn
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        for (int id = 1; id <= 3; id++)
            downloader.withIntent(take(FileDownloader.class)).startCommand(0, id);
        // The first download is now stalled mid-body, with EP1 and EP2 waiting behind it.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(running));

        // Cancels the running download and the queued EP2, but not EP1 between them.
        cache.cancelDownload(running);
        cache.cancelDownload(EP2);
        // Each cancel starts the downloader again; the two intents reach the same instance as ids
        // 4 and 5.
        downloader.withIntent(take(FileDownloader.class)).startCommand(0, 4);
        downloader.withIntent(take(FileDownloader.class)).startCommand(0, 5);
        if (shadowOf(downloader.get()).isStoppedBySelf())
            downloader.destroy(); // as Android ends a service that stops itself
        // The holding host sends the rest of its body only after the cancels, so they are seen
        // while the first download is still reading.
        release.countDown();
        shadowOf(worker(downloader.get())).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // Each cancelled download gives exactly one CANCELLED broadcast and no DOWNLOADED, is not
        // cached, and leaves no partial file.
        for (String uri : new String[] {running, EP2}) {
            assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
            assertEquals(1, count("FileDownloader.broadcast.CANCELLED", uri));
            assertEquals(0, count("AudioCache.broadcast.DOWNLOADED", uri));
        }
        assertFalse(new File(runningPath).exists());
        assertFalse(new File(queuedPath).exists());
        // EP1, queued between the two cancelled downloads, still completes with the stub's exact
        // bytes and no error broadcast.
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(EP1));
        assertArrayEquals(served("podcast1/episode1.wav"), Files.readAllBytes(new File(cache.getFilePath(EP1)).toPath()));
        assertNull(last("AudioCache.broadcast.ERROR"));
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }
    @Test
    public void webPageIsRefusedWithTheDownloadersMessage() throws Exception {
        // An HTML page from the stub, which the downloader rejects because of its content type.
        String page = "http://localhost:8099/index.html";
        controller.withIntent(downloadIntent(page)).startCommand(0, 2);
        // The path is taken before the run, so the test can check that no partial file remains.
        String path = cache.getFilePath(page);
        run(FileDownloader.class);

        assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
        assertFalse(cache.isCached(page));
        assertFalse(new File(path).exists());
        // The error message is the downloader's own text, passed through unchanged.
        assertEquals("Unacceptable content-type.", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertNull(notifications().getNotification(R.id.audio_download_notification));

        // refused after a switch to a cache file that never held it: the download still ends
        assertTrue(cache.startDownload(page, false, false, null));
        cache.switchCache("other.dat");
        run(FileDownloader.class);
        // Only the notification is checked: the refusal must not leave it showing, even though the
        // open file never had the item.
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aFolderTargetGetsTheFileNamedAfterItsAddress() throws Exception {
        // A subfolder of the cache directory, used as TO_PATH.
        File folder = new File(cache.getCacheDirectory(), "folder");
        assertTrue(folder.mkdirs());
        // Started directly rather than through the cache service, with a folder as the target. The
        // file inside the folder takes the last segment of the address, episode2.wav.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", EP2)
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        run(FileDownloader.class);
        assertArrayEquals(served("podcast1/episode2.wav"), Files.readAllBytes(new File(folder, "episode2.wav").toPath()));
    }

    @Test
    public void deleteRemovesTheFileOffTheMainThreadOrReportsWhyNot() throws Exception {
        // Downloads EP1 first, so there is a cached record and a file to delete.
        cache.downloadFile(EP1, false);
        run(FileDownloader.class);
        File file = new File(cache.getFilePath(EP1));

        // a path that cannot be deleted: a folder with a file in it
        file.delete();
        // Replacing the file with a non-empty folder of the same name makes the delete fail.
        assertTrue(new File(file, "inside").mkdirs());
        // The DELETE action goes through the service, and the deletion runs as background work, so
        // runBackground is needed before the error arrives.
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", EP1)).startCommand(0, 2);
        runBackground();
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete keeps the record cached.
        assertTrue(cache.isCached(EP1));

        new File(file, "inside").delete();
        // deleteCache returns true as soon as the deletion is queued.
        assertTrue(cache.deleteCache(EP1));
        assertTrue(file.exists()); // not yet: the deletion runs in the background
        runBackground();
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(cache.isCached(EP1));
        // After a delete the status is back to READY.
        assertEquals(CacheItem.Status.READY, cache.getStatus(EP1));
    }

    @Test
    public void recordsAreSavedLoadedMergedAndUpdated() throws Exception {
        cache.downloadFile(EP1, false);
        run(FileDownloader.class);
        // A playback position that must survive saving and loading.
        cache.setProgress(EP1, 4321);
        CacheItem before = cache.getItem(EP1);

        // saved by the saver service, and read back by the loader service in a new process
        AudioCacheService.requestSave(app, null);
        controller.withIntent(take(AudioCacheService.class)).startCommand(0, 2);
        run(AudioCacheSaver.class);
        assertEquals(CACHE, last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // The service is destroyed and null registered for CACHE, so the records can only come
        // back from the file on disk.
        controller.destroy();
        AudioCacheService.registerMap(CACHE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.switchCache(CACHE);
        run(AudioCacheLoader.class);
        assertEquals(CACHE, last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem after = cache.getItem(EP1);
        // The file name, status, downloaded flag and progress all come back as saved.
        assertEquals(before.fileName, after.fileName);
        assertEquals(before.status, after.status);
        assertTrue(after.downloaded);
        assertEquals(4321, after.progress);

        // an old per-screen file: merged in with both sides kept, deleted, and never read again
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        old.setStatus(EP2, CacheItem.Status.STOPPED);
        old.setProgress(EP2, 99);
        old.setStatus(EP1, CacheItem.Status.ERROR);
        AudioCacheSaver.writeFile(app.getFileStreamPath(OLD), old);
        // mergeAndDelete starts the loader for OLD, and deleting the old file runs as background
        // work.
        cache.mergeAndDelete(OLD);
        run(AudioCacheLoader.class);
        runBackground();
        assertEquals(OLD, last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        // EP2 exists only in the old file and is taken over, while EP1 keeps its live DOWNLOADED
        // status over the old ERROR.
        assertEquals(CacheItem.Status.STOPPED, cache.getStatus(EP2));
        assertEquals(99, cache.getProgress(EP2));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(EP1));
        assertFalse(app.getFileStreamPath(OLD).exists());
        // A second call, now that the file is gone, starts no loader.
        cache.mergeAndDelete(OLD);
        assertFalse(wasStarted(AudioCacheLoader.class));

        // a download that ends after a switch to another cache file is recorded in its own file
        String ep3 = "http://localhost:8099/podcast1/episode3.wav";
        // downloadFile queues the downloader while CACHE is open; the switch happens before the
        // downloader runs.
        cache.downloadFile(ep3, false);
        cache.switchCache("other.dat");
        run(FileDownloader.class);
        // The open file, other.dat, does not get the record.
        assertEquals(CacheItem.Status.NONE, cache.getStatus(ep3));
        // The finished download starts the updater, which records it in CACHE and reports it with
        // the DOWNLOADED broadcast.
        run(AudioCacheUpdater.class);
        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(ep3, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertArrayEquals(served("podcast1/episode3.wav"),
                Files.readAllBytes(new File(downloaded.getStringExtra(P + "extra.TO_PATH")).toPath()));
        // Read straight from disk: the record is in CACHE, with the same path the broadcast gave.
        AudioCacheMap saved = AudioCacheLoader.readFile(app.getFileStreamPath(CACHE));
        assertTrue(saved.isCached(ep3));
        assertEquals(downloaded.getStringExtra(P + "extra.TO_PATH"), saved.getFilePath(ep3));
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }
}
