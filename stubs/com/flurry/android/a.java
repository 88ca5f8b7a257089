/*
 * Stand-in for the analytics library's obfuscated entry class, which no registry serves under this
 * name: only the members AndromoApplication calls. Analytics is not rebuilt, so they do nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class a {
    private a() {
    }

    public static void a(String version) {
    }

    public static void a(Object listener, boolean b, int c, Object d, Object e, Object f, Object g, Object h,
                         Context context, String apiKey) {
    }

    /** The start options: the listener slot and the values passed to a(...). */
    public static final class a_2 {
        public static Object a;
        public boolean b;
        public int c;
        public Object d, e, f, g, h;
    }
}
