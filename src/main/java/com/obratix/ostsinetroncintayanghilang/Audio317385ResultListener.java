package com.obratix.ostsinetroncintayanghilang;

/**
 * Hands track-info lookup results back to the activity.
 */
final class Audio317385ResultListener implements ResultCallbacks.ResultListener {
    final Audio317385 outer;
    final AudioItem item;

    Audio317385ResultListener(final Audio317385 a, final AudioItem i) {
        outer = a;
        item = i;
    }

    @Override
    public final void onResult(final AudioResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(
        final String rawStreamMetadata,
        final int errorId
    ) {
        // Only error ids -3 and -1 keep the raw metadata in lastBadHtml. Every other error is
        // dropped.
        switch (errorId) {
        case -3:
        case -1:
            outer.lastBadHtml = rawStreamMetadata;
            break;
        default:
            break;
        }
    }
}
