/*
 * An AsyncTask that deletes files in the background and passes one combined result to its callback
 * on the main thread, so the callback cannot tell which path failed.
 */
package com.torvevio.chebnasro2019;

import android.os.AsyncTask;

import java.io.File;

/** Deletes each path off the main thread and hands the outcome to its DeleteCallback on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean gone = true;
        for(String path : paths)
        {
            File file = new File(path);
            // A path counts as gone if delete succeeds or the file is already absent. One failure
            // makes the result false, but the loop still tries the remaining paths. Example: a is
            // deleted and b stays, giving true & false = false.
            gone &= file.delete() || !file.exists();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean gone)
    {
        callback.onDeleted(gone);
    }
}
