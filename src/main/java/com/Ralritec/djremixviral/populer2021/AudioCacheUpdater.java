package com.Ralritec.djremixviral.populer2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Ralritec.djremixviral.populer2021.CacheItem.CacheStatus;

import java.io.IOException;

/**
 * Marks an item downloaded in a cache file that is no longer the current one: in the map
 * registered under that name, else in the one read from the file, which is then saved.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.Ralritec.djremixviral.populer2021.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        // Started with startForegroundService, so it goes to the foreground while it works
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.getNotification(this));

        String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null)
                cacheMap = AudioCacheMap.readFile(this, filename);

            cacheMap.setPath(key, intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.PATH"));
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
            cacheMap.writeFile(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);

        // The reply carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as they were given
        Intent broadcast = new Intent("com.Ralritec.djremixviral.populer2021.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
