package com.Ralritec.djremixviral.populer2021;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Prepares a {@link MediaPlayer} for a track off the main thread and reports to its callback on
 * the main thread.
 */
final class TrackLoader {

    interface LoadCallback {
        void onLoaded(TrackResult result);

        /**
         * @param imageId -1 when the track can't be prepared, -3 when a remote track is asked
         *                for with no network, an image resource id for progress.
         */
        void onMessage(String message, int imageId);
    }

    private TrackLoader() {
    }

    /** Called on the main thread; a track that can't be loaded gives a result with no player. */
    static void load(Context context, AudioItem item, LoadCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (URLUtil.isNetworkUrl(item.file) && !ConnectivityChecker.isAvailable()) {
            fail(mainHandler, callback, context.getString(R.string.no_network), -3);
            return;
        }
        callback.onMessage(context.getString(R.string.loading_track, item.title),
                android.R.drawable.ic_popup_sync);
        new Thread(() -> {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(item.file);
                player.prepare();
                mainHandler.post(() -> callback.onLoaded(new TrackResult(player)));
            } catch (IOException | RuntimeException e) {
                player.release();
                fail(mainHandler, callback,
                        context.getString(R.string.unable_to_play_track, item.title), -1);
            }
        }).start();
    }

    private static void fail(Handler mainHandler, LoadCallback callback, String message, int imageId) {
        mainHandler.post(() -> {
            callback.onMessage(message, imageId);
            callback.onLoaded(new TrackResult(null));
        });
    }
}
