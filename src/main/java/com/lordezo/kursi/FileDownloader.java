/*
 * Each start command wraps its extras in a Download and runs it on a new thread. The downloads set
 * is touched only on the main thread: from onStartCommand, from onDestroy, and from a Runnable
 * each Download posts through mainHandler when it ends. The service stops once that set is empty.
 * Cancellation crosses threads through the volatile cancelled flag and the connection field.
 */
package com.lordezo.kursi;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one thread a download, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as FileDownloader broadcasts that carry the start
 * intent's extras. Destroying the service cancels the downloads that still run.
 */
public class FileDownloader extends Service {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A plain HashSet, kept on the main thread only; Download does not override equals, so each
     * start is a separate entry, even for the same URL.
     */
    private final Set<Download> downloads = new HashSet<>();
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Download download = new Download(intent.getExtras());
        // There is no stopSelf here: the service stays up until the last Download's posted cleanup
        // finds the set empty.
        downloads.add(download);
        new Thread(download).start();
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads) {
            download.cancel();
        }

        // After the clear, a cleanup posted later finds nothing to remove, so remove() returns
        // false and stopSelf() is not called on the destroyed service.
        downloads.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class Download implements Runnable {
        private final Bundle extras;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Bundle extras) {
            this.extras = extras;
        }

        /**
         * Called on the main thread; closing the connection ends a read that blocks.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection running = connection;

            if (null != running) {
                running.disconnect();
            }
        }

        @Override
        public void run() {
            File file = new File(extras.getString("com.lordezo.kursi.extra.TO_PATH"));

            try {
                // Without OVERWRITE, an existing file at TO_PATH is kept and DOWNLOADED is sent
                // without any request being made.
                if (extras.getBoolean("com.lordezo.kursi.extra.OVERWRITE", false) || !file.exists()) {
                    fetch(file);
                }

                broadcast("DOWNLOADED");
            } catch (IOException e) {
                // The failure may have come after FileOutputStream truncated or partly wrote the
                // file, so the file is deleted to leave no partial audio.
                file.delete();

                // Calling disconnect() from cancel makes the blocked read throw, so cancelled
                // tells a cancel apart from a real network error.
                if (cancelled) {
                    broadcast("CANCELLED");
                } else {
                    Intent intent = result("ERROR");
                    intent.putExtra("com.lordezo.kursi.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
                    broadcastManager.sendBroadcast(intent);
                }
            } finally {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the main thread, so the set is never touched concurrently;
                        // stopSelf() without an id stops at once, which matches here because no
                        // download remains.
                        if (downloads.remove(Download.this) && downloads.isEmpty()) {
                            stopSelf();
                        }
                    }
                });
            }
        }

        private void fetch(File file) throws IOException {
            // Assigned before any request, so a cancel during connect or while waiting for headers
            // can disconnect it.
            connection = (HttpURLConnection) new URL(extras.getString("com.lordezo.kursi.extra.FROM_URI")).openConnection();

            try {
                String accept = extras.getString("com.lordezo.kursi.extra.ACCEPT_HEADER");

                if (null != accept) {
                    connection.setRequestProperty("Accept", accept);
                }

                int code = connection.getResponseCode();

                // Codes of 400 and up throw; for example, a 404 with reason Not Found gives the
                // message HTTP 404 Not Found, which reaches the ERROR broadcast.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }

                // A type of text/html; charset=utf-8 becomes text/html, and a missing header gives
                // the string null.
                String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptable = extras.getStringArrayList("com.lordezo.kursi.extra.UNACCEPTABLE_MIME_TYPES");

                if (null != unacceptable && unacceptable.contains(contentType)) {
                    throw new IOException("Unacceptable content type " + contentType);
                }

                // Sent only after the status and type checks pass, so a rejected answer goes
                // straight to ERROR.
                broadcast("DOWNLOADING");
                long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                long lastProgressTime = 0;
                byte[] buffer = new byte[8192];

                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    int count;

                    // cancelled is checked before each read, so a cancel between chunks stops
                    // without reading more; read returns -1 at the end of the stream.
                    while (!cancelled && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        progressBytes += count;

                        // At most two PROGRESS broadcasts a second; the first chunk always sends one.
                        if (System.currentTimeMillis() - lastProgressTime >= 500) {
                            lastProgressTime = System.currentTimeMillis();
                            Intent intent = result("PROGRESS");
                            intent.putExtra("com.lordezo.kursi.extra.PROGRESS_BYTES", progressBytes);

                            if (totalBytes > 0) {
                                intent.putExtra("com.lordezo.kursi.extra.TOTAL_BYTES", totalBytes);
                            }

                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                }

                // A cancel between reads ends like one that broke a read: the catch in run()
                // removes the partial file and broadcasts CANCELLED.
                if (cancelled) {
                    throw new IOException("Cancelled");
                }
            } finally {
                connection.disconnect();
            }
        }

        private Intent result(String name) {
            Intent intent = new Intent("com.lordezo.kursi.FileDownloader.broadcast." + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(extras);
            return intent;
        }

        private void broadcast(String name) {
            broadcastManager.sendBroadcast(result(name));
        }
    }
}
