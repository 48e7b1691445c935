package com.mivorio.dev689882.app735469;

import android.content.Context;

/**
 * The app's name, for texts such as "listening to ...".
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
