/*
 * A stand-in for the app's ad network, which is not rebuilt here: it serves no ad, so the app's ad
 * slot stays hidden.
 */
package standin.ads;

import android.content.Context;
import android.view.View;

public final class AdNetwork {

    private AdNetwork() {
    }

    /**
     * The ad view to show, or null when there is no ad: always null here.
     */
    public static View requestAd(final Context context) {
        return null;
    }

    /**
     * Starts a new ad session; this stand-in keeps no session.
     */
    public static void reset() {
    }
}
