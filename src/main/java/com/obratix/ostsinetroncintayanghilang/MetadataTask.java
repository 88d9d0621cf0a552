/*
 * Base for background track-info lookups. Subclasses implement read; doInBackground calls it on
 * the worker thread and turns any IOException or RuntimeException into AudioInfo.empty().
 * onPostExecute then passes the result to the callback on the main thread.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The screens' cancellable track info lookup. Its result reaches the callback on the main thread;
 * a cancelled task reports nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, AudioInfo> {
    private final MetadataCallback callback;

    MetadataTask(final MetadataCallback callback) {
        this.callback = callback;
    }

    /**
     * A lookup that throws gives AudioInfo.empty().
     */
    @Override
    protected final AudioInfo doInBackground(final Params... params) {
        try {
            // Only params[0] is used. Calling execute with no parameter throws
            // ArrayIndexOutOfBoundsException, which the catch turns into AudioInfo.empty().
            return this.read(params[0]);
        }
        catch (IOException | RuntimeException e) {
            return AudioInfo.empty();
        }
    }

    abstract AudioInfo read(Params param) throws IOException;

    @Override
    protected void onPostExecute(final AudioInfo info) {
        this.callback.onMetadataLoaded(info);
    }

    /**
     * Reads the title tag of the retriever's data source, then releases the retriever. Without a
     * title tag the result is AudioInfo.empty().
     */
    static AudioInfo readTitle(final MediaMetadataRetriever retriever) throws IOException {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // Release happens after the extraction and before the result is built, so it covers both
        // the title and no-title outcomes.
        retriever.release();
        return title != null ? new AudioInfo(0, 0, 0, 0, 0, 0, title) : AudioInfo.empty();
    }
}
