/*
 * Reads the store sublink from resources and opens it in the Amazon store, an alternate market or
 * Google Play, giving openLink a market URI plus a web fallback.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the configured store link in the matching app store.
 */
public class Market210917 {
    /**
     * Opens the store page for the configured link, with a web URL as fallback.
     */
    public void runIntent(Context context) {
        String item = context.getApplicationContext().getResources().getString(R.string.Market210917_sublink);
        if(MarketLauncher.isAmazonMarket()) {
            String itemId = MarketLauncher.getAmazonAppId(item);
            // An empty Amazon id shows a toast instead of opening anything.
            if (itemId.length() > 0)
                MarketLauncher.openLink(context, "amzn://apps/" + itemId, "http://www.amazon.com/gp/mas/dl/" + itemId);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if(MarketLauncher.isAlternateMarket()) {
            String marketUrl = MarketLauncher.getAlternateMarketLink(context, item);
            // A null or empty alternate link does nothing, with no toast.
            if(marketUrl != null && !marketUrl.equals(""))
                MarketLauncher.openLink(context, marketUrl, marketUrl);
        }
        else {
            String marketUrl = "market://" + item;
            String backupUrl;
            if(!item.startsWith("details?") && !item.startsWith("developer?"))
                backupUrl = item.startsWith("dev?") ? "https://play.google.com/store/apps/" + item : "http://play.google.com/store/" + item;
            else
                backupUrl = "http://play.google.com/store/apps/" + item;
            MarketLauncher.openLink(context, marketUrl, backupUrl);
        }
    }
}
