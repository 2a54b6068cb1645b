/*
 * Drives the player activity under Robolectric and checks what its track grid shows and does on
 * tap, long press and layout. Most tests call start(), which builds the activity, runs the
 * services its setup asked for through Host and idles the main looper, so the grid is read only
 * after the playlist work has finished. Tests that need particular tracks first write a playlist
 * file with savePlaylist() and register shadow media results for its paths, so clicks on grid
 * children reach those results. The after-hook destroys whichever activity controller points at
 * when the test ends.
 */
package com.Ralritec.djremixviral.populer2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Assigned by start() or directly by a test; destroy() dereferences it, so a test that never
     * sets it would fail in the after-hook with a NullPointerException.
     */
    private ActivityController<Audioplayer_1610590293_3315eb40c0> controller;

    @After
    public void destroy() {
        // Its receiver would otherwise answer the playlist broadcasts of later tests
        controller.destroy();
    }

    /** Starts the screen as Android does, and lets its playlist load. */
    private RecyclerView start() {
        // setup() takes the activity through create, start and resume and makes it visible;
        // services it starts are only recorded at this point.
        controller = Robolectric.buildActivity(Audioplayer_1610590293_3315eb40c0.class).setup();
        // Runs the recorded services and any they start in turn, so their work and broadcasts
        // happen before the grid is read.
        Host.runStartedServices();
        // One more pass over the main queue picks up messages posted after the last service was
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        // The grid is taken as the first child of the content frame; the cast fails if the layout
        // puts anything else there.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return (RecyclerView) content.getChildAt(0);
    }

    /** Saves the playlist that the screen loads: two local files and a stream. */
    private static void savePlaylist() throws IOException {
        // Grid index 0 is a local file the tests make playable, index 1 one they make fail, and
        // index 2 a URL with no local metadata.
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem("/music/good.mp3", "Good", "About good", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("/music/bad.mp3", "Bad", "About bad", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("https://example.com/stream.mp3", "Stream", "About stream", "audio/mpeg"));
        // Must run before start(), because the screen loads its playlist while starting.
        new Playlist.PlaylistStorage(playlist).write(RuntimeEnvironment.getApplication(), "playlist");
    }

    /**
     * Only attached children are read, so a track scrolled out of view would be missing from the
     * result.
     */
    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        return titles;
    }

    @Test
    public void startListsThePlaylistAndSavesIt() {
        // These are the same titles the expand action yields from the resource arrays in
        // PlaylistManagerTest.
        List<String> expected = List.of("Placeholder track 1", "Placeholder track 2", "Placeholder track 3");
        assertEquals(expected, titles(start()));
        // Destroyed here because start() replaces controller, and the after-hook then destroys
        // only the second activity.
        controller.destroy();

        // The second start loads the playlist that the first one saved
        assertEquals(expected, titles(start()));
        // The second activity serves as the context; the status read is whatever the last manager
        // run stored.
        assertEquals(PlaylistStatus.FRESH,
                Audioplayer_1610590293_3315eb40c0_PlaylistManager.readStatus(controller.get()));
    }

    @Test
    public void tapPlaysATrackOrShowsItsError() throws IOException {
        savePlaylist();
        // 1000 ms of duration and no preparation delay for the good file; for the bad file
        // setDataSource throws the IOException.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/good.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/bad.mp3"), new IOException("unreadable"));
        // Clears any static player left by earlier tests, so the wait below can only end on the
        // player this tap creates.
        ReflectionHelpers.setStaticField(AudioService.class, "player", null);
        RecyclerView grid = start();

        grid.getChildAt(0).performClick();
        // Playback is set up away from the main thread, so the test polls and idles until
        // AudioService holds a player.
        Host.waitUntil(() -> ReflectionHelpers.getStaticField(AudioService.class, "player") != null);
        assertTrue(((MediaPlayer) ReflectionHelpers.getStaticField(AudioService.class, "player")).isPlaying());

        grid.getChildAt(1).performClick();
        // The failing file gives no player; the result is a toast with the track title put into
        // the string resource.
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(controller.get().getString(R.string.unable_to_play_track, "Bad"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTheTrackInfo() throws IOException {
        savePlaylist();
        // Only artist and year are registered, and the bad file makes the retriever throw
        // IllegalArgumentException.
        ShadowMediaMetadataRetriever.addMetadata("/music/good.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/music/good.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"), new IllegalArgumentException());
        RecyclerView grid = start();

        grid.getChildAt(0).performLongClick();
        // Polls the activity's infoReady flag, since the metadata lookup completes after the long
        // press returns.
        Host.waitUntil(() -> controller.get().infoReady);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Good", shadowOf(dialog).getTitle());
        // The album is missing, so it shows as nothing
        assertEquals("Artist\n2021\nAbout good", shadowOf(dialog).getMessage().toString());

        // A stream has no metadata: title and description only
        grid.getChildAt(2).performLongClick();
        // Only the main looper is run here, with no polling wait as for the local file.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Stream", shadowOf(dialog).getTitle());
        assertEquals("About stream", shadowOf(dialog).getMessage().toString());

        grid.getChildAt(1).performLongClick();
        // A retriever failure ends in a toast, not a dialog.
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneGridHasTheColumnsGiven() {
        // No qualifiers are set, so the default screen keeps the column count the activity passes
        // in.
        assertEquals(2, ((GridLayoutManager) start().getLayoutManager()).getSpanCount());
    }

    @Test
    public void tabletSpanCountFollowsTheWidthOnceLaidOut() {
        // Must be set before the activity is built; at mdpi one dp is one pixel, so the screen is
        // 1200 px wide.
        RuntimeEnvironment.setQualifiers("w1200dp-h800dp-mdpi");
        controller = Robolectric.buildActivity(Audioplayer_1610590293_3315eb40c0.class).setup();
        Activity activity = controller.get();
        // A new frame and grid, so the manager's width comes from the 1800 px layout params and
        // not from the activity's own layout.
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 4);
        grid.setLayoutManager(layoutManager);

        frame.addView(grid, new FrameLayout.LayoutParams(1800, 100));
        // Not laid out yet: it keeps the columns given and waits
        assertEquals(4, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // A 1200 px screen and 4 columns aim at 300 px: an 1800 px view takes 6
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleTakesSeveralLines() {
        controller = Robolectric.buildActivity(Audioplayer_1610590293_3315eb40c0.class).setup();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(controller.get());
        preference.setTitle("Download tracks only over Wi-Fi, never over the mobile network");
        View view = LayoutInflater.from(controller.get()).inflate(preference.getLayoutResource(), null);
        // callConstructor wraps the inflated view in a holder so onBindViewHolder can run without
        // a RecyclerView.
        preference.onBindViewHolder(ReflectionHelpers.callConstructor(PreferenceViewHolder.class,
                ClassParameter.from(View.class, view)));

        TextView title = view.findViewById(android.R.id.title);
        assertEquals("Download tracks only over Wi-Fi, never over the mobile network", title.getText().toString());
        // MAX_VALUE means no line limit, so the long title wraps instead of being cut.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
