/*
 * Puts at most one ad view from the ad network into a screen's LinearLayout slot per call, and
 * reset starts the network over for the screens shown next.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import standin.ads.AdNetwork;

/**
 * Fills the screens' ad slot, contentAdLayout, from the ad network.
 */
final class AdHelper {

    private AdHelper() {
    }

    /**
     * Shows the network's ad in the slot, or hides the slot (GONE) when the network has none.
     */
    static void loadInto(final Activity activity, final LinearLayout slot) {
        final View ad = AdNetwork.requestAd(activity);
        // Old content goes first, so repeated loads never stack ads and a hidden slot holds
        // nothing.
        slot.removeAllViews();
        if (ad != null) {
            slot.addView(ad);
            slot.setVisibility(View.VISIBLE);
        }
        else {
            slot.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a new ad session, so returning screens get fresh ads.
     */
    static void reset() {
        AdNetwork.reset();
    }
}
