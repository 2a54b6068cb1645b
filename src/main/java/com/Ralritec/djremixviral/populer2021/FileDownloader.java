package com.Ralritec.djremixviral.populer2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step with a
 * broadcast that carries the request's extras as they were given.
 */
public class FileDownloader extends IntentService {

    /** A PROGRESS broadcast is sent each time this many more bytes have arrived, and at the end. */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * The URI being downloaded, and whether a CANCEL asked to stop it. onStartCommand() writes
     * them on the main thread while onHandleIntent() reads them on the worker thread.
     */
    private volatile String runningUri;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, at once on the main thread, because onHandleIntent() would only
        // reach it after the running download has finished.
        if (intent != null
                && "com.Ralritec.djremixviral.populer2021.FileDownloader.action.CANCEL".equals(intent.getAction())
                && runningUri != null
                && runningUri.equals(intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI")))
            cancelled = true;

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only a request without an action is a download; CANCEL was handled in onStartCommand()
        if (intent == null || intent.getAction() != null)
            return;

        String fromUri = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.TO_PATH"));
        cancelled = false;
        runningUri = fromUri;
        broadcastManager.sendBroadcast(reply("DOWNLOADING", intent));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.Ralritec.djremixviral.populer2021.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            // "text/html; charset=utf-8" is checked as "text/html"
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                    "com.Ralritec.djremixviral.populer2021.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }

            long total = connection.getContentLengthLong();
            long progress = 0, reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress - reported >= PROGRESS_STEP || progress == total) {
                        reported = progress;
                        broadcastManager.sendBroadcast(reply("PROGRESS", intent)
                                .putExtra("com.Ralritec.djremixviral.populer2021.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.Ralritec.djremixviral.populer2021.extra.TOTAL_BYTES", total));
                    }
                }
            }

            if (cancelled) {
                // A cancelled download leaves no partial file
                file.delete();
                broadcastManager.sendBroadcast(reply("CANCELLED", intent));
            } else
                broadcastManager.sendBroadcast(reply("DOWNLOADED", intent));

        } catch (IOException e) {
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
            runningUri = null;
        }
    }

    /** @return A broadcast of that name that carries the request's extras. */
    private static Intent reply(String name, Intent request) {
        Intent intent = new Intent("com.Ralritec.djremixviral.populer2021.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    private void broadcastError(Intent request, String errorMessage) {
        broadcastManager.sendBroadcast(reply("ERROR", request)
                .putExtra("com.Ralritec.djremixviral.populer2021.extra.ERROR_MESSAGE", errorMessage));
    }
}
