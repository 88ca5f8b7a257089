/*
 * Resolves theme attributes of a Context into resource ids or ARGB colours, falling back to 0 or
 * black when the theme lacks the attribute. getColorFromTheme and getInactiveColor read the theme
 * of the context they get, such as one from getThemedContext.
 */
package com.galrimex.lagu.pop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference stays unresolved and its id is in data; a missing
        // attribute gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getColorFromTheme(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * Keeps the RGB of active and replaces its alpha with disabledAlpha scaled to 0–255. For
     * example, 0.5 gives 127, so 0xFF112233 becomes 0x7F112233; without the attribute, the alpha
     * is 0x80.
     */
    public static int getInactiveColor(Context themed, int active) {
        TypedValue value = new TypedValue();
        int alpha = 0x80;
        if (themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = (int) (value.getFloat() * 255);
        }
        return (active & 0x00FFFFFF) | (alpha << 24);
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        // A literal colour is returned as it is; anything else is looked up by resource id, and a
        // colour state list gives its default colour.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }
}
