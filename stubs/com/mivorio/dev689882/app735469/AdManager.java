package com.mivorio.dev689882.app735469;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad-network layer: it shows no ad and loads none, so the screens run
 * without an ad service. Not a defect.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would fill the content ad slot of a screen; the slot stays empty. */
    public static void showContentAds(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads shown; there are none. */
    public static void refresh() {
    }

    /** Would start loading the next interstitial; none ever loads. */
    public static void loadNext() {
    }

    /** Would tell the ad network that a screen stopped. */
    public static void onActivityStop(Activity activity) {
    }
}
