package com.obratix.ostsinetroncintayanghilang;

// Anonymous runnable for the short track info dialog  
final class Audio317387$18 implements Runnable {
	final AudioItem var$shortItem;
	final Audio317387 $this;
	
	Audio317387$18(Audio317387 argThisData, AudioItem argThirdItem) {
		super();
		$this = argThisData;
		var$shortItem = argThirdItem;
	}

	@Override
	public final void run() {
		// These are the same steps as the lookup result, but with no metadata: artist, album, year
		// and Shoutcast are cleared. Here the close menu is re-added before the fields are set.
		this.$this.removeDialog(3);
		this.$this.removeTrackInfoCloseMenu();
		this.$this.addTrackInfoCloseMenu();
		this.$this.trackInfoTitle = var$shortItem.title;
		this.$this.trackInfoArtist = "";
		this.$this.trackInfoAlbum = "";
		this.$this.trackInfoYear = "";
		this.$this.trackInfoShoutcast = "";
		this.$this.trackInfoDescription = var$shortItem.description;
		this.$this.formatTrackInfo();
		this.$this.showingTrackInfo = true;
		this.$this.showDialog(2);
	}
}
