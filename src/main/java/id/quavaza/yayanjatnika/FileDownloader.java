/*
 * Downloads FROM_URI to TO_PATH on the IntentService worker thread, one request at a time. The
 * optional extras OVERWRITE, ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES shape the request. It
 * broadcasts DOWNLOADING once the checks pass, PROGRESS after each buffer, then DOWNLOADED,
 * CANCELLED or ERROR with ERROR_MESSAGE, each copying the request's extras so receivers can tell
 * requests apart. A partly written file is deleted on failure or cancel, and the connection is
 * closed on every exit.
 */
package id.quavaza.yayanjatnika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and tells of its progress by local
 * broadcasts that carry the request's extras back.
 */
public class FileDownloader extends IntentService
{
    /**
     * Set by onDestroy and checked on the worker thread for each buffer read.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromURI = intent.getStringExtra("id.quavaza.yayanjatnika.extra.FROM_URI");
        File toFile = new File(intent.getStringExtra("id.quavaza.yayanjatnika.extra.TO_PATH"));

        // An existing file without OVERWRITE reports DOWNLOADED with no network access and no
        // DOWNLOADING broadcast.
        if (!intent.getBooleanExtra("id.quavaza.yayanjatnika.extra.OVERWRITE", false) && toFile.exists())
        {
            broadcast(intent, "DOWNLOADED");
            return;
        }

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            String accept = intent.getStringExtra("id.quavaza.yayanjatnika.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status but 200 fails, with a message such as "HTTP 404 Not Found: " followed by
            // the URI.
            if (code != HttpURLConnection.HTTP_OK)
            {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromURI);
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("id.quavaza.yayanjatnika.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ';' is compared, so "text/html; charset=UTF-8" matches
            // "text/html"; a missing header or list skips the check.
            if (contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim()))
            {
                broadcastError(intent, "Unacceptable content type " + contentType + ": " + fromURI);
                return;
            }

            broadcast(intent, "DOWNLOADING");

            // This is -1 when the server sends no length, and TOTAL_BYTES carries it as is.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile))
            {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = in.read(buffer)) > 0)
                {
                    // Checked before each write, so a buffer read after cancelling is thrown away.
                    if (cancelled)
                    {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // One broadcast per read of up to 8192 bytes, carrying the running total: a 1
                    // MiB file sends at least 128.
                    Intent progressIntent = extrasOf(intent, "PROGRESS");
                    progressIntent.putExtra("id.quavaza.yayanjatnika.extra.PROGRESS_BYTES", progressBytes);
                    progressIntent.putExtra("id.quavaza.yayanjatnika.extra.TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                }
            }
            catch (IOException e)
            {
                // The partial file is removed, and the rethrow lets the outer catch report ERROR
                // with the exception's text.
                toFile.delete();
                throw e;
            }

            // Runs after both streams are closed, so the file is closed before it is deleted.
            if (cancelled)
            {
                toFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }

            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException e)
        {
            broadcastError(intent, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                // Also runs after the early returns for HTTP errors and unacceptable types.
                connection.disconnect();
            }
        }
    }

    /**
     * The broadcast gets every extra of the request, FROM_URI and TO_PATH included.
     */
    private Intent extrasOf(Intent request, String broadcast)
    {
        Intent intent = new Intent("id.quavaza.yayanjatnika.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void broadcast(Intent request, String broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(extrasOf(request, broadcast));
    }

    private void broadcastError(Intent request, String message)
    {
        Intent intent = extrasOf(request, "ERROR");
        intent.putExtra("id.quavaza.yayanjatnika.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
