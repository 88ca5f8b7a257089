package com.galrimex.lagu.pop;

import java.util.ArrayList;
import java.util.List;

/** The screens the launcher opens, for the parameterized job tests: one line per screen (class, number). */
public final class Screens {
    private Screens() {
    }

    public static List<Object[]> all() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String name : MainActivity.SCREENS) {
            try {
                screens.add(new Object[]{Class.forName(MainActivity.class.getPackage().getName() + "." + name),
                        name.substring("Audio".length())});
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return screens;
    }
}
