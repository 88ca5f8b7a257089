/*
 * Ends a failed track-info lookup by closing dialog 3 and showing a long toast saying track info
 * could not be fetched.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class Audio274938$19 implements Runnable {
    final Audio274938 owner;

    Audio274938$19(Audio274938 paramAudio274938) {
        this.owner = paramAudio274938;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
