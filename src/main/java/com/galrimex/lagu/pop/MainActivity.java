/*
 * Shows a plain list of the audio screens' titles and starts the tapped screen by class name. The
 * two arrays are parallel: TITLES[i] is the string resource shown in row i, and SCREENS[i] is the
 * simple class name started for it. They must keep the same length and order.
 */
package com.galrimex.lagu.pop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the audio screens by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Simple class names inside this package. A name with no activity declared in the manifest
     * makes startActivity throw ActivityNotFoundException.
     */
    static final String[] SCREENS = {"Audio272327", "Audio272355", "Audio272470", "Audio272471", "Audio273269",
            "Audio274917", "Audio274938", "Audio274949", "Audio274950", "Audio275005", "Audio275434",
            "Audio275440", "Audio275496", "Audio275574", "Audio275582"};
    static final int[] TITLES = {R.string.Audio272327_activity_title, R.string.Audio272355_activity_title,
            R.string.Audio272470_activity_title, R.string.Audio272471_activity_title,
            R.string.Audio273269_activity_title, R.string.Audio274917_activity_title,
            R.string.Audio274938_activity_title, R.string.Audio274949_activity_title,
            R.string.Audio274950_activity_title, R.string.Audio275005_activity_title,
            R.string.Audio275434_activity_title, R.string.Audio275440_activity_title,
            R.string.Audio275496_activity_title, R.string.Audio275574_activity_title,
            R.string.Audio275582_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are resolved once, when the activity is created.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes SCREENS directly; for example, row 0 opens
                // com.galrimex.lagu.pop.Audio272327.
                startActivity(new Intent().setClassName(MainActivity.this,
                        MainActivity.class.getPackage().getName() + "." + SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
