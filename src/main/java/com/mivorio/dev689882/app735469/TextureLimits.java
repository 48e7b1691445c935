package com.mivorio.dev689882.app735469;

/**
 * The largest bitmap the hardware canvas can draw, as last measured by MaxTextureSizeLinearLayout.
 */
final class TextureLimits {
    static int maxBitmapWidth = 2048;
    static int maxBitmapHeight = 2048;

    private TextureLimits() {
    }
}
