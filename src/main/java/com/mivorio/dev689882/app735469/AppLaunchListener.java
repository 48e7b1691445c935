/*
 * On each Flurry session start, sets the package name as a session property and logs an app_launch
 * event carrying the same package name.
 */
package com.mivorio.dev689882.app735469;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry SDK callback that reports the <code>app_launch</code> event with the package name.
 */
final class AppLaunchListener implements FlurryAgentListener {
    @Override
    public void onSessionStarted() {
        FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev689882.app735469");

        // The event repeats the package name in its own parameter map, apart from the session
        // property set above.
        Map<String, String> data = new HashMap<String, String>();
        data.put("package_name", "com.mivorio.dev689882.app735469");
        FlurryAgent.logEvent("app_launch", data);
    }
}
