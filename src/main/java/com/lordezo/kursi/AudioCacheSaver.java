/*
 * Each start enters the foreground, writes one map synchronously inside onStartCommand, and leaves
 * through finish. startForeground and finish are shared with AudioCacheUpdater, so both show the
 * same notification on AudioCacheService's channel.
 */
package com.lordezo.kursi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and broadcasts
 * SAVED, or ERROR when there is no such map or the write fails. It runs on the main thread, where
 * the map changes, so the map never changes while it is written.
 */
public class AudioCacheSaver extends Service {
    /**
     * The foreground notification of the saver and the updater, apart from the download
     * notification of AudioCacheService.
     */
    static final int NOTIFICATION_ID = 2;

    static void startForeground(Service service) {
        // The notification carries only the system download icon, with no title or text.
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    /**
     * Sends the result, then leaves the foreground and stops: the end of the saver and the updater.
     */
    static void finish(Service service, Intent resultIntent, int startId) {
        LocalBroadcastManager.getInstance(service).sendBroadcast(resultIntent);
        // Passing true removes the notification as well, which the tests check by finding no
        // notifications afterwards.
        service.stopForeground(true);
        // Stopping with startId keeps the service alive if a newer start is still queued.
        service.stopSelf(startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        String filename = intent.getStringExtra("com.lordezo.kursi.extra.FILENAME");
        // A null map means nothing is registered under this name; it gives ERROR without touching
        // the file.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        if (null != cacheMap) {
            try {
                cacheMap.write(this, filename);
                // A failed write leaves result at ERROR, and the exception itself is not reported.
                result = "SAVED";
            } catch (IOException e) {
            }
        }

        Intent resultIntent = new Intent("com.lordezo.kursi.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lordezo.kursi.extra.FILENAME", filename);
        finish(this, resultIntent, startId);
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
