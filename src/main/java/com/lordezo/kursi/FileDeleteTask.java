/*
 * Only paths[0] is deleted, on the background thread. File.delete() returns false both when
 * deletion fails and when the path did not exist, and the callback gets that value on the main
 * thread.
 */
package com.lordezo.kursi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and reports on the main thread whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
