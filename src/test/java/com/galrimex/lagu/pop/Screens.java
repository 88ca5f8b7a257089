package com.galrimex.lagu.pop;

import java.util.Arrays;
import java.util.List;

/** The screens joined to the build, for the parameterized job tests: one line per screen (class, number). */
public final class Screens {
    private Screens() {
    }

    public static List<Object[]> all() {
        return Arrays.asList(new Object[][]{
                {Audio272327.class, "272327"},
                {Audio275434.class, "275434"},
                {Audio275440.class, "275440"},
                {Audio275496.class, "275496"},
        });
    }
}
