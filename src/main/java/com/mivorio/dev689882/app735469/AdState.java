package com.mivorio.dev689882.app735469;

/**
 * The states of an interstitial ad, as InterstitialHelperBase.state() reports them.
 */
public final class AdState {
    public static final int NONE = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int SHOWN = 3;

    private AdState() {
    }
}
