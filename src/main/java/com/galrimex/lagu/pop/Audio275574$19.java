/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * with the outer object as the context.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class Audio275574$19 implements Runnable {
  final Audio275574 outer;

  Audio275574$19 (Audio275574 audio) {
    outer = audio;
  }

  @Override
  public final void run () {
    outer.removeDialog(3);
    Toast.makeText (outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
  }
}
