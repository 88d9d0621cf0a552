package com.obratix.ostsinetroncintayanghilang;

import android.widget.Toast;

// Anonymous runnable that reports a failed track-info lookup
final class Audio317387$19 implements Runnable {
	final Audio317387 $this;
	
	Audio317387$19(Audio317387 $localthis) {
		super();
		$this = $localthis;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed here. Track-info fields and the close menu stay unchanged.
		this.$this.removeDialog(3);
		Toast.makeText(this.$this, R.string.unable_to_get_track_info, 1).show();
	}
}
