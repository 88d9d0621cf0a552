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
    protected AudioInfo doInBackground(final String... urls) {
        try {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (urls[0].startsWith("http")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(urls[0]);
            }
            return readTitle(retriever);
        }
        catch (IOException | RuntimeException e) {
            return AudioInfo.empty();
        }
    }
}
