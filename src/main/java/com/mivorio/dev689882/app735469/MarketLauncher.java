package com.mivorio.dev689882.app735469;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Opens store links. Which store the app targets is the setting "market" of the resource
 * market.properties: "google" (the default), "amazon" or "alternate" (the Play web page).
 */
public final class MarketLauncher {
    static String market = readMarket();

    private MarketLauncher() {
    }

    private static String readMarket() {
        Properties properties = new Properties();
        try (InputStream in = MarketLauncher.class.getResourceAsStream("/market.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties.getProperty("market", "google");
    }

    public static boolean isAmazonMarket() {
        return "amazon".equals(market);
    }

    public static boolean isAlternateMarket() {
        return "alternate".equals(market);
    }

    /**
     * The app id of a sublink such as "details?id=com.example"; "" when there is none.
     */
    public static String getAmazonAppId(String link) {
        String id = Uri.parse("http://store/" + link).getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * The Play web page of the sublink's app; "" when the sublink names no app.
     */
    public static String getAlternateMarketLink(Context context, String link) {
        String id = getAmazonAppId(link);
        return id.length() > 0 ? "https://play.google.com/store/apps/details?id=" + id : "";
    }

    /**
     * Opens url, or fallbackUrl when no installed app handles url.
     */
    public static void openLink(Context context, String url, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUrl));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
