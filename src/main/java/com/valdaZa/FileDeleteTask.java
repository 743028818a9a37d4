package com.valdaZa;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread and reports on the main thread


public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        // True when every file was deleted
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = paths.length > 0;
        for (String path : paths) {
            if (path == null || !new File(path).delete())
                result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onResult(result);
    }
}
