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
                {Audio272355.class, "272355"},
                {Audio272470.class, "272470"},
                {Audio272471.class, "272471"},
                {Audio273269.class, "273269"},
                {Audio274917.class, "274917"},
                {Audio274938.class, "274938"},
                {Audio274949.class, "274949"},
                {Audio274950.class, "274950"},
                {Audio275005.class, "275005"},
                {Audio275434.class, "275434"},
                {Audio275440.class, "275440"},
                {Audio275496.class, "275496"},
                {Audio275574.class, "275574"},
                {Audio275582.class, "275582"},
        });
    }
}
