/*
 * An empty support-library preference fragment: onCreatePreferences adds nothing, so no preference
 * resource is loaded into the screen.
 */
package com.galrimex.lagu.pop;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Interface fragment pengaturan.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
