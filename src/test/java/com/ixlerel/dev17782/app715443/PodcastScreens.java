/*
 * Builds the app in a Robolectric test world and drives it as a user and Android would. The
 * constructor starts the station server, mounts storage, clears the cached maps, makes background
 * tasks run synchronously on their own thread and gives every media source a fixed length, then
 * creates the cache and player services and registers their binders. Tests open screens onto a
 * stack with fromStart, open or start, then act through click, menu and contextMenu. Each action
 * ends in settle, which repeats step until no service start is left. close must run after each
 * test, because it resets the static state that tests share.
 */
package com.ixlerel.dev17782.app715443;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The podcast screens as the app joins them, for their tests (not a test itself): the start screen opens them;
 * the player, the episode cache and the services they start (playlist manager, downloader, cache loader and
 * savers) run as Android runs them, each start delivered to its service and each IntentService's work done on its
 * worker; background tasks run at once. Media: every source (an episode's address or its downloaded file) is a
 * track of the length its feed gives, 1:30 for episode 1, 4:05 for episode 2, 1:02:03 for episode 3.
 */
class PodcastScreens {
    /**
     * Package prefix of the app's classes; actions and extras are formed by appending to it.
     */
    static final String P = "com.ixlerel.dev17782.app715443.";
    /**
     * Cache files whose registered maps are cleared before the services are created and again in
     * close, so no test sees another test's cache entries.
     */
    static final String[] CACHE_FILES = {"audio_cache.dat", "Podcast_1589319566_08b9b72f89_cache.dat",
            "Podcast_1589319728_ee42ff93bf_cache.dat"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once and kept for the whole test; home rebuilds only the player.
     */
    final ServiceController<AudioCacheService> cache;
    /**
     * Not final: home destroys this player and puts a fresh one here.
     */
    ServiceController<AudioService> player;
    /**
     * IntentServices keyed by class name, created on their first start and dropped once they stop
     * themselves; insertion order fixes the order in which step runs their work.
     */
    private final Map<String, ServiceController<? extends IntentService>> workers = new LinkedHashMap<>();
    /**
     * Screen stack: the last element is the top screen, and every screen below it has already been
     * paused and stopped.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The actions of the service starts delivered so far. */
    final List<String> starts = new ArrayList<>();
    /**
     * One counter shared by all services, so every delivered start gets a new id: 1, 2, 3 and so
     * on.
     */
    private int startId;

    PodcastScreens() throws Exception {
        startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : CACHE_FILES) {
            AudioCacheService.registerMap(name, null);
        }
        // Each task runs on a new thread that the caller joins at once, so a task's work is
        // finished before execute returns; an interrupt during the join becomes an unchecked
        // failure.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Reads the private source string out of the DataSource. Matching on the suffix gives
            // the same length for an episode's address and for its downloaded file.
            String name = ReflectionHelpers.getField(source, "dataSource");
            // The lengths are in milliseconds: 3723000 is 3723 s, which is 1:02:03, 245000 is
            // 4:05, and any other source gets 90000, which is 1:30.
            return new ShadowMediaPlayer.MediaInfo(
                    name.endsWith("episode3.wav") ? 3723000 : name.endsWith("episode2.wav") ? 245000 : 90000, 0);
        });
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The cast makes the varargs a one-element array holding null, so a bind intent that has
        // no action is registered, rather than passing a null array.
        bindable(AudioCacheService.class, cache.get(), P + "AudioCache.action.START", (String) null);
        newPlayer();
    }

    /**
     * The binder is registered before create runs, so a bind made while the service is being
     * created already finds it.
     */
    private void newPlayer() {
        player = Robolectric.buildService(AudioService.class);
        bindable(AudioService.class, player.get(), P + "audio.action.START", P + "audio.action.PLAY");
        player.create();
    }

    /** The station server, on the port the app's resources name; another run on this machine may hold it a while. */
    private static void startServer() throws Exception {
        // Retries about once a second, failing with the last BindException after 301 failed
        // attempts, that is, roughly five minutes of waiting.
        for (int attempt = 0; ; attempt++) {
            try {
                StationServer.start(8099);
                return;
            } catch (java.net.BindException e) {
                if (attempt == 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** Binding to the service with an intent of one of the actions (null: none) gives it. */
    private void bindable(Class<? extends Service> type, Service service, String... actions) {
        for (String action : actions) {
            // onBind is called once for each action, and each binder answers only a bind intent
            // with that exact action, context and class.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), service.onBind(new Intent()));
        }
    }

    /** Closes the screens and the services; the broadcast manager and the static state outlive a test. */
    void close() {
        // Walks from the top down: only the top screen is still resumed, because start already
        // paused and stopped each screen it covered.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (i == screens.size() - 1) {
                screens.get(i).pause().stop();
            }
            screens.get(i).destroy();
        }
        player.destroy();
        cache.destroy();
        for (ServiceController<? extends IntentService> worker : workers.values()) {
            worker.destroy();
        }
        for (String name : CACHE_FILES) {
            AudioCacheService.registerMap(name, null);
        }
        // Clears the static current playlist, which would otherwise carry over into the next test.
        Podcast_1589319566_08b9b72f89_PlaylistManager.setCurrentPlaylist(null);
        // Passing null gives AsyncTask back its default executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        try {
            StationServer.stop();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the start screen's section with this title and opens the screen it starts. */
    <T extends Activity> T fromStart(String title) {
        return open(tapStart(title));
    }

    /** Taps the start screen's section with this title: the intent it starts. */
    Intent tapStart(String title) {
        // A new start screen is built on every call and stays on the stack, so back from the
        // screen it opens returns to it.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        screens.add(start);
        ListView sections = start.get().findViewById(R.id.sections);
        for (int i = 0; i < sections.getCount(); i++) {
            if (title.equals(sections.getItemAtPosition(i))) {
                // Clicks by position with no view; the started intent is taken from the
                // application's queue, which also removes it.
                sections.performItemClick(null, i, i);
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError("no section " + title);
    }

    /** Starts the screen the intent names, and lets everything it starts run. */
    <T extends Activity> T open(Intent intent) {
        T screen = start(intent);
        settle();
        return screen;
    }

    /** Starts the screen the intent names; what it starts waits for a step. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T start(Intent intent) {
        try {
            // The screen's class comes from the intent's component, so an intent without an
            // explicit component fails here.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (!screens.isEmpty()) {
                screens.get(screens.size() - 1).pause().stop(); // covered by the new screen
            }
            // setup runs create, start and resume, so the screen is showing when it returns, but
            // the service starts it made are only queued.
            ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
            screens.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Back: the top screen closes and the one below it shows again. */
    void back() {
        // Needs at least two screens on the stack; the one revealed goes through restart and
        // resume, as Android brings back a stopped activity.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        screens.get(screens.size() - 1).restart().resume();
        settle();
    }

    /** Home, then back to the top screen: meanwhile Android ends the player, and the screen binds a new one. */
    void home() {
        ActivityController<?> top = screens.get(screens.size() - 1);
        top.pause().stop();
        // Between stop and restart the old player is destroyed and a new one is created, so the
        // screen's restart has to bind again. Any reference kept to the old player stays on the
        // destroyed instance.
        player.destroy();
        newPlayer();
        top.restart().resume();
        settle();
    }

    /** Lets everything run until all is done. */
    void settle() {
        // Each round can queue further starts through broadcasts; 100 rounds without reaching
        // quiet count as a loop that never ends.
        for (int round = 0; round < 100; round++) {
            if (!step()) {
                return;
            }
        }
        throw new AssertionError("the services never settle");
    }

    /**
     * Runs the main thread, then delivers the service starts made so far and does the work they queue; the
     * broadcasts that work sends wait for the next step. False when there was nothing to start.
     */
    boolean step() {
        // Runs everything posted to the main thread, including local broadcasts queued by the
        // previous step's work.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        // Drains every start queued so far before delivering any, so the starts one round makes
        // are all delivered together.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists binds among the starts: the player's binding to the cache is no start.
            if (i.getAction() != null || !i.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                started.add(i);
            }
        }
        if (started.isEmpty()) {
            return false;
        }
        // Each start is recorded and handed to its service in the order it was queued.
        for (Intent i : started) {
            deliver(i);
        }
        // Iterates over a copy, because a worker that stops itself is removed from the map inside
        // the loop.
        for (String name : new ArrayList<>(workers.keySet())) {
            IntentService worker = workers.get(name).get();
            // Only here does the paused worker looper run its queued intents, and every start of
            // the step has been delivered before that.
            shadowOf(worker(worker)).idle();
            // Checked after the work is done, so a worker that stopped itself is destroyed and
            // will be rebuilt by its next start.
            if (shadowOf(worker).isStoppedBySelf()) {
                workers.remove(name).destroy(); // as Android ends a service that stops itself
            }
        }
        return true;
    }

    /**
     * The private looper field of IntentService: its worker thread's looper, whose queue holds the
     * intents waiting for handling.
     */
    private static Looper worker(IntentService service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Dispatches one start by class name. The player and the cache always receive the start
     * directly; any other class is taken to be an IntentService.
     */
    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        // The action is recorded before delivery and may be null; tests look for an action here to
        // see whether a service was asked to do something.
        starts.add(intent.getAction());
        if (name.equals(AudioService.class.getName())) {
            player.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.withIntent(intent).startCommand(0, ++startId);
        } else {
            ServiceController<? extends IntentService> worker = workers.get(name);
            if (worker == null) {
                try {
                    worker = Robolectric.buildService((Class<? extends IntentService>) Class.forName(name)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Its work waits until the starts of this step are all delivered (a cancel may follow a request).
                shadowOf(worker(worker.get())).pause();
                // Kept until the worker stops itself, so later starts in this step and in later
                // steps go to the same instance.
                workers.put(name, worker);
            }
            worker.withIntent(intent).startCommand(0, ++startId);
        }
    }

    // ---- what a user does and sees

    static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    /** The list's row at the position, scrolled into view and laid out as the next frame draws it. */
    static View row(Activity screen, int position) {
        RecyclerView list = list(screen);
        // Scrolling alone does not bind the rows; the measure and layout at the list's current
        // size create the view holder.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the position still has no holder after layout.
        return holder != null ? holder.itemView : null;
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A view that is not VISIBLE reads as an empty string, so a test compares against "" for
        // hidden text rather than whatever text is left in the view.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    void click(View view) {
        view.performClick();
        settle();
    }

    void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** The options menu item the screen keeps in the field (its refresh or download items). */
    static MenuItem menuItem(Activity screen, String field) {
        // Reads a private field of the screen by its name; a wrong name throws.
        return ReflectionHelpers.getField(screen, field);
    }

    /** The entries of the context menu a long press on the view opens; the menu is closed again. */
    List<String> contextMenu(View view) {
        // The menu is read through the dialog's list adapter, and each entry is taken as its
        // toString.
        AlertDialog menu = openContextMenu(view);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            entries.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        menu.dismiss();
        return entries;
    }

    /** Long-presses the view and picks the context menu entry with this title; what it starts runs. */
    void contextMenu(View view, String entry) {
        choose(view, entry);
        settle();
    }

    /** Long-presses the view and picks the context menu entry with this title; what it starts waits. */
    void choose(View view, String entry) {
        // Only the main looper runs after the click, so any services the entry starts stay queued
        // until the next step; a test can observe the waiting state this way.
        AlertDialog menu = openContextMenu(view);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (entry.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static AlertDialog openContextMenu(View view) {
        // Resetting first makes the latest dialog the one this long press opens; the cast assumes
        // the context menu appears as an AlertDialog.
        ShadowDialog.reset();
        view.performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of the share intent the screen started last. */
    String shared() {
        // Takes the next started activity and removes it from the queue, so each share can be read
        // once; it fails if that activity is not a plain-text send.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
