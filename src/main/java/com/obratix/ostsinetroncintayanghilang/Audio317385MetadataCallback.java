package com.obratix.ostsinetroncintayanghilang;

/**
 * Fills the track-info dialog from stream metadata.
 */
final class Audio317385MetadataCallback
implements MetadataCallback
{
    final Audio317385 outer;
    final AudioItem item;

    Audio317385MetadataCallback(final Audio317385 a, final AudioItem i) {
        outer = a;
        item = i;
    }

    @Override
    public final void onMetadata(final TrackInfo streamMetadata) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        // Null metadata gives empty artist, album and year, so values from an earlier track never
        // remain.
        if (streamMetadata != null) {
            outer.trackInfoArtist = streamMetadata.artist;
            outer.trackInfoAlbum = streamMetadata.album;
            outer.trackInfoYear = streamMetadata.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Views are updated before showingTrackInfo is set and the dialog is opened.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoView();
        outer.showDialog(2);
    }
}
