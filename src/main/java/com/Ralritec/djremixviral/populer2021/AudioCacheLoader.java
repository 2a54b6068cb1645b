package com.Ralritec.djremixviral.populer2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new {@link AudioCacheMap} and registers it under the file's name
 * (see {@link AudioCacheService#putCache}).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.readFile(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // The reply carries FILENAME and MERGE_AND_DELETE as they were given
        Intent broadcast = new Intent("com.Ralritec.djremixviral.populer2021.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
