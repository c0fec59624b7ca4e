package com.qualador.yeojachingu.musicoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on it whether all of them were deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
