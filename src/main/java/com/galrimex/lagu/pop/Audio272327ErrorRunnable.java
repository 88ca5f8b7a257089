/*
 * A Runnable that, when run, removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class Audio272327ErrorRunnable
        implements Runnable {
    final Audio272327 owner;

    Audio272327ErrorRunnable(final Audio272327 owner) {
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
