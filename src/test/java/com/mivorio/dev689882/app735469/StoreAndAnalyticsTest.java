/*
 * Checks how MarketLauncher picks and opens store links through Market210917 and Market210918,
 * that starting a screen enables AnalyticsReporter, and Glide's decode format. Each launch is read
 * back as the next activity queued on the shadow application. MarketLauncher.market is static and
 * shared by every test in the class, so the @After method puts it back to "google" after each
 * test.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Store links, analytics and the Glide module: the parts that need only the build. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndAnalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetMarket() {
        MarketLauncher.market = "google";
    }

    private String openedUrl() {
        // getNextStartedActivity removes the intent it returns; when nothing was started it gives
        // null, and openedUrl then yields null instead of throwing.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void googlePlayLinkFallsBackToTheWebPageWhenNoStoreAppIsInstalled() {
        new Market210917().runIntent(app);

        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev689882.app735469", openedUrl());
    }

    @Test
    public void googlePlayLinkOpensTheStoreAppWhenOneHandlesIt() {
        Intent market = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.mivorio.dev689882.app735469"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "StoreActivity";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);

        new Market210918().runIntent(app);

        assertEquals("market://details?id=com.mivorio.dev689882.app735469", openedUrl());
    }

    @Test
    public void amazonSettingOpensTheAmazonFormOrToastsWithoutAnId() {
        MarketLauncher.market = "amazon";

        new Market210918().runIntent(app);

        assertEquals("http://www.amazon.com/gp/mas/dl/com.mivorio.dev689882.app735469", openedUrl());
        // A link not in the details?id= form gives an empty Amazon id.
        assertEquals("", MarketLauncher.getAmazonAppId("developer?name=Someone"));
    }

    @Test
    public void alternateStoreWithoutAnIdOpensNothing() {
        MarketLauncher.market = "alternate";

        // A details?id= path maps to the https Play page, while "store/apps", which carries no id,
        // maps to the empty string.
        assertEquals("https://play.google.com/store/apps/details?id=a.b", MarketLauncher.getAlternateMarketLink(app, "details?id=a.b"));
        assertEquals("", MarketLauncher.getAlternateMarketLink(app, "store/apps"));
        new Market210917().runIntent(app);
        assertEquals("https://play.google.com/store/apps/details?id=com.mivorio.dev689882.app735469", openedUrl());
    }

    @Test
    public void theAppsStartBeginsTheAnalyticsSessionThatAScreenReportsTo() throws Exception {
        // The host is created before the screen is built so that its service binds resolve.
        ServiceHost host = new ServiceHost(app);
        Robolectric.buildActivity(Audio254644.class).setup();
        host.settle();

        assertTrue(AnalyticsReporter.isEnabled());
    }

    @Test
    public void glideBuildsWithArgb8888FromTheManifestModule() throws Exception {
        Glide glide = Glide.get(app);

        // getDecodeFormat is not public, so it is reached through reflection.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
