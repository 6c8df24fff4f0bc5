/*
 * Deletes each given path on a background thread, ANDs the results together and passes the total
 * to the listener on the UI thread.
 */
package id.quavaza.yayanjatnika;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths given to execute, off the UI thread, and reports whether all
 * were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteResultListener
    {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // The non-short-circuit &= tries every path even after a failure; no paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onResult(success);
    }
}
