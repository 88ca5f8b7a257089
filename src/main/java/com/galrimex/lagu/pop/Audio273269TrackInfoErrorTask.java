/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; the track-info
 * fields stay unchanged.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class Audio273269TrackInfoErrorTask implements Runnable
{
	final Audio273269 owner;

	// ctor
	Audio273269TrackInfoErrorTask(Audio273269 owner)
	{
		this.owner = owner;
	}

	// Interface impl
	public final void run()
	{
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
