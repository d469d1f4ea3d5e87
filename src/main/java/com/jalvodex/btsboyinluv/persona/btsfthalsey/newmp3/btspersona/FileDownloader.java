/*
 * Runs download requests one after another on a single worker thread, writing each into a ".part"
 * file beside its target and renaming it into place only once complete. Every step goes out as a
 * local broadcast whose action ends in the step's name and whose extras copy the request's, so
 * receivers can tell requests apart. A CANCEL request only marks its uri; the worker checks that
 * mark before starting and between reads. The service counts the requests it has queued and stops
 * itself when the count falls back to zero.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a file to the path it is given, one file at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras. A response
 * whose type is listed as unacceptable (a page instead of the audio) is an error. A CANCEL for a
 * uri stops its download, running or waiting.
 */
public class FileDownloader extends Service
{
    private static final String PREFIX = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Uris marked for cancellation; a concurrent set because the main thread adds while the worker
     * thread removes.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Requests queued or in progress; onStartCommand raises it and finished lowers it.
     */
    private int running;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
        {
            // Only marks the uri; a queued request sees the mark when the worker reaches it, and a
            // running one sees it at its next read.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
            return START_NOT_STICKY;
        }
        running++;
        // Clears a mark left by an earlier cancel that matched no download, so a fresh request for
        // the same uri is not cancelled at once.
        cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI));
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                download(intent);
                // Counts this request done after its last broadcast, stopping the service once
                // nothing is left queued.
                finished();
            }
        });
        return START_NOT_STICKY;
    }

    private synchronized void finished()
    {
        if (--running == 0)
        {
            stopSelf();
        }
    }

    @Override
    public void onDestroy()
    {
        worker.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent request)
    {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Bytes go to the ".part" file first, so a cancelled or failed download leaves nothing at
        // the target path.
        File partial = new File(target.getPath() + ".part");
        ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
        // Honours a cancel that arrived while this request was still waiting in the queue.
        if (cancelled.remove(fromUri))
        {
            report(request, "CANCELLED", null);
            return;
        }
        report(request, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, lowercased: "Text/HTML;
            // charset=utf-8" is checked as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                throw new IOException(fromUri + ": " + type);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
            {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    // remove both tests and clears the mark, so one cancel stops one download.
                    if (cancelled.remove(fromUri))
                    {
                        // The stream is closed before the partial file is deleted;
                        // try-with-resources closes it again on return.
                        out.close();
                        partial.delete();
                        report(request, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent();
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    // A PROGRESS broadcast follows every read, so each covers at most 16384 more
                    // bytes.
                    report(request, "PROGRESS", progress);
                }
            }
            if (!partial.renameTo(target))
            {
                throw new IOException("Unable to write " + target);
            }
            report(request, "DOWNLOADED", null);
        }
        catch (IOException e)
        {
            // Also reached when the rename fails, so no partial file is left behind on any error.
            partial.delete();
            Intent error = new Intent();
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            report(request, "ERROR", error);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void report(Intent request, String what, Intent extras)
    {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so the step's own extras win on a key clash.
        intent.putExtras(request);
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
