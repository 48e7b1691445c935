/*
 * Opens the store page named by the Market210918_sublink string resource, choosing the store by
 * MarketLauncher's checks: Amazon first, then an alternate market, else Google Play. Each branch
 * builds a native-store URI and a web fallback and hands both to MarketLauncher.openLink.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market210918  {

    public void runIntent(Context context) {

        Resources resources = context.getApplicationContext().getResources();
        String link = resources.getString(R.string.Market210918_sublink);

        if (MarketLauncher.isAmazonMarket()) {
            final String asin = MarketLauncher.getAmazonAppId(link);
            // An ASIN that comes back empty from the link shows a short toast instead of opening
            // anything.
            if (asin.length() > 0) {
                MarketLauncher.openLink(context, "amzn://apps/" + asin,
                        "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isAlternateMarket()) {
            String linkToOpen = MarketLauncher.getAlternateMarketLink(context, link);
            // A null or empty alternate link opens nothing and, unlike the Amazon branch, shows no
            // toast.
            if (linkToOpen != null && !linkToOpen.equals(""))
                MarketLauncher.openLink(context, linkToOpen, linkToOpen);
        } else {
            String marketUrl = "market://" + link;
            String webUrl;
            if (link.startsWith("details?") || link.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/" + link;
            } else if (link.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/" + link;
            } else {
                webUrl = "http://play.google.com/store/" + link;
            }
            MarketLauncher.openLink(context, marketUrl, webUrl);
        }

    }

}
