/*
 * Downloads one URL at a time on an IntentService worker thread and announces each step as a local
 * broadcast. onStartCommand runs on the main thread and records cancel requests in a shared
 * synchronized set. The worker checks that set before and during each download, and clears the URL
 * when the CANCEL intent itself comes out of the queue. Replies go through reply, which copies the
 * request's extras onto the broadcast so receivers can match it to the request.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Each reply is a local broadcast
 * that carries all of the request's extras (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...)
 * plus its own. The bytes go to TO_PATH + ".part" first, so TO_PATH only ever holds a whole file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.obratix.ostsinetroncintayanghilang.extra.";
    private static final String BROADCAST_PREFIX = "com.obratix.ostsinetroncintayanghilang.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.obratix.ostsinetroncintayanghilang.FileDownloader.action.CANCEL";
    /**
     * URLs whose cancel request has arrived but has not yet reached the worker thread.
     */
    private static final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, on the main thread, so that a running or queued download of that URL
     * stops at once; the worker only forgets it again once every earlier request is done.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The mark is made before queueing, so a download of that URL already running on the
        // worker sees it within one chunk.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUrls.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts action locally with all of request's extras; the cache's other IntentServices
     * reply the same way.
     */
    static void reply(final Context context, final String action, final Intent request) {
        Intent intent = new Intent(action);
        // Because the broadcast carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies only the request's extras bundle. The request's action is not carried
        // over, because the broadcast has its own action.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // When the CANCEL reaches the worker, every request queued before it has already checked
        // the set. The mark is dropped so that later requests for the URL run normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUrls.remove(url);
            return;
        }
        // A request queued before the CANCEL but not yet started ends here with CANCELLED and no
        // network access.
        if (cancelledUrls.contains(url)) {
            reply(this, BROADCAST_PREFIX + "CANCELLED", intent);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Without OVERWRITE a file already at TO_PATH counts as downloaded.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
            reply(this, BROADCAST_PREFIX + "DOWNLOADED", intent);
            return;
        }
        // DOWNLOADING goes out before the connection opens, so receivers see it even when the
        // request then ends in ERROR.
        reply(this, BROADCAST_PREFIX + "DOWNLOADING", intent);
        // Bytes go to a sibling file; for example TO_PATH "/x/a.mp3" is written as "/x/a.mp3.part"
        // and renamed once complete.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            // A type is unacceptable when the Content-Type, less any parameters, starts with it.
            String contentType = String.valueOf(connection.getContentType()).toLowerCase(Locale.US);
            // Both sides are lowercased with Locale.US, so "Text/HTML; charset=utf-8" matches the
            // entry "text/html". A match throws into the catch below, which replies ERROR.
            for (String type : intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES")) {
                if (contentType.startsWith(type.toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable MIME type " + contentType + ": " + url);
                }
            }
            // getContentLength is -1 when the server sends no length, and that -1 is passed on as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at zero means the first chunk always sends a PROGRESS broadcast.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    // The check is made before each write, so a cancel takes effect within one
                    // 8192-byte chunk. The output is closed before the part file is deleted, and
                    // the finally block still runs on this return.
                    if (cancelledUrls.contains(url)) {
                        out.close();
                        partFile.delete();
                        reply(this, BROADCAST_PREFIX + "CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // PROGRESS goes out at most twice a second.
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        // Copying the request keeps its extras, so PROGRESS carries them together
                        // with the two byte counts.
                        Intent progress = new Intent(intent);
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                        reply(this, BROADCAST_PREFIX + "PROGRESS", progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // TO_PATH changes only after the whole body is on disk. A failed rename goes through
            // the IOException path, which deletes the part file and reports ERROR.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            reply(this, BROADCAST_PREFIX + "DOWNLOADED", intent);
        } catch (IOException e) {
            // Every I/O failure, whether a failed connect, an unacceptable type or a failed
            // rename, removes the partial file.
            partFile.delete();
            Intent error = new Intent(intent);
            // Some IOExceptions carry no message; toString still gives at least the exception
            // class name.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            reply(this, BROADCAST_PREFIX + "ERROR", error);
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the cancel return inside the copy loop.
                connection.disconnect();
            }
        }
    }
}
