/*
 * Deletes files on the AsyncTask background thread and reports one combined outcome on the main
 * thread through onPostExecute.
 */
package com.bravotra.aasongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the callback on the main thread whether
 * all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not stop at a failure, so every path is still tried; one failed delete makes
            // the result false, and an empty list of paths leaves it true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
