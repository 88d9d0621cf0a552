package com.obratix.ostsinetroncintayanghilang;

// Anonymous callback for a metadata lookup
final class Audio317387$16 implements MetadataLookupTask.ResultListener {
	final AudioItem var$item;
	final Audio317387 $this;
	
	Audio317387$16(Audio317387 $localthis, AudioItem argThirdItem) {
		super();
		$this = $localthis;
		var$item = argThirdItem;
	}

	@Override
	public final void onResult(StreamStats stats) {
		Audio317387.access$3300($this, var$item, stats);
	}

	/**
	 * Only codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is ignored.
	 */
	@Override
	public final void onError(String lastbadhtml, int httpfailure) {
		switch (httpfailure) {
		case -3:
		case -1: {
			this.$this.lastBadHtml = lastbadhtml;
			break;
		}
		}
	}
}
