/*
 * Measures the largest bitmap a hardware-accelerated canvas accepts by drawing once, and stores
 * the limits in the static TextureLimits fields for other code to read.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, so clearing the flag makes the single measuring
        // draw happen.
        this.setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
    }

    // Records the canvas' maximum bitmap size on the first draw, then stops drawing.
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing stops even when the canvas was not accelerated or the API is below 14, which
        // leaves TextureLimits unchanged.
        this.setWillNotDraw(true);
    }
}
