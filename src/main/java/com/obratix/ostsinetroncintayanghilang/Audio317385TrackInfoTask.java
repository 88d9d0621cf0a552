package com.obratix.ostsinetroncintayanghilang;

/**
 * Shows the track-info dialog with only the item's title and description, leaving the other fields
 * empty.
 */
final class Audio317385TrackInfoTask implements Runnable {
    final Audio317385 outer;
    final AudioItem item;

    Audio317385TrackInfoTask(final Audio317385 a, final AudioItem i) {
        outer = a;
        item = i;
    }

    @SuppressWarnings("deprecation")
	@Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        // Here prepareTrackInfoView runs before the fields are set, unlike the metadata callback.
        outer.prepareTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
