package com.galrimex.lagu.pop;

import android.content.Context;

/**
 * The app's name, for texts such as "listening to ... on <app>".
 */
public final class AppNameResolver {
    private AppNameResolver() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
