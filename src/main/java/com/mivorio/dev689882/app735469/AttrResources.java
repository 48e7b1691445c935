package com.mivorio.dev689882.app735469;

/**
 * The app's declared view attributes, one per custom view (index 0 is read).
 */
final class AttrResources {
    private AttrResources() {
    }

    static final class Styleable {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
