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
    static final String P = "com.ixlerel.dev17782.app715443.";
    static final String EP1 = "http://localhost:8099/podcast1/episode1.wav";
    static final String EP2 = "http://localhost:8099/podcast1/episode2.wav";
    static final String CACHE = "audio_cache.dat";
    static final String OLD = "Podcast_1589319566_08b9b72f89_cache.dat";

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService cache;
    final List<Intent> received = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    final List<Runnable> background = new ArrayList<>();
    Notification progressNotification;

    @BeforeClass
    public static void startServer() throws Exception {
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
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        for (String name : new String[] {CACHE, OLD, "other.dat"})
            AudioCacheService.registerMap(name, null);
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START"))
                .create().startCommand(0, 1);
        // bound as the screens bind it, then the shared cache file is opened
        cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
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
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS"))
                    progressNotification = notifications().getNotification(R.id.audio_download_notification);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    // ---- helpers: the services the cache service starts are run as Android would run them

    Intent take(Class<?> service) {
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
            started.add(take(service));
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    static Looper worker(IntentService service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Starts the service with the next intent sent to it and waits for its worker thread. */
    void run(Class<? extends IntentService> service) {
        ServiceController<? extends IntentService> c = Robolectric.buildService(service, take(service)).create()
                .startCommand(0, 1);
        shadowOf(worker(c.get())).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the FileDeleteTasks started so far on a background thread. */
    void runBackground() throws InterruptedException {
        while (!background.isEmpty()) {
            Thread t = new Thread(background.remove(0));
            t.start();
            t.join();
        }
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
            if (i.getAction().endsWith("STATUS_CHANGE") && uri.equals(i.getStringExtra(P + "extra.FILE")))
                list.add(i.getStringExtra(P + "extra.STATUS"));
        }
        return list;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent i : received) {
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
        return Files.readAllBytes(new File("stubs/www/" + path).toPath());
    }

    // ---- jobs

    @Test
    public void downloadIntentFetchesEpisodeIntoCacheWithProgressAndAutoplay() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(downloadIntent(EP1).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 2);
        assertNotNull(notifications().getNotification(R.id.audio_download_notification));

        run(FileDownloader.class);

        File file = new File(cache.getFilePath(EP1));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(served("podcast1/episode1.wav"), Files.readAllBytes(file.toPath()));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(EP1));
        assertTrue(cache.isCached(EP1));
        assertTrue(actions().contains("FileDownloader.broadcast.PROGRESS"));
        assertTrue(actions().indexOf("AudioCache.broadcast.DOWNLOADING") >= 0
                && actions().indexOf("AudioCache.broadcast.DOWNLOADING") < actions().indexOf("AudioCache.broadcast.DOWNLOADED"));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // the notification showed the file's progress, and went with the last download
        assertEquals(file.getName(), progressNotification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(file.length(), progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(file.length(), progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(notifications().getNotification(R.id.audio_download_notification));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // asked again: already in the cache, nothing fetched, no notification left behind
        received.clear();
        assertTrue(cache.downloadFile(EP1, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getPath(), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getStatus(EP1));
        assertFalse(wasStarted(FileDownloader.class));
        assertNull(notifications().getNotification(R.id.audio_download_notification));

        // no storage: refused, and again no notification left behind
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadFile(EP2, false));
        assertFalse(wasStarted(FileDownloader.class));
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }
}
