/*
 * Reads a track's title tag for MetadataTask. read chooses the data source form from the URL
 * prefix, then readTitle extracts the tag and releases the retriever.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a remote (http) or local file with MediaMetadataRetriever. A file that
 * cannot be read, or has no title tag, gives AudioInfo.empty().
 */
public class MetadataLoader extends MetadataTask<String> {
    public MetadataLoader(final MetadataCallback callback) {
        super(callback);
    }

    @Override
    AudioInfo read(final String url) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Any URL starting with "http", which includes "https", uses the header-map overload with
        // an empty map. Everything else is treated as a local path.
        if (url.startsWith("http")) {
            retriever.setDataSource(url, new HashMap<String, String>());
        }
        else {
            retriever.setDataSource(url);
        }
        return readTitle(retriever);
    }
}
