/*
 * Downloads one URL per start intent to the path in its extras. Jobs queue on a single worker
 * thread, so they run one after another in the order they arrive. Each job streams the body into a
 * ".part" file beside the target, and the target is written only by renaming that file after a
 * full, uncancelled read. A CANCEL intent puts the URI in a shared synchronized set that the copy
 * loop checks between reads. A job counter shared by onStartCommand and the worker stops the
 * service after the last queued job, and every outcome is broadcast with the request's URI, path
 * and autoplay flag.
 */
package com.galrimex.lagu.pop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads URLs to files, one at a time on a worker thread, through a ".part" file that is renamed
 * when complete. Reports DOWNLOADING, DOWNLOADED, CANCELLED or ERROR; the CANCEL action stops a
 * running download of its URI.
 */
public class FileDownloader extends Service
{
    static final String ACTION_CANCEL = "com.galrimex.lagu.pop.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.galrimex.lagu.pop.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.galrimex.lagu.pop.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.galrimex.lagu.pop.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.galrimex.lagu.pop.FileDownloader.broadcast.ERROR";

    /**
     * Synchronized because the main thread adds URIs while the worker checks and removes them.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Counts queued plus running jobs, guarded by this service's monitor.
     */
    private int jobs;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // A cancel that arrives before its download starts is cleared when that download
            // begins, so only a running copy loop acts on it.
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        } else
        {
            synchronized (this)
            {
                // Counted on the main thread before the job is queued, so the count cannot reach
                // zero while a job is still waiting.
                jobs++;
            }
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    download(intent);
                    synchronized (FileDownloader.this)
                    {
                        // Only the job that brings the count to zero stops the service.
                        if (--jobs == 0)
                            stopSelf();
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Not bindable; it works only through start intents.
        return null;
    }

    @Override
    public void onDestroy()
    {
        // shutdown() refuses new tasks but lets tasks already submitted run.
        worker.shutdown();
    }

    private void download(Intent intent)
    {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        // Removes any stale cancel for this URI.
        cancelled.remove(fromUri);
        // An existing target counts as done unless OVERWRITE is set; DOWNLOADED is then reported
        // without any network request.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
        {
            reply(BROADCAST_DOWNLOADED, intent, null);
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A timeout arrives as an IOException and ends in an ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status other than 200 is an error; for example, a 404 reports "HTTP 404 for "
            // followed by the URI.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Refused types are prefix-matched against the lower-cased content type, so the
            // entries must be lower case; for example, "text/" refuses "text/html; charset=utf-8".
            if (type != null && refused != null)
                for (String mimeType : refused)
                    if (type.toLowerCase(Locale.US).startsWith(mimeType))
                        throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            // Sent once, after the checks pass and before the first byte is written.
            reply(BROADCAST_DOWNLOADING, intent, null);
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[8192];
                // The loop ends at the end of the stream or when the URI is cancelled; a cancel is
                // noticed between 8 KB reads.
                for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally
            {
                out.close();
                in.close();
            }
            // remove() both tests and clears the cancel, so it does not carry over to a later
            // download of the same URI.
            if (cancelled.remove(fromUri))
            {
                part.delete();
                reply(BROADCAST_CANCELLED, intent, null);
            } else if (part.renameTo(target))
            {
                reply(BROADCAST_DOWNLOADED, intent, null);
            } else
            {
                // A failed rename goes to the catch below, which deletes the part file and reports
                // ERROR.
                throw new IOException("Cannot rename " + part);
            }
        } catch (IOException e)
        {
            part.delete();
            // The message may be null, and then no error extra is added.
            reply(BROADCAST_ERROR, intent, e.getMessage());
        } finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void reply(String action, Intent request, String errorMessage)
    {
        // The reply echoes the request's URI, path and autoplay flag so receivers can match it to
        // the request they sent.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        reply.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        if (errorMessage != null)
            reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(reply);
    }
}
