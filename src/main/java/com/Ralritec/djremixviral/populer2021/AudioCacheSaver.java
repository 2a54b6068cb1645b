package com.Ralritec.djremixviral.populer2021;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name (see {@link AudioCacheService#getCache}) to
 * the app file of that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they write a cache file, in the
     * channel that {@link AudioCacheService} creates.
     */
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it goes to the foreground while it works
        startForeground(R.id.audio_cache_file_notification, getNotification(this));

        String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap != null) {
            try {
                cacheMap.writeFile(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);

        Intent broadcast = new Intent("com.Ralritec.djremixviral.populer2021.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
