package com.obratix.ostsinetroncintayanghilang;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio317385ErrorTask implements Runnable {
    final Audio317385 outer;

    Audio317385ErrorTask(final Audio317385 a) {
        outer = a;
    }

    @SuppressWarnings("deprecation")
	@Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
