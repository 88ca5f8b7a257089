/*
 * Closes dialog 3 and clears the owner's pending info task and item, then fills the track-info
 * fields from the AudioItem alone, with artist, album, year and shoutcast left empty. It resets
 * scrolling to the top and opens dialog 2.
 */
package com.galrimex.lagu.pop;

final class Audio272471ShowTrackInfoTask implements Runnable
{
	final Audio272471 owner;
	final AudioItem item;

	// ctor
	Audio272471ShowTrackInfoTask(Audio272471 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	// Interface impl
	public final void run()
	{
		owner.removeDialog(3);

		owner.infoTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
