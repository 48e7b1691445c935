package com.mivorio.dev689882.app735469;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class that encapsulates reporting analytics.
 */
public final class AnalyticsReporter {

    /**
     * Reports a page view with the given data.
     * <p/>
     * If <code>fragmentClass</code> is null or empty then only the <code>package_name</code> is used.
     *
     * @param fragmentClass The class name of the fragment which should be reported.
     */

    public static void trackPageView(String fragmentClass) {
        // Every call is skipped while isEnabled returns false, so no data map is built.
        if (isEnabled()) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("package_name", "com.mivorio.dev689882.app735469");
            // A null or empty class name both leave out activity_type, so the event carries only
            // package_name.
            if (fragmentClass != null && !fragmentClass.equals("")) {
                data.put("activity_type", fragmentClass);
            }

            FlurryAgent.logEvent("page_view", data);
        }
    }

    public static void trackBannerAd() {
        if (isEnabled()) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("package_name", "com.mivorio.dev689882.app735469");

            FlurryAgent.logEvent("banner_ad", data);
        }
    }

    public static boolean isEnabled() {
        return FlurryAgent.isSessionActive();
    }

    /**
     * The served Flurry SDK sends its events by itself and has no call to flush them, so this
     * does nothing.
     */
    public static void flush() {
    }
}
