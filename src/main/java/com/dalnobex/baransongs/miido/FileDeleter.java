/*
 * Deletes the given paths on a background thread and hands one combined result to the callback on
 * the UI thread.
 */
package com.dalnobex.baransongs.miido;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread, then tells its callback on the UI thread whether all went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= keeps going after a failure, so every path is tried and one failed delete
            // makes the whole result false; no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
