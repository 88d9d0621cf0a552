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
    protected AudioInfo doInBackground(final AssetFileDescriptor... descriptors) {
        try {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            descriptors[0].close();
            return readTitle(retriever);
        }
        catch (IOException | RuntimeException e) {
            return AudioInfo.empty();
        }
    }
}
