/*
 * Each load runs inside one start command on the main thread, and the service stops with that
 * start's id, so it stays up only while later starts are pending. The map is registered before the
 * broadcast goes out, so a receiver of LOADED finds it in place.
 */
package com.lordezo.kursi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. Each
 * broadcast carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename = intent.getStringExtra("com.lordezo.kursi.extra.FILENAME");
        String result;

        try {
            // Registration happens only after read returns, so on FILE_NOT_FOUND or ERROR this
            // service registers nothing under filename.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // A malformed number or an unknown status name in a line arrives as
            // IllegalArgumentException, since NumberFormatException extends it.
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.lordezo.kursi.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lordezo.kursi.extra.FILENAME", filename);
        resultIntent.putExtra("com.lordezo.kursi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lordezo.kursi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);

        stopSelf(startId);
        // Not sticky: if the process dies mid-load, the start is not redelivered.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
