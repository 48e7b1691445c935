/*
 * Deletes the given paths on a background thread, then reports on the main thread, through the
 * optional listener, whether every deletion succeeded.
 */
package com.mivorio.dev689882.app735469;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleteFinished(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure, and one false delete makes
            // the result false; with no paths the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteFinished(success);
        }
    }
}
