package com.obratix.ostsinetroncintayanghilang;

// Anonymous callback for the track-info lookup
final class Audio317387$17 implements MetadataCallback {
	final AudioItem var$item;
	final Audio317387 $this;
	
	Audio317387$17(Audio317387 $localthis, AudioItem argThirdItem) {
		super();
		$this = $localthis;
		var$item = argThirdItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 and the close menu are removed first, and the menu is added again just before
		// dialog 2 is shown.
		this.$this.removeDialog(3);
		this.$this.removeTrackInfoCloseMenu();
		this.$this.trackInfoTitle = var$item.title;
		// A null result still shows the dialog, with artist, album and year blank rather than
		// null.
		if (trackinfo != null) {
			this.$this.trackInfoArtist = trackinfo.artist;
			this.$this.trackInfoAlbum = trackinfo.album;
			this.$this.trackInfoYear = trackinfo.year;
		} else {
			this.$this.trackInfoArtist = "";
			this.$this.trackInfoAlbum = "";
			this.$this.trackInfoYear = "";
		}
		this.$this.trackInfoShoutcast = "";
		this.$this.trackInfoDescription = var$item.description;
		this.$this.formatTrackInfo();
		this.$this.showingTrackInfo = true;
		this.$this.addTrackInfoCloseMenu();
		this.$this.showDialog(2);
	}
}
