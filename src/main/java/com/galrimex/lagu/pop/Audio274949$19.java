/*
 * Ends a failed track-info lookup by closing dialog 3 and showing a long toast saying track info
 * could not be fetched.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class Audio274949$19 implements Runnable {
    final Audio274949 owner;

    Audio274949$19(Audio274949 paramAudio274949) {
        owner = paramAudio274949;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
