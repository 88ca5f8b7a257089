/*
 * When a track lookup fails, closes dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class Audio275434$19 implements Runnable {
	final Audio275434 outer;
	
	Audio275434$19(Audio275434 paramAudio275434) {
		this.outer = paramAudio275434;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
