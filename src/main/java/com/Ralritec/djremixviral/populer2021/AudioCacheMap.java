package com.Ralritec.djremixviral.populer2021;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.Ralritec.djremixviral.populer2021.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache: {@link CacheItem}s keyed by URI, in the order they were last used.
 * Past its capacity the least recently used item goes, and its downloaded file is deleted.
 * The services read and write it on their own threads, so every method is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String fileName, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheManager.StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                CacheItem item = eldest.getValue();
                if (item.flag && item.path.length() > 0) {
                    boolean success = new File(item.path).delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null)
                        callback.onDeleteResult(item.key, item.path, success);
                }
                return true;
            }
        };
    }

    /**
     * @return The folder that files are downloaded to.
     */
    static String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /** Takes in all items of the other map; they replace the items of the same key. */
    final synchronized void merge(AudioCacheMap other) {
        for (CacheItem item : other.copyItems())
            items.put(item.key, item);
    }

    private synchronized ArrayList<CacheItem> copyItems() {
        return new ArrayList<CacheItem>(items.values());
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    final synchronized void setFlag(String key, boolean flag) {
        itemFor(key).flag = flag;
    }

    final void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        // The listener is told outside the lock: it broadcasts and may call back into the map.
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    final synchronized void setValue(String key, int value) {
        itemFor(key).value = value;
    }

    final void setValueAndStatus(String key, int value, CacheStatus status) {
        setValue(key, value);
        setStatus(key, status);
    }

    final synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    final synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    final synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    final synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    /** @return The item, or null when the map has none for this key. */
    final synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    final synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** @return The name of the file that the URI is downloaded to. */
    final String getFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : "";
    }

    /** @return A path in {@link #getDirectory()} for the URI's file. */
    final String generatePath(String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    /**
     * Writes the items to the app file of that name, least recently used first, so that
     * {@link #readFile} keeps their order.
     */
    final synchronized void writeFile(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeBoolean(item.flag);
                out.writeUTF(item.status.name());
                out.writeInt(item.value);
            }
        }
    }

    /**
     * Reads a new map, with no callbacks, from the app file that {@link #writeFile} wrote.
     *
     * @throws java.io.FileNotFoundException When there is no such file.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readUTF());
                item.path = in.readUTF();
                item.flag = in.readBoolean();
                item.status = CacheStatus.valueOf(in.readUTF());
                item.value = in.readInt();
            }
        }
        return map;
    }
}
