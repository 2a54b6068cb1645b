/*
 * Keeps one in-memory audio cache map as the current cache, runs downloads for its items, and
 * persists it through separate saver, loader and updater services that report back by local
 * broadcast. Requests arrive as start-command actions or as direct calls from bound clients.
 * Results from the helper services reach four inner receivers, which update item status in the
 * current map, keep a set of pending downloads plus a counter that drives one foreground
 * notification, and rebroadcast events under AudioCache actions. Each status change reported to
 * the map's listener stamps a change time, and comparing it with the start time of the last
 * confirmed save decides whether a save is needed. Maps are also kept in a static registry keyed
 * by cache file name, and the intents sent to the saver and loader carry only that name.
 */
package com.Ralritec.djremixviral.populer2021;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Ralritec.djremixviral.populer2021.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance holds a single current map at a time; switching files replaces the map, and callers
 * reach the instance either through the binder returned by onBind or through start-command
 * intents.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * An empty string means no file; savingFile and loadingFile hold the file whose save or load
     * is in flight and block a second request for the same name, and nextFileName is a load to run
     * once the pending save reports back.
     */
    private String currentFileName = "", nextFileName = "", savingFile, loadingFile;
    /**
     * Static and created lazily by putCache, so registered maps outlive a single service instance
     * within the process; getCache returns null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Null whenever no download is pending, because removePendingDownload drops the set once it
     * becomes empty and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloadFile calls that raised the foreground notification and have not finished;
     * finishDownload clamps it at zero, so an extra finish cannot push it negative.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When set, it receives each status change after the change has been stamped and broadcast.
     */
    private AudioCacheManager.StatusListener externalListener;

    /**
     * There are unsaved changes only while lastChangeTime is later than lastSaveTime, the time the
     * last confirmed save started. A change stamped in the same millisecond counts as saved.
     */
    private long lastSaveTime, lastChangeTime, savingTime;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the text and bar of the same builder
     * rather than creating new notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every event this service sends or receives stays inside the app process, because it goes
     * through this local broadcast manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Passed as the first constructor argument each time a fresh AudioCacheMap is created here, so
     * every new map starts with the same value.
     */
    static int getDefaultCacheSize() { return 1024; }


    /**
     * Turns the map's own delete results into DELETED broadcasts, or into ERROR broadcasts
     * carrying a formatted message that names the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fileName, String filePath, boolean success) {
            if (success)
                broadcastDeleted(fileName, filePath);
            else
                broadcastErrorMessage(fileName,
                        getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Java runs field initializers in textual order, so deleteListener must stay declared above
     * this line or the map would receive null as its callback.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Declared after currentCache, so it cannot be handed to the map in the initializer above;
     * onCreate attaches it instead.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            // Stamping before broadcasting means a save triggered by a listener of this broadcast
            // already sees the change as unsaved.
            markChanged();
            broadcastStatusChange(key, status);

            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**********************************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched before any receiver is registered, because each registration below and every
        // broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Prepare the Notification Manager
        notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android 8.0 and later; the id "audio_cache" must
        // match the one passed to the builder in getNotificationBuilder, or the notification would
        // have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Keeps the download notification quiet: hidden on the lock screen, with no badge,
            // lights or vibration, matching its low importance.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create default cache object
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        // Attached here and not in the field initializer, because statusListener is initialized
        // after currentCache.
        currentCache.statusListener = statusListener;

        // Register listener that will receive broadcast messages
        // from the file downloader service.

        if (downloaderReceiver == null) {
            // Covers all five downloader outcomes; the category is added so the filter matches the
            // downloader's intents if they carry the default category.
            IntentFilter intentFilter = new IntentFilter(
                    "com.Ralritec.djremixviral.populer2021.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.Ralritec.djremixviral.populer2021.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Ralritec.djremixviral.populer2021.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Ralritec.djremixviral.populer2021.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Ralritec.djremixviral.populer2021.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Register listener that will receive broadcast messages
        // from the file saver service

        if (saverReceiver == null) {
            // Saver results only; savingFile is reset at registration so no stale name blocks the
            // first save.
            IntentFilter intentFilter = new IntentFilter(
                    "com.Ralritec.djremixviral.populer2021.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.Ralritec.djremixviral.populer2021.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Ralritec.djremixviral.populer2021.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        // Register listener that will receive broadcast messages
        // from the file loader service

        if (loaderReceiver == null) {
            // Loader results, including FILE_NOT_FOUND, which is handled differently for
            // merge-and-delete loads.
            IntentFilter intentFilter = new IntentFilter(
                    "com.Ralritec.djremixviral.populer2021.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.Ralritec.djremixviral.populer2021.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Ralritec.djremixviral.populer2021.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Ralritec.djremixviral.populer2021.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }

        }

        // Register listener that will receive broadcast messages
        // from the file updater service

        if (updaterReceiver == null) {
            // The updater reports SAVED when it has marked an item as downloaded in a cache file
            // other than the current one.
            IntentFilter intentFilter = new IntentFilter(
                    "com.Ralritec.djremixviral.populer2021.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.Ralritec.djremixviral.populer2021.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Ralritec.djremixviral.populer2021.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**********************************************************************************************/

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string selects one branch; an intent with any other action is accepted and
        // does nothing.
        String action = intent.getAction();

        // This action needs no work beyond what onCreate already did when the service was started.
        if (action.equals("com.Ralritec.djremixviral.populer2021.AudioCache.action.START")) {

        } else if (action.equals("com.Ralritec.djremixviral.populer2021.AudioCache.action.SAVE_CACHE")) {

            // Save the current cache to disk

            String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME");
            // Falls back to the current cache file when no name is given; if both are empty,
            // startSaver returns without saving.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            // With ONLY_IF_CHANGED set, the save runs only while a change is newer than the last
            // confirmed save; without it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.Ralritec.djremixviral.populer2021.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges())
                saveFile(filename);

        } else if (action.equals("com.Ralritec.djremixviral.populer2021.AudioCache.action.LOAD_CACHE")) {

            // Load the cache from disk

            String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores an empty name and a name whose load is
            // already in flight.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            loadFile(filename);

        } else if (action.equals("com.Ralritec.djremixviral.populer2021.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.Ralritec.djremixviral.populer2021.AudioCache.action.DOWNLOAD")) {

            // Download the file referenced by this cache item

            String fromUri = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI");
            // OVERWRITE here only controls whether an already cached file is skipped; see
            // downloadFile.
            boolean overwrite = intent.getBooleanExtra("com.Ralritec.djremixviral.populer2021.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.Ralritec.djremixviral.populer2021.extra.AUTOPLAY",
                    false);
            // Forwarded to the downloader and sent by a receiver after the download completes, if
            // autoplay is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.Ralritec.djremixviral.populer2021.extra.AUTOPLAY_INTENT");

            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.Ralritec.djremixviral.populer2021.AudioCache.action.DELETE")) {

            // Delete the cache file from storage

            String fromUri = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI");
            // The FROM_URI extra is used as the cache key of the item whose local file is deleted.
            deleteCacheFile(fromUri);

        }

        // The system does not restart the service with a null intent after killing it; work is
        // driven only by explicit start requests.
        return START_NOT_STICKY;
    }

    /**********************************************************************************************/

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so broadcasts arriving during teardown no longer touch the
        // map being released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here keeps an earlier in-flight save of the same file from
            // blocking the final save below.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone, so this save's SAVED result is not handled by this
        // instance and lastSaveTime stays as it was.
        saveIfChanged();

        // The map may stay in the static registry after the service ends, so its listeners are
        // detached to stop it from calling back into this instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    /**********************************************************************************************/

    public static void putCache(String fileName, AudioCacheMap cache) {
        // An empty or null name is ignored; a null map removes the entry, since ConcurrentHashMap
        // accepts no null values.
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();

        if (cacheRegistry != null) {
            if (cache != null)
                cacheRegistry.put(fileName, cache);
            else
                cacheRegistry.remove(fileName);
        }
    }

    public static AudioCacheMap getCache(String fileName) {
        // Returns null for an empty name, before any map was registered, and for a name with no
        // entry.
        if (fileName == null || fileName.length() <= 0 || cacheRegistry == null)
            return null;

        return cacheRegistry.get(fileName);
    }

    /**
     * Records "notfound_" plus the file name as true in private preferences; mergeAndDeleteFile
     * reads this flag and skips such files, and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

        SharedPreferences preferences =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;

        editor.putBoolean("notfound_" + fileName, true);
        // apply writes the preference asynchronously, but the in-memory value is visible at once
        // to later reads.
        editor.apply();
    }

    private void saveFile(String fileName) {
        // Saves whatever map is current under the given name, so the caller must pass the name
        // that belongs to that map.
        startSaver(fileName, currentCache);
    }

    /**
     * A set, so the same URI queued twice is recorded once.
     */
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(fileName);
    }

    /**
     * Dropping the empty set keeps isDownloadPending's null check meaningful.
     */
    private void removePendingDownload(String fileName) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fileName);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    private void startForegroundNotification(Notification notification) {
        // Every call uses the same notification id, so all concurrent downloads share one
        // foreground notification while the counter tracks how many are open.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void finishDownload() {
        // Example: two downloads raise the count to 2; the first finish brings it to 1 and does
        // nothing more; the second brings it to 0, saves any unsaved changes and removes the
        // notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            // Passing true removes the notification as the service leaves the foreground.
            stopForeground(true);
        }
    }

    /**
     * Starts loading a cache file into the service storage.
     *
     * @param fileName The name of the cache file to load.
     */
    final void loadFile(String fileName) {
        // Example: while "a" is loading, another loadFile("a") returns at once; loadingFile is
        // cleared only by the loader receiver, after LOADED for the current file, FILE_NOT_FOUND,
        // CANCELLED or ERROR.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME", fileName);

        // Set before startService, so a request made during start is already rejected as a
        // duplicate.
        loadingFile = fileName;
        startService(intent);

        // A queued follow-up load of this same file is dropped, because the load has now been
        // started.
        if (fileName.equals(nextFileName))
            nextFileName = "";
    }

    /**
     * Swaps the current cache and fires up its loader if needed.
     *
     * @param fileName The name of the new cache file.
     * @param mergePrevious If true, merges the current cache
     *                      items to the new one.
     */
    private void switchFile(String fileName, boolean mergePrevious) {

        // A registered map is reused as is; otherwise a fresh map is created and the file is read
        // from disk.
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            // The cache file has not been yet loaded - it must be
            // loaded from disk into current memory cache. Therefore
            // we create a completely new cache, which takes in the
            // current items when merging, so that LOADED merges them.
            newCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // When merging, the fresh map absorbs the in-memory items first, so they are not lost
            // while the load runs.
            if (mergePrevious && currentCache != null)
                newCache.merge(currentCache);
            currentCache = newCache;
            currentCache.statusListener = statusListener;

            // Registering before loading lets getCache find this map under the new name while the
            // loader works; when LOADED arrives for the current file, switchFile runs again and
            // takes the map then registered under that name.
            putCache(fileName, currentCache);
            loadFile(fileName);
        }
        else {
            // Listeners are reattached because a registered map may have had them removed in
            // onDestroy, or may never have had them.
            newCache.deleteCallback = deleteListener;
            newCache.statusListener = statusListener;

            // The identity check stops a map from being merged into itself when the file is
            // already current.
            if (mergePrevious && currentCache != null && newCache != currentCache)
                newCache.merge(currentCache);

            currentCache = newCache;
        }

        // Set on both branches, so currentFileName always names the map that was just made
        // current.
        currentFileName = fileName;
    }

    /**
     * Merges the current cache into the map loaded from the given file,
     * makes the result the current cache and deletes the loaded file.
     *
     * @param fileName The now-loaded file.
     *
     * @return True on success, false on error.
     */
    private boolean mergeCachedFile(String fileName) {
        // The current file is refused, because this method deletes the file it merges and would
        // otherwise remove the live cache file.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
            return false;

        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null)
            return false;

        if (newCache != null) {
            // The loaded map becomes current, so it needs this service's listeners before any
            // merge can report changes.
            newCache.deleteCallback = deleteListener;
            newCache.statusListener = statusListener;

            // Items in memory are merged into the loaded map, not the other way round, and the
            // result is registered under the current file name rather than the loaded one.
            if (newCache != currentCache && currentCache != null)
                newCache.merge(currentCache);

            currentCache = newCache;
            putCache(currentFileName, currentCache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where
        // files written with openFileOutput live.
        File file = getFileStreamPath(fileName);
        String filePath = file.getAbsolutePath();

        if (file.exists()) {
            // The outcome of this delete is not acted on; the merge has already succeeded when it
            // runs.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onDeleteResult(boolean result) {
                }
            });

            deleteTask.execute(filePath);
        }

        // Marking the file as not found makes later mergeAndDeleteFile calls for it return without
        // starting the loader.
        markNotFound(this, fileName);

        // The merged map is now registered under the current name, so the old name's entry is
        // removed.
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
            cacheRegistry.remove(fileName);

        return true;
    }

    /**
     * Example: a save starts at 1000 ms and a change lands at 1005 ms; when SAVED arrives,
     * lastSaveTime becomes 1000, which is still below 1005, so the change stays unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    private void markChanged() {
        // Wall-clock milliseconds; two changes in the same millisecond get the same stamp.
        lastChangeTime = System.currentTimeMillis();
    }

    private void saveIfChanged() {
        // Saves only the current map under the current name, and only when a change is newer than
        // the last confirmed save.
        if (!hasUnsavedChanges())
            return;

        startSaver(currentFileName, currentCache);
    }

    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // An empty name or a null map is ignored; a save of the file already being saved is
        // dropped until the saver reports back, and a save of a different file replaces
        // savingFile.
        if (fileName == null || fileName.length() <= 0 || cacheMap == null)
            return;

        if (fileName.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The intent carries only the file name, not the map, so the map is registered under that
        // name before the saver starts.
        putCache(fileName, cacheMap);

        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME", fileName);

        savingFile = fileName;
        // Taken before the saver starts, so changes made while it runs remain newer than
        // lastSaveTime once SAVED is handled.
        savingTime = System.currentTimeMillis();
        // On Android 8.0 and later, a service started this way must call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Asks the updater service to mark the item as downloaded
     * in the given cache file.
     */
    private void startUpdater(String cacheFileName, String key, String path, Intent sourceIntent) {
        // All three values are required; a missing one means nothing is sent to the updater.
        if (cacheFileName == null || cacheFileName.isEmpty() || key == null || key.isEmpty()
                || path == null || path.isEmpty())
            return;

        Intent intent = new Intent("com.Ralritec.djremixviral.populer2021.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);

        // All downloader extras are copied, including autoplay and its pending intent, so the
        // updater can report them back in its own SAVED broadcast; the three extras below then
        // override any copied values.
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());

        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.KEY", key);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.PATH", path);

        ContextCompat.startForegroundService(this, intent);
    }

    private void markSaved() {
        // Uses the start time of the confirmed save, not the current time, so changes made during
        // the save still count as unsaved.
        lastSaveTime = savingTime;
    }

    /**
     * Sets the filename of the cache. The current cache
     * is saved before switching to the new file.
     *
     * @param fileName The cache filename.
     */
    public final void setCacheFile(String fileName) {
        // An empty name does nothing; with no current map, the new file is simply switched in
        // without merging.
        if (fileName.length() > 0) {

            if (currentCache != null) {

                // Nothing to do if this cache file is already in use
                if (fileName.equals(currentFileName))
                    return;

                // Example: with "a" current, setCacheFile("b") registers and saves "a", then
                // switches to "b" without merging; with no current name, the in-memory items are
                // merged into "b" instead.
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Save the cache so that the current cache file isn't lost
                    putCache(currentFileName, currentCache);
                    saveFile(currentFileName);
                } else {
                    // Current cache isn't yet saved, so we will switch to the
                    // new cache making it absorb all existing items in memory
                    switchFile(fileName, true);
                    return;
                }

            }

            // Reached after the old file has been saved, or when no map is current; no merge in
            // either case.
            switchFile(fileName, false);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id must match the channel created in onCreate.
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * @return The current cache directory
     */
    public final String getCacheDirectory() {
        // Falls back to an empty string when no map is current, which is the case after onDestroy.
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    /**
     * Sets the flag of the item in the current cache.
     *
     * @param fileName The file to modify.
     * @param value The new flag value.
     */
    public final void setItemFlag(String fileName, boolean value) {
        // These item setters do nothing when no map is current; otherwise the current map receives
        // the change.
        if (currentCache != null)
            currentCache.setFlag(fileName, value);
    }

    /**
     * Sets the status of the item.
     *
     * @param fileName The file to modify.
     * @param status The new status of the item.
     */
    public final void setItemStatus(String fileName, CacheStatus status) {
        if (currentCache != null)
            currentCache.setStatus(fileName, status);
    }

    /**
     * Sets the value of the item in the current cache.
     *
     * @param fileName The file to modify.
     * @param value The new value of the item.
     */
    public final void setItemValue(String fileName, int value) {
        if (currentCache != null)
            currentCache.setValue(fileName, value);
    }

    /**
     * Sets the value and the status of the item in the current cache.
     *
     * @param fileName The file to modify.
     * @param value The new value of the item.
     * @param status The new status of the cache item.
     */
    public final void setItemValueAndStatus(String fileName, int value, CacheStatus status) {
        if (currentCache != null)
            currentCache.setValueAndStatus(fileName, value, status);
    }

    /**
     * Merges the named cache map with the the current one,
     * and deletes the cache file. This method should be used
     * to 'close' a cache that is no longer in use.
     *
     * @param fileName The file to load.
     */
    public final void mergeAndDeleteFile(String fileName) {
        // The loader result arrives as LOADED with MERGE_AND_DELETE set and is handled by
        // mergeCachedFile, or as FILE_NOT_FOUND, which marks the file.
        if (fileName.length() == 0)
            return;

        // The file was marked as not found
        if (fileName.length() > 0) {
            SharedPreferences preferences =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                boolean notfound = preferences.getBoolean(
                        "notfound_" + fileName, false);

                // A file recorded as not found is not loaded again.
                if (notfound)
                    return;
            }
        }

        // Don't do anything if the file is the current cache file
        if (fileName.equals(currentFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME", fileName);
        // loadingFile is not set for this load, so its results are matched by the MERGE_AND_DELETE
        // extra, not by name.
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    /**
     * Downloads the audio file referenced by this
     * cache item. If the cache item is already cached
     * and its file exists, nothing happens, unless
     * the 'overwrite' parameter is true.
     *
     * @param fromUri The URI of the cache item to download.
     * @param overwrite If the item is already cached, we will force
     *                  the item to be downloaded anyway.
     * @param autoplay If true, the audio file will be played
     *                 immediately after the download.
     * @param autoplayIntent Contains the data of the item
     *                       that will be played automatically.
     *
     * @return True if the item is already cached or its download
     *         is pending, false otherwise.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite,
                                      boolean autoplay, PendingIntent autoplayIntent)
    {
        // An already pending URI returns true without raising the notification again, so the
        // counter is not incremented twice.
        if (isDownloadPending(fromUri))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The notification is raised before any check, so each early return below calls
        // finishDownload to balance the counter; only a queued download leaves it raised until its
        // result arrives.
        startForegroundNotification(notification);

        if (currentCache == null) {
            finishDownload();
            return false;
        }

        // A null or empty URI falls through to the final finishDownload and returns false.
        if (fromUri != null && fromUri.length() > 0) {

            // Skip downloading if the item was already cached
            // and the Overwrite flag wasn't specified.

            if (!overwrite && currentCache.isCached(fromUri)) {
                // cache file already exists
                String filePath = currentCache.getPath(fromUri); // download path

                // The map lists the item as cached, but only an existing file counts; if the file
                // is gone, the download proceeds.
                if (new File(filePath).exists()) {
                    currentCache.setStatus(fromUri, CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    finishDownload();
                    return true;
                }
            }

            // With no connection, nothing is queued and the item's status is left as it was.
            if (!ConnectivityChecker.isAvailable()) {
                finishDownload();
                return false;
            }

            // Set QUEUED flag
            currentCache.setStatus(fromUri, CacheStatus.QUEUED);

            // Set file path
            new File(currentCache.getDirectory()).mkdirs();
            // A fresh path is generated for every download, even when an earlier file exists and
            // overwrite is set.
            String filePath = currentCache.generatePath(fromUri);
            currentCache.setPath(fromUri, filePath);

            // Request download
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI", fromUri);
            // Read back from the map, so it is the path just stored by setPath.
            intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.TO_PATH",
                    currentCache.getPath(fromUri));
            intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.ACCEPT_HEADER",
                    "audio/*");

            intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.AUTOPLAY",
                    autoplay);
            // Records which cache file requested the download; the downloader receiver compares it
            // with currentFileName to decide whether the updater must write the result elsewhere.
            intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
            intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.TIMESTAMP",
                    System.currentTimeMillis());

            if (autoplayIntent != null)
                intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.AUTOPLAY_INTENT",
                        autoplayIntent);

            // The downloader always gets false here; the overwrite parameter only controls the
            // already-cached check above.
            intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.OVERWRITE",
                    false);
            ArrayList<String> unacceptableMimeTypes =
                    new ArrayList<String>();
            // A text/html response is listed as unacceptable, as sent when an audio URL returns a
            // web page instead.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(
                    "com.Ralritec.djremixviral.populer2021.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);

            startService(intent);
            // Recorded as pending only once the request has been sent; receivers later remove it
            // and call finishDownload.
            addPendingDownload(fromUri);
            return true;
        }

        finishDownload();
        return false;
    }

    public final void cancelDownload(String fromUri) {
        // Only a queued or downloading item is cancelled; the downloader's CANCELLED broadcast
        // then updates status and the counter.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return;

        CacheStatus status = currentCache.getStatus(fromUri);
        if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING)
            return;

        Intent intent =
                new Intent("com.Ralritec.djremixviral.populer2021.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI", fromUri);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.TIMESTAMP",
                System.currentTimeMillis());
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.AUDIO_CACHE_FILENAME",
                currentFileName);

        startService(intent);
    }

    public final boolean startDownload(String fromUri) {
        // Uses no overwrite, no autoplay and no autoplay intent.
        return downloadFile(fromUri, false, false, null);
    }

    public final boolean deleteCacheFile(String fileName) {
        // Returns false with no map, an empty name, no connection or an item not cached; otherwise
        // returns true, even if the path is empty and nothing is changed.
        if (currentCache == null || fileName == null || fileName.length() <= 0)
            return false;

        if (!ConnectivityChecker.isAvailable())
            return false;

        if (!currentCache.isCached(fileName))
            return false;

        final String filePath = currentCache.getPath(fileName);

        if (filePath != null && filePath.length() > 0) {

            File localFile = new File(filePath);
            // An existing file is deleted asynchronously and the map is updated in the callback; a
            // missing file updates the map at once.
            if (localFile.exists()) {

                FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if (result) {
                                    // currentCache is read when the delete finishes. If the cache
                                    // was switched in the meantime, the new map is the one
                                    // updated; once the service is destroyed there is none.
                                    if (currentCache != null) {
                                        currentCache.setFlag(fileName, false);
                                        currentCache.setStatus(fileName, CacheStatus.READY);
                                    }
                                    broadcastDeleted(fileName, filePath);
                                } else
                                    broadcastErrorMessage(fileName,
                                            getString(R.string.unable_to_delete_file, filePath));
                            }
                        });

                deleteTask.execute(filePath);
            }
            else {
                // The file is already gone, so the item is cleared and marked READY without a
                // delete broadcast.
                currentCache.setFlag(fileName, false);
                currentCache.setStatus(fileName, CacheStatus.READY);
            }

        }

        return true;
    }

    /**********************************************************************************************/

    private static String getFileNameFromPath(String filePath) {
        // Examples: "/a/b/song.mp3" gives "song.mp3"; "C:\x\y.mp3" gives "y.mp3"; "track" has no
        // separator and is returned as is; null gives "".
        if (filePath == null)
            return "";

        // A forward slash is searched first; a backslash is used only when the path contains no
        // forward slash.
        int index = filePath.lastIndexOf('/');
        if (index < 0)
            index = filePath.lastIndexOf('\\');
        if (index >= 0)
            return filePath.substring(index + 1);

        return filePath;
    }

    final boolean isDownloadPending(String fromUri) {
        // False for a null URI and whenever the pending set is null, which means nothing is
        // pending.
        return pendingDownloads != null
                && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**********************************************************************************************/

    public final CacheItem getItem(String fileName) {
        // With no current map, an empty CacheItem is returned instead of null.
        if (currentCache != null)
            return currentCache.getItem(fileName);
        return CacheItem.empty();
    }

    public final boolean isItemPresent(String fileName) {
        if (currentCache != null)
            return currentCache.contains(fileName);
        return false;
    }

    public final boolean isItemCached(String fileName) {
        if (currentCache != null)
            return currentCache.isCached(fileName);
        return false;
    }

    public final String getFilePath(String fileName) {
        if (currentCache != null)
            return currentCache.getPath(fileName);
        return "";
    }

    public final String getFileName(String fileName) {
        if (currentCache != null)
            return currentCache.getFileName(fileName);
        return "";
    }

    private void broadcastStatusChange(String fileName, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djremixviral.populer2021.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name string.
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.STATUS", status.name());
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djremixviral.populer2021.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI", fromUri);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djremixviral.populer2021.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI", fromUri);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djremixviral.populer2021.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI", fromUri);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty file name and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djremixviral.populer2021.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, includes the message and the file it concerns.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djremixviral.populer2021.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djremixviral.populer2021.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djremixviral.populer2021.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /***********************************************************************************************
     * **********************************************************************************************/

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each outcome is acted on only when it names the file being saved; reports for any other
         * file are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Ralritec.djremixviral.populer2021.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME");
                // Only a confirmed save advances lastSaveTime; CANCELLED and ERROR leave it, so
                // the changes stay unsaved and the next saveIfChanged retries.
                if (filename != null && filename.equals(savingFile)) {
                    // File was saved

                    markSaved();

                    // Notify listeners that file was saved
                    broadcastSaved(filename);
                    // Cleared after the broadcast, so a listener that saves the same file in
                    // response is dropped as a duplicate.
                    savingFile = "";

                    // A load queued behind this save runs now, whatever the save's outcome.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.Ralritec.djremixviral.populer2021.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Saving was cancelled

                    // Notify listeners that saving was cancelled
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.Ralritec.djremixviral.populer2021.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Error saving file

                    // Notify listeners of the error
                    broadcastError();
                    savingFile = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }

        }

        /**
         * Only saver success uses the SAVED action; cancellation and errors go through the shared
         * broadcasts.
         */
        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.Ralritec.djremixviral.populer2021.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /***********************************************************************************************
     * **********************************************************************************************/

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A load for a non-current file without the merge flag is ignored here.
            if ("com.Ralritec.djremixviral.populer2021.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // File loading ended: if the file is the
                // current cache file, signal all listeners

                String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    boolean merge = intent.getBooleanExtra(
                            "com.Ralritec.djremixviral.populer2021.extra.MERGE_AND_DELETE", false);
                    // loadingFile is left alone in this branch, because mergeAndDeleteFile starts
                    // the loader without setting it.
                    if (merge) {
                        // We have now loaded a file that was supposed to be closed
                        // If we cannot merge its data with the current cache, then
                        // we won't delete the file.
                        if (!mergeCachedFile(filename))
                            return;

                        // The merged data exists only in memory, so it is stamped as unsaved.
                        markChanged();

                        // Notify the listeners
                        broadcastLoaded(filename);

                    } else if (filename.equals(currentFileName)) {
                        // The current cache file was reloaded: switch to
                        // the loaded map, merging the items in memory.

                        switchFile(filename, true);

                        // The follow-up load queued for this same file has just completed, so it
                        // is dropped.
                        if (filename.equals(nextFileName))
                            nextFileName = "";

                        // Notify the listeners
                        markChanged();
                        broadcastLoaded(filename);
                        // Cleared last, after the map switch and the broadcast.
                        loadingFile = "";
                    }

                }

            }
            else if ("com.Ralritec.djremixviral.populer2021.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME");

                boolean merge = intent.getBooleanExtra(
                        "com.Ralritec.djremixviral.populer2021.extra.MERGE_AND_DELETE", false);
                // A missing file in merge-and-delete mode is recorded so that later close requests
                // skip it, and no error is broadcast.
                if (merge) {
                    // If the cache was marked as not found,
                    // we can then decide not to reload it.
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFile)) {
                    // A missing file for a normal load is reported as a generic error.
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.Ralritec.djremixviral.populer2021.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.Ralritec.djremixviral.populer2021.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME");

                boolean merge = intent.getBooleanExtra(
                        "com.Ralritec.djremixviral.populer2021.extra.MERGE_AND_DELETE", false);

                // Errors from merge-and-delete loads are ignored, so the file is neither merged
                // nor deleted and may be retried.
                if (!merge) {
                    // If the file is the one being loaded,
                    // signal an error.
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

        }
    }

    /***********************************************************************************************
     * **********************************************************************************************/

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The updater has written a completed download into another cache file; a missing key
            // ends handling here.
            if ("com.Ralritec.djremixviral.populer2021.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.Ralritec.djremixviral.populer2021.extra.AUTOPLAY",
                        false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.Ralritec.djremixviral.populer2021.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {
                        try {
                            // A cancelled pending intent is ignored; the download is still
                            // reported below.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // do nothing
                        }
                    }
                }

                // Both branches broadcast DOWNLOADED; only a pending download is removed and
                // closes its share of the notification counter.
                if (isDownloadPending(key)) {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    finishDownload();

                } else
                    broadcastDownloaded(key, path);
            }
            else if ("com.Ralritec.djremixviral.populer2021.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.KEY");
                // A cancelled or failed update still ends the pending download, so the foreground
                // notification can be removed.
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
            else if ("com.Ralritec.djremixviral.populer2021.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }

        }
    }

    /***********************************************************************************************
     * **********************************************************************************************/

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is the download request from the currently viewed cache?
            String reqFileName = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.AUDIO_CACHE_FILENAME");
            // True only when the request was made under the cache file that is current now; a
            // missing extra counts as another cache.
            boolean fromCurrentCache = (reqFileName != null && reqFileName.equals(currentFileName));

            // Notification of file downloading starting
            if ("com.Ralritec.djremixviral.populer2021.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI");

                // Save the status change to cache
                if (fromUri != null && fromUri.length() > 0) {
                    // Reports for other caches are skipped unless the current map also holds the
                    // URI.
                    if (!fromCurrentCache && !currentCache.contains(fromUri))
                        return;

                    String toPath = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.TO_PATH");

                    currentCache.setStatus(fromUri, CacheStatus.DOWNLOADING);

                    // The URI is marked pending here too, so the completion branches below treat
                    // it as pending.
                    addPendingDownload(fromUri);

                    // Forward the status change message to the listeners
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // Notification of downloading completion
            if ("com.Ralritec.djremixviral.populer2021.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // This check is a separate if, not part of the else-if chain below; an action can
                // match only one branch, so the result is the same.
                String fromUri = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Save the status change to cache
                    if (fromCurrentCache || currentCache.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.TO_PATH");

                        // Flag set before status, so a listener that reacts to DOWNLOADED sees the
                        // flag already set.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADED);

                        // Standard Download plus Autoplay functionality
                        boolean autoplay = intent.getBooleanExtra("com.Ralritec.djremixviral.populer2021.extra.AUTOPLAY",
                                false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.Ralritec.djremixviral.populer2021.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Forward status change and completion messages to the listeners
                        boolean finishImmediately = (fromCurrentCache || isDownloadPending(fromUri));

                        removePendingDownload(fromUri);

                        // Forward the status change message to the listeners
                        broadcastDownloaded(fromUri, toPath);

                        // Example: a download requested from another cache that is not pending
                        // still updates the current map, but does not decrement the counter.
                        if (finishImmediately)
                            finishDownload();
                    }

                    // If the download request was made while another audio cache
                    // was in use, that cache file is updated by the updater service.
                    if (!fromCurrentCache) {
                        String toPath = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.TO_PATH");
                        startUpdater(reqFileName, fromUri, toPath, intent);
                    }
                }

            }

            // Download progress notification
            else if ("com.Ralritec.djremixviral.populer2021.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Progress for items unknown to the current cache leaves the notification
                    // untouched.
                    if (!fromCurrentCache && !currentCache.contains(fromUri))
                        return;

                    // Both values default to 0 when missing and are narrowed to int for
                    // setProgress.
                    long progress = intent.getLongExtra("com.Ralritec.djremixviral.populer2021.extra.PROGRESS_BYTES",
                            0);
                    long total = intent.getLongExtra("com.Ralritec.djremixviral.populer2021.extra.TOTAL_BYTES",
                            0);

                    String toPath = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.TO_PATH");
                    String fileName =
                            (toPath != null ? getFileNameFromPath(toPath) : "");

                    // The shared builder is reused, and notifying under the foreground id updates
                    // the existing foreground notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            }

            // Download cancelled notification
            else if ("com.Ralritec.djremixviral.populer2021.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Ralritec.djremixviral.populer2021.extra.FROM_URI");

                // Save the status change to cache
                if (fromUri != null && fromUri.length() > 0) {
                    // The status is set only when the current map is involved; the counter is
                    // released only when this instance tracked the download.
                    if (fromCurrentCache || currentCache.contains(fromUri))
                        currentCache.setStatus(fromUri, CacheStatus.CANCELLED);

                    if (fromCurrentCache || isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }

            }

            // Download error notification
            else if ("com.Ralritec.djremixviral.populer2021.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI");

                // Save the status change to cache
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || currentCache.contains(fromUri))
                        currentCache.setStatus(fromUri, CacheStatus.ERROR);

                    String error = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.ERROR_MESSAGE");
                    // The inner overload broadcasts the message without a file name; with no
                    // message, the generic error is sent.
                    if (error != null && error.length() > 0)
                        broadcastErrorMessage(error);
                    else
                        broadcastError();

                    // Same release rule as for cancellation, so an error also ends the download's
                    // share of the notification counter.
                    if (fromCurrentCache || isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }

        }

        /**
         * Sent when the downloader reports the transfer has started, after the item's status was
         * set to DOWNLOADING.
         */
        private void broadcastDownloading(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.Ralritec.djremixviral.populer2021.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI", fromUri);
            intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Shadows the outer two-argument method within this receiver; this version carries only
         * the message.
         */
        private void broadcastErrorMessage(String errorMessage) {
            Intent intent = new Intent();
            intent.setAction("com.Ralritec.djremixviral.populer2021.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Ralritec.djremixviral.populer2021.extra.ERROR_MESSAGE", errorMessage);
            broadcastManager.sendBroadcast(intent);
        }

    }

}
