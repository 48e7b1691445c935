package com.mivorio.dev689882.app735469;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry SDK callback that reports the <code>app_launch</code> event with the package name.
 */
final class AppLaunchListener implements com.flurry.android.b {
    @Override
    public void a() {
        // The package name is sent once as a standalone pair and again inside the app_launch event
        // data.
        a.a("package_name", "com.mivorio.dev689882.app735469");

        Map<String, String> data = new HashMap<String, String>();
        data.put("package_name", "com.mivorio.dev689882.app735469");
        a.a("app_launch", data);
    }
}
