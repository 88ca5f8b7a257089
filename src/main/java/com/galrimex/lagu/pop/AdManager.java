/*
 * Keeps a weak reference to the container given to the latest attach and hides it on attach and on
 * every refresh; initialize only sets the flag.
 */
package com.galrimex.lagu.pop;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Ads are not part of this build: AdManager shows no ad and calls no network.
 */
public final class AdManager {
    static boolean initialized;
    /**
     * Being weak, this static field does not keep the container alive; it starts empty, so refresh
     * before any attach does nothing.
     */
    private static WeakReference<ViewGroup> container = new WeakReference<ViewGroup>(null);

    private AdManager() {
    }

    public static void initialize() {
        initialized = true;
    }

    public static void attach(Activity activity, ViewGroup adContainer) {
        container = new WeakReference<ViewGroup>(adContainer);
        refresh();
    }

    public static void refresh() {
        ViewGroup view = container.get();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
