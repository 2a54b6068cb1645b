/*
 * Robolectric tests that drive the audio cache service both through its methods and through
 * intents, and check what it does from outside: the local broadcasts it sends, the files it
 * creates or deletes, the cache files it writes and the notification progress it posts. setUp
 * creates the service and gets it through its binder, registers a receiver that fills the
 * broadcasts and progress lists, and starts a loopback HTTP server whose three paths give a good
 * track, an HTML page and a 404. The release latch holds back the second half of the slow track
 * until a test or tearDown opens it. tearDown stops listening before it destroys the service, so
 * nothing is recorded after a test ends.
 */
package com.Ralritec.djremixviral.populer2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Ralritec.djremixviral.populer2021.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the app's names: broadcast actions are built as P + "AudioCache.broadcast." + name
     * and extras as P + "extra." + name.
     */
    private static final String P = "com.Ralritec.djremixviral.populer2021.";
    /**
     * Byte length of the served track, sent in two halves of SIZE / 2 = 50000 bytes; the download
     * test expects both the stored file's length and the last progress value to equal it.
     */
    private static final int SIZE = 100000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every non-progress broadcast, in arrival order; actions() and last() read it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One entry per PROGRESS broadcast: the progress extra of the download notification as it
     * stands when that broadcast arrives, so the last entry is the final progress.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Stays shut until counted down; the /track.mp3/slow handler blocks on it after the first
     * half, and tearDown opens it so a handler still waiting can return.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Matching is by suffix, so any action ending in PROGRESS records notification
            // progress and is never stored in broadcasts.
            if (!intent.getAction().endsWith("PROGRESS"))
                broadcasts.add(intent);
            else
                progress.add(shadowOf(context.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The cast assumes the service's binder is a ServiceBinder, which lets tests call the
        // service's methods directly instead of going only through intents.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();

        // Registered after the service's own receivers, so it sees the notification they post
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.ERROR");
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // All eight AudioCache names are listened for; actions() later keeps only the part after
        // the last dot, so tests compare names such as "STATUS_CHANGE".
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // An intent matches a filter only when the filter has each of the intent's categories, so
        // this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // Port 0 binds a free port on loopback only; base is then built from the port that was
        // actually given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer matches contexts by path prefix, so this one handler serves both /track.mp3
        // and /track.mp3/slow.
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The fixed length tells the client the full size up front; the two writes below send
            // exactly SIZE bytes between them.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                // Flushing sends the first half before any wait, so a slow download can reach
                // DOWNLOADING while the handler is blocked.
                out.flush();
                // The second half waits for the test's go-ahead on /slow.mp3
                if (exchange.getRequestURI().getPath().startsWith("/track.mp3/slow"))
                    release.await();
                out.write(new byte[SIZE / 2]);
            } catch (InterruptedException e) {
                // An interrupted wait is rethrown as IOException, the only checked exception the
                // handler may throw.
                throw new IOException(e);
            }
        });
        // Sends 200 with an HTML content type and closes without a body; downloaderErrorPaths
        // expects the error message to name text/html.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends no body, so the client gets only the 404 status.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Destroyed after the receiver is unregistered, so broadcasts sent during destroy are not
        // recorded; the latch is then opened so the server can stop without waiting on a blocked
        // handler.
        controller.destroy();
        release.countDown();
        server.stop(0);
    }

    /**
     * Short names in arrival order, e.g. P + "AudioCache.broadcast.DELETED" becomes "DELETED".
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    /**
     * Takes the full action after P, such as "AudioCache.broadcast.ERROR", and returns the latest
     * matching intent, or null when none arrived.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + name))
                found = intent;
        return found;
    }

    /** Writes a cache file of downloaded items, whose files are there, and makes it current. */
    private void useCacheFile(String fileName, String... uris) throws IOException {
        // Each file is created empty, with its parent folders, and the map records its path and
        // sets its flag; runStartedServices then lets the switch to the new file complete before
        // the caller reads paths.
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String uri : uris) {
            File file = new File(map.generatePath(uri));
            file.getParentFile().mkdirs();
            file.createNewFile();
            map.setPath(uri, file.getPath());
            map.setFlag(uri, true);
        }
        map.writeFile(context, fileName);
        service.setCacheFile(fileName);
        Host.runStartedServices();
    }

    // --- The cache model

    @Test
    public void itemSettersAndQueries() {
        String uri = "http://host/music/song.mp3";
        service.setItemStatus(uri, CacheStatus.QUEUED);
        service.setItemValue(uri, 5);
        service.setItemFlag(uri, true);
        service.setItemValueAndStatus(uri, 7, CacheStatus.DOWNLOADED);
        // Idling the main looper delivers the queued local broadcasts before they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isItemPresent(uri));
        assertTrue(service.isItemCached(uri));
        assertFalse(service.isItemPresent("http://host/other.mp3"));
        assertEquals(7, service.getItem(uri).value);
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals("song.mp3", service.getFileName(uri));
        // The item has no file set, so its path is empty.
        assertEquals("", service.getFilePath(uri));
        assertTrue(service.getCacheDirectory().endsWith("Music"));
        // Only the two status setters send STATUS_CHANGE, first with QUEUED and then with
        // DOWNLOADED; the value and flag setters send none.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE"), actions());
        assertEquals("DOWNLOADED", broadcasts.get(1).getStringExtra(P + "extra.STATUS"));
        assertEquals(uri, broadcasts.get(1).getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void evictionDeletesTheEldestFile() throws IOException {
        useCacheFile("evict.cache", "http://host/a.mp3", "http://host/b.mp3");
        File a = new File(service.getFilePath("http://host/a.mp3"));
        // b's path is a folder that holds a file, so it can't be deleted
        File b = new File(service.getFilePath("http://host/b.mp3"));
        b.delete();
        new File(b, "inside").mkdirs();

        // The two loaded items plus getDefaultCacheSize() - 1 new ones come to one more than the
        // default size, so a, the eldest, is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++)
            service.setItemValue("http://host/" + i, i);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.exists());
        assertEquals("http://host/a.mp3", last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.isItemPresent("http://host/a.mp3"));

        // One more item evicts b next; its path is now a folder that still holds a file, so the
        // delete fails and an ERROR broadcast carries the unable_to_delete_file message.
        service.setItemValue("http://host/last", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.unable_to_delete_file, b.getPath()),
                last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void deleteRemovesCachedFilesOnly() throws IOException {
        useCacheFile("delete.cache", "http://host/a.mp3", "http://host/b.mp3", "http://host/d.mp3");
        File a = new File(service.getFilePath("http://host/a.mp3"));
        File b = new File(service.getFilePath("http://host/b.mp3"));

        // a is deleted through a DELETE intent and b through a direct call; the wait ends once two
        // DELETED broadcasts have arrived, since then the first and last indexes differ.
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", "http://host/a.mp3"))
                .startCommand(0, 1);
        assertTrue(service.deleteCacheFile("http://host/b.mp3"));
        Host.waitUntil(() -> actions().lastIndexOf("DELETED") != actions().indexOf("DELETED"));

        assertFalse(a.exists());
        assertFalse(b.exists());
        assertFalse(service.isItemCached("http://host/a.mp3"));
        // b's item stays in the cache, with its status back to READY.
        assertEquals(CacheStatus.READY, service.getItem("http://host/b.mp3").status);
        service.setItemValue("http://host/c.mp3", 1);
        // c has a value but no file, so there is nothing to delete and false is returned.
        assertFalse(service.deleteCacheFile("http://host/c.mp3"));

        // The service is gone before the delete ends: the file still goes, and is reported
        assertTrue(service.deleteCacheFile("http://host/d.mp3"));
        controller.destroy();
        // Waits for the third DELETED broadcast, the one for d.
        Host.waitUntil(() -> actions().stream().filter("DELETED"::equals).count() == 3);
    }

    @Test
    public void mapRules() throws IOException {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setValue("a", 1);
        map.setValue("b", 2);
        // Reading a makes it more recent than b, so adding c evicts b.
        map.getItem("a");
        map.setValue("c", 3);
        // b was used least recently, so it went
        assertFalse(map.contains("b"));

        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setValue("a", 10);
        other.setStatus("d", CacheStatus.ERROR);
        // Values in other overwrite those already in the map, and keys it alone holds are added.
        map.merge(other);
        assertEquals(10, map.getItem("a").value);
        assertEquals(CacheStatus.ERROR, map.getStatus("d"));

        map.setPath("c", "/music/c.mp3");
        map.writeFile(context, "rules.cache");
        AudioCacheMap read = AudioCacheMap.readFile(context, "rules.cache");
        assertEquals("/music/c.mp3", read.getPath("c"));
        assertEquals(CacheStatus.ERROR, read.getStatus("d"));
        read.setValue("e", 0);
        // a was the least recently used when written, and still is once read
        AudioCacheMap small = new AudioCacheMap(3, null);
        small.merge(read);
        assertFalse(small.contains("a"));
        assertTrue(small.contains("e"));
    }

    // --- Downloads and cache files

    @Test
    public void downloadStoresTheTrackAndPlaysIt() {
        String uri = base + "/track.mp3";
        Intent player = new Intent(context, Audioplayer_1610590293_3315eb40c0.class);
        // Asks for a download that autoplays; when it ends, the player activity in the
        // PendingIntent is expected to be the next activity started.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getActivity(context, 0, player, PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);
        Host.runStartedServices();

        assertEquals(SIZE, new File(service.getFilePath(uri)).length());
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(actions().containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
        // The final notification progress equals the full byte count.
        assertEquals(SIZE, (int) progress.get(progress.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(player.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void cachedItemIsNotDownloadedAgain() throws IOException {
        useCacheFile("ready.cache", "http://host/a.mp3");

        assertTrue(service.startDownload("http://host/a.mp3"));
        shadowOf(Looper.getMainLooper()).idle();

        // The finished request saves the named cache, and starts no download
        Intent started;
        // Drains every service that was started; none may be the file downloader.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            assertNotEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals(CacheStatus.READY, service.getItem("http://host/a.mp3").status);
        assertTrue(actions().contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadEndsInError() {
        // The server answers this path with 404 and no body.
        String uri = base + "/missing.mp3";
        service.startDownload(uri);
        Host.runStartedServices();

        assertEquals(CacheStatus.ERROR, service.getItem(uri).status);
        assertTrue(last("AudioCache.broadcast.ERROR") != null);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void downloaderErrorPaths() throws IOException {
        String page = base + "/page.mp3";
        service.startDownload(page);
        Host.runStartedServices();
        assertEquals(CacheStatus.ERROR, service.getItem(page).status);
        assertTrue(last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());

        int closedPort;
        // Binding port 0 and closing the socket leaves a port that had no listener, so connecting
        // to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/track.mp3";
        service.startDownload(refused);
        Host.runStartedServices();
        assertEquals(CacheStatus.ERROR, service.getItem(refused).status);
    }

    @Test
    public void cancelStopsARunningDownload() {
        // On this path the server blocks after the first half until release opens.
        String uri = base + "/track.mp3/slow";
        service.startDownload(uri);
        ServiceController<? extends Service> downloader =
                Host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Cancels only once the download is running.
        Host.waitUntil(() -> service.getItem(uri).status == CacheStatus.DOWNLOADING);

        // The cancel is delivered to the downloader as its second start, then the rest of the
        // track is released and the worker is driven to its end; the item must end CANCELLED with
        // no file left behind.
        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        Host.runWorker(downloader.get());

        assertEquals(CacheStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void saveCacheWritesItsItems() throws IOException, InterruptedException {
        service.setItemValue("http://host/a.mp3", 3);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "save.cache");
        controller.withIntent(save).startCommand(0, 1);
        Host.runStartedServices();
        assertEquals("save.cache", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(3, AudioCacheMap.readFile(context, "save.cache").getItem("http://host/a.mp3").value);

        // Nothing has changed since the save, so this request starts no service.
        save.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        controller.withIntent(save).startCommand(0, 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Lets the clock move past the last save's time before the next change.
        Thread.sleep(5);
        service.setItemStatus("http://host/b.mp3", CacheStatus.QUEUED);
        controller.withIntent(save).startCommand(0, 3);
        Host.runStartedServices();
        assertTrue(AudioCacheMap.readFile(context, "save.cache").contains("http://host/b.mp3"));
    }

    @Test
    public void switchingFilesBringsTheirItemsBack() throws IOException {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setValue("http://host/saved.mp3", 1);
        saved.writeFile(context, "switch.cache");

        // Set in the unnamed cache before, and while the file loads: both are merged into the loaded items
        service.setItemValue("http://host/early.mp3", 1);
        service.setCacheFile("switch.cache");
        service.setItemValue("http://host/memory.mp3", 2);
        Host.runStartedServices();
        assertEquals("switch.cache", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isItemPresent("http://host/saved.mp3"));
        assertTrue(service.isItemPresent("http://host/early.mp3"));
        assertTrue(service.isItemPresent("http://host/memory.mp3"));

        controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "none.cache"))
                .startCommand(0, 1);
        Host.runStartedServices();
        // none.cache was never written, so the load ends with ERROR as the latest action.
        assertEquals("ERROR", actions().get(actions().size() - 1));
    }

    @Test
    public void mergeAndDeleteFileTakesInItsItems() throws IOException {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setValue("http://host/old.mp3", 1);
        old.writeFile(context, "old.cache");

        service.mergeAndDeleteFile("old.cache");
        Host.runStartedServices();
                assertTrue(service.isItemPresent("http://host/old.mp3"));
        // Deleting the merged file may finish after the merge itself, hence the wait.
        Host.waitUntil(() -> !context.getFileStreamPath("old.cache").exists());

        // With the file gone, a second merge starts no service.
        service.mergeAndDeleteFile("old.cache");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void downloadForAnEarlierFileUpdatesThatFile() throws IOException {
        String uri = base + "/track.mp3";
        // Both downloads begin while first.cache is current; the switch to second.cache comes
        // before they end, yet the track is recorded in first.cache, not in the current cache, and
        // the foreground is still stopped.
        service.setCacheFile("first.cache");
        Host.runStartedServices();
        service.startDownload(uri);
        // A download for the earlier file that fails once the current one lacks it still ends
        service.startDownload(base + "/missing.mp3");
        service.setCacheFile("second.cache");
        Host.runStartedServices();

        assertTrue(AudioCacheMap.readFile(context, "first.cache").isCached(uri));
        assertFalse(service.isItemPresent(uri));
        assertTrue(actions().contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
