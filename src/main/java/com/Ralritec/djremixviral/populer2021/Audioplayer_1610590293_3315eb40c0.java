/*
 * Shows the current playlist's tracks in a two-column grid and talks to the playlist manager
 * service only by starting it and hearing its local broadcasts. onCreate registers for the loaded,
 * not-loaded and expanded replies, then asks for the saved playlist; a not-loaded reply asks
 * instead for one expanded from resource arrays and saved. A tap hands the track to TrackLoader,
 * whose callback plays the prepared player through AudioService or toasts the last error message.
 * A long press reads metadata on a worker thread, then on the main thread fills the info fields
 * and infoReady, which onCreateDialog reads to build dialog 2, while dialog 3 spins meanwhile.
 */
package com.Ralritec.djremixviral.populer2021;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: a grid of the playlist's tracks. A tap plays a track, a long press shows its
 * info.
 */
public class Audioplayer_1610590293_3315eb40c0 extends Activity {

    /** The app file that the playlist is saved to. */
    private static final String PLAYLIST_FILE = "playlist";
    private static final int COLUMNS = 2;

    /** The message of the last failed track load, shown when its result arrives. */
    String errorMessage;
    /** The fields of the info dialog (2), which is built only once infoReady is set. */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoExtra, infoDescription;
    /**
     * Guards onCreateDialog: the info callbacks clear it before they rewrite the fields and set it
     * only after replaceNullInfoFields, so dialog 2 is never built from half-set fields.
     */
    boolean infoReady;

    /**
     * Bound to the main looper, so metadata results posted from the worker thread touch dialogs
     * and fields on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Registered in onCreate and unregistered in onDestroy, so replies reach only a live activity.
     */
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView tracks = new RecyclerView(this);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        tracks.setAdapter(adapter);
        setContentView(tracks);

        IntentFilter filter = new IntentFilter(
                Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the reply to that load cannot
        // be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The load runs in the service; its outcome comes back as one of the three actions above.
        startService(Audioplayer_1610590293_3315eb40c0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Dialog 3 shows that a track's info is being read; dialog 2 shows the info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3)
            return new ProgressDialog(this);
        // Anything but dialog 3, or dialog 2 with ready info, returns null, so showDialog builds
        // no dialog.
        if (id != 2 || !infoReady)
            return null;

        StringBuilder text = new StringBuilder();
        // Joins the non-empty fields with newlines: artist "A", album "" and year "1999" give
        // "A\n1999". length() needs non-null fields, which replaceNullInfoFields ensures before
        // infoReady is set.
        for (String field : new String[] {infoArtist, infoAlbum, infoYear, infoExtra, infoDescription}) {
            if (field.length() > 0)
                text.append(text.length() > 0 ? "\n" : "").append(field);
        }
        return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(text).create();
    }

    /**
     * Reads the track's metadata off the main thread, then shows it in dialog 2. A remote stream
     * has none to read.
     */
    private void showInfo(AudioItem item) {
        // The spinner goes up first; each of the three paths below removes dialog 3 again.
        showDialog(3);
        // A network URL skips the retriever and shows only title and description, posted so it
        // runs after this call returns.
        if (URLUtil.isNetworkUrl(item.file)) {
            handler.post(new TrackInfoFallback(this, item));
            return;
        }
        new Thread(() -> {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // A path that cannot be read throws here, and the catch below posts
                // TrackInfoFailure; extractMetadata gives null for a missing key, which later
                // becomes "".
                retriever.setDataSource(item.file);
                TrackMetadata metadata = new TrackMetadata(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                retriever.release();
                // The callback is built and run on the main thread, since it removes and shows
                // dialogs.
                handler.post(() -> new TrackInfoCallback(this, item).onMetadata(metadata));
            } catch (IOException | RuntimeException e) {
                handler.post(new TrackInfoFailure(this));
            }
        }).start();
    }

    /** Plays a loaded track, or shows why it could not be loaded. */
    static void playLoadedTrack(Audioplayer_1610590293_3315eb40c0 activity, AudioItem item, TrackResult result) {
        // A null player means the load failed; the message shown is the one onMessage stored for
        // this load.
        if (result.player != null)
            AudioService.play(result.player);
        else
            Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_LONG).show();
    }

    /** The info fields are about to be replaced, so they are not ready. */
    static void clearInfoReady(Audioplayer_1610590293_3315eb40c0 activity) {
        activity.infoReady = false;
    }

    /** Leaves no info field null: a track without metadata, title or description shows "". */
    static void replaceNullInfoFields(Audioplayer_1610590293_3315eb40c0 activity) {
        activity.infoTitle = emptyIfNull(activity.infoTitle);
        activity.infoArtist = emptyIfNull(activity.infoArtist);
        activity.infoAlbum = emptyIfNull(activity.infoAlbum);
        activity.infoYear = emptyIfNull(activity.infoYear);
        activity.infoExtra = emptyIfNull(activity.infoExtra);
        activity.infoDescription = emptyIfNull(activity.infoDescription);
    }

