package com.galrimex.lagu.pop;

/**
 * Analytics singleton, created through its holder once analytics has started.
 */
final class Analytics {
    private Analytics() {
    }

    static final class Holder {
        static final Analytics INSTANCE = new Analytics();
    }
}
