/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * track-info field as it was.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class Audio272471TrackInfoErrorTask implements Runnable
{
	final Audio272471 owner;

	// ctor
	Audio272471TrackInfoErrorTask(Audio272471 owner)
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