    /** Drops the dialog 2 that was shown before, so that showDialog(2) builds it anew. */
    static void removeInfoDialog(Audioplayer_1610590293_3315eb40c0 activity) {
        // Activity keeps a dialog once created and reuses it, so without this the old track's info
        // would be shown again.
        activity.removeDialog(2);
    }

    private static String emptyIfNull(String text) {
        return text != null ? text : "";
    }

    private static final class TrackLoadCallback implements TrackLoader.LoadCallback {
        final Audioplayer_1610590293_3315eb40c0 activity;
        final AudioItem audioItem;

        TrackLoadCallback(Audioplayer_1610590293_3315eb40c0 activity, AudioItem item) {
            this.activity = activity;
            audioItem = item;
        }

        @Override
        public final void onLoaded(TrackResult result) {
            playLoadedTrack(activity, audioItem, result);
        }

        @Override
        public final void onMessage(String message, int imageId) {
            // Only messages with these two image ids are kept as the error shown on a failed load;
            // others are ignored.
            if (imageId == -3 ||
                    imageId == -1)
                activity.errorMessage = message;
        }
    }

    private static final class TrackInfoCallback implements MetadataCallback {
        final Audioplayer_1610590293_3315eb40c0 activity;
        final AudioItem audioItem;

        TrackInfoCallback(Audioplayer_1610590293_3315eb40c0 activity, AudioItem item) {
            this.activity = activity;
            audioItem = item;
        }

        @Override
        public final void onMetadata(TrackMetadata result) {
            activity.removeDialog(3);
            // Cleared before any field changes, so a dialog built in between returns null rather
            // than mixed data.
            clearInfoReady(activity);
            activity.infoTitle = audioItem.title;
            // A null result leaves artist, album and year empty, as for a remote stream.
            if (result != null) {
                activity.infoArtist = result.artist;
                activity.infoAlbum = result.album;
                activity.infoYear = result.year;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            activity.infoExtra = "";
            activity.infoDescription = audioItem.description;
            // Title and description come from the playlist and may be null; this turns them into
            // "".
            replaceNullInfoFields(activity);
            activity.infoReady = true;
            // The old dialog 2 is dropped after the fields are set, so showDialog builds a new one
            // from them.
            removeInfoDialog(activity);
            activity.showDialog(2);
        }
    }

    private static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1610590293_3315eb40c0 activity;
        final AudioItem audioItem;

        TrackInfoFallback(Audioplayer_1610590293_3315eb40c0 activity, AudioItem item) {
            this.activity = activity;
            audioItem = item;
        }

        @Override
        public final void run() {
            // The same steps as TrackInfoCallback with no metadata; removing dialog 2 before the
            // fields change is fine because nothing is built until showDialog(2).
            activity.removeDialog(3);
            clearInfoReady(activity);
            removeInfoDialog(activity);
            activity.infoTitle = audioItem.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoExtra = "";
            activity.infoDescription = audioItem.description;
            replaceNullInfoFields(activity);
            activity.infoReady = true;
            activity.showDialog(2);
        }
    }

    private static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1610590293_3315eb40c0 activity;

        TrackInfoFailure(Audioplayer_1610590293_3315eb40c0 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the spinner goes; the info fields and infoReady stay as they were.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the current playlist once it is loaded or expanded; makes one when none is saved. */
    private final class PlaylistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded are handled alike: both show whatever playlist is current now.
            if (!Audioplayer_1610590293_3315eb40c0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                // The list is replaced whole, so every cell is rebound.
                adapter.items = Audioplayer_1610590293_3315eb40c0_PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
                return;
            }

            // No playlist was saved: expand one from the track resources, and save it
            Audioplayer_1610590293_3315eb40c0_PlaylistManager.setCurrentPlaylist(
                    new Playlist(PLAYLIST_FILE, getString(R.string.playlist_name)));
            // Explicit intent to the manager, with the action made from its prefix.
            Intent expand = new Intent(
                    Audioplayer_1610590293_3315eb40c0_PlaylistManager.getActionPrefix() + "action.EXPAND",
                    null, context, Audioplayer_1610590293_3315eb40c0_PlaylistManager.class);
            // Four resource arrays give the tracks' files, titles, descriptions and types.
            expand.putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
            expand.putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
            expand.putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
            expand.putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
            expand.putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
            // Asks for the expanded playlist to be saved under PLAYLIST_FILE, the file that
            // onCreate loads.
            expand.putExtra(Audioplayer_1610590293_3315eb40c0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
            startService(expand);
        }
    }

    /** One cell a track, with its title: a tap plays it, a long press shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        /**
         * Empty until the first playlist broadcast, so the grid starts with no cells.
         */
        private List<AudioItem> items = Collections.emptyList();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set again on every bind because holders are recycled for other
            // positions; each lambda captures this position's item.
            holder.itemView.setOnClickListener(view -> TrackLoader.load(
                    Audioplayer_1610590293_3315eb40c0.this, item,
                    new TrackLoadCallback(Audioplayer_1610590293_3315eb40c0.this, item)));
            holder.itemView.setOnLongClickListener(view -> {
                showInfo(item);
                // Returning true consumes the long press, so the tap listener does not also start
                // a load.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {

        TrackHolder(View view) {
            super(view);
        }
    }
}
