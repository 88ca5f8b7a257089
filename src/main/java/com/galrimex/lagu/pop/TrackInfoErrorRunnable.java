/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio272470 owner;

    TrackInfoErrorRunnable(Audio272470 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
