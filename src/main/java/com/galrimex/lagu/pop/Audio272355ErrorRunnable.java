/*
 * A Runnable that, when run, removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class Audio272355ErrorRunnable
        implements Runnable {
    final Audio272355 owner;

    Audio272355ErrorRunnable(final Audio272355 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
