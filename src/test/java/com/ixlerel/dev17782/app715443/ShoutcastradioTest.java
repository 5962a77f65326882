/*
 * Drives the radio screen end to end. Each test opens StartActivity, taps its Radio section and
 * builds the radio activity from the intent that tap records; services are then run by hand. step
 * drains the started-service intents, feeds AudioService intents to the single bound player, and
 * builds a fresh playlist-manager service for every other intent, idling that service's own
 * looper. settle repeats step until a round starts no service. AsyncTasks are captured in
 * background instead of being run, so the track-info test decides when the station status is
 * fetched from StationServer on port 8099.
 */
package com.ixlerel.dev17782.app715443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The radio screen reached from the start screen, with its player and playlist manager run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastradioTest {
    /**
     * STREAM and BACKUP are the two entries the station's playlist expands to, in this order;
     * BACKUP's title carries " (backup)".
     */
    static final String STREAM = "http://localhost:8099/stream";
    static final String BACKUP = "http://localhost:8099/;";

    Application app;
    /**
     * The one AudioService instance: setUp creates it and also returns its binder from
     * bindService, so binding and started commands both reach the same player.
     */
    ServiceController<AudioService> player;
    Shoutcastradio_1588376965_93d3e4da99 radio;
    /** The screens opened, closed after the test (the broadcast manager outlives it). */
    final List<ActivityController<?>> screens = new ArrayList<>();
    /** The track-info tasks, run when the test says so. */
    final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StationServer.start(8099);
        app = RuntimeEnvironment.getApplication();
        // Every AsyncTask the screens execute is queued here instead of run; infoDialog runs them
        // on real threads.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        for (String uri : new String[] {STREAM, BACKUP}) {
            // ShadowMediaPlayer rejects data sources it has no media info for, so each stream gets
            // a duration of 3600000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        player = Robolectric.buildService(AudioService.class).create();
        // bindService for AudioService now connects to the player built above rather than to a new
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        // Restores the default executor so that later tests run their AsyncTasks normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Each opened screen is taken through the rest of its lifecycle before the player is
        // destroyed.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        player.destroy();
        StationServer.stop();
    }

    /** Opens the radio from the start screen; with settle, its list is then loaded. */
    void open(boolean settle) {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        screens.add(controller);
        StartActivity start = controller.get();
        ListView sections = start.findViewById(R.id.sections);
        // Position 2 is the "Radio" section in the start screen's list.
        sections.performItemClick(null, 2, 2);
        // Robolectric records the started activity instead of launching it, so the radio screen is
        // built from the recorded intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<Shoutcastradio_1588376965_93d3e4da99> screen =
                Robolectric.buildActivity(Shoutcastradio_1588376965_93d3e4da99.class, intent).setup();
        screens.add(screen);
        radio = screen.get();
        if (settle) {
            settle();
        }
    }

    /** Runs the services started so far (the player, the playlist manager) and delivers what they send; true if any. */
    boolean step() {
        // Idling first runs what the screen has posted, so its startService calls are recorded
        // before the intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        // All pending intents are drained before any is handled, because handling one can start
        // more services; those are picked up by the next step.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                // The player is already created, so only onStartCommand is called, with startId 1
                // every time.
                player.get().onStartCommand(i, 0, 1);
            } else {
                // A new manager is built and created for each intent; it does its work on the
                // looper in its mServiceLooper field, not on the main looper, so that looper is
                // idled to run it.
                Shoutcastradio_1588376965_93d3e4da99_PlaylistManager manager = Robolectric
                        .buildService(Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.class, i)
                        .create().startCommand(0, 1).get();
                shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
            }
            // Delivers on the main looper whatever the service has just sent to the screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // True only if this round started a service, which is what settle loops on.
        return !started.isEmpty();
    }

    void settle() {
        // Keeps stepping while every round starts some service; a round that starts none ends the
        // loop.
        while (step()) {
        }
    }

    void click(int id) {
        radio.findViewById(id).performClick();
        // click and menu settle afterwards so the services have reacted before the test checks the
        // screen.
        settle();
    }

    void menu(int id) {
        shadowOf(radio).clickMenuItem(id);
        settle();
    }

    RecyclerView list() {
        return radio.findViewById(R.id.recycler);
    }

    String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    boolean spinning() {
        // refreshItem is the screen's action-bar refresh item; its action view is expanded while
        // the list is being loaded.
        MenuItem refresh = ReflectionHelpers.getField(radio, "refreshItem");
        return refresh.isActionViewExpanded();
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    void contextMenu(int row, String entry) {
        // getChildAt counts the rows on screen, so the list must already be laid out and row is a
        // visible position.
        list().getChildAt(row).performLongClick();
        // The row's context menu shows up as the latest AlertDialog; entries are matched by the
        // toString of its adapter items.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                // Clicking the entry only posts its action; idling the main looper runs it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test if the menu has no entry with that title.
        throw new AssertionError("no entry " + entry);
    }

    String sharedText() {
        // The share intent is started as it is, not wrapped in a chooser, since its action has to
        // be ACTION_SEND.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    // ---- jobs

    @Test
    public void showsTheStationsStreamsFromItsExpandedPlaylist() {
        open(false);
        // No saved list yet: the manager's load fails, the screen asks it to expand the station's .pls.
        step();
        assertTrue(spinning());
        settle();
        assertFalse(spinning());
        // The playlist expands to two rows, and the first one is marked as current by being
        // activated.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Test Station", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText());
        assertEquals("Test Station (backup)",
                ((TextView) list().getChildAt(1).findViewById(R.id.row_title)).getText());
        assertEquals(BACKUP, ((PlaylistAdapter) list().getAdapter()).getItem(1).uri);
        assertTrue(list().getChildAt(0).isActivated());
        // The expanded list is stored under this name in the app's files; the track-info test
        // reopens the screen from it once the server is down.
        assertTrue(app.getFileStreamPath("Shoutcastradio_1588376965_93d3e4da99_playlist.json").exists());
    }

    @Test
    public void playsPausesAndStopsTheStream() {
        // Replaces STREAM's media info with a 1000 ms preparation delay, so the player is still
        // preparing when Pause is clicked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 1000));
        open(true);
        list().getChildAt(0).performClick();
        settle();
        assertEquals("Test Station", text(R.id.track_title));
        // Right after selecting the row, Pause shows and Play is hidden, even though preparation
        // is not finished.
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        // Paused while it buffers: it stays paused once it is ready, and Play starts it.
        click(R.id.pause);
        // One second covers the 1000 ms preparation; a pause made while buffering must hold once
        // the player is ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // 3.5 s of playing shows as 0:03, so the elapsed time is shown in whole seconds with the
        // fraction dropped.
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        View time = radio.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While paused, the elapsed-time view changes its visibility within 500 ms; only the
        // change is checked, not which way it went.
        assertNotEquals(before, time.getVisibility());

        click(R.id.play);
        assertTrue(player.get().isPlaying());
        // Play makes the elapsed time visible again, whatever state the blinking left it in.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.stop);
        // Stop resets the elapsed time to 0:00 and clears the track title.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));

        click(R.id.play);
        // After Stop, Play prepares the stream again, so the 1000 ms delay passes before isPlaying
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.get().isPlaying());
        menu(R.id.stop);
        // The Stop menu item leaves the player stopped, like the button.
        assertTrue(player.get().isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousNextShuffleAndRepeat() {
        open(false);
        // Before the list is there.
        click(R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        settle();

        // The first row is current after loading, so Next goes to the second row.
        click(R.id.next);
        assertEquals("Test Station (backup)", text(R.id.track_title));
        assertTrue(list().getChildAt(1).isActivated());
        click(R.id.prev);
        assertEquals("Test Station", text(R.id.track_title));
        assertTrue(list().getChildAt(0).isActivated());

        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL, and the menu items set the
        // same modes.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());

        // The repeat indicator cycles from off to the current song, then all songs, then off
        // again.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // Past the last stream the list starts again only when repeating all.
        click(R.id.next);
        click(R.id.next);
        assertTrue(list().getChildAt(1).isActivated());
        // With repeat all, Next on the last row wraps to row 0.
        menu(R.id.repeat_mode_all);
        click(R.id.next);
        assertEquals("Test Station", text(R.id.track_title));
        assertTrue(list().getChildAt(0).isActivated());
    }

    @Test
    public void refreshFetchesTheStationPlaylistAgain() {
        open(true);
        // The adapter's private playlist is read by reflection; after a refresh it must differ by
        // equals from the one shown before.
        Playlist shown = ReflectionHelpers.getField(list().getAdapter(), "playlist");
        // The menu item is clicked without settling, so the spinner can be seen before the
        // services run.
        shadowOf(radio).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        settle();
        assertFalse(spinning());
        Playlist fetched = ReflectionHelpers.getField(list().getAdapter(), "playlist");
        assertNotEquals(shown, fetched);
        assertEquals(2, fetched.size());
    }

    @Test
    public void sharesWhatIsPlayingAndOneStream() {
        open(true);
        menu(R.id.share);
        // Before anything has played, Share uses the first row: "Listening to", the title, then
        // the stream URI.
        assertEquals("Listening to Test Station " + STREAM, sharedText());
        // The context menu shares the row that was long-pressed, not the current one.
        contextMenu(1, "Share");
        assertEquals("Listening to Test Station (backup) " + BACKUP, sharedText());

        list().getChildAt(1).performClick();
        settle();
        // Once row 1 is current, the menu's Share follows it.
        menu(R.id.share);
        assertEquals("Listening to Test Station (backup) " + BACKUP, sharedText());
    }

    @Test
    public void trackInfoShowsTheStationsStatus() throws Exception {
        open(true);
        // Track info first shows a ProgressDialog while the status task waits in background.
        contextMenu(0, "Track info");
        Dialog info = infoDialog();
        View view = info.findViewById(R.id.scrollview);
        String title = ((TextView) view.findViewById(R.id.title_text)).getText().toString();
        // The title block is the station title, a blank line, then the song title read from the
        // status page.
        assertTrue(title, title.startsWith("Test Station\n\nTest Band - "));
        String station = ((TextView) view.findViewById(R.id.shoutcast_text)).getText().toString();
        // Only the start and the end of the station block are fixed; the listener counts in
        // between are not checked.
        assertTrue(station, station.startsWith("The station is on air\nListeners: "));
        assertTrue(station, station.endsWith("\nMax listeners: 100\nBitrate: 128 kbit/s"));
        assertEquals("The stand-in SHOUTcast station.",
                ((TextView) view.findViewById(R.id.description_text)).getText().toString());
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // A station that cannot be read: the dialog without the station block. (A new screen, with the saved
        // list: Robolectric prepares a managed dialog only when it creates it.)
        StationServer.stop();
        // With the server stopped, the new screen shows its rows from the saved list, and the
        // status lookup fails.
        open(true);
        contextMenu(0, "Track info");
        info = infoDialog();
        assertEquals("Test Station", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // A failed lookup hides both the station text and its heading.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    /** The progress dialog is up while the station's status is read; then the info dialog replaces it. */
    Dialog infoDialog() throws InterruptedException {
        // The latest dialog must still be the showing ProgressDialog before any task has run.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        // Each captured task runs on its own thread and is joined before the next, so the network
        // work stays off the main thread and the tasks finish in order; tasks queued meanwhile are
        // run as well, since the list is checked again.
        while (!background.isEmpty()) {
            Thread task = new Thread(background.remove(0));
            task.start();
            task.join();
        }
        // The task results are delivered on the main looper; idling it replaces the progress
        // dialog with the info dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        // (Robolectric's removeDialog forgets the progress dialog without dismissing it.)
        assertTrue(info instanceof android.support.v7.app.AlertDialog);
        assertTrue(info.isShowing());
        return info;
    }

    @Test
    public void goToCurrentTrackAndUp() {
        open(true);
        // Right after loading nothing has been played, so going to the current track only shows a
        // toast.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // Home acts as Up: it starts StartActivity and finishes the radio screen.
        shadowOf(radio).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
