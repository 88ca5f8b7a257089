package com.galrimex.lagu.pop;

/**
 * Application-wide settings singleton, created through its holder at start.
 */
final class AppSettings {
    private AppSettings() {
    }

    static final class Holder {
        static final AppSettings INSTANCE = new AppSettings();
    }
}
