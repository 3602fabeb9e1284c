/*
 * Classifies a screen name by comparing it, ignoring case, against fixed names; build one helper
 * per screen string and query any of its checks, which are independent, so a name can match at
 * most one of them and a null screen matches none.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

/**
 * To use, pass the screen of the activity or fragment then query on any of the methods below.
 */
public class ScreenHelper {
    public final String screen;

    public ScreenHelper(String screen) {
        this.screen = screen;
    }

    public boolean isWallet() {
        return "wallet".equalsIgnoreCase(screen);
    }

    public boolean isOffer() {
        return "offer".equalsIgnoreCase(screen);
    }

    public boolean isLoyalty() {
        return "loyalty".equalsIgnoreCase(screen);
    }

    public boolean isBrowse() {
        return "browse".equalsIgnoreCase(screen);
    }

    public boolean isBrowseTag() {
        return "tag".equalsIgnoreCase(screen);
    }

    public boolean isHome() {
        return "home".equalsIgnoreCase(screen);
    }

    /**
     * Groups four names as web screens, so "Twitter" or "NEWS" returns true.
     */
    public boolean isWeb() {
        return "facebook".equalsIgnoreCase(screen) ||
                "twitter".equalsIgnoreCase(screen) ||
                "news".equalsIgnoreCase(screen) ||
                "web".equalsIgnoreCase(screen);
    }
}
