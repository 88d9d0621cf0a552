/*
 * Points a MediaMetadataRetriever at an asset's bytes and passes the retriever to readTitle, whose
 * AudioInfo is the task's result.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of an asset through its AssetFileDescriptor, which the task closes. An
 * asset that cannot be read, or has no title tag, gives AudioInfo.empty().
 */
public class AssetMetadataLoader extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataLoader(final MetadataCallback callback) {
        super(callback);
    }

    @Override
    AudioInfo read(final AssetFileDescriptor descriptor) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // An AssetFileDescriptor can point into a larger file, so offset and length select the
        // asset's bytes; the descriptor may be closed as soon as setDataSource returns.
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
        return readTitle(retriever);
    }
}
