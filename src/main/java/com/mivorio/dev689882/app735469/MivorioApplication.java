package com.mivorio.dev689882.app735469;

import android.app.Application;

import com.flurry.android.FlurryAgent;

/**
 * The app's start: builds the Flurry SDK once, with the listener that reports app_launch, under
 * the API key of the flurry_api_key setting.
 */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new FlurryAgent.Builder()
                .withListener(new AppLaunchListener())
                .build(this, getString(R.string.flurry_api_key));
    }
}
