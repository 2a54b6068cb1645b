/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It reports each outcome through local broadcasts and through a status name stored in
 * shared preferences. onHandleIntent dispatches on the action. Load reads a file through
 * PlaylistStorage and checks its age; expand builds a new Playlist from string-array resources
 * with PlaylistExpander; save writes the static current playlist. Expand and save both start from
 * that static playlist, so they need an earlier successful load or a setCurrentPlaylist call.
 * Cancel is handled on the main thread in onStartCommand, which flags the service and the running
 * storage or expander before stopping it.
 */
package com.Ralritec.djremixviral.populer2021;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves {@link Playlist}s.
 */
public class Audioplayer_1610590293_3315eb40c0_PlaylistManager extends IntentService {

    /**
     * The trailing dot lets every action and broadcast read as prefix plus "action.X" or
     * "broadcast.X"; PREFS_NAME strips that dot.
     */
    private static final String ACTION_PREFIX =
        "com.Ralritec.djremixviral.populer2021.Audioplayer_1610590293_3315eb40c0.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
        "com.Ralritec.djremixviral.populer2021.PlaylistManager.";
    /**
     * These actions are private, and createLoadIntent is the only builder shown, so other actions
     * must be built inside this class.
     */
    private static final String
        ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * All of these are sent through LocalBroadcastManager, so only receivers in the same process
     * get them.
     */
    public static final String
        BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * EXTRA_STATUS always carries a PlaylistStatus name(), so a receiver can turn it back with
     * PlaylistStatus.valueOf.
     */
    public static final String
        EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
        EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // --
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); // Strip the '.'
    /**
     * setStatus writes the status under this key, and readStatus reads it back, so any component
     * can query progress without binding to the service.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // --
    private static Playlist currentPlaylist;
    /**
     * Holds the last PlaylistStorage created by a load or save, and each new request replaces it.
     * Volatile because the main thread sets its state to CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Set only by expand requests, and volatile for the same cross-thread cancel as loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once CANCEL sets this, nothing shown clears it. Later load and expand requests on the same
     * instance therefore report cancellation, but save does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
     * rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1610590293_3315eb40c0_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1610590293_3315eb40c0_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} to load a {@link Playlist} from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Setting both the component and the action makes onHandleIntent route this intent to the
        // load branch.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610590293_3315eb40c0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent falls back to a one-day limit of 86400000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // A maximum age of 0 disables the age check
        return intent;
    }

    /**
     * Loads a {@link Playlist} from a file.
     *
     * @param filename The filename.
     * @param maxAgeMillis Maximum age of the {@link Playlist} in the file; 0 or less disables the check.
     * @return The loaded {@link Playlist} or <i>null</i> if an error occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // On every failure path this stays null. The caller treats null as "not loaded" and takes
        // the reason from status.
        Playlist playlist = null;
        loader = new Playlist.PlaylistStorage();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before the read, so the time spent reading does not add to the
            // computed age.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            // A cancelled read returns with the status still LOADING. onHandleIntent then sees
            // loader.isCancelled() and records CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                // Operation interrupted, or failed
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long age = now - this.loader.lastModified;
            // Example with the one-day default: a file 2 h old gives age 7200000, which is at most
            // 86400000, so it is FRESH; at 25 h it is STALE. A negative age, where lastModified
            // lies ahead of now, counts as stale unless the check is disabled.
            if (maxAgeMillis <= 0l || (age >= 0l && age <= maxAgeMillis)) {
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist as current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else { // Playlist is stale
                // A stale file returns null, so the not-loaded broadcast carries STALE.
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before IOException, since FileNotFoundException is a subclass;
            // otherwise a missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status of the current operation from shared preferences.
     *
     * @param context A {@link ContextWrapper}.
     * @return The {@link PlaylistStatus}.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The status persists in preferences, so this returns the last value written even when the
        // service is not running.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // setStatus only ever writes name() values.
            return PlaylistStatus.valueOf(
                prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * Prefix used for all actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This lets other components supply the source for later expand or save requests without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a {@link Playlist} to a file.
     *
     * @param playlist The {@link Playlist}.
     * @param filename The destination filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a missing playlist is reported as ERROR_SAVING through an
        // error broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // This must be set before the write: onDestroy leaves the loader alone while the status is
        // SAVING, so stopping the service does not cancel a write in progress.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStorage(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the status and writes it to shared preferences.
     *
     * @param value The new {@link PlaylistStatus}.
     */
    private void setStatus(PlaylistStatus value) {
        // Every status change goes through here, so the field and the preference stay in step.
        // broadcastError reads the field, so callers set the status before broadcasting.
        status = value;
        saveStatusPref(KEY_STATUS, status);
    }

    /**
     * Broadcasts that a {@link Playlist} was successfully saved.
     *
     * @param filename The filename of the target file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category to match; this holds for every broadcast here.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves status of the current operation to shared preferences.
     *
     * @param key The key.
     * @param value The {@link PlaylistStatus}.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error in a background operation.
     *
     * @param filename The filename (optional).
     * @param playlistId The ID (optional).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error kind comes from the status field, so it reflects the last setStatus call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current {@link Playlist} which was loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is a {@link Playlist} being expanded?
     */
    static boolean isExpanding(ContextWrapper context) {
        // This checks the persisted status, not whether an expander is actually running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a {@link Playlist} being loaded or expanded?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a {@link Playlist} being saved or expanded?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the service is stopped by the system cancel all PlaylistStorage operations
        if (this.status != PlaylistStatus.SAVING && this.loader != null
            && (this.loader.isPending() || this.loader.isRunning())) {
            // The state field is set directly, which the worker sees through loader.isCancelled().
            this.loader.state = Playlist.PlaylistStorage.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent, and it is ignored here.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the extras are checked, so isLoadingOrExpanding is true
            // for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel from onStartCommand can arrive during the read. In that case even a loaded
            // playlist is discarded and reported as CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is stored before broadcasting, so receivers calling
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                // Notify listeners that the playlist was not loaded, with the reason in the status
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING, because cancellation
                // returned earlier.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is copied to a local, so the whole branch uses one source even if
            // setCurrentPlaylist runs meanwhile.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // A missing extra gives id 0. getStringArray(0) then throws
            // Resources.NotFoundException, which is not caught here.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. With the flag set, savePlaylist then rejects it
            // and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                Resources r = getResources();
                if (r != null) {
                    // The expander reuses the source id and name and copies its type, artwork,
                    // description and flags, so the expanded playlist keeps the source's identity.
                    this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                    if (this.expander != null) {
                        final String[] files = r.getStringArray(filesResId);
                        final String[] titles = r.getStringArray(titlesResId);
                        final String[] descriptions = r.getStringArray(descriptionsResId);
                        final String[] trackTypes = r.getStringArray(trackTypesResId);
                        this.expander.type = source.type;
                        this.expander.artwork = source.artwork;
                        this.expander.description = source.description;
                        this.expander.flags = source.flags;
                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // This is checked after building, since a CANCEL from onStartCommand can arrive while
            // tracks are added.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, not the expanded one.
                AudioService.onPlaylistExpanded(source);
                if (playlist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the current playlist means a later save writes the expanded
                    // version.
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    // This runs after the expanded broadcast, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If nothing has been loaded or set, this is null and savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // No need to handle CANCEL actions here because they are handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel takes effect even while the
            // worker is busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf(); // Ensures that onDestroy() is called
            }
        }
        // Every intent, CANCEL included, is still queued by super, and CANCEL reaches the empty
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
