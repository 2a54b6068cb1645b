/*
 * Runs the two playlist manager services directly under Robolectric and checks the files they
 * write, the playlist they make current and the local broadcasts they send. listen() clears both
 * managers' current playlists and registers one receiver for every broadcast action of both,
 * collecting the intents in order. run() builds one manager, hands it each intent and runs its
 * worker after each, then returns the last broadcast; cancelDuring() instead holds the worker
 * paused so a CANCEL arrives before the queued work runs. Saved files are written and read back
 * through Playlist.PlaylistStorage.
 */
package com.Ralritec.djremixviral.populer2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The first manager's actions and broadcasts begin with this prefix;
     * statusHelpersReadTheStoredStatus also builds the preferences name from it.
     */
    private static final String PREFIX = Audioplayer_1610590293_3315eb40c0_PlaylistManager.getActionPrefix();

    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast of the current test, oldest first; run() and cancelDuring() return
     * the last one and throw IndexOutOfBoundsException if none arrived.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The current playlists are set through static methods, so both are cleared before each
        // test to keep one test's playlist out of the next.
        Audioplayer_1610590293_3315eb40c0_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1610590289_d82a84044c_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
            // Only the first manager's prefix is read from code; the second manager's action names
            // are spelled out in full.
            filter.addAction("com.Ralritec.djremixviral.populer2021.Audioplayer_1610590289_d82a84044c.PlaylistManager.broadcast." + name);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only if the filter lists it as well;
        // intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so intents reach the list only
        // when Host.runWorker idles it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Track i, counting from 1, gets file /music/i.mp3, title "Title i" and description "About i";
     * zero tracks gives an empty playlist.
     */
    private static Playlist playlist(String id, int tracks) {
        Playlist playlist = new Playlist(id, "Name of " + id);
        for (int i = 1; i <= tracks; i++)
            playlist.tracks.add(new AudioItem("/music/" + i + ".mp3", "Title " + i, "About " + i, "audio/mpeg"));
        return playlist;
    }

    private void write(Playlist playlist, String filename) throws IOException {
        new Playlist.PlaylistStorage(playlist).write(context, filename);
    }

    private Playlist read(String filename) throws IOException {
        // A fresh storage object, so the check sees what the file holds and not the object that
        // wrote it.
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.read(context, filename);
        return storage.createPlaylist(context);
    }

    private static Intent intent(String action, Class<? extends Service> type) {
        // An explicit intent: the component names the manager class and the data URI is null.
        return new Intent(action, null, RuntimeEnvironment.getApplication(), type);
    }

    /** Starts one manager with each intent in turn, as Android does, and returns the last broadcast. */
    private Intent run(Class<? extends Service> type, Intent... intents) {
        // One service instance receives all the intents, so state it keeps carries from one intent
        // to the next.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        for (Intent intent : intents) {
            controller.withIntent(intent).startCommand(0, 1);
            // Handles the intent on the worker looper, then idles the main looper so its
            // broadcasts arrive before the next intent.
            Host.runWorker(controller.get());
        }
        controller.destroy();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Intent expandIntent(String action, Class<? extends Service> type, String filename) {
        return intent(action, type)
                .putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, filename != null);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws IOException {
        // The SAVE intent names only the file; what is written comes from the current playlist set
        // here.
        Audioplayer_1610590293_3315eb40c0_PlaylistManager.setCurrentPlaylist(playlist("mix", 2));

        Intent saved = run(Audioplayer_1610590293_3315eb40c0_PlaylistManager.class,
                intent(PREFIX + "action.SAVE", Audioplayer_1610590293_3315eb40c0_PlaylistManager.class)
                        .putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_FILENAME, "mix.list"));

        // run() returns the last broadcast, so SAVED must be the final broadcast of the run.
        assertEquals(Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_PLAYLIST_SAVED, saved.getAction());
        Playlist playlist = read("mix.list");
        assertEquals("Name of mix", playlist.name);
        assertEquals("Title 2", playlist.tracks.get(1).title);
        assertEquals("/music/2.mp3", playlist.tracks.get(1).file);
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws IOException {
        // The file is the only source; listen() left no current playlist.
        write(playlist("mix", 3), "mix.list");

        Intent loaded = run(Audioplayer_1610590293_3315eb40c0_PlaylistManager.class,
                Audioplayer_1610590293_3315eb40c0_PlaylistManager.createLoadIntent(context, "mix.list"));

        assertEquals(Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = Audioplayer_1610590293_3315eb40c0_PlaylistManager.getCurrentPlaylist();
        assertEquals("About 3", current.tracks.get(2).description);
        // assertSame shows AudioService's static playlist is the same object the manager made
        // current.
        assertSame(current, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws IOException, InterruptedException {
        write(playlist("mix", 1), "mix.list");
        // 20 ms of sleep makes the file older than the 10 ms maximum age given below, so the load
        // reports STALE.
        Thread.sleep(20);
        Intent stale = run(Audioplayer_1610590293_3315eb40c0_PlaylistManager.class,
                Audioplayer_1610590293_3315eb40c0_PlaylistManager.createLoadIntent(context, "mix.list")
                        .putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", status(stale));

        Intent missing = run(Audioplayer_1610590293_3315eb40c0_PlaylistManager.class,
                Audioplayer_1610590293_3315eb40c0_PlaylistManager.createLoadIntent(context, "none.list"));
        assertEquals(Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        Intent unnamed = run(Audioplayer_1610590293_3315eb40c0_PlaylistManager.class,
                Audioplayer_1610590293_3315eb40c0_PlaylistManager.createLoadIntent(context, ""));
        assertEquals(Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", status(unnamed));
        // None of the three failed loads leaves a current playlist.
        assertNull(Audioplayer_1610590293_3315eb40c0_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheResourceTracksAndSaves() throws IOException {
        Playlist source = playlist("mix", 0);
        source.description = "Kept";
        Audioplayer_1610590293_3315eb40c0_PlaylistManager.setCurrentPlaylist(source);
        // The source plays; its expansion replaces it, so that playback stops
        AudioService.onPlaylistLoaded(source);
        // No preparation delay, so prepare() returns with the player prepared and play() gets a
        // ready player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/1.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("/music/1.mp3");
        player.prepare();
        AudioService.play(player);

        Intent saved = run(Audioplayer_1610590293_3315eb40c0_PlaylistManager.class,
                expandIntent(PREFIX + "action.EXPAND", Audioplayer_1610590293_3315eb40c0_PlaylistManager.class, "mix.list"));

        // EXPANDED is the first broadcast and SAVED the last, so expansion comes before saving.
        assertEquals(Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_PLAYLIST_SAVED, saved.getAction());
        Playlist expanded = Audioplayer_1610590293_3315eb40c0_PlaylistManager.getCurrentPlaylist();
        // Playlist fields such as the description carry over, and the three resource tracks follow
        // the empty source.
        assertEquals("Kept", expanded.description);
        assertEquals("Placeholder track 3", expanded.tracks.get(2).title);
        assertEquals(3, read("mix.list").tracks.size());
        // END is the state a shadow player reaches after release(), so the expansion released the
        // source's player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() {
        // A null filename turns saving off, and with no current playlist the expand ends in an
        // error broadcast.
        Intent error = run(Audioplayer_1610590293_3315eb40c0_PlaylistManager.class,
                expandIntent(PREFIX + "action.EXPAND", Audioplayer_1610590293_3315eb40c0_PlaylistManager.class, null));

        assertEquals(Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_EXPANDING", status(error));
    }

    /** CANCEL is handled at once, while the worker still holds the LOAD or EXPAND. */
    private Intent cancelDuring(Intent work) {
        ServiceController<Audioplayer_1610590293_3315eb40c0_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1610590293_3315eb40c0_PlaylistManager.class).create();
        // IntentService's private worker looper, read by reflection as Host.runWorker does.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // Paused, the worker holds the work message instead of handling it during startCommand.
        shadowOf(worker).pause();
        controller.withIntent(work).startCommand(0, 1);
        // Start id 2 marks the second command, which arrives while the first is still queued.
        controller.withIntent(intent(PREFIX + "action.CANCEL", Audioplayer_1610590293_3315eb40c0_PlaylistManager.class))
                .startCommand(0, 2);
        shadowOf(worker).unPause();
        // Unpausing alone does not run the queue; runWorker idles the worker and then the main
        // looper.
        Host.runWorker(controller.get());
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws IOException {
        write(playlist("mix", 1), "mix.list");
        Intent load = cancelDuring(Audioplayer_1610590293_3315eb40c0_PlaylistManager.createLoadIntent(context, "mix.list"));
        // The load reports CANCELLED_LOADING instead of making the file's playlist current.
        assertEquals("CANCELLED_LOADING", status(load));

        // A current playlist lets the expand start; clearing broadcasts puts its first report at
        // index 0.
        Audioplayer_1610590293_3315eb40c0_PlaylistManager.setCurrentPlaylist(playlist("mix", 0));
        broadcasts.clear();
        cancelDuring(expandIntent(PREFIX + "action.EXPAND", Audioplayer_1610590293_3315eb40c0_PlaylistManager.class, null));
        // The cancel is reported, and nothing is expanded
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));
        assertEquals(Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_ERROR, broadcasts.get(0).getAction());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // The status helpers read preferences named by PREFIX without its last character.
        String prefs = PREFIX.substring(0, PREFIX.length() - 1);
        // With no STATUS stored, the helpers report UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1610590293_3315eb40c0_PlaylistManager.readStatus(context));

        // commit() writes synchronously, so the helpers below see the new value at once.
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1610590293_3315eb40c0_PlaylistManager.isExpanding(context));
        assertTrue(Audioplayer_1610590293_3315eb40c0_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(Audioplayer_1610590293_3315eb40c0_PlaylistManager.isSavingOrExpanding(context));

        // SAVING counts for the saving helper only, not for the two that look for EXPANDING.
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audioplayer_1610590293_3315eb40c0_PlaylistManager.isExpanding(context));
        assertFalse(Audioplayer_1610590293_3315eb40c0_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(Audioplayer_1610590293_3315eb40c0_PlaylistManager.isSavingOrExpanding(context));

        // What a manager stores is what the helpers read
        run(Audioplayer_1610590289_d82a84044c_PlaylistManager.class,
                Audioplayer_1610590289_d82a84044c_PlaylistManager.createLoadIntent(context, "none.list"));
        // The other manager stores NOT_FOUND for the missing file, and its getStatus reads it
        // back.
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1610590289_d82a84044c_PlaylistManager.getStatus(context));
    }

    @Test
    public void otherManagerLoadsASavedPlaylist() throws IOException {
        write(playlist("mix", 2), "mix.list");

        // The other manager reads the same file format that Playlist.PlaylistStorage wrote.
        Intent loaded = run(Audioplayer_1610590289_d82a84044c_PlaylistManager.class,
                Audioplayer_1610590289_d82a84044c_PlaylistManager.createLoadIntent(context, "mix.list"));

        assertEquals(Audioplayer_1610590289_d82a84044c_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("Title 2", Audioplayer_1610590289_d82a84044c_PlaylistManager.getCurrentPlaylist().tracks.get(1).title);
    }

    @Test
    public void otherManagerExpandsAndSaves() throws IOException {
        Playlist source = playlist("mix", 0);
        // A marked value, so the assertion below shows the field survives expansion.
        source.trackImageId = 7;
        Audioplayer_1610590289_d82a84044c_PlaylistManager.setCurrentPlaylist(source);

        // This manager's expand action comes from its public ACTION_EXPAND_PLAYLIST constant, not
        // from a built prefix.
        Intent saved = run(Audioplayer_1610590289_d82a84044c_PlaylistManager.class,
                expandIntent(Audioplayer_1610590289_d82a84044c_PlaylistManager.ACTION_EXPAND_PLAYLIST,
                        Audioplayer_1610590289_d82a84044c_PlaylistManager.class, "mix.list"));

        assertEquals(Audioplayer_1610590289_d82a84044c_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(Audioplayer_1610590289_d82a84044c_PlaylistManager.BROADCAST_PLAYLIST_SAVED, saved.getAction());
        Playlist expanded = Audioplayer_1610590289_d82a84044c_PlaylistManager.getCurrentPlaylist();
        assertEquals(7, expanded.trackImageId);
        // The empty source adds nothing, so the saved file starts with the first resource track.
        assertEquals("Placeholder track 1", read("mix.list").tracks.get(0).title);
    }
}
