package com.galrimex.lagu.pop;

/**
 * Ads are not part of this build: AdManager shows no ad and calls no network.
 */
public final class AdManager {
    static boolean initialized;

    private AdManager() {
    }

    public static void initialize() {
        initialized = true;
    }
}
