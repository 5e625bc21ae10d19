/*
 * The registered map is preferred, so in-memory changes are kept; reading the file is the
 * fallback, so a download can land in a cache that is no longer loaded. A map read from the file
 * is only written back, never registered.
 */
package com.lordezo.kursi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * For a download that ended after its cache file stopped being current: marks KEY persisted and
 * DOWNLOADED, with its file name from PATH, in the map of AUDIO_CACHE_FILENAME (the registered one,
 * else the file read back), writes that file and broadcasts SAVED with the extras it was given;
 * ERROR when it can't.
 */
public class AudioCacheUpdater extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.lordezo.kursi.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.lordezo.kursi.extra.KEY");
        String result = "ERROR";

        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

            if (null == cacheMap) {
                // A missing or unreadable file throws here, so the broadcast says ERROR and
                // nothing is written.
                cacheMap = AudioCacheMap.read(this, filename);
            }

            // Only the last path element is stored: a PATH ending in /audio_cache/a1b2.mp3 stores
            // a1b2.mp3, and getPath rebuilds the full path from the map's directory.
            cacheMap.setFileName(url, new File(intent.getStringExtra("com.lordezo.kursi.extra.PATH")).getName());
            cacheMap.setPersisted(url, true);
            cacheMap.setStatus(url, CacheItem.ItemStatus.DOWNLOADED);
            cacheMap.write(this, filename);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
        }

        Intent resultIntent = new Intent("com.lordezo.kursi.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the start intent's extras are copied, so receivers can match the result to its
        // KEY and PATH.
        resultIntent.putExtras(intent);
        AudioCacheSaver.finish(this, resultIntent, startId);
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
