package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from the theme, and colours that read well on them.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points to, or 0. */
    public static int getResourceIdAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** The background colour that a theme sets. */
    public static int getThemeBackgroundColor(Context context, int themeRes) {
        TypedArray array = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.colorBackground});
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /** A text or icon colour readable on the background: near black on light, white on dark. */
    public static int getContrastColor(int background) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? 0xDE000000 : Color.WHITE;
    }

    /** Half the colour over the background: a muted, inactive version of it. */
    public static int blendColors(int background, int color) {
        return Color.rgb((Color.red(background) + Color.red(color)) / 2,
                (Color.green(background) + Color.green(color)) / 2,
                (Color.blue(background) + Color.blue(color)) / 2);
    }
}
