/*
 * Deletes the given files in the background and hands one combined result to an optional callback
 * on the main thread.
 */
package com.ixlerel.dev17782.app715443;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a background thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts false when no path is given; &= does not short-circuit, so every file is still
        // tried after one fails.
        boolean success = paths.length > 0;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleted(success);
    }
}
